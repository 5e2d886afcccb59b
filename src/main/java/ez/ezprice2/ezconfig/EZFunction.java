package ez.ezprice2.ezconfig;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;

import ez.ezprice2.GA;
import ez.ezprice2.R;
import ez.ezprice2.firebase.TrackFlowStack;
import ez.ezprice2.login;
import ez.ezprice2.other.DataBaseHelper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: analytics, the active user, the local database, dialogs, the status bar, JSON
 * and price text, and the small states kept in SharedPreferences. Each store uses one
 * SharedPreferences file named by an EZConfig key (EZMAIN_RELOAD, LASTCOLLECTEDKEY,
 * PUSH_NOTIFICAION_KEY, COUNT_DATA, LINKOUT_SCORE, APP_SCORE_KEY) with the EZConfig key names
 * inside, and every getter returns all of its keys, with defaults when nothing is stored.
 */
public class EZFunction {

    //************************ log ************************

    /**
     * Logged under EZConfig.LOGTAG, and only in a debuggable build.
     */
    public static void EZLog(Context context, String tag, String message) {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(EZConfig.LOGTAG, tag + " : " + message);
        }
    }

    /**
     * Records a caught exception with the place it came from. Nothing is shown to the user.
     */
    public void getErrorMessage(Exception e, Context context, String where) {
        EZLog(context, where, "" + e);
        FirebaseCrash.log("Error = " + where + " : " + e);
    }

    //************************ analytics ************************

    /**
     * A screen view to the GA tracker (screen name = page) and a "page_view" event to Firebase
     * Analytics with the page under "page" and each key of extra (may be null) as a string.
     */
    public static void sendPageView(Context context, String page, JSONObject extra) {
        Tracker tracker = ((GA) context.getApplicationContext()).getTracker(GA.TrackerName.GLOBAL_TRACKER);
        tracker.setScreenName(page);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        Bundle bundle = toBundle(extra);
        bundle.putString("page", page);
        FirebaseAnalytics.getInstance(context).logEvent("page_view", bundle);
    }

    /**
     * A GA event (category, action, label) and a "page_event" event to Firebase Analytics with
     * "category", "action", "label" and each key of extra (may be null) as a string.
     */
    public void sendPageEvent(Context context, String category, String action, String label, JSONObject extra) {
        Tracker tracker = ((GA) context.getApplicationContext()).getTracker(GA.TrackerName.GLOBAL_TRACKER);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());

        Bundle bundle = toBundle(extra);
        bundle.putString("category", category);
        bundle.putString("action", action);
        bundle.putString("label", label);
        FirebaseAnalytics.getInstance(context).logEvent("page_event", bundle);
    }

    private static Bundle toBundle(JSONObject extra) {
        Bundle bundle = new Bundle();
        if (extra != null) {
            JSONArray keys = extra.names();
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    try {
                        bundle.putString(keys.getString(i), extra.getString(keys.getString(i)));
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return bundle;
    }

    //************************ user and database ************************

    /**
     * The logged-in user's id from the active profile; 0 for a guest or when it can't be read.
     */
    public static int getEZUID(Context context) {
        int ezuid = 0;
        try {
            ezuid = Integer.parseInt(new EZFunction().getUserData(context).getString("userid"));
        } catch (Exception e) {
        }
        return ezuid;
    }

    /**
     * The active profile from DataBaseHelper.getunuser ("profid,EZuseKey,ezuid,nick,fbid,himage,
     * email,status") as EZuseKey, userid, usermail, nick, userimg and fbid. The keys are always
     * there: userid "0" and empty strings when the profile can't be read.
     */
    public JSONObject getUserData(Context context) {
        JSONObject userData = new JSONObject();
        try {
            userData.put("EZuseKey", "");
            userData.put("userid", "0");
            userData.put("usermail", "");
            userData.put("nick", "");
            userData.put("userimg", "");
            userData.put("fbid", "");
        } catch (JSONException e) {
        }

        DataBaseHelper dataBaseHelper = null;
        try {
            dataBaseHelper = initDataBase(context);
            String[] items = dataBaseHelper.getunuser().split(",");
            userData.put("EZuseKey", items[1]);
            userData.put("userid", items[2]);
            userData.put("nick", items[3]);
            userData.put("fbid", items[4]);
            userData.put("userimg", items[5]);
            userData.put("usermail", items[6]);
        } catch (Exception e) {
        }
        if (dataBaseHelper != null) {
            dataBaseHelper.close();
        }
        return userData;
    }

    /**
     * A DataBaseHelper with the database created (copied from the asset on the first start) and
     * opened. A failed copy is only logged, as in EZMainActivity.
     */
    public DataBaseHelper initDataBase(Context context) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException ioe) {
            FirebaseCrash.log("Error = " + ioe);
        }
        dataBaseHelper.openDataBase();
        return dataBaseHelper;
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    //************************ dialogs ************************

    /**
     * Shown at once; the caller dismisses it.
     */
    public ProgressDialog showProgressDialog(Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("資料讀取中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    public void showHelp(Context context, String title, String message, String confirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //關閉dialog
                    }
                });
        builder.show();
    }

    /**
     * The "log in first" prompt of the search rows. The left button (negative) closes it. The
     * right button (positive) records the popup login step of the funnel and opens login with
     * page "search_collect" (tag NOT_LOGIN_COLLECT) or "search_alert" (tag NOT_LOGIN_ALERT) and
     * the keyword as pName, so that login brings the user back to this search.
     */
    public void searchShowDia(String message, String leftBtnString, String rightBtnString, final String tag, final Activity activity, final String keyword) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setNegativeButton(leftBtnString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //關閉dialog
                    }
                })
                .setPositiveButton(rightBtnString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String page;
                        final int flow;
                        if (tag.equals("NOT_LOGIN_ALERT")) {
                            page = "search_alert";
                            flow = TrackFlowStack.FLOW.login_popup_alert.ordinal();
                        } else {
                            page = "search_collect";
                            flow = TrackFlowStack.FLOW.login_popup_favorite.ordinal();
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TrackFlowStack trackFlowStack = new TrackFlowStack(activity, false);
                                trackFlowStack.pushAllStack(flow, new JSONObject());
                            }
                        }).start();

                        Intent intent = new Intent(activity, login.class);
                        intent.putExtra("page", page);
                        intent.putExtra("pName", keyword);
                        activity.startActivity(intent);
                    }
                });
        builder.show();
    }

    /**
     * The "log in first" prompt of LinkoutPage. The right button (positive) opens login with page
     * "linkout" and the item (pid, pName, url, snum, price, shopname, imageUrl, og_url), which
     * login hands back to EZMainActivity to open the store page again.
     */
    public void linkoutShowDia(String message, String leftBtnString, String rightBtnString, String tag, final Activity activity,
                               final String pid, final String snum, final String pname, final String price, final String shopname,
                               final String image, final String url, final String og_url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message)
                .setNegativeButton(leftBtnString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //關閉dialog
                    }
                })
                .setPositiveButton(rightBtnString, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(activity, login.class);
                        intent.putExtra("page", "linkout");
                        intent.putExtra("pid", pid);
                        intent.putExtra("pName", pname);
                        intent.putExtra("url", url);
                        intent.putExtra("snum", snum);
                        intent.putExtra("price", price);
                        intent.putExtra("shopname", shopname);
                        intent.putExtra("imageUrl", image);
                        intent.putExtra("og_url", og_url);
                        activity.startActivity(intent);
                    }
                });
        builder.show();
    }

    //************************ status bar ************************

    public void changeStatusBarColor(Activity activity) {
        setStatusBarColor(activity, R.color.ezorange);
    }

    /**
     * The dimmed orange that SearchFragment fades its bar to while the filter panel is open.
     */
    public void changeStatusBarDeepColor(Activity activity) {
        setStatusBarColor(activity, R.color.ezorangedisable_action);
    }

    /**
     * Grey, for the screens with a grey header: login, the web pages, the pickers and the delete
     * modes.
     */
    public void changeStatusBarColorWebView(Activity activity) {
        setStatusBarColor(activity, R.color.ezgray74);
    }

    private void setStatusBarColor(Activity activity, int colorId) {
        // Window.setStatusBarColor exists from Lollipop on; older systems keep their own bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(activity.getResources().getColor(colorId));
        }
    }

    /**
     * In pixels, from the system dimen status_bar_height; 0 when the system has none.
     */
    public int getStatusBarHeight(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    //************************ JSON and text ************************

    /**
     * The value as a string, or "" when the key is missing or null.
     */
    public String isNullJsonStringForString(JSONObject jsonObject, String key) {
        if (jsonObject.isNull(key)) {
            return "";
        }
        return jsonObject.optString(key, "");
    }

    /**
     * The value as a string, or "0" when the key is missing, null or empty, so that numbers can
     * go straight to Integer.parseInt.
     */
    public String isNullJsonStringForNumber(JSONObject jsonObject, String key) {
        if (jsonObject.isNull(key)) {
            return "0";
        }
        String value = jsonObject.optString(key, "0");
        if (value.equals("")) {
            return "0";
        }
        return value;
    }

    public boolean isJson(String json) {
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The object under key, or an empty object when it is missing or not an object (an empty
     * list arrives as []).
     */
    public JSONObject hasJsonObject(JSONObject jsonObject, String key) {
        JSONObject value = jsonObject.optJSONObject(key);
        if (value == null) {
            return new JSONObject();
        }
        return value;
    }

    /**
     * "1234" gives "$1,234"; text that is not a number (e.g. "N") is returned unchanged.
     */
    public String toEZPrice(String price) {
        NumberFormat number = new DecimalFormat("#,###,###");
        try {
            return "$" + number.format(Double.parseDouble(price));
        } catch (Exception e) {
            return price;
        }
    }

    /**
     * Now in milliseconds, as a decimal string (what setLinkOutScoreData stores).
     */
    public String getCurrentTime() {
        return "" + Calendar.getInstance().getTimeInMillis();
    }

    /**
     * A date in milliseconds as "yyyy/MM/dd".
     */
    public String getTime(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(new Date(millis));
    }

    /**
     * The lists are "#id#" tokens strung together. 0 neither, 1 collected, 2 alarm set, 3 both.
     */
    public int compareCollectAndAlarmClock(String collectedList, String alarmList, String id) {
        int result = 0;
        String token = "#" + id + "#";
        if (collectedList.contains(token)) {
            result += 1;
        }
        if (alarmList.contains(token)) {
            result += 2;
        }
        return result;
    }

    //************************ stored states ************************

    /**
     * which: 1 the collect tab, 3 the alarm tab, 10 both.
     */
    public void setEZMainReloadData(Context context, int which, boolean isReload) {
        SharedPreferences.Editor editor = context.getSharedPreferences(EZConfig.EZMAIN_RELOAD, Context.MODE_PRIVATE).edit();
        if (which == 1 || which == 10) {
            editor.putBoolean(EZConfig.EZMAIN_RELOAD_COLLECT, isReload);
        }
        if (which == 3 || which == 10) {
            editor.putBoolean(EZConfig.EZMAIN_RELOAD_ALARM_CLOCK, isReload);
        }
        editor.commit();
    }

    /**
     * EZMAIN_RELOAD_COLLECT and EZMAIN_RELOAD_ALARM_CLOCK, false until set.
     */
    public JSONObject getEZMainReloadData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(EZConfig.EZMAIN_RELOAD, Context.MODE_PRIVATE);
        JSONObject data = new JSONObject();
        try {
            data.put(EZConfig.EZMAIN_RELOAD_COLLECT, settings.getBoolean(EZConfig.EZMAIN_RELOAD_COLLECT, false));
            data.put(EZConfig.EZMAIN_RELOAD_ALARM_CLOCK, settings.getBoolean(EZConfig.EZMAIN_RELOAD_ALARM_CLOCK, false));
        } catch (JSONException e) {
        }
        return data;
    }

    /**
     * The folder (lid, lin) last collected into and when (ms); callers add straight into it
     * within EZConfig.EZCollectedTime.
     */
    public void putLastCollectedData(Context context, long time, String lid, String lin) {
        context.getSharedPreferences(EZConfig.LASTCOLLECTEDKEY, Context.MODE_PRIVATE)
                .edit()
                .putLong(EZConfig.TIME_KEY, time)
                .putString(EZConfig.LID_KEY, lid)
                .putString(EZConfig.LIN_KEY, lin)
                .commit();
    }

    /**
     * TIME_KEY (0 when unset or reset), LID_KEY and LIN_KEY ("" when unset).
     */
    public JSONObject getLastCollectedData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(EZConfig.LASTCOLLECTEDKEY, Context.MODE_PRIVATE);
        JSONObject data = new JSONObject();
        try {
            data.put(EZConfig.TIME_KEY, settings.getLong(EZConfig.TIME_KEY, 0));
            data.put(EZConfig.LID_KEY, settings.getString(EZConfig.LID_KEY, ""));
            data.put(EZConfig.LIN_KEY, settings.getString(EZConfig.LIN_KEY, ""));
        } catch (JSONException e) {
        }
        return data;
    }

    /**
     * After a failed add: the next collect asks for a folder again.
     */
    public void resetLastCollectedData(Context context) {
        putLastCollectedData(context, 0, "", "");
    }

    /**
     * The count of low-price pushes not yet looked at (PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY).
     * mode 0 reads it, 1 adds n (a push arrived), 2 resets it to 0 (the reached tab was opened),
     * 3 subtracts n, not below 0 (a push was opened). Returns the count after the change.
     */
    public JSONObject getPushNotificationNote(Context context, int mode, int n) {
        SharedPreferences settings = context.getSharedPreferences(EZConfig.PUSH_NOTIFICAION_KEY, Context.MODE_PRIVATE);
        int count = settings.getInt(EZConfig.PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY, 0);

        if (mode == 1) {
            count = count + n;
        } else if (mode == 2) {
            count = 0;
        } else if (mode == 3) {
            count = count - n;
            if (count < 0) {
                count = 0;
            }
        }
        if (mode != 0) {
            settings.edit().putInt(EZConfig.PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY, count).commit();
        }

        JSONObject data = new JSONObject();
        try {
            data.put(EZConfig.PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY, count);
        } catch (JSONException e) {
        }
        return data;
    }

    /**
     * Adds one to the COUNT_* counter named by key (e.g. COUNT_EZMAIN on each start, COUNT_LOGIN
     * on each login).
     */
    public void setActionCountData(Context context, String key, Activity activity) {
        SharedPreferences settings = context.getSharedPreferences(EZConfig.COUNT_DATA, Context.MODE_PRIVATE);
        settings.edit().putInt(key, settings.getInt(key, 0) + 1).commit();
    }

    /**
     * Every COUNT_* counter, 0 until counted.
     */
    public JSONObject getActionCountData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(EZConfig.COUNT_DATA, Context.MODE_PRIVATE);
        String[] keys = {EZConfig.COUNT_COLLECT, EZConfig.COUNT_ALARMCLOCK, EZConfig.COUNT_SEARCH,
                EZConfig.COUNT_LINKOUT, EZConfig.COUNT_LOGIN, EZConfig.COUNT_EZMAIN};
        JSONObject data = new JSONObject();
        try {
            for (String key : keys) {
                data.put(key, settings.getInt(key, 0));
            }
        } catch (JSONException e) {
        }
        return data;
    }

    /**
     * When the link-out rating was answered or closed (ms as a decimal string, from
     * getCurrentTime); once set, the rating is not offered again.
     */
    public void setLinkOutScoreData(Context context, String time, Activity activity) {
        context.getSharedPreferences(EZConfig.LINKOUT_SCORE, Context.MODE_PRIVATE)
                .edit()
                .putLong(EZConfig.LINKOUT_SCORE_TIME, Long.parseLong(time))
                .commit();
    }

    /**
     * LINKOUT_SCORE_TIME, 0 when unset.
     */
    public JSONObject getLinkOutScoreData(Context context) {
        SharedPreferences settings = context.getSharedPreferences(EZConfig.LINKOUT_SCORE, Context.MODE_PRIVATE);
        JSONObject data = new JSONObject();
        try {
            data.put(EZConfig.LINKOUT_SCORE_TIME, settings.getLong(EZConfig.LINKOUT_SCORE_TIME, 0));
        } catch (JSONException e) {
        }
        return data;
    }

    /**
     * The app rating prompt's state. mode 1: the app was opened (APP_SCORE_OPEN_APP_KEY + 1);
     * 2: a link-out page was opened (APP_SCORE_LINKOUT_KEY + 1); 3: the prompt was closed
     * (APP_SCORE_TIME_KEY = now, so it waits EZConfig.EZUserScoreANdOpinionTime); 4: a score was
     * sent (APP_SCORE_ISSHOW_APP_KEY = true, never shown again). Any other mode only reads.
     * Returns all four keys after the change.
     */
    public JSONObject getAppScoreNote(Context context, int mode) {
        SharedPreferences settings = context.getSharedPreferences(EZConfig.APP_SCORE_KEY, Context.MODE_PRIVATE);
        boolean isShow = settings.getBoolean(EZConfig.APP_SCORE_ISSHOW_APP_KEY, false);
        int openApp = settings.getInt(EZConfig.APP_SCORE_OPEN_APP_KEY, 0);
        int linkout = settings.getInt(EZConfig.APP_SCORE_LINKOUT_KEY, 0);
        long time = settings.getLong(EZConfig.APP_SCORE_TIME_KEY, 0);

        if (mode == 1) {
            openApp++;
        } else if (mode == 2) {
            linkout++;
        } else if (mode == 3) {
            time = Calendar.getInstance().getTimeInMillis();
        } else if (mode == 4) {
            isShow = true;
        }
        settings.edit()
                .putBoolean(EZConfig.APP_SCORE_ISSHOW_APP_KEY, isShow)
                .putInt(EZConfig.APP_SCORE_OPEN_APP_KEY, openApp)
                .putInt(EZConfig.APP_SCORE_LINKOUT_KEY, linkout)
                .putLong(EZConfig.APP_SCORE_TIME_KEY, time)
                .commit();

        JSONObject data = new JSONObject();
        try {
            data.put(EZConfig.APP_SCORE_ISSHOW_APP_KEY, isShow);
            data.put(EZConfig.APP_SCORE_OPEN_APP_KEY, openApp);
            data.put(EZConfig.APP_SCORE_LINKOUT_KEY, linkout);
            data.put(EZConfig.APP_SCORE_TIME_KEY, time);
        } catch (JSONException e) {
        }
        return data;
    }
}
