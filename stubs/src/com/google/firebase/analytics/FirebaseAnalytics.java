// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics: the served Firebase
// needs AndroidX and an initialised FirebaseApp, which Robolectric never makes (see the project
// notes, "Stand-ins"). Written from this project's callers only.
// Events are sent nowhere: each is written to the log (tag "FirebaseAnalytics") and kept in
// memory, in order, in getLoggedEvents() of the one instance, where a test can read (and clear) it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Records analytics events.
 */
public class FirebaseAnalytics {

    /**
     * One logged event: its name and parameters.
     */
    public static class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> loggedEvents = new ArrayList<LoggedEvent>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
        synchronized (loggedEvents) {
            loggedEvents.add(new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    /**
     * The events logged so far, oldest first. The list is live: a test may clear it.
     */
    public List<LoggedEvent> getLoggedEvents() {
        return loggedEvents;
    }
}
