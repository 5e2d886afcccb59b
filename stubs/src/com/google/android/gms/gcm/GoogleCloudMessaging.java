// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging: GCM is not
// served here (see the project notes, "Stand-ins"). Written from this project's callers only.
// register() makes a registration id here, once per install and sender list, and keeps it in the
// SharedPreferences file "gcm_stand_in" (key "registration_id:" + the sender ids joined by ",").
// getMessageType() reads the intent's "message_type" extra; a message without one is an ordinary
// message (MESSAGE_TYPE_MESSAGE).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * Registers this install for pushes and tells the kinds of pushes apart.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /**
     * Each call gives a new instance for the context's application; they share the kept ids.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Returns this install's registration id for these senders, making it on the first call.
     */
    public String register(String... senderIds) throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences preferences = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
            String key = "registration_id:" + TextUtils.join(",", senderIds);
            String registrationId = preferences.getString(key, null);
            if (registrationId == null) {
                registrationId = UUID.randomUUID().toString();
                preferences.edit().putString(key, registrationId).commit();
            }
            return registrationId;
        }
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
