/*
 * Turns incoming FCM data messages into system notifications that open EZMainActivity. Only
 * messages whose action_type is "note_lowprice_new" produce a notification; their "data" JSON
 * supplies the folder and target extras that deep-link to "alarmclockdetail". Missing title or
 * body fields fall back to fixed defaults.
 */
package ez.ezprice2.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ez.ezprice2.R;
import ez.ezprice2.newmain.EZMainActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    String TAG = "MyFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages with no data entries are ignored, so a message carrying only a notification
        // payload does nothing here.
        if (remoteMessage.getData().size() > 0) {
            sendNotification(remoteMessage.getData());
        }
    }

    private void sendNotification(
            Map<String, String> rawData) {

        Intent intent = new Intent(this, EZMainActivity.class);
        // If an EZMainActivity already exists in the task, the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String title = rawData.get("title");
        String body = rawData.get("body");
        // Missing title or body values are replaced by fixed default text, so the notification
        // always has both.
        if (title == null) {
            title = "Ezprice";
        }
        if (body == null) {
            body = "訊息通知";
        }

        // Putting the constant first avoids a null dereference when action_type is absent; any
        // other action type ends here with no notification.
        if("note_lowprice_new".equals(rawData.get("action_type"))){
            intent.putExtra("deep_page", "alarmclockdetail");

            JSONObject data = new JSONObject();

            try {
                // A malformed payload or a missing key throws a JSONException, which is caught,
                // and only the extras set before the failure remain; ispush is set last, so it is
                // absent after any failure, while the notification is still shown.
                data = new JSONObject(rawData.get("data"));
                intent.putExtra("lid", data.getString("folderId"));
                intent.putExtra("tty", data.getString("targetType"));
                intent.putExtra("tid", data.getString("targetId"));
                intent.putExtra("ispush", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Request code 0 is shared by every notification. FLAG_ONE_SHOT lets the intent fire
            // only once, and FLAG_UPDATE_CURRENT gives a waiting intent this push's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            android.support.v4.app.NotificationCompat.Builder notificationBuilder = null;
            // The two builders differ only in the small icon: smallicon on Lollipop and later,
            // logo_60 on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder = new NotificationCompat.Builder(
                        this)
                        .setSmallIcon(R.drawable.smallicon)
                        .setContentTitle(title) // 标题
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
            } else {
                notificationBuilder = new NotificationCompat.Builder(
                        this)
                        .setSmallIcon(R.drawable.logo_60)
                        .setContentTitle(title) // 标题
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is always 0, so each new push replaces the one already shown.
            notificationManager.notify(0, notificationBuilder.build());

        }

    }
}
