// Stand-in for Firebase's com.google.firebase.crash.FirebaseCrash: no served Firebase version has
// it any more (see the project notes, "Stand-ins"). Written from this project's callers only.
// Log lines are sent nowhere; they are written to the log under the tag "FirebaseCrash".
package com.google.firebase.crash;

import android.util.Log;

/**
 * Keeps lines that would go with a crash report.
 */
public class FirebaseCrash {

    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i("FirebaseCrash", message);
    }
}
