// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger: the Facebook SDK cannot
// be had or run here (see the project notes, "Stand-ins"). Written from this project's callers
// only. Activations are written to the log (tag "AppEventsLogger") and sent nowhere.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

/**
 * Records that the app came to the front.
 */
public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context, String applicationId) {
        Log.i("AppEventsLogger", "activateApp " + applicationId + " " + context.getPackageName());
    }
}
