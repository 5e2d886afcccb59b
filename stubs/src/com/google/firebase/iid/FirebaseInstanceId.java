// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: the served Firebase needs
// AndroidX and an initialised FirebaseApp, which Robolectric never makes (see the project notes,
// "Stand-ins"). Written from this project's callers only.
// The token is made here once per install and kept in the SharedPreferences file
// "firebase_stand_in" under the key "token". The callers give no context, so the application is
// taken from android.app.ActivityThread.currentApplication() (by reflection: it is not public API).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The push token of this install.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Returns the token of this install, making it on the first call; null while no application
     * is running.
     */
    public synchronized String getToken() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        if (context == null) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).commit();
        }
        return token;
    }
}
