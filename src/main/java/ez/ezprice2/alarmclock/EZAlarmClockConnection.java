/*
 * Sends price-drop alarm requests from many screens of the app to one HTTP query endpoint and
 * writes the results back into the screen that asked. A caller builds an instance from its screen,
 * a JSONObject of request values and the activity, type and action codes, then calls sendRequest.
 * sendRequest shows a progress dialog unless the request runs quietly, and starts the AsyncTask
 * that those codes select. Each task builds a GET query in doInBackground with the user id from
 * getEZUID and reads the server status from the JSON reply. Its onPostExecute then runs on the UI
 * thread and updates, reloads or finishes the caller, usually with a toast. The tasks share the
 * instance's codes, request data and progress dialog, so the codes must match the task being run;
 * EditMultiStatus rewrites them before it starts a follow-up reload.
 */
package ez.ezprice2.alarmclock;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;

import ez.ezprice2.R;
import ez.ezprice2.ezbottomview.EZModifyBottomView;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.fcm.MyFirebaseInstanceIdService;
import ez.ezprice2.linkout.LinkoutPage;
import ez.ezprice2.login;
import ez.ezprice2.newmain.AlarmClockFragment;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.newmain.SearchFragment;
import ez.ezprice2.other.DataBaseHelper;
import ez.ezprice2.productpage.ProductPage;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one caller's request context. activityID says which kind of screen built the instance, and
 * in onPostExecute it decides which of the screen references below is used. Only the reference
 * passed to the constructor is set, so a task may touch only the screen that matches activityID.
 */
public class EZAlarmClockConnection {

    /**
     * Cached result of getEZUID. It starts empty and is overwritten only when the stored user
     * record splits into at least three comma-separated parts.
     */
    private String getUserId = "";
    /**
     * Raw user record read from the local database by getEZUID. It is static, so every instance
     * shares the last value read.
     */
    private static String userback;
    /**
     * Context used for the progress dialog, toasts and the main-screen reload flag. Constructors
     * built from a fragment take the fragment's getActivity(). The token-service constructor
     * leaves it unset.
     */
    private Activity activity;
    /**
     * Shared by every task of this instance. sendRequest creates it, and the tasks that show
     * results dismiss it in onPostExecute, so the dialog stays up until the reply has been
     * handled.
     */
    private ProgressDialog progressDialog;
    private String TAG = "EZAlarmClockConnection";
    private JSONObject getData;
    /**
     * Number of alarms the add screen already has. It is compared with EZConfig.AlarmClockLimit
     * before a new alarm is sent.
     */
    private int alarmClockCount;
    /**
     * activityID picks the calling screen and typeID, actID and modID are sent as the typ, act and
     * mod query values; together they select the task in sendRequest. modID stays 0 unless a
     * constructor that takes it is used.
     */
    private int activityID, actID, typeID, modID;
    /**
     * Tells sendRequest whether the add screen has finished loading the alarm list. Only the
     * seven-argument AddAlarmClock constructor sets it.
     */
    private Boolean isGetAlarmClockList;
    private EZFunction ezFunction = new EZFunction();

    private AddAlarmClock addAlarmClock;
    private EditAlarmClockPrice editAlarmClockPrice;
    private LowPriceAlarmClockDetail lowPriceAlarmClockDetail;
    private AlarmClockFragment alarmClockFragment;
    private EZMainActivity ezMainActivity;
    private login login;
    private MyFirebaseInstanceIdService myFirebaseInstanceIdService;
    private ProductPage productPage;
    private SearchFragment searchFragment;
    private LinkoutPage linkoutPage;
    private SwitchButton switchButton;

    /**
     * Static and replaced on each getEZUID call, so all instances share the most recently opened
     * helper.
     */
    public static DataBaseHelper dataBaseHelper;

    //-- 各種類別：建構子 --//
    public EZAlarmClockConnection(AddAlarmClock addAlarmClock, JSONObject getData, int activityID, int typeID, int actID) {
        // The AddAlarmClock activity is kept twice: as addAlarmClock, so results can be returned
        // to it, and as the general activity used for dialogs and toasts.
        this.addAlarmClock = addAlarmClock;
        this.activity = addAlarmClock;
        this.getData = getData;
        this.activityID = activityID;
        this.actID = actID;
        this.typeID = typeID;
        ezFunction = new EZFunction();
    }

    /**
     * Used when adding an alarm. The count and the loaded flag feed the limit and readiness checks
     * in sendRequest before SendAddAlarmClock may run.
     */
    public EZAlarmClockConnection(AddAlarmClock addAlarmClock, JSONObject getData, int activityID, int typeID, int actID, int alarmClockCount, Boolean isGetAlarmClockList) {
        this.addAlarmClock = addAlarmClock;
        this.activity = addAlarmClock;
        this.getData = getData;
        this.activityID = activityID;
        this.actID = actID;
        this.typeID = typeID;
        this.alarmClockCount = alarmClockCount;
        this.isGetAlarmClockList = isGetAlarmClockList;
        ezFunction = new EZFunction();
    }

    /**
     * modID is taken here but is not part of the queries EditWandedPriceAndTurnOn sends.
     */
    public EZAlarmClockConnection(EditAlarmClockPrice editAlarmClockPrice, JSONObject getData, int activityID, int typeID, int actID, int modID) {
        this.editAlarmClockPrice = editAlarmClockPrice;
        this.activity = editAlarmClockPrice;
        this.getData = getData;
        this.activityID = activityID;
        this.actID = actID;
        this.typeID = typeID;
        this.modID = modID;
        ezFunction = new EZFunction();
    }

    public EZAlarmClockConnection(LowPriceAlarmClockDetail lowPriceAlarmClockDetail, JSONObject getData, int activityID, int typeID, int actID) {
        this.lowPriceAlarmClockDetail = lowPriceAlarmClockDetail;
        this.activity = lowPriceAlarmClockDetail;
        this.getData = getData;
        this.activityID = activityID;
        this.actID = actID;
        this.typeID = typeID;
        ezFunction = new EZFunction();
    }

