/*
 * Manages GCM registration on behalf of one activity and posts local notifications. openGCM checks
 * Play Services, then reads a registration id that counts only if it was stored under the current
 * versionCode. With no valid id, it starts an AsyncTask that registers with GCM, stores the id and
 * lets the listener forward it to the app server, clearing the id if the listener rejects it. The
 * id and its versionCode live in a preferences file named after the activity class, and the
 * listener is read from both the worker and main threads. sendLocalNotification is a static helper
 * also used by the broadcast receiver.
 */
package ez.ezprice2.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.crash.FirebaseCrash;

import ez.ezprice2.R;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Handles GCM registration and local notifications.
 * <p>
 * Create it with a {@link MagicLenGCMListener}, call {@link #startGCM()} to get
 * the registration state, and clear the listener with
 * {@code setMagicLenGCMListener(null)} when the activity is destroyed.
 */

public class MagicLenGCM {

    /**
     * Google project number(sender id).
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";


    /**
     * Request code given to the Play Services error dialog; the activity sees this code in
     * onActivityResult when the user returns from it.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Source of the package info, the preferences file and the dialog; because the file is named
     * after its class, two activities keep separate registration ids.
     */
    private Activity activity;
    /**
     * May be null; every call site checks it before use.
     */
    private MagicLenGCMListener listener;

    /**
     * gcmSendRegistrationIdToAppServer runs on the background thread, and returning false discards
     * the new id. gcmRegistered runs on the main thread with true and the id, or with false and an
     * empty string.
     */
    public interface MagicLenGCMListener {
        boolean gcmSendRegistrationIdToAppServer(String registerId);
        void gcmRegistered(boolean bSuccess, String idOrMessage);
    }

    /**
     * NEED_REGISTER means a background registration was just started and its outcome comes later
     * through gcmRegistered; AVAILABLE is returned without any listener call.
     */
    public enum GCMState {
        PLAY_SERVICES_NEED_PLAY_SERVICE,
        PLAY_SERVICES_UNSUPPORT,
        NEED_REGISTER, // Have not register to your App Server
        AVAILABLE
    }

    public enum PlayServicesState {
        SUPPROT,
        NEED_PLAY_SERVICE,
        UNSUPPORT
    }

    public static void sendLocalNotification(
            Context context,
            int id, int smallIcon, String title, String text, String info, boolean isSmallText,
            PendingIntent intent
            ,JSONObject data
    ) {

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationCompat.Builder mBuilder;

         // The accent color and large icon are only set from Lollipop on; older versions use the
         // logo as the small icon.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             // Lollipop specific code.
             mBuilder = new NotificationCompat.Builder(context)
                     .setContentTitle(title)
                     .setContentText(text)
                     .setAutoCancel(true)
                     .setContentInfo(info)
                     .setDefaults(Notification.DEFAULT_ALL)
                     .setSmallIcon(R.drawable.smallicon)
                     .setColor(context.getResources().getColor(R.color.ezorange))
                     .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_60));
         } else {
             // Pre-Lollipop.
             mBuilder = new NotificationCompat.Builder(context)
                     .setContentTitle(title)
                     .setContentText(text)
                     .setAutoCancel(true)
                     .setContentInfo(info)
                     .setDefaults(Notification.DEFAULT_ALL)
                     .setSmallIcon(R.drawable.logo_60);
         }

        // Texts over ten characters get an expandable big-text style, so an 11-character message
        // can be read in full when expanded.
        if (text.length() > 10)
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        mBuilder.setContentIntent(intent);
            
        // Posting under an id that is already showing replaces that notification.
        notificationManager.notify(id, mBuilder.build());
    }

    /**
     * Without a listener, a background registration still stores its id, but nothing is told the
     * result.
     */
    public MagicLenGCM(Activity activity) {
        this(activity, null);
    }

    public MagicLenGCM(Activity activity, MagicLenGCMListener listener) {
        this.activity = activity;
        setMagicLenGCMListener(listener);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setMagicLenGCMListener(MagicLenGCMListener listener) {
        this.listener = listener;
    }

    /**
     * Start GCM request.
     */
    public GCMState startGCM() {
        return openGCM();
    }

    /**
     * Open GCM.
     */
    public GCMState openGCM() {
        switch (checkPlayServices()) {
            case SUPPROT:
                String registrationId = getRegistrationId();

                // 重新儲存註冊碼與目前版本
                storeRegistrationId(registrationId);

                // A stale id from an older versionCode comes back as "" and has just been
                // overwritten with "", so the stored state is cleared before registering again.
                // Example: an id saved under versionCode 5 with the app now at 6 restarts
                // registration.
                if (registrationId.isEmpty()) {
                    registerInBackground();
                    return GCMState.NEED_REGISTER;
                }

                return GCMState.AVAILABLE;

            case NEED_PLAY_SERVICE:
                return GCMState.PLAY_SERVICES_NEED_PLAY_SERVICE;

            default:
                return GCMState.PLAY_SERVICES_UNSUPPORT;
        }
    }

    /**
     * Get Reg Id
     */
    public String getRegistrationId() {
        SharedPreferences prefs = getGCMPreferences();

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId.isEmpty()) {
            return "";
        }

        // The default makes an id stored without a version count as stale.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();

        if (registeredVersion != currentVersion) {
            return "";
        }

        return registrationId;
    }

    /**
     * Get About Version Code
     */
    public int getAppVersion() {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            FirebaseCrash.log("Error = "+e);
            // The exception propagates out of getRegistrationId, storeRegistrationId and openGCM,
            // which all call this.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Get Share Preferences
     */
    private SharedPreferences getGCMPreferences() {
        // The file name is the simple name of the activity's class, so the stored id depends on
        // which activity created this object.
        return activity.getSharedPreferences(activity.getClass().getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public PlayServicesState checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return PlayServicesState.SUPPROT;
        }

        // For a recoverable error the dialog is shown from here on every call that returns
        // NEED_PLAY_SERVICE; an unrecoverable one returns UNSUPPORT with no UI.
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
            return PlayServicesState.NEED_PLAY_SERVICE;
        } else {
            return PlayServicesState.UNSUPPORT;
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // Each call starts a new task, so two openGCM calls with no stored id both register.
        new AsyncTaskRegister().execute();
    }

    /**
     * Writes the current versionCode with the id, which is what lets getRegistrationId reject ids
     * from older builds; an empty regid marks the app as unregistered.
     */
    private void storeRegistrationId(String regid) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = getAppVersion();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
        editor.commit();
    }

    private final class AsyncTaskRegister extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String substance = "";
            try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                // register blocks on the network; an IOException turns into an empty result, which
                // is reported as failure.
                substance = gcm.register(SENDER_ID);

                // --- 從 GCM 回傳的 GCMAppServerId 為空代表失敗處理。
                if (substance == null || substance.isEmpty()) {
                    return "";
                }

                // --- 儲存註冊碼
                storeRegistrationId(substance);

                // --- 由視圖提供串接回應處理
                if (listener != null) {
                    // The id is already stored when the listener is asked; a false reply
                    // overwrites it with "", so the next openGCM registers again.
                    if (!listener.gcmSendRegistrationIdToAppServer(substance)) {
                        // Remove register info
                        storeRegistrationId("");
                        return "";
                    }
                }

            } catch (IOException ex) {
                substance = "";
            }
            return substance;
        }

        @Override
        protected void onPostExecute(String substance) {
            if (listener != null) {
                // Runs on the main thread after doInBackground; an empty string means registration
                // failed or was rejected.
                listener.gcmRegistered(!substance.isEmpty(), substance.toString());
            }
        }
    }
}
