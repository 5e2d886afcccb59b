/*
 * Turns incoming GCM intents into notifications the user can see. Error and deleted message types
 * are only logged. A normal message whose action_type is note_lowprice updates the launcher badge,
 * builds an intent for EZMainActivity carrying the target ids from the message's JSON data, and
 * posts it through MagicLenGCM.sendLocalNotification. Every other case is ignored, and the result
 * code is set to OK in all paths.
 */
package ez.ezprice2.gcm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.newmain.EZMainActivity;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * Every notification is posted under this one id, so a new low-price push replaces the
     * previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i;

        Bundle bd = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messageType = gcm.getMessageType(intent);
        // Intents without extras skip all handling and only get the result code.
        if (!bd.isEmpty()) {  //has effective parameter
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Push 發送 錯誤處理
                Log.i(this.getClass() + " GCM ERROR", bd.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Push 被刪除
                Log.i(this.getClass() + " GCM DELETE", bd.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // 接收通知
                Log.i(this.getClass() + " GCM MESSAGE", bd.toString());
                i = new Intent(context, EZMainActivity.class);

                JSONObject jTargetResponse = new JSONObject();

                if (bd.getString("action_type", "").equals("note_lowprice")) {

                    try {
                        EZFunction ezFunction = new EZFunction();
                        // The badge number is read from the EZFunction result under
                        // PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY. A missing key throws JSONException,
                        // which skips the extras below, so the notification then opens the main
                        // activity with no deep link.
                        JSONObject jTargetPushNotificaionNote = ezFunction.getPushNotificationNote(context, 1, 1);
                        ShortcutBadger.applyCount(context, jTargetPushNotificaionNote.getInt("PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY"));

                        String message = bd.getString("message");
                        JSONObject data = new JSONObject(bd.getString("data"));
                        // data becomes the response before the id lookups, so it is kept even if
                        // folderId, targetType or targetId is missing; extras put before the
                        // missing key stay on the intent.
                        jTargetResponse = data;

                        i.putExtra("deep_page", "alarmclockdetail");
                        i.putExtra("lid", data.getString("folderId"));
                        i.putExtra("tty", data.getString("targetType"));
                        i.putExtra("tid", data.getString("targetId"));
                        i.putExtra("ispush", true);

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    // NEW_TASK lets the pending intent start the activity outside any existing
                    // task; CLEAR_TOP brings an existing EZMainActivity forward and closes the
                    // activities above it.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    try {
                        // FLAG_CANCEL_CURRENT with request code 0 cancels any earlier pending
                        // intent of the same code, so only the latest notification carries live
                        // extras.
                        MagicLenGCM.sendLocalNotification(context, NOTIFICATION_ID, R.drawable.logo_60, "EZprice比價找便宜", bd.getString("message"), "EZprice", false, PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT), jTargetResponse);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // 設置結果
        setResultCode(Activity.RESULT_OK);
    }
}
