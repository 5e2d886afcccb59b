/*
 * Runs the app's main screen: a five-item bottom bar swaps tab fragments inside one frame layout
 * and rebuilds the custom action bar to match. onCreate sets up image caching and the bar, then
 * routes through a deep link or opens the home tab. It loads the user row, help flags and store
 * settings from the local database into static fields, refreshes the store list in the background
 * and registers push tokens for logged-in users. The six tab methods pop the back stack, hide the
 * shown fragment and add or reshow a cached one, and nowSelectItem and mCurrentFrgment record the
 * result. onActivityResult reloads or rebuilds tabs from the result codes of child screens.
 */
package ez.ezprice2.newmain;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ez.ezprice2.GA;
import ez.ezprice2.R;
import ez.ezprice2.alarmclock.EZAlarmClockConnection;
import ez.ezprice2.alarmclock.LowPriceAlarmClockDetail;
import ez.ezprice2.collect.AddCollectGroup;
import ez.ezprice2.collect.EZCollectConnection;
import ez.ezprice2.collect.EditCollectGroup;
import ez.ezprice2.collect.MoveCollect;
import ez.ezprice2.coupon.MycouponActivity;
import ez.ezprice2.enterword.EnterWord;
import ez.ezprice2.ezbottomview.EZModifyBottomView;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.ezconfig.EZLinkoutScore;
import ez.ezprice2.ezconnection.EZVersionChecker;
import ez.ezprice2.ezweb.EZWeb;
import ez.ezprice2.firebase.TrackFlowStack;
import ez.ezprice2.gcm.GcmBroadcastReceiver;
import ez.ezprice2.gcm.MagicLenGCM;
import ez.ezprice2.intro.IntroActivity;
import ez.ezprice2.linkout.LinkoutPage;
import ez.ezprice2.login;
import ez.ezprice2.newmain.collect.CollectListFragment;
import ez.ezprice2.other.DataBaseHelper;
import ez.ezprice2.other.DeepLink;
import ez.ezprice2.person;
import ez.ezprice2.productpage.ProductPage;
import ez.ezprice2.shop;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EZMainActivity extends AppCompatActivity {
    private static String TAG = "EZMainActivity";
    /**
     * The fragment now visible in the frame layout. Each tab method hides it before adding or
     * showing the next one. onActivityResult sets it to null after removing a fragment, so a later
     * transaction never tries to hide a fragment that is already gone.
     */
    private Fragment mCurrentFrgment;
    public FragmentManager fragmentManager;
    /**
     * Cached tab fragments, where null means not built yet. The tab methods create each one on
     * first use and then reuse it by show/hide. mCollectListFragment is the exception:
     * setFragment_CollectList builds a new one on every call and puts it on the back stack.
     */
    public EZMainFragment mEZMainFragment;
    public CollectFragment mCollectFragment;
    public AlarmClockFragment mAlarmClockFragment;
    public CollectListFragment mCollectListFragment;
    public SearchFragment mSearchFragment;
    public MemberFragment mMemberFragment;
    public EmptyFragmnet mEmptyFragmnet;
    public ActionBar actionBar;
    public TextView actionTitleTextView;
    public Button button_add;
    public Button button_more;
    public Button button_back;
    public Button button_delete;
    public Button button_move;
    public View customView;
    public LinearLayout goEnterWordView;
    public RelativeLayout mainView;
    public ImageButton filterImageButton;
    public RelativeLayout filter;
    public TextView backimage;
    public RelativeLayout back;
    public ImageButton goEnterWordImageButton;
    public TextView goEnterWordTextView;
    /**
     * EZConfig constant of the selected tab, written only by navItemAnimation. It picks the
     * analytics category in switchSendCate, the action bar that setCorrectActionBar restores and
     * the tab that onActivityResult refreshes. navItemAnimation turns it into a bar index by
     * subtracting EZConfig.EZMainFragment, so the five tab constants must run consecutively in bar
     * order.
     */
    public int nowSelectItem;
    /**
     * Badge on the alarm bar item. refreshPushCount shows the low-price notification count in it
     * and cleanAlarmClockCount blanks it.
     */
    TextView alarmClockCountTV;

    float density;
    /**
     * The static fields from here down hold the database helper and the user data read in
     * onCreate. Because they are static, they keep the values of the most recent onCreate for the
     * life of the process, across activity instances.
     */
    public static DataBaseHelper myDbHelper;
    public static String EZuseKey = "";
    /**
     * "0" means no logged-in user. onCreate parses this with Integer.parseInt and sends push
     * tokens only when the result is above zero, so it must stay a numeric string.
     */
    public static String userid = "0";
    public static String guestid = "1";
    public static String fbid = ""; //fb登入的id
    public static String nick = "";
    private static String maxday = "";
    /**
     * Set in onCreate to the two-digit month and day of the month, for example "03" and "07".
     */
    public static String dmon = "0";
    public static String dday = "0";
    private static String userback;
    public static int help_s;//搜尋小提示
    public static int help_m;//看板小提示
    public static int help_l;//列表小提示
    public static String userimg = "";
    public static String usermail = "";
    public static String reg_id = "";
    public static String DEV_id = "";
    /**
     * Stays "nolist" until onCreate replaces it with the result of getshopset.
     */
    public static String shoplist = "nolist";
    public static boolean shopstatus;
    public static String tips = "3";
    /**
     * onCreate starts the getshop refresh while this is true.
     */
    public static Boolean firstin = true;
    /**
     * Filled by getshop.doInBackground on a worker thread and read back in getshop.onPostExecute
     * on the UI thread. The three arrays are parallel, so index i of each describes the same
     * store. shopload becomes true once at least one store row has been parsed.
     */
    private String[] merchant_id;
    private String[] storename;
    private String[] storestatus;
    private boolean shopload = false;

    /**
     * The five bar items in display order: home, collect, search, alarm, member. A position in
     * this list equals a tab constant minus EZConfig.EZMainFragment.
     */
    ArrayList<NavItemObj> navItemObjs = new ArrayList<NavItemObj>();

    private Button itemView0Btn;
    private Button itemView1Btn;
    private Button itemView2Btn;
    private Button itemView3Btn;
    private Button itemView4Btn;

    private TextView itemView0TextView;
    private TextView itemView1TextView;
    private TextView itemView2TextView;
    private TextView itemView3TextView;
    private TextView itemView4TextView;

    private RelativeLayout itemView0;
    private RelativeLayout itemView1;
    private RelativeLayout itemView2;
    private RelativeLayout itemView3;
    private RelativeLayout itemView4;

    public static Tracker GA_Tracker;
    // FireBase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    final Context ctx = this;
    /**
     * Set to true in onActivityResult just before the alarm fragment is rebuilt for the
     * close-alarm result.
     */
    public Boolean isShowDeleteMessage = false;

    private EZFunction ezFunction = new EZFunction();

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override     //開始
    protected void onCreate(Bundle savedInstanceState) //savedInstanceState interface
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws, so
        // this call has to stay above the layout line.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_ezmain);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        //********************cache*****************************//
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        // Sets up the image loader once with its default configuration, before any fragment asks
        // it to load images.
        ImageLoader.getInstance().init(config);
        ezFunction = new EZFunction();
        //**********statusbar*************************************
        ezFunction.changeStatusBarColor(this);
        //**********************************************************//
        mainView = (RelativeLayout) findViewById(R.id.activity_ezmain);
        // nowSelectItem starts on home before initView runs. Later, setFragment_Main calls
        // navItemAnimation with the same value for both arguments, so the home item painted by
        // initView is not painted again.
        fragmentManager = getSupportFragmentManager();
        nowSelectItem = EZConfig.EZMainFragment;
        density = getResources().getDisplayMetrics().density;
        initView();

        //***********set fragment****************************//
        if (getIntent().hasExtra("deep_page")) {
            // A deep-link launch skips the version check, the intro and the default home tab, and
            // lets getDeepLink choose the first tab or start another screen. If that route only
            // starts an activity, no fragment is added here. onResume then adds the home fragment,
            // because nowSelectItem is still home and mEZMainFragment is null.
            getDeepLink();
        } else {
            EZVersionChecker mEZVersionChecker = new EZVersionChecker(this, new JSONObject());
            mEZVersionChecker.execute();
            setFragment_Main();
            // The intro shows once, on the first start.
            SharedPreferences note = getSharedPreferences(EZConfig.IS_SHOW_NOTE_KEY, MODE_PRIVATE);
            // The preference file and its key share the same name. apply() writes in the
            // background, and the flag is set before the intro starts, so the intro opens only
            // once even if it never finishes.
            if (!note.getBoolean(EZConfig.IS_SHOW_NOTE_KEY, false)) {
                note.edit().putBoolean(EZConfig.IS_SHOW_NOTE_KEY, true).apply();
                startActivity(new Intent(this, IntroActivity.class));
            }
        }
        //**************************************************//


        Calendar c = Calendar.getInstance();
        // maxday is the number of days in the current month, for example "29" for February of a
        // leap year. The two formatters use the default locale and zero-pad, so 7 March gives dmon
        // "03" and dday "07".
        maxday = Integer.toString(c.getActualMaximum(Calendar.DAY_OF_MONTH));
        SimpleDateFormat sdf2 = new SimpleDateFormat("MM");
        SimpleDateFormat sdf3 = new SimpleDateFormat("dd");
        String strDate2 = sdf2.format(c.getTime());
        dmon = strDate2;
        String strDate3 = sdf3.format(c.getTime());
        dday = strDate3;
        //***********************GA*********************************
        // Obtain the shared Tracker instance.
        GA_Tracker = ((GA) getApplication()).getTracker(GA.TrackerName.GLOBAL_TRACKER);
        // Gets the shared tracker from the application object and turns on advertising-id
        // collection for it.
        GA_Tracker.enableAdvertisingIdCollection(true);
        //***********************DB*********************************
        myDbHelper = new DataBaseHelper(this); //開啟DB
        // A failure to create the database file is only logged. A SQLException from opening or
        // reading it is rethrown and ends onCreate.
        try {
            myDbHelper.createDataBase();    //創建DB
        } catch (IOException ioe) {
            FirebaseCrash.log("Error = " + ioe);
        }
        try {
            myDbHelper.openDataBase();  //打開DB
            //取出guest id
            myDbHelper.dtype_exists();  //不確定在幹啥
            // getunuser returns a comma-joined row in the order guest id, key, user id, nick, fb
            // id, image, mail. For example "12,k,345,n,f,i,m" gives guestid 12 and userid 345. If
            // the row has fewer fields, the index error is swallowed: fields read before it are
            // kept, the rest keep their defaults and updatelist is skipped.
            userback = myDbHelper.getunuser(); //抓出guest_id
            try {
                String[] items = userback.split(",");
                guestid = items[0];
                EZuseKey = items[1];
                userid = items[2];
                nick = items[3];
                fbid = items[4];
                userimg = items[5];
                usermail = items[6];
                myDbHelper.updatelist();
            } catch (Exception z) {
            }//guest用戶
            // gethelp returns the three help flags in the order m, s, l. For example "1,0,1" sets
            // help_m 1, help_s 0 and help_l 1. An empty or short string fails to parse and leaves
            // the remaining flags at their earlier values, which start at 0.
            String collectlist = "";
            try {
                collectlist = myDbHelper.gethelp();//抓help狀態
            } catch (Exception e5) {
            }
            try {
                String help_list[] = collectlist.split(",");
                help_m = Integer.parseInt(help_list[0]);
                help_s = Integer.parseInt(help_list[1]);
                help_l = Integer.parseInt(help_list[2]);
            } catch (Exception e6) {
            }
        } catch (SQLException sqle) {
            throw sqle;
        }
        //*****************************************************************
        try {
            //設置一開始的商店歷史
            myDbHelper.newshop();
            // newshop runs first so the store table is set up before getshopset and ckshopstatus
            // read from it.
            shoplist = myDbHelper.getshopset();//顯示shoplist
            shopstatus = myDbHelper.ckshopstatus();//確認是否全開
        } catch (SQLException sqle) {
            throw sqle;
        }

        //如果是第一次進入更新商店
        if (firstin) {
            // Runs getshop off the UI thread. It replaces the store table with the server's list
            // and then writes each store's flag back.
            new getshop().execute();
        }
        //*****************************load notification setting
        //*****************fcm -----------------------------------
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        // The FCM token can be null before registration has finished. sendTokenData ignores a
        // null, empty or "null" token, so nothing is sent in that case.
        if (Integer.parseInt(userid) > 0) {
            sendTokenData(fcmToken, "fcm");
        }
        //*****************gcm setting*****************************

        MagicLenGCM mMagicLenGCM = new MagicLenGCM(this);
        // Registers for GCM and sends the registration id to the server only when it is longer
        // than five characters. Any exception during registration skips the send without a
        // message. For a guest, the posted user id is "0".
        try {
            mMagicLenGCM.startGCM();//註冊push
            reg_id = mMagicLenGCM.getRegistrationId();//拿到有效的註冊ID
            if (reg_id.length() > 5) {
                new send_regid().execute();//send reg_id to the server
            }
        } catch (Exception e) {
        }
        try {
            tips = myDbHelper.newtips();
        } catch (Exception e) {
        }
        //如果是登入的user，存入server
        if (Integer.parseInt(userid) > 0) {
            // Logged-in users also have the GCM id sent through sendTokenData, which tags it with
            // dty 3 or 4.
            sendTokenData(mMagicLenGCM.getRegistrationId(), "gcm");
        }

        alarmClockCountTV = (TextView) findViewById(R.id.ezmain_alarm_clock_reach_count);

        // Sets the alarm badge now that alarmClockCountTV has been found. The badge view must be
        // bound before this call.
        refreshPushCount();

        // Passes this activity to setActionCountData under the "COUNT_EZMAIN" key.
        ezFunction.setActionCountData(this, "COUNT_EZMAIN", this);

        //**************track flow
        initTrackFlow(getIntent().hasExtra("deep_page"));


    }

    /**
     * Records the home-start flow events. A launch from a deep link builds the stack with
     * isSendData false.
     */
    private void initTrackFlow(Boolean isfromNotification) {

        Boolean isSendData = true;

        if (isfromNotification) {
            isSendData = false;
        }

        // The pushes run on a new thread so onCreate does not wait for them. homepage_start is
        // always pushed, and homepage_start_unlogin is added when getEZUID is zero or less.
        final TrackFlowStack mTrackFlowStack = new TrackFlowStack(this, isSendData);

        //**************** in background
        new Thread(new Runnable() {

            @Override
            public void run() {
                mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.homepage_start.ordinal(), new JSONObject());
                if (EZFunction.getEZUID(EZMainActivity.this) <= 0) {
                    mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.homepage_start_unlogin.ordinal(), new JSONObject());
                }
            }
        }).start();

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Reads the low-price count from the push note and the user id from the stored user data, not
     * from the static userid. When the user is logged in and the count is above zero, both the bar
     * badge and the alarm fragment's badge show it, for example "3". Otherwise both are hidden and
     * blanked. A missing key or a user id that is not a number throws, the exception is swallowed,
     * and both views stay as they were.
     */
    private void refreshPushCount() {

        JSONObject mJSONObject = ezFunction.getPushNotificationNote(this, 0, 0);
        try {
            if (Integer.parseInt(ezFunction.getUserData(this).getString("userid")) > 0) {
                if (mJSONObject.getInt("PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY") > 0) {
                    alarmClockCountTV.setVisibility(View.VISIBLE);
                    alarmClockCountTV.setText("" + mJSONObject.getInt("PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY"));
                    if (mAlarmClockFragment != null) {
                        mAlarmClockFragment.lowPriceCountView.setVisibility(View.VISIBLE);
                        mAlarmClockFragment.lowPriceCountView.setText("" + mJSONObject.getInt("PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY"));
                    }
                } else {
                    if (mAlarmClockFragment != null) {
                        mAlarmClockFragment.lowPriceCountView.setVisibility(View.INVISIBLE);
                        mAlarmClockFragment.lowPriceCountView.setText("");
                    }
                    alarmClockCountTV.setVisibility(View.INVISIBLE);
                    alarmClockCountTV.setText("");
                }
            } else {
                if (mAlarmClockFragment != null) {
                    mAlarmClockFragment.lowPriceCountView.setVisibility(View.INVISIBLE);
                    mAlarmClockFragment.lowPriceCountView.setText("");
                }
                alarmClockCountTV.setVisibility(View.INVISIBLE);
                alarmClockCountTV.setText("");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Chooses the device type code from the token source and the screen class: gcm gives 3 on
     * tablets and 4 on phones, fcm gives 5 on tablets and 6 on phones. Any other source keeps the
     * default of 4.
     */
    public void sendTokenData(String vToken, String vFrom) {
        int dty = 4;
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (vFrom.equals("gcm")) {
            if (isTablet) {
                dty = 3; // 安卓平版
            } else {
                dty = 4; // 安卓電話
            }
        } else if (vFrom.equals("fcm")) {
            if (isTablet) {
                dty = 5; // fcm 安卓平版
            } else {
                dty = 6; // fcm 安卓電話
            }
        }

        JSONObject mJSONObject = new JSONObject();
        try {
            mJSONObject.put("dto", vToken);
            mJSONObject.put("dty", dty);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The token must be non-null, non-empty and not the literal text "null" before the request
        // is built and sent. Otherwise the call does nothing.
        if (vToken != null && !(vToken.equals("")) && !(vToken.isEmpty()) && !(vToken.equals("null"))) {
            EZAlarmClockConnection mEZAlarmClockConnection = new
                    EZAlarmClockConnection(EZMainActivity.this, mJSONObject, EZConfig.EZMainActivity, 1, 5);
            mEZAlarmClockConnection.sendRequest();
        }
    }

    private void getDeepLink() {
        String deepPage = "";
        String deep_ezpdid = "0";
        String deep_pname = "";
        String deep_cate = "";
        Intent intent = getIntent();
        // Reads the routing extras and matches deep_page exactly against the known page names. A
        // page that matches no branch does nothing here. onResume then shows the home tab, because
        // no fragment was added.
        if (intent != null) {
            try {
                deepPage = intent.getStringExtra("deep_page");
                Log.d("Deep Link", deepPage);
            } catch (Exception e) {
                Log.d("Deep Link", "No Deep page");
                deepPage = "nopage";
            }
            try {
                deep_ezpdid = intent.getStringExtra("deep_ezpdid");
                deep_pname = intent.getStringExtra("deep_pname");
            } catch (Exception e) {
                Log.d("Deep Link", "No Deep pname");
                deepPage = "nopage";
                deep_pname = "nopd";
            }
            try {
                deep_cate = intent.getStringExtra("deep_cate");
            } catch (Exception e) {
                Log.d("Deep Link", "No deep_cate");
                deepPage = "nopage";
                deep_cate = "0";
            }


            if (deepPage != null && !deepPage.isEmpty()) {
                // Starts the link-out page with the product extras. The price has its commas
                // removed, so "1,299" becomes "1299". Both the price and snum extras must be
                // present.
                if (deepPage.equals("linkout")) {
                    ezFunction.sendPageEvent(EZMainActivity.this, "deeplink", "linkout", "linkout", null);
                    Intent mp_intent = new Intent(ctx, LinkoutPage.class);
                    // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of
                    // the target, so the deep link does not stack a second copy on top of it.
                    mp_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mp_intent.putExtra("ezpdid", deep_ezpdid);
                    mp_intent.putExtra("pname", deep_pname);
                    mp_intent.putExtra("snum", intent.getStringExtra("snum"));
                    mp_intent.putExtra("price", intent.getStringExtra("price").replace(",", ""));
                    mp_intent.putExtra("shopname", intent.getStringExtra("shopname"));
                    mp_intent.putExtra("imageUrl", intent.getStringExtra("imageUrl"));
                    mp_intent.putExtra("url", intent.getStringExtra("url"));
                    mp_intent.putExtra("og_url", intent.getStringExtra("og_url"));
                    mp_intent.putExtra("ispush", intent.getBooleanExtra("ispush", false));
                    // mid is snum without its last eight characters. For example, a 12-character
                    // snum gives its first four characters.
                    mp_intent.putExtra("mid", intent.getStringExtra("snum").substring(0, intent.getStringExtra("snum").length() - 8));

                    try {
                        startActivity(mp_intent);
                    } catch (Exception e) {
                    }
                } else if (deepPage.equals("myset")) {
                    ezFunction.sendPageEvent(EZMainActivity.this, "deeplink", "myset", "myset", null);
                    Intent mp_intent = new Intent(ctx, shop.class);
                    mp_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    try {
                        startActivity(mp_intent);
                    } catch (Exception e) {
                    }
                } else if (deepPage.equals("member")) {
                    ezFunction.sendPageEvent(EZMainActivity.this, "deeplink", "member", "member", null);
                    // Logged-in users go to the person screen and everyone else goes to login.
                    if (EZFunction.getEZUID(this) > 0) {
                        Intent mp_intent = new Intent(ctx, person.class);
                        mp_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        try {
                            startActivity(mp_intent);
                        } catch (Exception e) {
                        }
                    } else {
                        Intent mp_intent = new Intent(ctx, login.class);
                        mp_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        try {
                            startActivity(mp_intent);
                        } catch (Exception e) {
                        }
                    }
                } else if (deepPage.equals("shopnote")) {
                    ezFunction.sendPageEvent(EZMainActivity.this, "deeplink", "shopnote", "shopnote", null);

                    // Logged-in users get the collect tab. Others get the placeholder, with the
                    // bar repainted first because setFragment_Empty does not repaint it.
                    if (EZFunction.getEZUID(this) > 0) {
                        setFragment_Collect();
                    } else {
                        navItemAnimation(nowSelectItem, EZConfig.CollectFragment);
                        setFragment_Empty("我的收藏", "collect");
                    }
                } else if (deepPage.equals("coupon")) {
                    ezFunction.sendPageEvent(EZMainActivity.this, "deeplink", "coupon", "coupon", null);
                    Intent mp_intent = new Intent(ctx, MycouponActivity.class);
                    mp_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    try {
                        startActivity(mp_intent);
                    } catch (Exception e) {
                    }
                } else if (deepPage.equals("search")) {
                    // The first search deep link moves DeepLink from deepfirst to deepgoogle.
                    // Later ones leave both flags unchanged.
                    try {
                        if (DeepLink.deepfirst) {
                            DeepLink.deepgoogle = true;
                            DeepLink.deepfirst = false;
                        }
                    } catch (Exception e) {
                    }

                    try {

                        // A positive ezpdid opens the product page directly and waits for its
                        // result. Zero runs a keyword search with pname on the search tab. A
                        // missing or non-numeric ezpdid makes parseInt throw inside the try, so
                        // nothing opens.
                        if (Integer.parseInt(deep_ezpdid) > 0) {
                            // 會帶ezpdid和pname
                            Intent mIntent = new Intent(this, ProductPage.class);
                            mIntent.putExtra("pname", deep_pname);
                            mIntent.putExtra("getezpdid", deep_ezpdid);
                            mIntent.putExtra("getezcate", deep_cate);
                            ezFunction.sendPageEvent(EZMainActivity.this, "deeplink", "search", deep_cate + ":" + deep_ezpdid + ":" + deep_pname, null);
                            startActivityForResult(mIntent, EZConfig.ProductPageCode);
                        } else {
                            // 沒有ezpdid，只用pname搜尋
                            setFragment_Search(deep_pname, "0", "4", "", "", "", "", "", EZFunction.getEZUID(this) + "", null, null, null, 0);
                        }
                    } catch (Exception e) {
                    }
                } else if (deepPage.equals("compare")) {
                    //　直接開商品頁compare
                    try {
                        // Same routing as the search branch, with the same "search" event
                        // category, but without the DeepLink flag change.
                        if (Integer.parseInt(deep_ezpdid) > 0) {
                            // 會帶ezpdid和pname
                            Intent mIntent = new Intent(this, ProductPage.class);
                            mIntent.putExtra("pname", deep_pname);
                            mIntent.putExtra("getezpdid", deep_ezpdid);
                            mIntent.putExtra("getezcate", deep_cate);
                            ezFunction.sendPageEvent(EZMainActivity.this, "deeplink", "search", deep_cate + ":" + deep_ezpdid + ":" + deep_pname, null);
                            startActivityForResult(mIntent, EZConfig.ProductPageCode);
                        } else {
                            // 沒有ezpdid，只用pname搜尋
                            setFragment_Search(deep_pname, "0", "4", "", "", "", "", "", EZFunction.getEZUID(this) + "", null, null, null, 0);
                        }
                    } catch (Exception e) {
                    }
                } else if (deepPage.equals("collect")) {
                    if (EZFunction.getEZUID(this) > 0) {
                        setFragment_Collect();
                    } else {
                        navItemAnimation(nowSelectItem, EZConfig.CollectFragment);
                        setFragment_Empty("我的收藏", "collect");
                    }
                } else if (deepPage.equals("alarmclock")) {
                    if (EZFunction.getEZUID(this) > 0) {
                        setFragment_AlarmClock();
                    } else {
                        navItemAnimation(nowSelectItem, EZConfig.AlarmClockFragment);
                        setFragment_Empty("降價鬧鐘", "alarmclock");
                    }
                } else if (deepPage.equals("memberfragment")) {
                    // The member tab opens without a login check; the fragment itself handles the
                    // logged-out case.
                    setFragment_Member();
                } else if (deepPage.equals("alarmclockdetail")) {
                    //　點擊鬧鐘頁的降價包要到降價鬧鐘包
                    String deep_tty = intent.getStringExtra("tty");
                    // Passes the tty, tid and lid extras unchanged to the alarm detail screen and
                    // waits for its result code.
                    String deep_tid = intent.getStringExtra("tid");
                    String deep_lid = intent.getStringExtra("lid");
                    Intent deepAlarmclockintent = new Intent(this, LowPriceAlarmClockDetail.class);
                    deepAlarmclockintent.putExtra("from", EZConfig.EZMainActivity);
                    deepAlarmclockintent.putExtra("lid", deep_lid);
                    deepAlarmclockintent.putExtra("tid", deep_tid);
                    deepAlarmclockintent.putExtra("tty", deep_tty);
                    deepAlarmclockintent.putExtra("ispush", intent.getBooleanExtra("ispush", false));
                    startActivityForResult(deepAlarmclockintent, EZConfig.LowPriceAlarmClockDetailCode);

                } else if (deepPage.equals("ezweb")) {
                    //開啟EZWEB
                    String webUrl = intent.getStringExtra("url");
                    // Opens the in-app web view on the url extra and waits for its result.
                    Intent ezwebintent = new Intent(this, EZWeb.class);
                    ezwebintent.putExtra("url", webUrl);
                    startActivityForResult(ezwebintent, EZConfig.EZWebCode);
                }
            }
        }
    }

    /**
     * Maps a tab constant to the analytics category of the tab being left, because the bar
     * handlers call it before switching. The collect tab reports "favorite" while a folder list
     * fragment exists and "favoritefolder" otherwise. A value that matches no case gives
     * "homepage".
     */
    private String switchSendCate(int nowSelectItem) {
        String cate = "homepage";
        switch (nowSelectItem) {
            case EZConfig.EZMainFragment:
                cate = "homepage";
                break;
            case EZConfig.CollectFragment:
                cate = mCollectListFragment == null ? "favoritefolder" : "favorite";
                break;
            case EZConfig.SearchFragment:
                cate = "srchpage";
                break;
            case EZConfig.AlarmClockFragment:
                cate = "alert";
                break;
            case EZConfig.MemberFragment:
                cate = "mine";
                break;
        }

        return cate;
    }

    /**
     * Binds the five bar items and gives each container and its button the same listener, so a tap
     * on either does the same thing. It ends by painting the home item as selected.
     */
    private void initView() {
        itemView0 = (RelativeLayout) findViewById(R.id.ezmain_item_0);
        itemView1 = (RelativeLayout) findViewById(R.id.ezmain_item_1);
        itemView2 = (RelativeLayout) findViewById(R.id.ezmain_item_2);
        itemView3 = (RelativeLayout) findViewById(R.id.ezmain_item_3);
        itemView4 = (RelativeLayout) findViewById(R.id.ezmain_item_4);

        itemView0Btn = (Button) findViewById(R.id.ezmain_item_0_btn);
        itemView1Btn = (Button) findViewById(R.id.ezmain_item_1_btn);
        itemView2Btn = (Button) findViewById(R.id.ezmain_item_2_btn);
        itemView3Btn = (Button) findViewById(R.id.ezmain_item_3_btn);
        itemView4Btn = (Button) findViewById(R.id.ezmain_item_4_btn);

        itemView0TextView = (TextView) findViewById(R.id.ezmain_item_0_textview);
        itemView1TextView = (TextView) findViewById(R.id.ezmain_item_1_textview);
        itemView2TextView = (TextView) findViewById(R.id.ezmain_item_2_textview);
        itemView3TextView = (TextView) findViewById(R.id.ezmain_item_3_textview);
        itemView4TextView = (TextView) findViewById(R.id.ezmain_item_4_textview);

        // 第一個
        View.OnClickListener onClick0 = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The event is sent only when coming from another tab. Tapping home while on home
                // still runs setFragment_Main, which pops any folder page pushed onto the back
                // stack.
                if (nowSelectItem != EZConfig.EZMainFragment) {
                    ezFunction.sendPageEvent(EZMainActivity.this, switchSendCate(nowSelectItem), "homepage", "", null);
                }

                setFragment_Main();
            }
        };

        View.OnClickListener onClick1 = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (nowSelectItem != EZConfig.CollectFragment) {
                    ezFunction.sendPageEvent(EZMainActivity.this, switchSendCate(nowSelectItem), "favorite", "", null);
                }

                // Logged-out users get a favorite_nav flow event on a worker thread and then the
                // placeholder page. The bar is repainted here because setFragment_Empty leaves it
                // alone.
                if (EZFunction.getEZUID(EZMainActivity.this) > 0) {
                    setFragment_Collect();
                } else {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            TrackFlowStack mTrackFlowStack = new TrackFlowStack(EZMainActivity.this, false);
                            JSONObject vObject = new JSONObject();
                            mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.favorite_nav.ordinal(), vObject);
                        }
                    }).start();
                    navItemAnimation(nowSelectItem, EZConfig.CollectFragment);

                    setFragment_Empty("我的收藏", "collect");
                }
            }
        };

        // The search item never switches fragments itself. It opens the word-entry screen, and the
        // search tab appears only when that screen returns SearchPageCode or FromSearhPageCode.
        // Its page event is sent on every tap, even when search is already selected.
        View.OnClickListener onClick2 = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 搜尋直接跳到搜尋輸入Activity
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        TrackFlowStack mTrackFlowStack = new TrackFlowStack(EZMainActivity.this, false);
                        JSONObject vObject = new JSONObject();
                        try {
                            vObject.put("search_place", "1");
                        } catch (JSONException e) {

                        }
                        mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.search_begin.ordinal(), vObject);
                        if (EZFunction.getEZUID(EZMainActivity.this) <= 0) {
                            mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.search_begin_unlogin.ordinal(), vObject);
                        }
                    }
                }).start();
                // The category comes from the tab shown before the entry screen opens.
                ezFunction.sendPageEvent(EZMainActivity.this, switchSendCate(nowSelectItem), "srch", "", null);
                goEnterWord();
            }
        };

        View.OnClickListener onClick3 = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (nowSelectItem != EZConfig.AlarmClockFragment) {
                    ezFunction.sendPageEvent(EZMainActivity.this, switchSendCate(nowSelectItem), "alert", "", null);
                }

                if (EZFunction.getEZUID(EZMainActivity.this) > 0) {
                    setFragment_AlarmClock();
                } else {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            TrackFlowStack mTrackFlowStack = new TrackFlowStack(EZMainActivity.this, false);
                            JSONObject vObject = new JSONObject();
                            mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.alert_nav.ordinal(), vObject);
                        }
                    }).start();
                    navItemAnimation(nowSelectItem, EZConfig.AlarmClockFragment);
                    setFragment_Empty("降價鬧鐘", "alarmclock");
                }
            }
        };

        View.OnClickListener onClick4 = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (nowSelectItem != EZConfig.MemberFragment) {
                    ezFunction.sendPageEvent(EZMainActivity.this, switchSendCate(nowSelectItem), "mine", "", null);
                }

                setFragment_Member();
            }
        };

        itemView0.setOnClickListener(onClick0);
        itemView0Btn.setOnClickListener(onClick0);
        itemView1.setOnClickListener(onClick1);
        itemView1Btn.setOnClickListener(onClick1);
        itemView2.setOnClickListener(onClick2);
        itemView2Btn.setOnClickListener(onClick2);
        itemView3.setOnClickListener(onClick3);
        itemView3Btn.setOnClickListener(onClick3);
        itemView4.setOnClickListener(onClick4);
        itemView4Btn.setOnClickListener(onClick4);

        // The order of additions sets each item's index, which changeToFill and changeToLine map
        // to an icon, so it must match the tab constants.
        navItemObjs.add(new NavItemObj(itemView0, itemView0Btn, itemView0TextView));//首頁
        navItemObjs.add(new NavItemObj(itemView1, itemView1Btn, itemView1TextView));//我的收藏
        navItemObjs.add(new NavItemObj(itemView2, itemView2Btn, itemView2TextView));//搜尋
        navItemObjs.add(new NavItemObj(itemView3, itemView3Btn, itemView3TextView));//降價鬧鐘
        navItemObjs.add(new NavItemObj(itemView4, itemView4Btn, itemView4TextView));//會員

        // Passing -1 as the previous item means no old index matches, so only home gets painted as
        // selected.
        navItemAnimation(-1, EZConfig.EZMainFragment);

    }

    /**
     * Groups one bar item's container, icon button and label so navItemAnimation can restyle it by
     * index.
     */
    private class NavItemObj {
        public RelativeLayout containerView;
        public Button itemBtn;
        public TextView itemTitle;

        public NavItemObj(RelativeLayout containerView, Button itemBtn, TextView itemTitle) {

            this.containerView = containerView;
            this.itemBtn = itemBtn;
            this.itemTitle = itemTitle;
        }
    }

    /**
     * Hides the bar badge. Unlike refreshPushCount, it leaves the alarm fragment's own badge
     * untouched.
     */
    public void cleanAlarmClockCount() {
        alarmClockCountTV.setText("");
        alarmClockCountTV.setVisibility(View.INVISIBLE);
    }


    //**********************************************************Set Fragment*********************************************//
    /**
     * setFragment_Empty
     */
    public void setFragment_Empty(String title, String source) {
        // The placeholder fragment is made anew when another tab asks for it, so that its login
        // returns to that tab. This method does not repaint the bottom icons; callers call
        // navItemAnimation themselves.
        detachFragment();

        // The bar is switched before the transaction, which does not wait for the fragment to
        // attach.
        setActionBar_Empty(title);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (mCurrentFrgment != null) {
            transaction.hide(mCurrentFrgment);
        }
        // The page name is read from the fragment's arguments. For example, a placeholder made for
        // "collect" is removed when "alarmclock" is requested, and a new one is built.
        if (mEmptyFragmnet != null && !source.equals(mEmptyFragmnet.getArguments().getString("page"))) {
            transaction.remove(mEmptyFragmnet);
            mEmptyFragmnet = null;
        }
        if (mEmptyFragmnet == null) {
            mEmptyFragmnet = EmptyFragmnet.newInstance(source, source);
        }
        if (!mEmptyFragmnet.isAdded()) {    // 先判断是否被add过
            transaction.add(R.id.ezmain_framelayout, mEmptyFragmnet, mEmptyFragmnet.getClass().getName());
        } else {
            transaction.show(mEmptyFragmnet);
        }
        // commitAllowingStateLoss does not throw if state has already been saved. The commit runs
        // later, and detachFragment's executePendingTransactions flushes it before the next
        // switch.
        transaction.commitAllowingStateLoss();
        mCurrentFrgment = mEmptyFragmnet;
    }


    /**
     * The steps run in this order: pop any folder page, set the bar, repaint the bottom item, then
     * hide the current fragment and add or show the alarm fragment. The same pattern is used by
     * the main, collect, search and member methods.
     */
    public void setFragment_AlarmClock() {
        detachFragment();

        setActionBar_AlarmClock();
        navItemAnimation(nowSelectItem, EZConfig.AlarmClockFragment);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (mCurrentFrgment != null) {
            transaction.hide(mCurrentFrgment);
        }
        if (mAlarmClockFragment == null) {
            mAlarmClockFragment = AlarmClockFragment.newInstance("", "");
        }
        if (!mAlarmClockFragment.isAdded()) {    // 先判断是否被add过
            transaction.add(R.id.ezmain_framelayout, mAlarmClockFragment, mAlarmClockFragment.getClass().getName());
        } else {
            transaction.show(mAlarmClockFragment);
        }
        transaction.commitAllowingStateLoss();
        mCurrentFrgment = mAlarmClockFragment;
    }


    /**
     * setFragment_CollectList
     */
    public void setFragment_CollectList(String lid, String lin, String isAllList) {
        // Every call builds a new folder list. replace swaps out the fragments in the frame, and
        // "5005" records the change on the back stack, so a pop brings the previous tab fragment
        // back. mCurrentFrgment and nowSelectItem are not changed, so the collect tab stays
        // selected while the list is open.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        mCollectListFragment = CollectListFragment.newInstance(lid, lin, isAllList);

        transaction.replace(R.id.ezmain_framelayout, mCollectListFragment, mCollectListFragment.getClass().getName()).addToBackStack("5005");
        transaction.commitAllowingStateLoss();
    }


    /**
     * setFragment_Search
     */
    public void setFragment_Search(String kwNew, String pdpage, String plimit, String kwport, String dbasicfil, String drangefil, String cityiso, String cate, String uid, JSONObject mjson, JSONObject mjson1, JSONObject mjson2, int from) {  //SEARCH URL SOURCE

        // The search fragment is created with these arguments only the first time. Later calls
        // reuse it and ignore them, so setSearchFragment sends a new keyword through loadNewKw.
        detachFragment();

        setActionBar_Search(kwNew);
        navItemAnimation(nowSelectItem, EZConfig.SearchFragment);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (mCurrentFrgment != null) {
            transaction.hide(mCurrentFrgment);
        }
        if (mSearchFragment == null) {
            mSearchFragment = SearchFragment.newInstance(kwNew, pdpage, plimit, kwport, dbasicfil, drangefil, cityiso, cate, uid, mjson, mjson1, mjson2, from);
        }

        if (!mSearchFragment.isAdded()) {    // 先判断是否被add过
            transaction.add(R.id.ezmain_framelayout, mSearchFragment, mSearchFragment.getClass().getName());
        } else {
            transaction.show(mSearchFragment);
        }
        transaction.commitAllowingStateLoss();
        mCurrentFrgment = mSearchFragment;
    }

    /**
     * setFragment_Collect
     */
    public void setFragment_Collect() {
        detachFragment();

        setActionBar_Collect();
        navItemAnimation(nowSelectItem, EZConfig.CollectFragment);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (mCurrentFrgment != null) {
            transaction.hide(mCurrentFrgment);
        }
        if (mCollectFragment == null) {
            mCollectFragment = CollectFragment.newInstance("", "");
        }
        if (!mCollectFragment.isAdded()) {    // 先判断是否被add过
            transaction.add(R.id.ezmain_framelayout, mCollectFragment, mCollectFragment.getClass().getName());
        } else {
            transaction.show(mCollectFragment);
        }
        transaction.commitAllowingStateLoss();
        mCurrentFrgment = mCollectFragment;
    }


    /**
     * Hides the current fragment and shows the home fragment, building it on first use. onCreate,
     * the home bar item and onResume's fallback all come through here.
     */
    private void setFragment_Main() {

        detachFragment();

        setActionBar_Main();
        navItemAnimation(nowSelectItem, EZConfig.EZMainFragment);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (mCurrentFrgment != null) {
            transaction.hide(mCurrentFrgment);
        }
        if (mEZMainFragment == null) {
            mEZMainFragment = EZMainFragment.newInstance("", "");
        }
        if (!mEZMainFragment.isAdded()) {    // 先判断是否被add過
            transaction.add(R.id.ezmain_framelayout, mEZMainFragment, mEZMainFragment.getClass().getName());
        } else {
            transaction.show(mEZMainFragment);
        }
        transaction.commitAllowingStateLoss();
        mCurrentFrgment = mEZMainFragment;
    }


    /**
     * Uses the same show/hide pattern as the other tab methods, with no login check.
     */
    private void setFragment_Member() {
        detachFragment();

        setActionBar_Member();
        navItemAnimation(nowSelectItem, EZConfig.MemberFragment);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (mCurrentFrgment != null) {
            transaction.hide(mCurrentFrgment);
        }
        if (mMemberFragment == null) {
            mMemberFragment = MemberFragment.newInstance("", "");
        }
        if (!mMemberFragment.isAdded()) {    // 先判断是否被add過
            transaction.add(R.id.ezmain_framelayout, mMemberFragment, mMemberFragment.getClass().getName());
        } else {
            transaction.show(mMemberFragment);
        }
        transaction.commitAllowingStateLoss();
        mCurrentFrgment = mMemberFragment;
    }

    /**
     * Flushes pending commits so the back-stack count is current, then pops every entry at once,
     * such as a folder list pushed by setFragment_CollectList. This runs before each tab switch,
     * so the hide and show calls act on the restored tab fragments rather than on a pushed page.
     */
    private void detachFragment() {
        fragmentManager.executePendingTransactions();

        while (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * Always records now as the selected tab, but repaints only when pre and now differ. For
     * example, pre home (index 0) and now alarm (index 3) fills item 3 in orange and outlines item
     * 0 in gray, and items 1, 2 and 4 are left as they were.
     */
    public void navItemAnimation(int pre, int now) {
        nowSelectItem = now;

        if (pre != now) {
            for (int i = 0; i < navItemObjs.size(); i++) {

                RelativeLayout containerView = navItemObjs.get(i).containerView;
                Button itemBtn = navItemObjs.get(i).itemBtn;
                TextView itemTitle = navItemObjs.get(i).itemTitle;

                // A bar item whose index matches now is filled, and one whose index matches pre is
                // outlined.
                if (i == now - EZConfig.EZMainFragment) {
                    itemTitle.setTextColor(getResources().getColor(R.color.ezorange));
                    changeToFill(i, itemBtn, itemTitle);
                } else if (i == pre - EZConfig.EZMainFragment) {
                    itemTitle.setTextColor(getResources().getColor(R.color.ezgray155));
                    changeToLine(i, itemBtn, itemTitle);
                }
            }
        }
    }

    /**
     * Sets the orange label and the filled icon for index 0 to 4. Any other index changes only the
     * label color.
     */
    private void changeToFill(int item, Button itemBtn, TextView itemTitle) {
        itemTitle.setTextColor(getResources().getColor(R.color.ezorange));
        switch (item) {
            case 0:
                itemBtn.setBackground(getResources().getDrawable(R.drawable.button_nav_home_fill_24_x_24));
                break;
            case 1:
                itemBtn.setBackground(getResources().getDrawable(R.drawable.button_nav_collect_fill_24_x_24));
                break;
            case 2:
                itemBtn.setBackground(getResources().getDrawable(R.drawable.button_nav_search_fill_24_x_24));
                break;
            case 3:
                itemBtn.setBackground(getResources().getDrawable(R.drawable.button_nav_notification_fill_24_x_24));
                break;
            case 4:
                itemBtn.setBackground(getResources().getDrawable(R.drawable.button_nav_member_fill_24_x_24));
                break;
        }
    }

    /**
     * Sets the gray label and the outline icon for index 0 to 4, mirroring changeToFill.
     */
    private void changeToLine(int item, Button itemBtn, TextView itemTitle) {
        itemTitle.setTextColor(getResources().getColor(R.color.ezgray155));
        switch (item) {
            case 0:
                itemBtn.setBackground(getResources().getDrawable(R.drawable.button_nav_home_line_24_x_24));
                break;
            case 1:
                itemBtn.setBackground(getResources().getDrawable(R.drawable.button_nav_collect_line_24_x_24));
                break;
            case 2:
                itemBtn.setBackground(getResources().getDrawable(R.drawable.button_nav_search_line_24_x_24));
                break;
            case 3:
                itemBtn.setBackground(getResources().getDrawable(R.drawable.button_nav_notification_line_24_x_24));
                break;
            case 4:
                itemBtn.setBackground(getResources().getDrawable(R.drawable.button_nav_member_line_24_x_24));
                break;
        }
    }

    //************************************************Action Bar********************************************************************//

    /**
     * setActionBar_Search
     */
    public void setActionBar_Search(final String mpName) {
        // Builds the search bar showing mpName. Both tap targets capture mpName, so the word-entry
        // screen opens prefilled with the keyword shown when this bar was built. setSearchFragment
        // rebuilds the bar when the keyword changes.
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_searchpage);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.show();

        // In AppCompat the custom view sits inside a Toolbar. Zeroing its padding and content
        // insets lets the layout use the full width, and the other bar methods repeat this step.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        parent.setContentInsetsAbsolute(0, 0);

        customView = actionBar.getCustomView();
        goEnterWordView = (LinearLayout) actionBar.getCustomView().findViewById(R.id.actionbar_searchpage_goenterword);
        goEnterWordImageButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.goenterword_imagebtn);
        goEnterWordImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ezFunction.sendPageEvent(EZMainActivity.this, "srchpage", "srch", "srch", null);

                Intent mIntent = new Intent(EZMainActivity.this, EnterWord.class);
                mIntent.putExtra("page", "SEARCH");
                mIntent.putExtra("searchkw", mpName);
                startActivityForResult(mIntent, EZConfig.EnterWordCode);
            }
        });
        goEnterWordTextView = (TextView) actionBar.getCustomView().findViewById(R.id.goenterword_btn);
        goEnterWordTextView.setText(mpName);
        goEnterWordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ezFunction.sendPageEvent(EZMainActivity.this, "srchpage", "srch", "srch", null);
                Intent mIntent = new Intent(EZMainActivity.this, EnterWord.class);
                mIntent.putExtra("page", "SEARCH");
                mIntent.putExtra("searchkw", mpName);
                startActivityForResult(mIntent, EZConfig.EnterWordCode);
            }
        });


        filterImageButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.actionbar_searchpage_filter_imagebutton);
        filterImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on mSearchFragment being set. setFragment_Search assigns it right after
                // building this bar, before any tap can arrive.
                mSearchFragment.addFilterView();
            }
        });
        filter = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.actionbar_searchpage_filter);
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchFragment.addFilterView();
            }
        });


        backimage = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_searchpage_backimage);
        back = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.actionbar_searchpage_back);
    }

    /**
     * setActionBar_AlarmClock
     */
    public void setActionBar_AlarmClock() {
        // The status bar color is reset because delete mode switches it to another color.
        ezFunction.changeStatusBarColor(this);
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_alarm_clock_normal);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.show();

        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        parent.setContentInsetsAbsolute(0, 0);

        actionTitleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_alarm_clock_normal_title);
        actionTitleTextView.setText("降價鬧鐘");

        button_more = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_alarm_clock_normal_button_more);
        button_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(EZMainActivity.this, v);
                //填入xml資源
                popup.getMenuInflater().inflate(R.menu.low_price_alarm_clock_menu, popup.getMenu());
                //監聽使用者選了哪個項目
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        //取出項目ID
                        switch (item.getItemId()) {
                            // The first item asks the alarm fragment to confirm deleting
                            // everything. The second switches the fragment to selection mode 2,
                            // shows the delete bar and recounts the selected rows.
                            case R.id.menu1://刪除全部
                                mAlarmClockFragment.DeleteAllShowDia("您確定要刪除全部加入降價鬧鐘的商品嗎?所有價格走勢資料也會一併刪除",
                                        "取消", "刪除", "刪除提示", EZMainActivity.this);
                                break;
                            case R.id.menu2://選取刪除
                                mAlarmClockFragment.mode = 2;

                                setActionBar_AlarmClock_ForDeleteMode();

                                mAlarmClockFragment.calSelectCount(mAlarmClockFragment.selectViewObjectArrayList);
                                break;
                        }

                        return true;
                    }
                });
                popup.show();
            }
        });
    }


    /**
     * Turns the alarm fragment into selection mode. It grays the fragment's header and buttons,
     * shows the delete bar and hides the move button, so only deletion is offered. It expects
     * mAlarmClockFragment to exist.
     */
    public void setActionBar_AlarmClock_ForDeleteMode() {

        ezFunction.changeStatusBarColorWebView(this);
        mAlarmClockFragment.reachButton.setTextColor(getResources().getColor(R.color.ezgray155));
        mAlarmClockFragment.allButton.setTextColor(getResources().getColor(R.color.ezgray155));
        mAlarmClockFragment.topView.setBackgroundColor(getResources().getColor(R.color.ezgray119));

        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_collect_list_delete);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.show();

        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        parent.setContentInsetsAbsolute(0, 0);

        actionTitleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_delete_title);

        button_back = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_delete_button_back);

        button_delete = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_delete_button_delete);

        button_move = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_delete_button_move);
        button_move.setVisibility(View.INVISIBLE);
        //*********************************************************************************

        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt includes the fragment's current deleteCount, so the count must be
                // updated before the tap.
                mAlarmClockFragment.DeleteShowDia("您確定要刪除您選取的" + mAlarmClockFragment.deleteCount + "筆" +
                                "加入降價鬧鐘的商品嗎?所選商品的價格走勢資料也會一併刪除", "取消", "刪除",
                        "刪除提示", EZMainActivity.this);
            }
        });
        //*********************************************************************************
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves selection mode: switches back to mode 1, restores the normal bar and
                // header colors, and clears every row's check mark, frame and flag.
                mAlarmClockFragment.mode = 1;
                setActionBar_AlarmClock();
                mAlarmClockFragment.reachButton.setTextColor(getResources().getColor(R.color.ezdisable));
                mAlarmClockFragment.allButton.setTextColor(getResources().getColor(R.color.ezdisable));
                mAlarmClockFragment.topView.setBackgroundColor(getResources().getColor(R.color.ezorange));
                for (int j = 0; j < mAlarmClockFragment.selectViewObjectArrayList.size(); j++) {
                    mAlarmClockFragment.selectViewObjectArrayList.get(j).checkImageView.setVisibility(View.INVISIBLE);
                    mAlarmClockFragment.selectViewObjectArrayList.get(j).frameLinearLayout.setVisibility(View.INVISIBLE);
                    mAlarmClockFragment.selectViewObjectArrayList.get(j).isCheck = false;
                }
            }
        });

    }


    /**
     * setActionBar_CollectList
     */
    public void setActionBar_CollectList(final String lid, final String lin, Boolean cancel) {
        // Builds the normal bar of a folder list. lid and lin are captured by the menus, so rename
        // and delete act on the folder this bar was built for.
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_collect_list_normal);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.show();

        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        parent.setContentInsetsAbsolute(0, 0);

        actionTitleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_normal_title);
        actionTitleTextView.setText(lin);

        ////設定上方欄位顏色
        if (!cancel) {
            // When cancel is false, the header returns to orange and one filter button is
            // highlighted in white: dataMode 2 highlights the alarm button, and any other mode
            // highlights the all button.
            mCollectListFragment.topView.setBackgroundColor(getResources().getColor(R.color.ezorange));
            if (mCollectListFragment.dataMode == 2) {
                mCollectListFragment.allButton.setTextColor(getResources().getColor(R.color.ezdisable));
                mCollectListFragment.alarmClockButton.setTextColor(getResources().getColor(R.color.ezwhite));

            } else {
                mCollectListFragment.allButton.setTextColor(getResources().getColor(R.color.ezwhite));
                mCollectListFragment.alarmClockButton.setTextColor(getResources().getColor(R.color.ezdisable));
            }
        }

        //*********************************************************************************

        button_back = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_normal_button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks this activity's result as ReloadCode when the list changed. It then pops
                // the folder page and shows the collect tab again.
                if (mCollectListFragment.isNeedReload) {
                    setResult(EZConfig.ReloadCode);
                }

                fragmentManager.popBackStackImmediate();
                setFragment_Collect();
            }
        });

        //*********************************************************************************
        button_more = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_normal_button_more);

        // The two fixed titles checked here get a menu whose only action is delete-selected. Any
        // other folder gets delete-all, rename and delete-selected.
        if (lin.equals("比價清單") || lin.equals("全部商品")) {
            button_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(EZMainActivity.this, v);
                    //填入xml資源
                    popup.getMenuInflater().inflate(R.menu.collect_list_menu2, popup.getMenu());
                    //監聽使用者選了哪個項目
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            //取出項目ID
                            switch (item.getItemId()) {

                                case R.id.menu1://刪除商品
                                    mCollectListFragment.mode = 2;
                                    setActionBar_CollectList_ForDeleteMode(lid, lin);
                                    break;
                            }

                            return true;
                        }
                    });
                    popup.show();
                }
            });
        } else {
            button_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(EZMainActivity.this, v);
                    //填入xml資源
                    popup.getMenuInflater().inflate(R.menu.collect_list_menu, popup.getMenu());
                    //監聽使用者選了哪個項目
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            //取出項目ID
                            switch (item.getItemId()) {
                                case R.id.menu1://刪除全部加入
                                    collectList_DeleteAllShowDia("您確定要刪除全部商品嗎?",
                                            "取消", "刪除", "刪除提示", EZMainActivity.this, lid, lin);
                                    break;
                                case R.id.menu2://重新命名
                                    ezFunction.sendPageEvent(EZMainActivity.this, "favorite", "rename", "rename", null);

                                    Intent mIntent = new Intent(EZMainActivity.this, EditCollectGroup.class);
                                    mIntent.putExtra("lin", lin);
                                    mIntent.putExtra("lid", lid);
                                    // The list is flagged for reload before rename starts, so
                                    // going back afterwards marks the activity's result as
                                    // ReloadCode.
                                    mCollectListFragment.isNeedReload = true;
                                    startActivityForResult(mIntent, EZConfig.EditCollectGroupCode);
                                    break;
                                case R.id.menu3://刪除商品
                                    mCollectListFragment.mode = 2;
                                    setActionBar_CollectList_ForDeleteMode(lid, lin);
                                    break;
                            }

                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }
    }

    /**
     * Builds the selection bar for a folder list and recolors its header. The move and delete
     * buttons start dimmed and unclickable, and nothing in this method enables them.
     */
    public void setActionBar_CollectList_ForDeleteMode(final String lid, final String lin) {
        ezFunction.changeStatusBarColorWebView(this);
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_collect_list_delete);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.show();

        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        parent.setContentInsetsAbsolute(0, 0);

        actionTitleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_delete_title);

        button_back = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_delete_button_back);

        button_move = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_delete_button_move);

        mCollectListFragment.topView.setBackgroundColor(getResources().getColor(R.color.ezgray119));
        if (mCollectListFragment.dataMode == 2) {
            mCollectListFragment.allButton.setTextColor(getResources().getColor(R.color.ezgray155));
            mCollectListFragment.alarmClockButton.setTextColor(getResources().getColor(R.color.ezwhite));
        } else {
            mCollectListFragment.allButton.setTextColor(getResources().getColor(R.color.ezwhite));
            mCollectListFragment.alarmClockButton.setTextColor(getResources().getColor(R.color.ezgray155));
        }
        // Moving is not offered under the all-products title, so the move button is removed from
        // the layout there.
        if (lin.equals("全部商品")) {
            button_move.setVisibility(View.GONE);
        } else {

            // Collects the checked rows in list order into comma-joined ids and types. A P row
            // adds its ezpdid and an L row adds its snum. For example, a checked P 101 followed by
            // L 9A gives tid "101,9A" and tty "P,L".
            button_move.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCollectListFragment.isNeedReload = true;
                    JSONObject mJSONObject = new JSONObject();
                    String tty = "";
                    String tid = "";
                    String moveLid = "";
                    int deleteCount = 0;

                    for (int i = 0; i < mCollectListFragment.selectViewObjectArrayList.size(); i++) {

                        if (mCollectListFragment.selectViewObjectArrayList.get(i).isCheck == true) {//選取的項目
                            try {
                                if (deleteCount == 0) {//第一筆資料
                                    if (mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type").equals("P")) {
                                        tid = tid + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("ezpdid");
                                        tty = tty + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type");
                                        // The source folder is taken from the first checked row
                                        // only: lid when isAllList is "N", otherwise that row's
                                        // folderId.
                                        moveLid = mCollectListFragment.isAllList.equals("N") ? lid : mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("folderId");// 原先的List ID
                                    } else if (mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type").equals("L")) {
                                        tid = tid + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("snum");
                                        tty = tty + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type");
                                        if (mCollectListFragment.isAllList.equals("N")) {
                                            moveLid = lid;// 原先的List ID
                                        } else {
                                            moveLid = mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("folderId");// 原先的List ID
                                        }
                                    }
                                } else {
                                    if (mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type").equals("P")) {
                                        tid = tid + "," + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("ezpdid");
                                        tty = tty + "," + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type");
                                    } else if (mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type").equals("L")) {
                                        tid = tid + "," + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("snum");
                                        tty = tty + "," + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type");
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            deleteCount++;
                        }
                    }
                    try {
                        mJSONObject.put("tid", tid);
                        mJSONObject.put("tty", tty);
                        mJSONObject.put("lid", moveLid);
                    } catch (Exception vE) {

                    }
                    // MoveCollect receives the ids, the source folder and the count.
                    // onActivityResult then handles its CollectListMoveFolder result with a
                    // confirmation dialog.
                    Intent intent = new Intent(EZMainActivity.this, MoveCollect.class);  //轉到MoveCollect.java
                    intent.putExtra("tid", tid);
                    intent.putExtra("tty", tty);
                    intent.putExtra("lid", moveLid);
                    intent.putExtra("count", "" + deleteCount);
                    startActivityForResult(intent, EZConfig.MoveCollectCode);


                }
            });
        }
        //*********************************************************************************
        button_delete = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_delete_button_delete);
        button_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status bar is reset before the confirmation dialog opens.
                ezFunction.changeStatusBarColor(EZMainActivity.this);
                collectList_DeleteShowDia("您確定要刪除您選取的" + mCollectListFragment.deleteCount + "樣商品嗎?", "取消", "刪除", "刪除提示", EZMainActivity.this, lid);
            }
        });
        //*********************************************************************************
        button_move.setAlpha(0.5f);
        button_move.setClickable(false);
        button_delete.setAlpha(0.5f);
        button_delete.setClickable(false);

        //*********************************************************************************
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the normal folder bar in mode 1 and clears every row's check mark,
                // frame and flag.
                ezFunction.changeStatusBarColor(EZMainActivity.this);
                mCollectListFragment.mode = 1;
                setActionBar_CollectList(lid, lin, false);
                for (int j = 0; j < mCollectListFragment.selectViewObjectArrayList.size(); j++) {
                    mCollectListFragment.selectViewObjectArrayList.get(j).checkImageView.setVisibility(View.INVISIBLE);
                    mCollectListFragment.selectViewObjectArrayList.get(j).frameLinearLayout.setVisibility(View.INVISIBLE);
                    mCollectListFragment.selectViewObjectArrayList.get(j).isCheck = false;
                }

            }
        });
    }


    /**
     * Builds the collect overview bar. Its add button opens AddCollectGroup with "from" set to "3"
     * and waits for the result.
     */
    public void setActionBar_Collect() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_collect);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.show();

        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        parent.setContentInsetsAbsolute(0, 0);

        actionTitleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_collect_title);
        actionTitleTextView.setText("我的收藏");

        button_add = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_collect_add_group);
        button_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ezFunction.sendPageEvent(EZMainActivity.this, "favoritefolder", "newlist", "newlist", null);
                Intent mIntent = new Intent(EZMainActivity.this, AddCollectGroup.class);
                mIntent.putExtra("from", "3");
                startActivityForResult(mIntent, EZConfig.AddCollectGroupCode);
            }
        });
    }


    /**
     * setActionBar_Empty
     */
    public void setActionBar_Empty(String title) {
        // Bar for the logged-out placeholder, showing only the title it is given.
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_left_title_ezorange);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.show();

        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        parent.setContentInsetsAbsolute(0, 0);

        actionTitleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_left_title_ezorange_title);
        actionTitleTextView.setText(title);
    }


    public void setActionBar_Main() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_main);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // Forces standard navigation mode on the home bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.show();

        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        parent.setContentInsetsAbsolute(0, 0);

        JSONObject mJSONObject = ezFunction.getPushNotificationNote(this, 0, 0);
        try {
            mJSONObject.getInt("PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY");
        } catch (JSONException e) {
        }
    }

    /**
     * Member bar with a fixed title. The Toolbar padding is cleared after the title is set, which
     * has the same effect as the other bars.
     */
    public void setActionBar_Member() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_left_title_ezorange);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.show();

        actionTitleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_left_title_ezorange_title);
        actionTitleTextView.setText("我的會員專區");

        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        parent.setContentInsetsAbsolute(0, 0);
    }

    /**
     * The default back action pops a folder page or closes the activity. The bar for the tab still
     * selected is then rebuilt, because popping does not restore the custom view.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        setCorrectActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume. Unregistering a receiver that is not
        // registered throws, so the two calls must stay matched.
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * While the activity is resumed, each broadcast with the c2dm receive action recounts the
     * alarm badge.
     */
    private GcmBroadcastReceiver mMessageReceiver = new GcmBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPushCount();
        }
    };

    /**
     * Shows the delete-all confirmation on the UI thread, whichever thread calls it.
     */
    public void collectList_DeleteAllShowDia(final String msg, final String rightbtntxt, final String leftbtntxt, final String setTitle, final Activity activity, final String lid, final String lin) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                // rightbtntxt becomes the negative button and leftbtntxt the positive one. Callers
                // therefore pass the cancel text in the right slot and the confirm text in the
                // left slot.
                dialog.setMessage(msg)
                        .setCancelable(false)
                        .setTitle(setTitle)
                        .setPositiveButton(leftbtntxt,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // On confirm, it sends lid and lin through
                                        // EZCollectConnection with the last argument 1, where the
                                        // selected-delete path passes 0. It also flags the list
                                        // for reload.
                                        ezFunction.sendPageEvent(EZMainActivity.this, "favorite", "deleteall", "deleteall", null);
                                        JSONObject mJSONObject = new JSONObject();
                                        try {
                                            mJSONObject.put("lid", lid);
                                            mJSONObject.put("lin", lin);
                                        } catch (Exception vE) {

                                        }
                                        mCollectListFragment.isNeedReload = true;
                                        EZCollectConnection mCollectListConnection = new EZCollectConnection(EZMainActivity.this, mJSONObject, EZConfig.EZMainActivity,
                                                2, 2, 1);
                                        mCollectListConnection.sendRequest();


                                    }
                                });
                dialog.setNegativeButton(rightbtntxt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                dialog.show();
            }
        });
    }

    /**
     * Deletes the checked rows of the open folder list after confirmation. Unlike move, it records
     * a folder per row.
     */
    public void collectList_DeleteShowDia(final String msg, final String rightbtntxt, final String leftbtntxt, final String setTitle, final Activity activity, final String lid) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(msg)
                        .setCancelable(false)
                        .setTitle(setTitle)
                        .setPositiveButton(leftbtntxt,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mCollectListFragment.isNeedReload = true;
                                        JSONObject mJSONObject = new JSONObject();
                                        String tty = "";
                                        String tid = "";
                                        String deleteLid = "";
                                        int deleteCount = 0;

                                        // Each checked row adds its id, type and folder in step.
                                        // For example, two rows on the all list from folders 5 and
                                        // 7 give lid "5,7". When isAllList is "N", the folder
                                        // repeats the lid argument once per row.
                                        for (int i = 0; i < mCollectListFragment.selectViewObjectArrayList.size(); i++) {

                                            if (mCollectListFragment.selectViewObjectArrayList.get(i).isCheck == true) {//刪除選項
                                                try {
                                                    if (deleteCount == 0) {//第一筆資料
                                                        if (mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type").equals("P")) {
                                                            tid = tid + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("ezpdid");
                                                            tty = tty + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type");

                                                            deleteLid = deleteLid + (mCollectListFragment.isAllList.equals("N") ? lid : mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("folderId"));// 原先的List ID
                                                        } else if (mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type").equals("L")) {
                                                            tid = tid + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("snum");
                                                            tty = tty + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type");
                                                            deleteLid = deleteLid + (mCollectListFragment.isAllList.equals("N") ? lid : mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("folderId"));// 原先的List  ID
                                                        }
                                                    } else {
                                                        if (mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type").equals("P")) {
                                                            tid = tid + "," + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("ezpdid");
                                                            tty = tty + "," + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type");
                                                            deleteLid = deleteLid + "," + (mCollectListFragment.isAllList.equals("N") ? lid : mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("folderId"));// 原先的List ID
                                                        } else if (mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type").equals("L")) {
                                                            tid = tid + "," + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("snum");
                                                            tty = tty + "," + mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("type");
                                                            deleteLid = deleteLid + "," + (mCollectListFragment.isAllList.equals("N") ? lid : mCollectListFragment.selectViewObjectArrayList.get(i).itemData.getString("folderId"));// 原先的List ID
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                deleteCount++;
                                            }
                                            //將畫面還原
                                            mCollectListFragment.selectViewObjectArrayList.get(i).checkImageView.setVisibility(View.INVISIBLE);
                                            // Every row is reset in the same pass, checked or not,
                                            // so the list leaves selection mode before the request
                                            // goes out.
                                            mCollectListFragment.selectViewObjectArrayList.get(i).frameLinearLayout.setVisibility(View.INVISIBLE);
                                            mCollectListFragment.selectViewObjectArrayList.get(i).isCheck = false;
                                        }
                                        // The event label is the joined id list built above.
                                        ezFunction.sendPageEvent(EZMainActivity.this, "favorite", "delete_f", tid, null);
                                        try {
                                            mJSONObject.put("tid", tid);
                                            mJSONObject.put("tty", tty);
                                            mJSONObject.put("lid", deleteLid);
                                        } catch (Exception vE) {

                                        }

                                        // Sends the ids, types and folders with last argument 0,
                                        // the selected-delete variant of this request.
                                        EZCollectConnection mCollectListConnection = new EZCollectConnection(EZMainActivity.this, mJSONObject, EZConfig.EZMainActivity,
                                                2, 2, 0);
                                        mCollectListConnection.sendRequest();
                                    }
                                });
                dialog.setNegativeButton(rightbtntxt,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                dialog.show();
            }
        });
    }

    /**
     * Rebuilds the bar for the selected tab only when that tab's fragment exists. A logged-out
     * placeholder tab therefore keeps whatever bar is showing.
     */
    private void setCorrectActionBar() {
        if (nowSelectItem == EZConfig.EZMainFragment) {
            if (mEZMainFragment != null) {
                setActionBar_Main();
            }
        } else if (nowSelectItem == EZConfig.CollectFragment) {
            if (mCollectFragment != null) {
                setActionBar_Collect();
            }
        } else if (nowSelectItem == EZConfig.SearchFragment) {
            if (mSearchFragment != null) {
                setActionBar_Search(mSearchFragment.setKwNew);
            }
        } else if (nowSelectItem == EZConfig.AlarmClockFragment) {
            if (mAlarmClockFragment != null) {
                setActionBar_AlarmClock();
            }
        } else if (nowSelectItem == EZConfig.MemberFragment) {
            if (mMemberFragment != null) {
                setActionBar_Member();
            }
        }
    }

    /**
     * A new EZFunction is made on every resume. The push receiver is registered here and
     * unregistered in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ezFunction = new EZFunction();

        registerReceiver(mMessageReceiver, new IntentFilter("com.google.android.c2dm.intent.RECEIVE"));


        // Fallback for a deep-link launch that only started another activity. Home is still
        // selected but no fragment was ever added, so the home tab is built now.
        if (nowSelectItem == EZConfig.EZMainFragment) {
            if (mEZMainFragment == null) {
                setFragment_Main();
            }
        }


    }


    /**
     * Without the call to super, the fragment manager's state is not saved. After the process is
     * recreated, no fragments come back and the tab fields start out null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存狀態
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Three cases. With no search fragment, one is built for vPname. With one built but another
     * tab shown, the search tab is shown again and loads vPname. On the search tab already, only
     * the bar is rebuilt and the new keyword loaded.
     */
    public void setSearchFragment(String vPname) {
        if (mSearchFragment == null) {
            setFragment_Search(vPname, "0", "4", "", "", "", "", "", EZFunction.getEZUID(this) + "", null, null, null, 0);
        } else {
            if (nowSelectItem != EZConfig.SearchFragment) {
                setFragment_Search(vPname, "0", "4", "", "", "", "", "", EZFunction.getEZUID(this) + "", null, null, null, 0);
                mSearchFragment.loadNewKw(vPname);
            } else {
                setActionBar_Search(vPname);
                mSearchFragment.loadNewKw(vPname);
            }
        }
    }

    /**
     * Opens word entry from the bar with an empty keyword. The result comes back through
     * onActivityResult.
     */
    public void goEnterWord() {
        Intent mIntent = new Intent(this, EnterWord.class);
        mIntent.putExtra("page", "MAIN");
        mIntent.putExtra("searchkw", "");
        startActivityForResult(mIntent, EZConfig.EnterWordCode);
    }


    /**
     * The checks run in a fixed order: the link-out score for the custom-tab request, then the
     * global result codes, then tab-specific reloads based on nowSelectItem, and last the search
     * results, which apply on any tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        EZFunction.EZLog(this, "onActivityResult", "1onActivityResult = " + requestCode);
        EZFunction.EZLog(this, "onActivityResult", "2onActivityResult = " + resultCode);

        if (requestCode == EZConfig.ChromeCustomTabsCode) {
            //設定接頁
            EZLinkoutScore mLinkoutGoScore = new EZLinkoutScore();
            mLinkoutGoScore.detectLinkoutScore(this);
        }

        // GoEnterWordCode opens word entry again, and DataErrorCode shows a short error toast.
        if (resultCode == EZConfig.GoEnterWordCode) {
            goEnterWord();
        } else if (resultCode == EZConfig.DataErrorCode) {
            Toast.makeText(this, "資料錯誤", Toast.LENGTH_SHORT).show();
        }

        if (nowSelectItem == EZConfig.AlarmClockFragment) {
            // 59 discards the alarm fragment so that setFragment_AlarmClock builds a new one.
            // isShowDeleteMessage is set for that new fragment. The old one is removed, not only
            // hidden (so there is nothing left to hide): a hidden one would take the reload flag
            // when its view is made again. The same holds for a rebuild on the reload flag.
            if (resultCode == EZConfig.ShowCloseAlarmClockMessageCode) {
                isShowDeleteMessage = true;
                fragmentManager.beginTransaction().remove(mAlarmClockFragment).commitAllowingStateLoss();
                mCurrentFrgment = null;
                mAlarmClockFragment = null;
                if (EZFunction.getEZUID(this) > 0) {
                    setFragment_AlarmClock();
                } else {
                    navItemAnimation(nowSelectItem, EZConfig.AlarmClockFragment);
                    setFragment_Empty("降價鬧鐘", "alarmclock");
                }
            } else {
                try {
                    // When the stored reload flag for the alarm tab is set, the fragment is
                    // removed and rebuilt. It becomes the placeholder if the user has logged out.
                    // A missing key throws JSONException and leaves the tab as it was.
                    if (ezFunction.getEZMainReloadData(this).getBoolean("EZMAIN_RELOAD_ALARM_CLOCK")) {
                        if (mAlarmClockFragment != null) {
                            fragmentManager.beginTransaction().remove(mAlarmClockFragment).commitAllowingStateLoss();
                            mCurrentFrgment = null;
                        }
                        mAlarmClockFragment = null;
                        if (EZFunction.getEZUID(this) > 0) {
                            setFragment_AlarmClock();
                        } else {
                            navItemAnimation(nowSelectItem, EZConfig.AlarmClockFragment);
                            setFragment_Empty("降價鬧鐘", "alarmclock");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (nowSelectItem == EZConfig.CollectFragment) {
            // ReloadCode refreshes the folder overview and, when a folder list is open, that list
            // too.
            if (resultCode == EZConfig.ReloadCode) {
                mCollectFragment.getData();
                if (mCollectListFragment != null) {
                    // A rename hands back the folder's new name.
                    if (intent != null && intent.hasExtra("lin")) {
                        // The new folder name replaces the list's lin, and the bar is rebuilt so
                        // the title and menus use it.
                        mCollectListFragment.lin = intent.getStringExtra("lin");
                        setActionBar_CollectList(mCollectListFragment.lid, mCollectListFragment.lin, false);
                    }
                    mCollectListFragment.getData();
                }
            } else if (resultCode == EZConfig.CollectListReloadCode) {
                ezFunction.changeStatusBarColor(this);
                mCollectListFragment.mode = 1;
                mCollectListFragment.resetActionBar();
                mCollectListFragment.list.removeAllViews();
                mCollectListFragment.getData();
            } else if (resultCode == EZConfig.DataErrorCode) {
                Toast.makeText(this, "資料錯誤", Toast.LENGTH_SHORT).show();
            } else if (resultCode == EZConfig.CollectListMoveFolder) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage("確定要將" + intent.getStringExtra("count") + "筆商品移動『" + intent.getStringExtra("lde_name") + "』嗎？")
                        .setCancelable(false)
                        .setTitle("移動商品")
                        .setPositiveButton("確認移動",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        JSONObject mJSONObject = new JSONObject();
                                        try {
                                            mJSONObject.put("tid", intent.getStringExtra("tid"));
                                            mJSONObject.put("tty", intent.getStringExtra("tty"));
                                            mJSONObject.put("lid", intent.getStringExtra("lid"));
                                            mJSONObject.put("lde", intent.getStringExtra("lde"));
                                            EZCollectConnection mCollectListConnection = new EZCollectConnection(EZMainActivity.this, mJSONObject, EZConfig.EZMainActivity,
                                                    2, 3, 0);
                                            mCollectListConnection.sendRequest();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                dialog.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                dialog.show();
            } else {
                try {
                    // Both collect fragments are dropped, so the tab is rebuilt with fresh data. The
                    // folder page is popped first, then the old tab is removed, as in the alarm tab.
                    if (ezFunction.getEZMainReloadData(this).getBoolean("EZMAIN_RELOAD_COLLECT")) {
                        // detachFragment pops the folder page first, so the overview fragment is
                        // the one removed. Both collect fields are cleared, so the tab rebuilds
                        // with fresh data.
                        if (mCollectFragment != null) {
                            detachFragment();
                            fragmentManager.beginTransaction().remove(mCollectFragment).commitAllowingStateLoss();
                            mCurrentFrgment = null;
                        }
                        mCollectFragment = null;
                        mCollectListFragment = null;
                        if (EZFunction.getEZUID(this) > 0) {
                            setFragment_Collect();
                        } else {
                            navItemAnimation(nowSelectItem, EZConfig.CollectFragment);
                            setFragment_Empty("我的收藏", "collect");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Search results from word entry show the search tab with the returned pname. If pname is
        // missing, the keyword is the literal text "null". These two codes expect a non-null
        // result intent.
        if (resultCode == EZConfig.SearchPageCode || resultCode == EZConfig.FromSearhPageCode) {
            if (intent.hasExtra("pname")) {
                setSearchFragment(intent.getStringExtra("pname"));
            } else {
                setSearchFragment("null");
            }
        }


        if (nowSelectItem == EZConfig.SearchFragment) {
            // After an item is added to the alarm list, the search fragment refreshes both lists.
            // A bottom panel then shows the item, letting the user change it.
            if (resultCode == EZConfig.AddedAlarmClockReloadCode) {
                mSearchFragment.getAlarmClockListNew();
                mSearchFragment.getCollectListNew();
                JSONObject mJSONObject = new JSONObject();
                try {
                    mJSONObject.put("tid", intent.getStringExtra("tid"));
                    mJSONObject.put("tpr", intent.getStringExtra("tpr"));
                    mJSONObject.put("tty", intent.getStringExtra("tty"));
                    mJSONObject.put("tna", intent.getStringExtra("tna"));
                    mJSONObject.put("tim", intent.getStringExtra("tim"));
                    mJSONObject.put("lid", intent.getStringExtra("lid"));
                    mJSONObject.put("twa", intent.getStringExtra("twa"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EZModifyBottomView mModifyBottomView = new EZModifyBottomView(this, mJSONObject, mSearchFragment.mfragment_search, "商品已經加入降價鬧鐘", "更改", 1, 0);
                mModifyBottomView.addToMainView();
            } else if (resultCode == EZConfig.CollectedReloadCode) {

                mSearchFragment.getAlarmClockListNew();
                mSearchFragment.getCollectListNew();
                JSONObject mJSONObject = new JSONObject();
                try {
                    mJSONObject.put("tid", intent.getStringExtra("tid"));
                    mJSONObject.put("tpr", intent.getStringExtra("tpr"));
                    mJSONObject.put("tty", intent.getStringExtra("tty"));
                    mJSONObject.put("tna", intent.getStringExtra("tna"));
                    mJSONObject.put("tim", intent.getStringExtra("tim"));
                    mJSONObject.put("tst", intent.getStringExtra("tst"));
                    mJSONObject.put("lin", intent.getStringExtra("lin"));
                    mJSONObject.put("lid", intent.getStringExtra("lid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The collected case differs in its extras (tst, lin), a message naming the list,
                // and the integer 0 where the alarm case passes 1.
                EZModifyBottomView mModifyBottomView = new EZModifyBottomView(this, mJSONObject, mSearchFragment.mfragment_search, "商品已經加入\"" + intent.getStringExtra("lin") + "\"清單", "更改", 0, 0);
                mModifyBottomView.addToMainView();


            } else if (resultCode == EZConfig.RefreshCode) {

                // RefreshCode and ReloadCode only refresh the search fragment's two lists.
                mSearchFragment.getCollectListNew();
                mSearchFragment.getAlarmClockListNew();
            } else if (resultCode == EZConfig.ReloadCode) {

                mSearchFragment.getCollectListNew();
                mSearchFragment.getAlarmClockListNew();
            }
        }

    }


    /**
     * Asks Play Services to install or update the security provider. A repairable error builds the
     * Play Services error dialog for callingActivity, and an unavailable service is only logged.
     */
    private void updateAndroidSecurityProvider(Activity callingActivity) {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed, up-to-date, or enabled
            // Show dialog to allow users to install, update, or otherwise enable Google Play services.
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), callingActivity, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    /**
     * Small helper holding a context for device queries.
     */
    public class Util {
        Context context;

        public Util(Context context) {
            this.context = context;
        }

        /**
         * Returns the telephony device id, which needs the phone-state permission on the device.
         */
        public String imei() {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getDeviceId();
        }
    }

    //send reg_id to the server
    class send_regid extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {


        }

        /**
         * Posts the user id, the GCM id and an OS string of the form "Android <release>; <model>;
         * <DEV_id>;" as a UTF-8 form. The response is read and dropped, and every failure is
         * swallowed, so the caller never learns the outcome.
         */
        @Override  //架設連結
        protected String doInBackground(String... arg0) {


            String versionRelease = Build.VERSION.RELEASE; //Android版本
            String model = Build.MODEL; //手機機型

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("ue", userid)); //user號碼
            nameValuePairs.add(new BasicNameValuePair("tk", reg_id));
            nameValuePairs.add(new BasicNameValuePair("os", "Android " + versionRelease + "; " + model + "; " + DEV_id + ";"));

            try {

                HttpClient httpclient = new DefaultHttpClient();


                HttpPost httppost = new HttpPost("https://api.pricecheck.example/app/regdev_new.php");
                // The request carries a fixed desktop-browser User-Agent string in place of the
                // client's default.
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");

                if (nameValuePairs != null) {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                }
                // Create a new HttpClient and Post Header
                HttpClient httpclient1 = new DefaultHttpClient();

                try {
                    // The request is sent through httpclient1, the second client built above.
                    HttpResponse response = httpclient1.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    final String strResponse = EntityUtils.toString(entity);


                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } catch (Exception e) {

            }


            return null;
        }
    }

    class getshop extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        @Override  //最前面 先做
        protected void onPreExecute() {


        }

        /**
         * Posts EZuseKey and userid, then rebuilds the local store table from the reply. Database
         * writes run here on the worker thread. The flag writes wait for onPostExecute on the UI
         * thread.
         */
        @Override  //架設連結
        protected String doInBackground(String... arg0)
        {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("c", EZuseKey));
            nameValuePairs.add(new BasicNameValuePair("u", userid)); //user號碼

            try {
                HttpClient httpclient = new DefaultHttpClient();

                String qurl = "https://api.pricecheck.example/app/filterstore.php";

                HttpPost httppost = new HttpPost(qurl);
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");

                if (nameValuePairs != null) {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));      //編碼
                }
                // Create a new HttpClient and Post Header
                HttpClient httpclient1 = new DefaultHttpClient();   //http連線使用

                try {
                    HttpResponse response = httpclient1.execute(httppost);  //連線到post網址
                    HttpEntity entity = response.getEntity();     //回傳的資料
                    final String strResponse = EntityUtils.toString(entity);
                    // Non-JSON replies are ignored, leaving the table as it was.
                    if (ezFunction.isJson(strResponse)) {
                        //拿到資料
                        JSONObject obj = new JSONObject(strResponse);
                        // ERR must parse to 0. A non-numeric value throws and is swallowed by the
                        // outer catch.
                        int err = Integer.parseInt(obj.getString("ERR")); // 後台回報err為0表正常
                        if (err == 0) {
                            //有商店清單顯示
                            JSONObject json = new JSONObject(obj.getString("RES"));   //有select出來的資料
                            // RES holds one entry per store under keys k0, k1, and so on, each a
                            // JSON string with merchant_id and storename. A RES of length 2 is
                            // read as k0, then k1.
                            int length = json.length();    //商品數目

                            //*************************************************
                            List<String> l_mid = new ArrayList<String>();// 商店ID
                            List<String> l_sname = new ArrayList<String>(); //商店名稱
                            List<String> l_sstatus = new ArrayList<String>(); //商店狀態

                            //*************************************************
                            myDbHelper.cleanshopset();   //delete shopset All data
                            // The table is cleared before the loop, so a parse failure part-way
                            // leaves only the rows written so far.
                            for (int j = 0; j < length; j++) {
                                String key = "k" + j;                        //讀第j個商品
                                String sdata = json.getString(key);
                                JSONObject dataobj = new JSONObject(sdata);
                                String mid = dataobj.getString("merchant_id");
                                String sname = dataobj.getString("storename");
                                //*************************************************
                                String status = myDbHelper.updateshop(mid, sname); //更新
                                // updateshop writes the store and returns its status, which is
                                // stored at the same index as the id and name.
                                l_mid.add(mid);
                                l_sname.add(sname);
                                l_sstatus.add(status);
                                //*****************************
                                shopload = true; //　成功載入快取
                            }    //for




                            // The lists become the activity's parallel arrays only after the whole
                            // loop succeeds.
                            merchant_id = l_mid.toArray(new String[l_mid.size()]);
                            storename = l_sname.toArray(new String[l_sname.size()]);
                            storestatus = l_sstatus.toArray(new String[l_sstatus.size()]);
                        }
                    }

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {

            }
            return null;
        }  //doInBackground

        /**
         * Runs on the UI thread after the fetch. Only a successful load with arrays present writes
         * the flags.
         */
        @Override
        protected void onPostExecute(String saveQPO) {

            if (shopload) {
                if (merchant_id != null) {
                    for (int i = 0; i < merchant_id.length; i++) {
                        String mid_word = merchant_id[i];
                        String sname_word = storename[i];
                        // Only the exact status "Y" is kept as Y, and every other status is saved
                        // as N. For example, statuses "Y" and "X" become Y and N.
                        if (storestatus[i].equals("Y")) {
                            myDbHelper.changeshopset(mid_word, "Y");   //change to Y
                        } else {
                            myDbHelper.changeshopset(mid_word, "N");
                        }
                    }
                }
            }
        }  //onPostExecute
    }  //getshop


}