    /**
     * The token service is not an Activity, so activity stays null here. getEZUID falls back to
     * the service as its database context.
     */
    public EZAlarmClockConnection(MyFirebaseInstanceIdService myFirebaseInstanceIdService, JSONObject getData, int activityID, int typeID, int actID) {
        this.myFirebaseInstanceIdService = myFirebaseInstanceIdService;
        this.getData = getData;
        this.activityID = activityID;
        this.actID = actID;
        this.typeID = typeID;
        ezFunction = new EZFunction();
    }

    public EZAlarmClockConnection(LinkoutPage linkoutPage, JSONObject getData, int activityID, int typeID, int actID) {
        this.linkoutPage = linkoutPage;
        this.activity = linkoutPage;
        this.getData = getData;
        this.activityID = activityID;
        this.actID = actID;
        this.typeID = typeID;
        ezFunction = new EZFunction();
    }

    public EZAlarmClockConnection(login login, JSONObject getData, int activityID, int typeID, int actID) {
        this.login = login;
        this.activity = login;
        this.getData = getData;
        this.activityID = activityID;
        this.actID = actID;
        this.typeID = typeID;
        ezFunction = new EZFunction();
    }

    public EZAlarmClockConnection(AlarmClockFragment alarmClockFragment, JSONObject getData, int activityID, int typeID, int actID, int modID) {
        this.alarmClockFragment = alarmClockFragment;
        // getActivity() is read once, at construction, so the fragment must already be attached or
        // activity will be null for dialogs and toasts.
        this.activity = alarmClockFragment.getActivity();
        this.getData = getData;
        this.activityID = activityID;
        this.actID = actID;
        this.typeID = typeID;
        this.modID = modID;
        ezFunction = new EZFunction();
    }

    /**
     * Same as the fragment constructor above, but also keeps the switch control passed in.
     */
    public EZAlarmClockConnection(AlarmClockFragment alarmClockFragment, JSONObject getData, int activityID, int typeID, int actID, int modID, SwitchButton switchButton) {
        this.alarmClockFragment = alarmClockFragment;
        this.activity = alarmClockFragment.getActivity();
        this.getData = getData;
        this.activityID = activityID;
        this.actID = actID;
        this.typeID = typeID;
        this.modID = modID;
        this.switchButton = switchButton;
        ezFunction = new EZFunction();
    }

    public EZAlarmClockConnection(EZMainActivity ezMainActivity, JSONObject getData, int activityID, int typeID, int actID) {
        this.ezMainActivity = ezMainActivity;
        this.activity = ezMainActivity;
        this.getData = getData;
        this.activityID = activityID;
        this.actID = actID;
        this.typeID = typeID;
        ezFunction = new EZFunction();
    }

    public EZAlarmClockConnection(SearchFragment searchFragment, JSONObject getData, int activityID, int typeID, int actID) {
        this.searchFragment = searchFragment;
        // Like the other fragment constructors, this one takes its context from the fragment at
        // construction time.
        this.activity = searchFragment.getActivity();
        this.getData = getData;
        this.activityID = activityID;
        this.actID = actID;
        this.typeID = typeID;
        ezFunction = new EZFunction();
    }

    public EZAlarmClockConnection(ProductPage productPage, JSONObject getData, int activityID, int typeID, int actID) {
        this.productPage = productPage;
        this.activity = productPage;
        this.getData = getData;
        this.activityID = activityID;
        this.actID = actID;
        this.typeID = typeID;
        ezFunction = new EZFunction();
    }
    //-- 各種類別：建構子 --//

