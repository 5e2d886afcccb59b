// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: the served Firebase needs
// AndroidX and an initialised FirebaseApp, which Robolectric never makes (see the project notes,
// "Stand-ins"). Written from this project's callers only.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push message: its data payload.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
