// Stand-in for the Facebook SDK's com.facebook.CallbackManager: the Facebook SDK cannot be had or
// run here (see the project notes, "Stand-ins"). Written from this project's callers only.
// The stand-in sign-in (LoginButton) finishes at the tap without opening another activity, so no
// result ever comes back through onActivityResult.
package com.facebook;

import android.content.Intent;

/**
 * Passes activity results of a Facebook sign-in on to the registered callback.
 */
public class CallbackManager {

    private CallbackManager() {
    }

    /**
     * Returns false: the stand-in sign-in never starts an activity, so no result is ours.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