    //-- 各種類別：執行 --//
    public void sendRequest() {
        // These code combinations run quietly: the product and search lookups and the device-token
        // registrations get no progress dialog. The tasks they start, GetAlarmClockForCompare and
        // SendDeviceTokenAndTableOrPhone, do not dismiss one. Any other combination shows a dialog
        // that its task or the error branch below must dismiss.
        if ((activityID == EZConfig.LinkoutPage && typeID == 2 && actID == 5)   //產品頁進入、查核
                || (activityID == EZConfig.ProductPage && typeID == 2 && actID == 5)    //連結自動鎖定查詢
                || (activityID == EZConfig.SearchFragment && typeID == 2 && actID == 5)    //搜尋框快速進入查詢
                || (activityID == EZConfig.SearchFragment && typeID == 2 && actID == 5)    //搜尋框快速進入查詢
                || (activityID == EZConfig.EZMainActivity && typeID == 1 && actID == 5)    //進入app登入 + 使用者已登入
                || (activityID == EZConfig.AddAlarmClock && typeID == 1 && actID == 5)    //進入降價鬧鐘頁登入
                || (activityID == EZConfig.MyFirebaseInstanceIdService && typeID == 1 && actID == 5)    //進入產品頁登入
                || (activityID == EZConfig.login && typeID == 1 && actID == 5)    //進入建立提醒登入
                ) {
            //nothing
        } else {
            //-- progressDialog --//
            progressDialog = ezFunction.showProgressDialog(activity);
            //-- progressDialog --//
        }
        // Each branch matches one activity/type/action combination to one AsyncTask, and execute()
        // returns at once. Any exception thrown while a branch starts is caught and dropped by the
        // empty catch at the end.
        try {
            if (activityID == EZConfig.AddAlarmClock && typeID == 2 && actID == 1)    //送出新增
            {
                // The add request is refused before any network call. A full list is checked
                // first, then an unfinished list load; for example, count 180 against a limit of
                // 180 takes the first branch. The message text names a limit of 180.
                if (alarmClockCount >= EZConfig.AlarmClockLimit) {
                    showToast("降價鬧鐘已達上限180筆");
                    progressDialog.dismiss();
                } else if (!isGetAlarmClockList) {
                    // The toast asks the user to wait and retry, because the alarm list is still
                    // loading.
                    showToast("資料載入中...請稍候再試");
                    progressDialog.dismiss();
                } else {
                    new SendAddAlarmClock().execute();
                }

            } else if ((activityID == EZConfig.LinkoutPage && typeID == 2 && actID == 5)   //產品頁進入、查核
                    || (activityID == EZConfig.ProductPage && typeID == 2 && actID == 5))   //連結自動鎖定查詢
            {
                // Linkout and product pages both load the full alarm list so the page can check
                // whether its own item already has an alarm.
                new GetAlarmClockForCompare().execute();

            } else if (activityID == EZConfig.LowPriceAlarmClockDetail && typeID == 3 && actID == 4)     //查看詳細、重讀
            {
                // The detail screen loads one alarm's details, both on first entry and on reload.
                new GetAlarmClockDetail().execute();

            } else if (activityID == EZConfig.AddAlarmClock && typeID == 3 && actID == 3)    //修改降價鬧鐘
            {
                // When AddAlarmClock sends type 3, action 3, only the wanted price of an existing
                // alarm is changed; nothing new is added.
                new EditWandedPrice().execute();

            } else if (activityID == EZConfig.SearchFragment && typeID == 2 && actID == 5)    //搜尋框快速進入查詢
            {
                new GetAlarmClockForCompare().execute();
            } else if (activityID == EZConfig.EZMainActivity && typeID == 1 && actID == 5)    //進入app登入 + 使用者已登入
            {
                // Device-token registration after app start with a logged-in user. It uses the
                // same task as the login cases below.
                new SendDeviceTokenAndTableOrPhone().execute();
            } else if ((activityID == EZConfig.AddAlarmClock && typeID == 1 && actID == 5)   //進入降價鬧鐘頁登入
                    || (activityID == EZConfig.MyFirebaseInstanceIdService && typeID == 1 && actID == 5)    //進入產品頁登入
                    || (activityID == EZConfig.login && typeID == 1 && actID == 5)    //進入建立提醒登入
                    ) {
                new SendDeviceTokenAndTableOrPhone().execute();
            } else if (activityID == EZConfig.AlarmClockFragment && typeID == 2 && (actID == 5 & modID == 1)) //進入降價鬧鐘
            {
                // The single & on two booleans evaluates both sides, but the result equals &&.
                // This loads the whole alarm list for the alarm fragment.
                new GetAlarmClockList().execute();
            } else if (activityID == EZConfig.AlarmClockFragment && typeID == 3 && actID == 3 && modID == 1) //進入降價鬧鐘 修改 新增刪除
            {
                // Sends a multi-select change from the alarm fragment. On success that task chains
                // a list reload itself.
                new EditMultiStatus().execute();
            } else if (activityID == EZConfig.EditAlarmClockPrice && typeID == 3 && actID == 3)    //修改降價鬧鐘
            {
                // Changes the wanted price from the edit screen and switches the alarm on in one
                // request.
                new EditWandedPriceAndTurnOn().execute();
            } else if (activityID == EZConfig.LinkoutPage && typeID == 3 && actID == 3    //重置降價鬧鐘
                    || (activityID == EZConfig.ProductPage && typeID == 3 && actID == 3)    //重置降價鬧鐘
                    || (activityID == EZConfig.SearchFragment && typeID == 3 && actID == 3)    //重置
                    || (activityID == EZConfig.LowPriceAlarmClockDetail && typeID == 3 && actID == 3)    //重置降價鬧鐘
                    ) {
                // Four different screens share one turn-off request. TurnOffAlarmClock picks the
                // caller-specific follow-up from activityID.
                new TurnOffAlarmClock().execute();
            } else if (activityID == EZConfig.AlarmClockFragment && typeID == 2 && (actID == 4 & modID == 1))   //進入收藏夾查看建立者
            {
                // Action 4 loads the list for one folder, whose id is taken from getData's lid.
                new GetAlarmClockListSelectFolder().execute();
            } else {
                // No combination matched. The dialog shown above is closed at once, so the screen
                // is not left blocked.
                showToast("發生錯誤");
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    //送出裝置 token 與裝置類型
    class SendDeviceTokenAndTableOrPhone extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        protected void onPreExecute() {

        }//end method

        /**
         * Registers the device token (dto) and device type (dty) together with the user id and
         * codes. Only a "200" status is copied into the return value; anything else, including a
         * failed request, returns the empty string.
         */
        protected String doInBackground(String... arg0) {
            String path = "";
            String status = "";

            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet request = null;
                try {
                    // If dto or dty is missing from getData, the JSONException is printed and
                    // request stays null before execute is called.
                    request = new HttpGet("https://api.shop-alarm.example/app/?method=album&uid=" + getEZUID() + "&typ=" + typeID + "&act=" + actID + "&mod=" + modID + "&dto=" + getData.getString("dto") + "&dty=" + getData.getString("dty"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpResponse response = client.execute(request);
                path = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                e.printStackTrace();
            }

            // After a network failure path is still empty and does not parse, so the reply block
            // is skipped and status stays empty.
            if (isJson(path)) {
                JSONObject tResult;

                try {
                    tResult = new JSONObject(path);
                    if (tResult.getJSONObject("response").getString("status").equals("200")) {
                        status = tResult.getJSONObject("response").getString("status");
                    } else {
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        /**
         * Every branch is empty, so the registration outcome changes nothing on screen.
         */
        protected void onPostExecute(String result) {
            if (result.equals("200")) {
                //註冊成功
                if (activityID == EZConfig.AddAlarmClock) {
                } else {

                }
            } else if (result.equals("100")) {
                //服務異常
            } else {
                //註冊有問題
            }
        }//end onPostExecute

        /**
         * Returns true when the whole string parses as a JSON object; a JSON array or plain text
         * returns false.
         */
        public boolean isJson(String str) {
            try {
                new JSONObject(str);
            } catch (JSONException e) {
                return false;
            }
            return true;
        }
    }

    //新增降價鬧鐘
    class SendAddAlarmClock extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        protected void onPreExecute() {

        }//end method

        /**
         * Sends a new alarm with every item field from getData. On success it also saves the list
         * id the server returns, so onPostExecute can hand it back to the add screen.
         */
        protected String doInBackground(String... arg0) {
            String path = "";
            String status = "";

            try {
                HttpGet request = null;
                HttpClient client = new DefaultHttpClient();
                try {
                    // Only tna and tim are URL-encoded, as UTF-8; the other values go into the
                    // query unchanged. An UnsupportedEncodingException from encode is an
                    // IOException and lands in the outer catch.
                    request = new HttpGet("https://api.shop-alarm.example/app/?method=album&uid=" + getEZUID() + "&typ=" + typeID + "&act=" + actID + "&tid=" + getData.getString("tid") + "&tpr=" + getData.getString("tpr") + "&tty=" + getData.getString("tty") + "&tna=" + URLEncoder.encode(getData.getString("tna"), "utf-8") + "&tim=" + URLEncoder.encode(getData.getString("tim"), "utf-8") + "&tio=" + getData.getString("tio") + "&twa=" + getData.getString("twa") + "&lid=" + getData.getString("lid") + "&ttr=" + getData.getString("ttr"));
                    HttpResponse response = client.execute(request);
                    path = EntityUtils.toString(response.getEntity());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (isJson(path)) {
                JSONObject tResult;

                try {
                    tResult = new JSONObject(path);
                    if (tResult.getJSONObject("response").getString("status").equals("200")) {
                        status = tResult.getJSONObject("response").getString("status");
                        // This writes into the caller's own JSONObject, because the constructor
                        // stored the reference as given. The returned listId replaces any lid the
                        // caller sent.
                        getData.put("lid", tResult.getJSONObject("response").getString("listId"));
                    } else {
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        protected void onPostExecute(String result) {
            // Dismissed before any branch, so the dialog closes whether the add worked or not.
            progressDialog.dismiss();
            if (result.equals("200")) {
                // Marks the main screen for a data reload after any change. The same call follows
                // a successful edit or turn-off further down.
                ezFunction.setEZMainReloadData(activity, 10, true);
                if (activityID == EZConfig.AddAlarmClock) {
                    showToast("新增成功");
                    //新增成功
                    Intent intent = new Intent();
                    // The extras are copied in order, so if one key is missing, the keys after it
                    // are left out while the intent is still returned.
                    try {
                        intent.putExtra("tid", getData.getString("tid"));
                        intent.putExtra("tim", getData.getString("tim"));
                        intent.putExtra("tna", getData.getString("tna"));
                        intent.putExtra("tpr", getData.getString("tpr"));
                        intent.putExtra("tty", getData.getString("tty"));
                        intent.putExtra("twa", getData.getString("twa"));
                        intent.putExtra("lid", getData.getString("lid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The add screen ends with AddedAlarmClockReloadCode and the item data,
                    // including the new lid, so the screen that started it can update its list.
                    addAlarmClock.setResult(EZConfig.AddedAlarmClockReloadCode, intent);
                    addAlarmClock.finish();
                } else {
                    //出現問題
                    showToast("新增出現錯誤");
                }
            } else if (result.equals("100")) {
                //服務異常
                showToast("維修中");
            } else {
                //出現問題
                showToast("新增出現錯誤");
            }
        }//end onPostExecute

        public boolean isJson(String str) {
            try {
                new JSONObject(str);
            } catch (JSONException e) {
                return false;
            }
            return true;
        }
    }

    //產品頁進入、查核
    class GetAlarmClockForCompare extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        /**
         * The loaded flag is cleared before the request, so the add path in sendRequest refuses to
         * send until onPostExecute sets it again. Callers other than these three screens are not
         * touched.
         */
        protected void onPreExecute() {
            if (activityID == EZConfig.LinkoutPage) {
                linkoutPage.isGetAlarmClockList = false;
            } else if (activityID == EZConfig.ProductPage) {
                productPage.isGetAlarmClockList = false;
            } else if (activityID == EZConfig.SearchFragment) {
                searchFragment.isGetAlarmClockList = false;
            }
        }//end method

        protected String doInBackground(String... arg0) {
            String path = "";
            String status = "";

            try {
                HttpClient client = new DefaultHttpClient();
                // mod is fixed at 1 here rather than taken from modID.
                HttpGet request = new HttpGet("https://api.shop-alarm.example/app/?method=album&uid=" + getEZUID() + "&typ=" + typeID + "&act=" + actID + "&mod=1");
                HttpResponse response = client.execute(request);
                path = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Unlike the other tasks, this one keeps any status, not only "200". If the reply has
            // no response object, status stays empty and the later reads fail into the catch.
            if (isJson(path)) {
                JSONObject tResult = null;
                try {
                    tResult = new JSONObject(path);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    status = tResult.getJSONObject("response").getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Each list string is reset to the marker before parsing. If the reply is not JSON
                // at all, this block is skipped and the lists keep their previous values.
                if (activityID == EZConfig.LinkoutPage) {
                    linkoutPage.snumAlarmClockList = "#EZPRICE##EZPRICE##EZPRICE#";
                } else if (activityID == EZConfig.ProductPage) {
                    productPage.ezpdidAlarmClockList = "#EZPRICE##EZPRICE##EZPRICE#";
                } else if (activityID == EZConfig.SearchFragment) {
                    searchFragment.ezpdidAlarmClockList = "#EZPRICE##EZPRICE##EZPRICE#";
                    searchFragment.snumAlarmClockList = "#EZPRICE##EZPRICE##EZPRICE#";
                }
                try {
                    // The data field holds a JSON object encoded as a string, so it is parsed a
                    // second time. Its entries are keyed "k0", "k1", and so on up to one less than
                    // the count.
                    if (tResult.getJSONObject("response").getString("status").equals("200")) {
                        if (activityID == EZConfig.LinkoutPage) {
                            linkoutPage.alarmClockData = new JSONObject(tResult.getJSONObject("response").getString("data"));
                            // The count is the number of keys in data, and the loop assumes those
                            // keys run from k0 without gaps; a missing key throws and ends the
                            // loop.
                            linkoutPage.alarmClockCount = linkoutPage.alarmClockData.length();
                            for (int i = 0; i < linkoutPage.alarmClockData.length(); i++) {
                                // Linkout pages track only type "L" entries, by snum. Each is
                                // wrapped as "#snum#" so it can be found as a whole token.
                                if (linkoutPage.alarmClockData.getJSONObject("k" + i).getString("type").equals("L")) {
                                    linkoutPage.snumAlarmClockList = linkoutPage.snumAlarmClockList + "#" + linkoutPage.alarmClockData.getJSONObject("k" + i).getString("snum") + "#";
                                }
                            }
                        } else if (activityID == EZConfig.ProductPage) {
                            productPage.alarmClockData = new JSONObject(tResult.getJSONObject("response").getString("data"));
                            productPage.alarmClockCount = productPage.alarmClockData.length();
                            for (int i = 0; i < productPage.alarmClockData.length(); i++) {
                                // Product pages track only type "P" entries, by ezpdid. For
                                // example, one P entry with ezpdid 55 gives
                                // "#EZPRICE##EZPRICE##EZPRICE##55#" at this point.
                                if (productPage.alarmClockData.getJSONObject("k" + i).getString("type").equals("P")) {
                                    productPage.ezpdidAlarmClockList = productPage.ezpdidAlarmClockList + "#" + productPage.alarmClockData.getJSONObject("k" + i).getString("ezpdid") + "#";
                                }
                            }
                        } else if (activityID == EZConfig.SearchFragment) {
                            searchFragment.alarmClockData = new JSONObject(tResult.getJSONObject("response").getString("data"));
                            searchFragment.alarmClockCount = searchFragment.alarmClockData.length();
                            for (int i = 0; i < searchFragment.alarmClockData.length(); i++) {
                                if (searchFragment.alarmClockData.getJSONObject("k" + i).getString("type").equals("P")) {
                                    searchFragment.ezpdidAlarmClockList = searchFragment.ezpdidAlarmClockList + "#" + searchFragment.alarmClockData.getJSONObject("k" + i).getString("ezpdid") + "#";
                                } else if (searchFragment.alarmClockData.getJSONObject("k" + i).getString("type").equals("L")) {
                                    // "L" entries add their snum, as on the linkout page. "P"
                                    // entries go to the separate ezpdid list.
                                    searchFragment.snumAlarmClockList = searchFragment.snumAlarmClockList + "#" + searchFragment.alarmClockData.getJSONObject("k" + i).getString("snum") + "#";
                                }
                            }
                        }
                    } else {
                    }
                } catch (Exception e) {
                }
                // The closing marker is added even when parsing failed partway. A list with no
                // matches then reads as the marker twice in a row.
                if (activityID == EZConfig.LinkoutPage) {
                    linkoutPage.snumAlarmClockList = linkoutPage.snumAlarmClockList + "#EZPRICE##EZPRICE##EZPRICE#";
                } else if (activityID == EZConfig.ProductPage) {
                    productPage.ezpdidAlarmClockList = productPage.ezpdidAlarmClockList + "#EZPRICE##EZPRICE##EZPRICE#";
                } else if (activityID == EZConfig.SearchFragment) {
                    searchFragment.ezpdidAlarmClockList = searchFragment.ezpdidAlarmClockList + "#EZPRICE##EZPRICE##EZPRICE#";
                    searchFragment.snumAlarmClockList = searchFragment.snumAlarmClockList + "#EZPRICE##EZPRICE##EZPRICE#";
                }
            }

            return status;
        }

        protected void onPostExecute(String result) {
            // Setting the flag back to true lets the add path go ahead. Linkout and product pages
            // then compare their item against the lists just built. The search fragment only gets
            // the flag.
            if (activityID == EZConfig.LinkoutPage) {
                linkoutPage.isGetAlarmClockList = true;
                linkoutPage.startCompare();
            } else if (activityID == EZConfig.ProductPage) {
                productPage.isGetAlarmClockList = true;
                productPage.startCompare();
            } else if (activityID == EZConfig.SearchFragment) {
                searchFragment.isGetAlarmClockList = true;
            }
            // For the three screens handled above, a "200" needs no toast. An empty status, from a
            // failure or an unparsable reply, shows the read-error toast; a "100" status shows
            // nothing.
            if (result.equals("200")) {
                if (activityID == EZConfig.LinkoutPage || activityID == EZConfig.ProductPage || activityID == EZConfig.SearchFragment) {
                    //nothing
                } else {
                    showToast("資料讀取錯誤");
                }
            } else if (result.equals("100")) {
                //服務異常
            } else {
                //出現問題
                showToast("資料讀取錯誤");
            }
        }

        public boolean isJson(String str) {
            try {
                new JSONObject(str);
            } catch (JSONException e) {
                return false;
            }
            return true;
        }
    }

    //進入降價鬧鐘 GET
    class GetAlarmClockList extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        protected void onPreExecute() {

        }//end method

        /**
         * Loads the whole alarm list for the alarm fragment. On "200" it stores the data and
         * filter parts of the reply into the fragment before onPostExecute redraws it.
         */
        protected String doInBackground(String... arg0) {
            String path = "";
            String status = "";

            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet("https://api.shop-alarm.example/app/?method=album&uid=" + getEZUID() + "&typ=" + typeID + "&act=" + actID + "&mod=" + modID);
                HttpResponse response = client.execute(request);
                path = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (isJson(path)) {
                JSONObject tResult;

                try {
                    tResult = new JSONObject(path);
                    if (tResult.getJSONObject("response").getString("status").equals("200")) {
                        status = tResult.getJSONObject("response").getString("status");
                        if (activityID == EZConfig.AlarmClockFragment) {
                            // Both parts are read through ezFunction.hasJsonObject from the
                            // response object, not with direct getJSONObject calls.
                            alarmClockFragment.productData = ezFunction.hasJsonObject(tResult.getJSONObject("response"), "data");
                            alarmClockFragment.noticeData = ezFunction.hasJsonObject(tResult.getJSONObject("response"), "filter");
                        }
                    } else {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result.equals("200")) {
                //降價鬧鐘顯示成功
                if (activityID == EZConfig.AlarmClockFragment) {
                    // The folder name is reset to the all-items label before the view is built.
                    // EditMultiStatus later reads it to decide which list to reload.
                    alarmClockFragment.folderName = "全部商品";
                    alarmClockFragment.initView();
                } else {
                    //出現問題
                    showToast("資料讀取錯誤");
                }
            } else if (result.equals("100")) {
                //服務異常
                showToast("維修中");
            } else {
                //出現問題
                showToast("資料讀取錯誤");
            }
        }//end onPostExecute

        public boolean isJson(String str) {
            try {
                new JSONObject(str);
            } catch (JSONException e) {
                return false;
            }
            return true;
        }
    }

    //進入降價鬧鐘 依收藏夾讀取
    class GetAlarmClockListSelectFolder extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        protected void onPreExecute() {

        }//end method

        protected String doInBackground(String... arg0) {
            String path = "";
            String status = "";

            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet request = null;
                try {
                    // Same request as GetAlarmClockList, plus the folder's lid. If lid is missing,
                    // request stays null before execute.
                    request = new HttpGet("https://api.shop-alarm.example/app/?method=album&uid=" + getEZUID() + "&typ=" + typeID + "&act=" + actID + "&mod=" + modID + "&lid=" + getData.getString("lid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpResponse response = client.execute(request);
                path = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (isJson(path)) {
                JSONObject tResult;

                try {
                    tResult = new JSONObject(path);
                    if (tResult.getJSONObject("response").getString("status").equals("200")) {
                        status = tResult.getJSONObject("response").getString("status");
                        if (activityID == EZConfig.AlarmClockFragment) {
                            alarmClockFragment.productData = ezFunction.hasJsonObject(tResult.getJSONObject("response"), "data");
                            alarmClockFragment.noticeData = ezFunction.hasJsonObject(tResult.getJSONObject("response"), "filter");
                        }
                    } else {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result.equals("200")) {
                //降價鬧鐘顯示成功
                if (activityID == EZConfig.AlarmClockFragment) {
                    // folderName is not changed here, so the fragment keeps the name of the folder
                    // chosen earlier.
                    alarmClockFragment.initView();
                } else {
                    //出現問題
                    showToast("資料讀取錯誤");
                }
            } else if (result.equals("100")) {
                //服務異常
                showToast("維修中");
            } else {
                //出現問題
                showToast("資料讀取錯誤");
            }
        }//end onPostExecute

        public boolean isJson(String str) {
            try {
                new JSONObject(str);
            } catch (JSONException e) {
                return false;
            }
            return true;
        }
    }

    //查看詳細 GET
    class GetAlarmClockDetail extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        protected void onPreExecute() {

        }//end method

        protected String doInBackground(String... arg0) {
            String path = "";
            String status = "";

            try {
                HttpClient client = new DefaultHttpClient();
                // Sends the list id, item id and item type of the alarm to show. A missing key
                // throws JSONException before the request is made, and the task then returns an
                // empty status.
                HttpGet request = new HttpGet("https://api.shop-alarm.example/app/?method=album&uid=" + getEZUID() + "&typ=" + typeID + "&act=" + actID + "&lid=" + getData.getString("lid") + "&tid=" + getData.getString("tid") + "&tty=" + getData.getString("tty"));
                HttpResponse response = client.execute(request);
                path = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isJson(path)) {
                JSONObject tResult;

                try {
                    tResult = new JSONObject(path);
                    if (tResult.getJSONObject("response").getString("status").equals("200")) {
                        status = tResult.getJSONObject("response").getString("status");
                        // The details are stored on the detail screen from the background thread.
                        // onPostExecute calls initView on the UI thread only after this has been
                        // set.
                        lowPriceAlarmClockDetail.detailData = tResult.getJSONObject("response").getJSONObject("data");
                    } else {
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result.equals("200")) {
                if (activityID == EZConfig.LowPriceAlarmClockDetail) {
                    // The screen is drawn only when the reply was "200" and the caller is the
                    // detail screen; any other caller gets the read-error toast.
                    lowPriceAlarmClockDetail.initView();
                } else {
                    //出現問題
                    showToast("資料讀取錯誤");
                }
            } else if (result.equals("100")) {
                //服務異常
                showToast("維修中");
            } else {
                //出現問題
                showToast("資料讀取錯誤");
            }

        }//end onPostExecute

        public boolean isJson(String str) {
            try {
                new JSONObject(str);
            } catch (JSONException e) {
                return false;
            }
            return true;
        }
    }//end class

    //修改期望價格
    class EditWandedPrice extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        protected void onPreExecute() {

        }//end method

        protected String doInBackground(String... arg0) {
            String path = "";
            String status = "";

            try {
                HttpClient client = new DefaultHttpClient();
                // Sends only the list id and the new wanted price.
                HttpGet request = new HttpGet("https://api.shop-alarm.example/app/?method=album&uid=" + getEZUID() + "&typ=" + typeID + "&act=" + actID + "&lid=" + getData.getString("lid") + "&twa=" + getData.getString("twa"));
                HttpResponse response = client.execute(request);
                path = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isJson(path)) {
                JSONObject tResult;

                try {
                    tResult = new JSONObject(path);
                    if (tResult.getJSONObject("response").getString("status").equals("200")) {
                        status = tResult.getJSONObject("response").getString("status");
                    } else {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result.equals("200")) {
                // The flag is set before the caller-specific step, so the main screen reloads even
                // when the caller is not handled below.
                ezFunction.setEZMainReloadData(activity, 10, true);     //需要刷新
                if (activityID == EZConfig.LowPriceAlarmClockDetail) {
                    //重新讀取
                    showToast("修改成功");
                    // The detail screen reloads its own data instead of closing.
                    lowPriceAlarmClockDetail.getData();
                } else if (activityID == EZConfig.AddAlarmClock) {
                    //新增頁
                    Intent intent = new Intent();
                    try {
                        intent.putExtra("tid", getData.getString("tid"));
                        intent.putExtra("tim", getData.getString("tim"));
                        intent.putExtra("tna", getData.getString("tna"));
                        intent.putExtra("tpr", getData.getString("tpr"));
                        intent.putExtra("tty", getData.getString("tty"));
                        intent.putExtra("twa", getData.getString("twa"));
                        intent.putExtra("lid", getData.getString("lid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Like the add flow, this returns the item data with
                    // AddedAlarmClockReloadCode. The toast is shown before finish, while the
                    // activity is still open.
                    addAlarmClock.setResult(EZConfig.AddedAlarmClockReloadCode, intent);
                    showToast("修改成功");
                    addAlarmClock.finish();
                } else {
                    //出現問題
                    showToast("修改出現錯誤");
                }


            } else if (result.equals("100")) {
                //服務異常
            } else {
                //出現問題
                showToast("修改出現錯誤");
            }
        }//end onPostExecute

        public boolean isJson(String str) {
            try {
                new JSONObject(str);
            } catch (JSONException e) {
                return false;
            }
            return true;
        }
    }//end class

    //修改期望價格並開啟
    class EditWandedPriceAndTurnOn extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        protected void onPreExecute() {

        }//end method

        protected String doInBackground(String... arg0) {
            String path = "";
            String status = "";

            try {
                HttpClient client = new DefaultHttpClient();
                // Adds the on/off value, type, item id and ttr to the wanted price, so one request
                // updates the price and switches the alarm on.
                HttpGet request = new HttpGet("https://api.shop-alarm.example/app/?method=album&uid=" + getEZUID() + "&typ=" + typeID + "&act=" + actID + "&lid=" + getData.getString("lid") + "&twa=" + getData.getString("twa") + "&tio=" + getData.getString("tio") + "&tty=" + getData.getString("tty") + "&tid=" + getData.getString("tid") + "&ttr=" + getData.getString("ttr"));
                HttpResponse response = client.execute(request);
                path = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isJson(path)) {
                JSONObject tResult;

                try {
                    tResult = new JSONObject(path);
                    if (tResult.getJSONObject("response").getString("status").equals("200")) {
                        status = tResult.getJSONObject("response").getString("status");
                    } else {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result.equals("200")) {
                ezFunction.setEZMainReloadData(activity, 10, true);    //需要刷新
                if (activityID == EZConfig.EditAlarmClockPrice) {
                    //關閉該頁
                    try {
                        // The "from" value is compared as a string against four codes. Those
                        // callers get the full item data back. Any other caller gets a toast and
                        // ReloadCode with no data. If "from" is missing, the JSONException leaves
                        // the screen open with no toast.
                        if (getData.getString("from").equals("6005") || getData.getString("from").equals("6004") || getData.getString("from").equals("6006") || getData.getString("from").equals("5002")) {
                            Intent intent = new Intent();
                            intent.putExtra("tpr", getData.getString("tpr"));
                            intent.putExtra("twa", getData.getString("twa"));
                            intent.putExtra("tty", getData.getString("tty"));
                            intent.putExtra("tid", getData.getString("tid"));
                            intent.putExtra("tim", getData.getString("tim"));
                            intent.putExtra("tna", getData.getString("tna"));
                            intent.putExtra("lid", getData.getString("lid"));
                            editAlarmClockPrice.setResult(EZConfig.AddedAlarmClockReloadCode, intent);
                            editAlarmClockPrice.finish();
                        } else {
                            showToast("修改成功");
                            // Only a reload is asked for here, so the caller is expected to fetch
                            // its data again itself.
                            editAlarmClockPrice.setResult(EZConfig.ReloadCode);
                            editAlarmClockPrice.finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //出現問題
                    showToast("修改出現錯誤");
                }


            } else if (result.equals("100")) {
                //服務異常
                showToast("維修中");
            } else {
                //出現問題
                showToast("修改出現錯誤");
            }
        }//end onPostExecute

        public boolean isJson(String str) {
            try {
                new JSONObject(str);
            } catch (JSONException e) {
                return false;
            }
            return true;
        }
    }//end class

    //關閉降價鬧鐘
    class TurnOffAlarmClock extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        protected void onPreExecute() {

        }//end method

        protected String doInBackground(String... arg0) {
            String path = "";
            String status = "";

            try {
                HttpClient client = new DefaultHttpClient();
                // Sends the list id, on/off value, type and item id. Four screens share this
                // request, and onPostExecute uses activityID to pick the follow-up.
                HttpGet request = new HttpGet("https://api.shop-alarm.example/app/?method=album&uid=" + getEZUID() + "&typ=" + typeID + "&act=" + actID + "&lid=" + getData.getString("lid") + "&tio=" + getData.getString("tio") + "&tty=" + getData.getString("tty") + "&tid=" + getData.getString("tid"));
                HttpResponse response = client.execute(request);
                path = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isJson(path)) {
                JSONObject tResult;

                try {
                    tResult = new JSONObject(path);
                    if (tResult.getJSONObject("response").getString("status").equals("200")) {
                        status = tResult.getJSONObject("response").getString("status");
                    } else {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if (result.equals("200")) {
                ezFunction.setEZMainReloadData(activity, 10, true);     //需要刷新
                if (activityID == EZConfig.LinkoutPage) {
                    // The linkout page refreshes its favorites list after the change.
                    linkoutPage.getCollectListNew();
                    showToast("修改成功");
                } else if (activityID == EZConfig.ProductPage) {
                    productPage.getCollectListNew();
                    showToast("修改成功");
                } else if (activityID == EZConfig.SearchFragment) {
                    searchFragment.getCollectListNew();
                    // The search fragment reloads both its favorites and its alarm list, so its
                    // compare strings get rebuilt.
                    searchFragment.getAlarmClockListNew();
                    showToast("修改成功");
                } else if (activityID == EZConfig.LowPriceAlarmClockDetail) {
                    try {
                        // getInt accepts a number or a numeric string for "from". From the alarm
                        // fragment the detail screen closes with ShowCloseAlarmClockMessageCode.
                        // From the favorites list it only marks itself for reload and stays open.
                        if (getData.getInt("from") == EZConfig.AlarmClockFragment) {
                            lowPriceAlarmClockDetail.setResult(EZConfig.ShowCloseAlarmClockMessageCode);
                            lowPriceAlarmClockDetail.finish();
                        } else if (getData.getInt("from") == EZConfig.CollectListFragment) {
                            lowPriceAlarmClockDetail.isNeedReload = true;
                        }

                        // Shown for any "from" value that parses as an int, including values that
                        // match neither branch. A missing or non-numeric "from" skips the toast.
                        showToast("修改成功");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //出現問題
                    showToast("修改出現錯誤");
                }


            } else if (result.equals("100")) {
                //服務異常
                showToast("維修中");
            } else {
                //出現問題
                showToast("修改出現錯誤");
            }
        }//end onPostExecute

        public boolean isJson(String str) {
            try {
                new JSONObject(str);
            } catch (JSONException e) {
                return false;
            }
            return true;
        }
    }//end class

    //降價鬧鐘 多重選取介面 修改、新增、刪除
    class EditMultiStatus extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        protected void onPreExecute() {

        }//end method

        protected String doInBackground(String... arg0) {
            String path = "";
            String status = "";

            try {
                HttpClient client = new DefaultHttpClient();
                // Sends the selected alarm's list id, item id and type with mod. The fragment
                // fills these into getData before calling sendRequest.
                HttpGet request = new HttpGet("https://api.shop-alarm.example/app/?method=album&uid=" + getEZUID() + "&typ=" + typeID + "&act=" + actID + "&mod=" + modID + "&lid=" + getData.getString("lid") + "&tid=" + getData.getString("tid") + "&tty=" + getData.getString("tty"));
                HttpResponse response = client.execute(request);
                path = EntityUtils.toString(response.getEntity());

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (isJson(path)) {
                JSONObject tResult;

                try {
                    tResult = new JSONObject(path);
                    if (tResult.getJSONObject("response").getString("status").equals("200")) {
                        status = tResult.getJSONObject("response").getString("status");
                    } else {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return status;
        }

        protected void onPostExecute(String result) {
            // There is no dismiss before the branches here; the dialog is closed at the end, after
            // any follow-up reload has been started.
            if (result.equals("200")) {
                if (activityID == EZConfig.AlarmClockFragment) {
                    // The success path first restores the fragment's alarm-mode look: the two
                    // buttons get the disabled color, the top bar turns orange and the alarm
                    // action bar is set.
                    ezFunction.setEZMainReloadData(activity, 10, true);     //需要刷新
                    //變成AlarmClock
                    alarmClockFragment.reachButton.setTextColor(alarmClockFragment.mActivity.getResources().getColor(R.color.ezdisable));
                    alarmClockFragment.allButton.setTextColor(alarmClockFragment.mActivity.getResources().getColor(R.color.ezdisable));
                    alarmClockFragment.topView.setBackgroundColor(alarmClockFragment.mActivity.getResources().getColor(R.color.ezorange));
                    // mode 1 puts the fragment back in alarm mode, matching the colors and action
                    // bar set around it.
                    alarmClockFragment.mode = 1;
                    alarmClockFragment.mActivity.setActionBar_AlarmClock();

                    //依目前收藏夾重新讀取
                    if (alarmClockFragment.folderName.equals("全部商品")) {
                        // The codes are rewritten before the reload task starts, because its query
                        // reads typeID, actID and modID from this instance. Type 2, action 5 loads
                        // all items; the other branch, action 4, loads one folder.
                        typeID = 2;
                        actID = 5;
                        modID = 1;
                        new GetAlarmClockList().execute();
                    } else {
                        typeID = 2;
                        actID = 4;
                        modID = 1;
                        try {
                            // The folder id overwrites the lid of the item just changed, so
                            // getData now describes the folder to reload.
                            getData.put("lid", alarmClockFragment.folderId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new GetAlarmClockListSelectFolder().execute();
                    }
                    // A bottom bar asks whether to go to the favorites page to see the alarm that
                    // was closed.
                    new EZModifyBottomView(activity, null, alarmClockFragment.mainView, "已關閉降價鬧鐘，前往收藏頁查看？", "前往", 2, 0).addToMainView();

                    showToast("刪除成功");
                } else {
                    //出現問題
                    showToast("刪除出現錯誤");
                }
            } else if (result.equals("100")) {
                //服務異常
                showToast("維修中");
            } else {
                //出現問題
                showToast("刪除出現錯誤");
            }
            // This dismisses the shared dialog while the reload task started above is still
            // running. That task dismisses the same dialog again when it finishes, so the reload
            // runs without a visible dialog.
            progressDialog.dismiss();
        }//end onPostExecute

        public boolean isJson(String str) {
            try {
                new JSONObject(str);
            } catch (JSONException e) {
                return false;
            }
            return true;
        }
    }//end class
    //-- 各種類別：執行 --//

    void showToast(String toastStr) {
        // Uses the stored activity as context, with a short duration.
        Toast.makeText(activity, toastStr, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the user record from the local database and returns its third comma-separated field;
     * for example, "a,b,c" yields "c". If the read fails or the record has fewer than three
     * fields, the exception is dropped and the value cached from an earlier call is returned.
     */
    String getEZUID() {
        try {
            // The token service has no activity; it is the context then.
            dataBaseHelper = ezFunction.initDataBase(activity != null ? activity : myFirebaseInstanceIdService);
            userback = dataBaseHelper.getunuser();
            String[] userbackarray = userback.split(",");
            // The field is cached in the instance, so a later failure on the same instance returns
            // this value.
            getUserId = userbackarray[2];
        } catch (Exception e) {
        }
        return getUserId;
    }

}//end class
