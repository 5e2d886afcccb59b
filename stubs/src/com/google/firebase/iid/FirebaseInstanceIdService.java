// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService: no served Firebase
// version has it any more (see the project notes, "Stand-ins"). Written from this project's
// callers only. Starting the service (any intent) tells it the token was refreshed.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Told when this install's token is made or changed.
 */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
