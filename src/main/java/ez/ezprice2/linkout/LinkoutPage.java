/*
 * Shows a shop's product page inside a WebView, with a header, a bottom bar and a price-compare
 * strip that slides up. onCreate reads the product from the launching Intent and the user id from
 * the local database, sets up the WebView, wires every button, loads the page, and starts the
 * background search that fills the compare strip from the product name. The collect and price-drop
 * alarm buttons act only for a logged-in user and only after isGetCollectList and
 * isGetAlarmClockList are both true. They can be pressed only while the first page of the visit is
 * shown. startCompare turns the snum lists into the button icons and into the isCollected and
 * isAddedAlarmClock flags that the click handlers branch on. Child screens report back through
 * onActivityResult, and the back key and the header back button both leave through cancelActivity.
 */
package ez.ezprice2.linkout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ez.ezprice2.R;
import ez.ezprice2.alarmclock.AddAlarmClock;
import ez.ezprice2.alarmclock.EZAlarmClockConnection;
import ez.ezprice2.alarmclock.EditAlarmClockPrice;
import ez.ezprice2.collect.EZCollectConnection;
import ez.ezprice2.collect.SelectCollectGroup;
import ez.ezprice2.ezbottomview.EZModifyBottomView;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.linkoutscore.LinkoutScore;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.other.DataBaseHelper;
import ez.ezprice2.other.FontManager;
import ez.ezprice2.other.ObservableWebView;
import ez.ezprice2.other.ResizeAnimation;
import ez.ezprice2.other.SSLTolerentWebViewClient;
import ez.ezprice2.other.md5;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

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

/**
 * 購物頁面
 *
 */
public class LinkoutPage extends AppCompatActivity {
    /**
     * Set to this activity in onCreate and used as the Context for the font lookup and for the
     * e-mail dialog built in Askemail.
     */
    private Activity mactivity;

    // 購物頁面
    public static DataBaseHelper dataBaseHelper;        // 資料庫
    /**
     * Only ever set to false here, in onPause. Because it is public and static, any value it holds
     * is shared across instances.
     */
    public static boolean openIntent = false;

    /**
     * Raw user row from getunuser. The value "N" means no stored user; any other value is split on
     * commas, and its third field becomes getUserId.
     */
    private static String userback;

    /**
     * Start out showing pname and og_url from the Intent. After every finished load,
     * onPageFinished replaces them with the page title and the current URL.
     */
    private TextView title, subtitle;
    /**
     * actionBar holds the support action bar only so restoreActionBar can hide it; the layout
     * supplies its own header instead.
     */
    private ActionBar actionBar, actionBar2;
    private ObservableWebView webView;
    public ImageButton bt_share, bt_back;
    public ImageButton web_next, web_back, web_collect_button, web_alarm_clock_button;
    /**
     * Counts finished loads since the WebView was last on a page with no back history.
     * onPageFinished reads it before incrementing, so a value of 0 there means the user is on the
     * first page of the visit.
     */
    private int loadCount;
    /**
     * Loading indicator; onPageStarted shows it and onPageFinished hides it again.
     */
    private LinearLayout webloading;

    //webview
    private String url, og_url, pname, price, shopname, image, ezpdid, snum;
    /**
     * Read with a default of false, so a launch without the extra skips the push-notification
     * bookkeeping in onCreate.
     */
    private Boolean ispush;
    private Context con = this;
    /**
     * Written on the background thread in LoadListNew.doInBackground and read on the UI thread in
     * onPostExecute and loadCompareView, which run only after the background step returns.
     */
    private JSONObject searchNew;

    //用戶資料
    public String snumCollectedList = "";  // 收藏清單snum清單
    /**
     * Keyed "k0", "k1" and so on up to length()-1. Each entry is read for "type", "snum" and
     * "folderId", and the loops look for type "L" with this page's snum.
     */
    public JSONObject collectData = new JSONObject();   // 收藏清單
    /**
     * -1 until a count is known; it is forwarded as the "count" extra to SelectCollectGroup,
     * AddAlarmClock and the quick-add request.
     */
    public int collectCount = -1;    // 收藏清單Array長度
    /**
     * The collect and alarm click handlers act only when this flag and isGetAlarmClockList are
     * both true; otherwise they show a "loading" toast.
     */
    public Boolean isGetCollectList = false;   // 有沒有取得收藏清單的資料
    public Boolean isCollected = false;   // 商品是否已收藏

    /**
     * Compared against snum, together with snumCollectedList, by compareCollectAndAlarmClock in
     * startCompare.
     */
    public String snumAlarmClockList = "";
    public JSONObject alarmClockData = new JSONObject();   // 降價鬧鐘清單
    public int alarmClockCount = -1;  // 降價鬧鐘清單Array長度
    public Boolean isGetAlarmClockList = false;
    public Boolean isAddedAlarmClock = false;      // 商品是否已設定降價鬧鐘

    Boolean isCollectedOrAddedAlarmClock = false;   // 登入狀態下點擊過收藏或降價鬧鐘按鈕, 返回時 setResult(52)

    /**
     * ismylist, ismylistlen, getemail and mailsd are used by the e-mail flow. Askemail sets
     * getemail and mailsd, and emailsend reads getemail.
     */
    private String ismylist;
    private int ismylistlen = 0;
    /**
     * Defaults to "0" and is overwritten only when the Intent carries a "mid" extra. It is sent
     * with the page-view event.
     */
    private String mid = "0";
    private String getemail = "";
    /**
     * Produces the "ck" checksums in loadadd and emailsend from s_c joined with a fixed text and
     * the price or the e-mail.
     */
    private md5 md5encode = new md5();

    private boolean mailsd = false;
    //分享
    private String sh_url = "";
    private String sh_title = "";
    private String sh_description = "";
    private String sh_picture = "";

    /**
     * Report values for addserverlist. loadadd fills them, except s_url, which onPageFinished sets
     * to the current page URL. The AsyncTask reads them later on its background thread.
     */
    private String s_c;
    private String s_ck;
    private String s_tit;
    private String s_u;
    private String s_pd;
    private String s_url;
    private String s_img;
    private String s_prc;
    private String s_af;
    private String s_s;

    private AlertDialog.Builder alert;

    /**
     * isFirstLoading holds "Y" or "N". onCreate sets "Y", and the first onPageFinished flips it to
     * "N" without sending the "morepage" event.
     */
    private String isAD = "";
    private String isFirstLoading = "";

    //compare view
    public LinearLayout web_compare_view;
    public Button web_compare_view_cancel;
    public ScrollView web_compare_view_content_scroll_view;
    public LinearLayout web_compare_view_content;
    public Button web_compare_button;
    public LinearLayout bottom_view, bottom_main_view;

    /**
     * Flipped in the animation's onAnimationStart, not at its end. A second tap during the 300 ms
     * animation therefore already takes the opposite branch.
     */
    private Boolean isOpenCompareView = false;

    //google 搜尋引擎上的位置
    private GoogleApiClient client;

    //收藏功能
    public String getUserId = "0";

    private String TAG = "LinkoutPage";

    private int isHideBottomView = 0;   // 0:初始 ; 1:已顯示 ; 2:已隱藏

    /**
     * Pixel sizes computed in onCreate from the screen size and density; bottomViewHeigh is the
     * full height the bottom bar animates to and from.
     */
    private int webHeigh = 0;  //web 高度
    private int statusbarHeigh = 0; //狀態欄大小
    private int bottomViewHeigh = 0; //底部高度

    /**
     * False while a bottom-bar ValueAnimator is running. Scroll events that arrive during the 250
     * ms animation start no new one, so two animations never fight over the bar's height.
     */
    private Boolean isDone = true;

    /**
     * Refreshed by the layout-change listener with the WebView's current width and height in
     * pixels.
     */
    private int webViewH = 0;
    private int webViewW = 0;

    /**
     * Sends the collect-list request only for a logged-in user, so a guest never triggers a
     * network call. Called from onCreate, onRestart and after results from child screens.
     */
    public void getCollectListNew() {
        if (Integer.parseInt(getUserId) > 0) {
            // 取得收藏清單
            new EZCollectConnection(LinkoutPage.this, null, EZConfig.LinkoutPage, 2, 5).sendRequest();
        }
    }

    /**
     * Same guard as getCollectListNew, but requests the price-drop alarm list instead of the
     * collect list.
     */
    public void getAlarmClockListNew() {
        if (Integer.parseInt(getUserId) > 0) {
            new EZAlarmClockConnection(LinkoutPage.this, null, EZConfig.LinkoutPage, 2, 5).sendRequest();
        }
    }

    /**
     * Maps the code returned by compareCollectAndAlarmClock onto the two buttons: 3 sets both
     * flags and both active icons, 2 only the alarm, 1 only the collected state, and any other
     * value clears both. For example, code 2 shows the active bell with the plain collect icon, so
     * a collect tap adds rather than removes.
     */
    public void startCompare() {
        int compareCollectAndAlarmClock = ezFunction.compareCollectAndAlarmClock(snumCollectedList, snumAlarmClockList, snum);
        if (compareCollectAndAlarmClock == 3) {
            web_alarm_clock_button.setBackgroundResource(R.drawable.notifications_active_white_24_x_24);
            web_collect_button.setBackgroundResource(R.drawable.collected_white);
            isCollected = true;
            isAddedAlarmClock = true;
        } else if (compareCollectAndAlarmClock == 2) {
            web_alarm_clock_button.setBackgroundResource(R.drawable.notifications_active_white_24_x_24);
            web_collect_button.setBackgroundResource(R.drawable.collect_white);
            isCollected = false;
            isAddedAlarmClock = true;
        } else if (compareCollectAndAlarmClock == 1) {
            web_alarm_clock_button.setBackgroundResource(R.drawable.notifications);
            web_collect_button.setBackgroundResource(R.drawable.collected_white);
            isCollected = true;
            isAddedAlarmClock = false;
        } else {
            web_alarm_clock_button.setBackgroundResource(R.drawable.notifications);
            web_collect_button.setBackgroundResource(R.drawable.collect_white);
            isCollected = false;
            isAddedAlarmClock = false;
        }
    }

    /**
     * Replaced with a fresh instance in onCreate and again in every onResume.
     */
    private EZFunction ezFunction = new EZFunction();

    /**
     * Runs when the user returns to this already-created page, for example from a store app or
     * another screen, so collected state changed elsewhere is fetched again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        getCollectListNew();
    }

    /**
     * The order of steps matters here. Intent fields and the user id are read before
     * setContentView; the header needs pname and og_url; and the WebView is configured before
     * loadUrl. The buttons used by the page callbacks are assigned later in this same method, and
     * those callbacks can only run after onCreate returns on the UI thread.
     */
    @SuppressWarnings("all")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ezFunction = new EZFunction();
        ezFunction.changeStatusBarColorWebView(this);
        final Intent intent = getIntent();

        // Any exception while reading extras or sending the page view is swallowed. The fields
        // read so far keep their values, and the rest stay null.
        try {
            ezpdid = intent.getStringExtra("ezpdid");
            snum = intent.getStringExtra("snum");
            url = intent.getStringExtra("url");
            og_url = intent.getStringExtra("og_url");
            pname = intent.getStringExtra("pname");
            price = intent.getStringExtra("price");
            shopname = intent.getStringExtra("shopname");
            image = intent.getStringExtra("imageUrl");

            ispush = intent.getBooleanExtra("ispush", false);
            if (intent.hasExtra("mid")) mid = intent.getStringExtra("mid");

            // EZ分析 (購物頁面)
            JSONObject event_cd = new JSONObject();
            try {
                event_cd.put("mid", mid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EZFunction.sendPageView(this, "linkoutpage", event_cd);
        } catch (Exception e) {
        }

        // 設定 Cookie 同步方法
        CookieSyncMethod();

        // 設定 ImageLoader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(LinkoutPage.this).build();
        ImageLoader.getInstance().init(config);


        // 資料庫回傳
        try {
            // The user row is a comma-separated string with the id as its third field. For
            // example, "a,b,123" gives getUserId "123". Any failure, including a row with fewer
            // than three fields, leaves getUserId at "0", so the page behaves as logged out.
            dataBaseHelper = ezFunction.initDataBase(LinkoutPage.this);
            userback = dataBaseHelper.getunuser();
            if (!userback.equals("N")) {
                String[] usersplist = userback.split(",");
                getUserId = usersplist[2];
            }
        } catch (Exception e) {
        }

        // 開始載入網頁
        loadCount = 0;
        isFirstLoading = "Y";
        mactivity = LinkoutPage.this;
        // Must precede every findViewById call below, or they would return null.
        setContentView(R.layout.web);
        mainView = (RelativeLayout) findViewById(R.id.activity_linkout_page);
        bottom_view = (LinearLayout) findViewById(R.id.web_bottom_view);
        bottom_main_view = (LinearLayout) findViewById(R.id.web_bottom_main_view);

        //字體
        FontManager.getTypeface(mactivity, "fonts/fontawesome-webfont.ttf");

        try {
            // Only for launches from a push notification: logs the event and sets the launcher
            // badge to the low-price count stored under PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY.
            if (ispush == true) {
                ezFunction.sendPageEvent(LinkoutPage.this, "pushNotification", "linkout", "linkout", null);
                JSONObject param = ezFunction.getPushNotificationNote(LinkoutPage.this, 3, 1);
                //clear number if use click notification
                ShortcutBadger.applyCount(LinkoutPage.this, param.getInt("PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        restoreActionBar();
        webloading = (LinearLayout) findViewById(R.id.web_load);
        webView = (ObservableWebView) findViewById(R.id.webView);

        // Example: a 1920 px screen at density 3 with a 72 px status bar gives webHeigh 1920 - 144
        // - 168 - 72 = 1536 px and bottomViewHeigh 144 px.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        float density = getResources().getDisplayMetrics().density;
        statusbarHeigh = ezFunction.getStatusBarHeight(LinkoutPage.this);
        webHeigh = (int)(height - 48 * density - 56 * density - statusbarHeigh);
        bottomViewHeigh = (int)(48 * density);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);             //開啟DOM storage API 功能
        webSettings.setLoadWithOverviewMode(true);          //縮放網頁內容至螢幕寬度
        webSettings.setUseWideViewPort(true);               //支援網頁的 viewport 寬度設定
        webSettings.setJavaScriptEnabled(true);             //允許支援網站網頁使用JavaScript語法

        // Android 5.0需設置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MIXED_CONTENT_ALWAYS_ALLOW lets an https shop page load http images and scripts;
            // this call only exists from API 21.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                webViewW = webView.getWidth();
                webViewH = webView.getHeight();
            }
        });

        // 當網頁內容的群組物件滾動時發聲觸發
        webView.setOnScrollChangeListener(new ObservableWebView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(WebView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                float density = getResources().getDisplayMetrics().density;

                // 只在網頁 10% ~ 90% 的範圍內顯示或隱藏底部按鈕列
                if (webView.getHeight() + webView.getScrollY() >= webView.getContentHeight() * webView.getScale() * 0.1
                        && webView.getHeight() + webView.getScrollY() <= webView.getContentHeight() * webView.getScale() * 0.9) {

                    // 向上滾
                    if (scrollY < oldScrollY) {

                        // Only a hidden bar (state 2) is shown again, so repeated up-scroll events
                        // do not restart the animation.
                        if (isHideBottomView == 2 && isDone == true) {
                            bottom_main_view.clearAnimation();
                            // Grows the bar's height from 0 to bottomViewHeigh over 250 ms by
                            // rewriting its layout params on every frame.
                            ValueAnimator valueAnimator0 = ValueAnimator.ofInt(0, bottomViewHeigh);
                            valueAnimator0.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    int tmpHeight = (int) valueAnimator.getAnimatedValue();
                                    RelativeLayout.LayoutParams linearLayoutParams0 = (RelativeLayout.LayoutParams) bottom_main_view.getLayoutParams();
                                    linearLayoutParams0.height = tmpHeight;
                                    // The bottom alignment rule is set again on each frame so the
                                    // bar stays pinned to the parent's bottom while its height
                                    // changes.
                                    linearLayoutParams0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                                    bottom_main_view.setLayoutParams(linearLayoutParams0);
                                }
                            });
                            valueAnimator0.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    isDone = false;
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    isDone = true;
                                }
                            });
                            valueAnimator0.setDuration(250L);
                            valueAnimator0.start();

                            // 狀態設為1 (已顯示)
                            isHideBottomView = 1;
                        }
                    } else if (scrollY == oldScrollY) {
                        // 沒有滾動
                    } else if ((isHideBottomView == 1 || isHideBottomView == 0) && isDone == true) {
                        // 向下滾

                        bottom_main_view.clearAnimation();
                        // Shrinks the height from bottomViewHeigh to 0 over 250 ms, the reverse of
                        // the show animation.
                        ValueAnimator valueAnimator1 = ValueAnimator.ofInt(bottomViewHeigh, 0);
                        valueAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int tmpHeight = (int) valueAnimator.getAnimatedValue();
                                RelativeLayout.LayoutParams linearLayoutParams1 = (RelativeLayout.LayoutParams) bottom_main_view.getLayoutParams();
                                linearLayoutParams1.height = tmpHeight;
                                linearLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                bottom_main_view.setLayoutParams(linearLayoutParams1);
                            }
                        });
                        valueAnimator1.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                isDone = false;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                isDone = true;
                            }
                        });
                        valueAnimator1.setDuration(250L);
                        valueAnimator1.start();

                        // 狀態設為2 (已隱藏)
                        isHideBottomView = 2;
                    }
                }
            }
        });

        webView.setWebViewClient(new SSLTolerentWebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webloading.setVisibility(webloading.VISIBLE);
            }

            // Syncs cookies, enables the collect and alarm buttons only on the first page of the
            // visit, and refreshes the header and the navigation arrows.
            @Override
            public void onPageFinished(WebView view, String url) {

                // 設定 Cookie 同步方法
                CookieSyncMethod();

                String encodedurl = null;
                // loadCount is checked before it is incremented. First load: no back history, so
                // it is 0, the buttons are enabled, and it becomes 1. A followed link gives 1 and
                // disables them. Going back to the start resets it to 0 and enables them again.
                if (!view.canGoBack()) {
                    loadCount = 0;
                }

                // 只有在第一頁時才能按收藏和降價鬧鐘
                if (loadCount == 0) {
                    web_collect_button.setAlpha(1f);
                    web_collect_button.setClickable(true);
                    web_alarm_clock_button.setAlpha(1f);
                    web_alarm_clock_button.setClickable(true);
                } else {
                    web_collect_button.setAlpha(0.5f);
                    web_collect_button.setClickable(false);
                    web_alarm_clock_button.setAlpha(0.5f);
                    web_alarm_clock_button.setClickable(false);
                }

                loadCount = loadCount + 1;
                // Every finished load after the first sends a "morepage" event.
                if (isFirstLoading.equals("Y")) {
                    isFirstLoading = "N";
                } else {
                    ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "morepage", "morepage", null);
                }
                try {
                    encodedurl = URLEncoder.encode(view.getUrl(), "UTF-8");
                } catch (Exception e) {

                }
                String time = Long.valueOf(System.currentTimeMillis() / 1000).toString();

                // The header now shows the current page's title and URL instead of the product
                // name and og_url from the Intent.
                title.setText(view.getTitle());
                subtitle.setText(view.getUrl());
                sh_url = view.getUrl();
                s_url = view.getUrl();
                sh_title = view.getTitle();
                webloading.setVisibility(webloading.INVISIBLE);
                // The icons only show whether history exists; the click handlers check
                // canGoForward and canGoBack again themselves.
                if (webView.canGoForward()) {
                    web_next.setBackgroundResource(R.drawable.next_page_active_white_56_x_56);
                } else {
                    web_next.setBackgroundResource(R.drawable.next_page_unactive_gray_56_x_56);
                }

                if (webView.canGoBack()) {
                    web_back.setBackgroundResource(R.drawable.forward_active_white_56_x_56);
                } else {
                    web_back.setBackgroundResource(R.drawable.forward_unactive_gray_56_x_56);
                }

            }


        });

        // Loads the product URL from the Intent. If that extra was absent, url is null.
        webView.loadUrl(url);

        //更新降價鬧鐘按鈕
        web_alarm_clock_button = ((ImageButton) findViewById(R.id.web_alarm_clock_button));
        web_alarm_clock_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Guests get the login dialog. A logged-in tap sets isCollectedOrAddedAlarmClock
                // first, so leaving later reports RefreshCode even when the lists are still
                // loading.
                if (Integer.parseInt(getUserId) > 0) {
                    isCollectedOrAddedAlarmClock = true;
                    if (isGetAlarmClockList && isGetCollectList) {
                        // 刪除鬧鐘
                        if (isAddedAlarmClock) {
                            try {
                                ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "delete_c", snum, null);
                                JSONObject param = new JSONObject();
                                param.put("lid", getFolderId());
                                param.put("tio", "0");
                                param.put("tty", "L");
                                param.put("tid", snum);
                                new EZAlarmClockConnection(LinkoutPage.this, param, EZConfig.LinkoutPage, 3, 3).sendRequest();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // 新增鬧鐘
                        else {
                            ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "addalert1", snum, null);

                            // 已收藏但沒有設定降價鬧鐘
                            if (isCollected && isAddedAlarmClock == false) {
                                Intent addalert = new Intent(LinkoutPage.this, EditAlarmClockPrice.class);
                                addalert.putExtra("from", EZConfig.LinkoutPage);
                                addalert.putExtra("tpr", price);    //現在的價錢
                                addalert.putExtra("twa", Integer.toString(Integer.parseInt(price) - 1));    //降價目標
                                addalert.putExtra("tty", "L");  //type
                                addalert.putExtra("tna", pname);
                                addalert.putExtra("tim", image);
                                addalert.putExtra("tid", snum);
                                addalert.putExtra("lid", getFolderId());
                                startActivityForResult(addalert, EZConfig.EditAlarmClockPriceCode);
                            }
                            // 沒收藏也沒設定降價鬧鐘
                            else {
                                Intent addalert = new Intent(LinkoutPage.this, AddAlarmClock.class);
                                addalert.putExtra("tid", snum);   //product id
                                addalert.putExtra("tpr", price);      //價錢
                                addalert.putExtra("twa", Integer.toString(Integer.parseInt(price) - 1));    //降價目標
                                addalert.putExtra("tty", "L");  //type
                                addalert.putExtra("tna", pname);   //商品名稱
                                addalert.putExtra("tim", image);   //圖片
                                addalert.putExtra("isEdit", false);   //是否為編輯 AddAlarmClock
                                addalert.putExtra("count", collectCount);
                                addalert.putExtra("isGetAlarmClockList", isGetAlarmClockList);

                                // 在 AlarmClock 所拿的shopname
                                addalert.putExtra("tst", shopname);
                                startActivityForResult(addalert, EZConfig.AddAlarmClockCode);
                            }
                        }
                    } else {
                        Toast.makeText(LinkoutPage.this, "資料載入中...請稍後再試", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Not logged in: hands the product fields to linkoutShowDia so the login
                    // prompt can carry the product along.
                    ezFunction.linkoutShowDia(getResources().getString(R.string.no_login_message) ,
                            getResources().getString(R.string.no_login_leftbtn) ,
                            getResources().getString(R.string.no_login_righbtn) ,
                            "NOT_LOGIN" ,
                            LinkoutPage.this ,
                            "0" ,
                            snum ,
                            pname,
                            price,
                            shopname,
                            image,
                            url ,
                            og_url);
                }
            }
        });

        // 收藏按鈕
        web_collect_button = ((ImageButton) findViewById(R.id.web_collect_button));
        web_collect_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Integer.parseInt(getUserId) > 0) {
                    isCollectedOrAddedAlarmClock = true;
                    if (isGetAlarmClockList && isGetCollectList) {
                        // 取消收藏
                        if (isCollected) {
                            try {
                                // 已收藏但沒有設定降價鬧鐘
                                if (isAddedAlarmClock == false) {
                                    ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "delete_f", snum, null);
                                    for (int i = 0; i < collectData.length(); i++) {
                                        if (collectData.getJSONObject("k" + i).getString("type").equals("L") && collectData.getJSONObject("k" + i).getString("snum").equals(snum)) {
                                            JSONObject addcollect = new JSONObject();
                                            addcollect.put("tid", snum);
                                            addcollect.put("tty", "L");
                                            addcollect.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                            new EZCollectConnection(LinkoutPage.this, addcollect, EZConfig.LinkoutPage, 2, 2).sendRequest();
                                            break;
                                        }
                                    }
                                }
                                // 刪除收藏同時刪除降價鬧鐘
                                else {
                                    // An item with an alarm needs confirmation first. The dialog
                                    // is not cancelable, so the user must choose; only the confirm
                                    // button sends the same removal request.
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LinkoutPage.this);
                                    // set title
                                    alertDialogBuilder.setMessage(getResources().getString(R.string.delete_collect_with_alarm_clock_message)).setCancelable(false)
                                            .setTitle(getResources().getString(R.string.delete_collect_with_alarm_clock_title))
                                            .setPositiveButton(getResources().getString(R.string.delete_collect_with_alarm_clock_confirm), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "delete_f", snum, null);
                                                    for (int i = 0; i < collectData.length(); i++) {
                                                        try {
                                                            if (collectData.getJSONObject("k" + i).getString("type").equals("L") && collectData.getJSONObject("k" + i).getString("snum").equals(snum)) {
                                                                JSONObject addcollect = new JSONObject();
                                                                addcollect.put("tid", snum);
                                                                addcollect.put("tty", "L");
                                                                addcollect.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                new EZCollectConnection(LinkoutPage.this, addcollect, EZConfig.LinkoutPage, 2, 2).sendRequest();
                                                                break;
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            })

                                            .setNegativeButton(getResources().getString(R.string.delete_collect_with_alarm_clock_cancel), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                                    AlertDialog alertDialog = alertDialogBuilder.show();    // create alert dialog and show alert dialog
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // 新增收藏
                        else {
                            try {
                                // Chooses the add path from the time of the last collect. If the
                                // last save plus EZCollectedTime is already earlier than now, the
                                // user picks a folder in SelectCollectGroup. Otherwise the item
                                // goes straight into the last folder used, stored under LIN_KEY
                                // and LID_KEY.
                                JSONObject localCollect = ezFunction.getLastCollectedData(LinkoutPage.this);
                                long lastTime = localCollect.getLong("TIME_KEY");
                                if (lastTime + EZConfig.EZCollectedTime < Calendar.getInstance().getTimeInMillis()) {
                                    ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "addfavorite1", snum, null);
                                    // 選擇要儲存的群組
                                    Intent addfavorite = new Intent(LinkoutPage.this, SelectCollectGroup.class);
                                    addfavorite.putExtra("tid", snum);            //product id
                                    addfavorite.putExtra("tpr", price);          //price
                                    addfavorite.putExtra("tty", "L");               //type
                                    addfavorite.putExtra("tna", pname);                  //name
                                    addfavorite.putExtra("tim", image);                                       //image
                                    addfavorite.putExtra("tst", shopname);
                                    addfavorite.putExtra("turl", url);
                                    addfavorite.putExtra("isMove", false);

                                    addfavorite.putExtra("count", collectCount);
                                    addfavorite.putExtra("isGetCollectList", isGetCollectList);
                                    startActivityForResult(addfavorite, EZConfig.SelectCollectGroupCode);
                                } else {
                                    ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "addfavorite2", snum, null);
                                    JSONObject param = new JSONObject();
                                    try {
                                        param.put("tid", snum);
                                        param.put("tim", image);
                                        param.put("tna", pname);
                                        param.put("tpr", price);
                                        param.put("tst", shopname);
                                        param.put("tty", "L");
                                        param.put("lin", localCollect.getString("LIN_KEY"));
                                        param.put("lid", localCollect.getString("LID_KEY"));
                                        // This quick add also passes collectCount and
                                        // isGetCollectList to the connection, unlike the removal
                                        // requests.
                                        new EZCollectConnection(LinkoutPage.this, param, EZConfig.LinkoutPage, 2, 1, collectCount, isGetCollectList).sendRequest();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        Toast.makeText(LinkoutPage.this, "資料載入中...請稍後再試", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    ezFunction.linkoutShowDia(getResources().getString(R.string.no_login_message) ,
                            getResources().getString(R.string.no_login_leftbtn) ,
                            getResources().getString(R.string.no_login_righbtn) ,
                            "NOT_LOGIN" ,
                            LinkoutPage.this ,
                            "0" ,
                            snum ,
                            pname,
                            price,
                            shopname,
                            image,
                            url ,
                            og_url);


                }
                // Runs after every branch, including guest taps and taps while the lists are still
                // loading, and logs pname rather than snum.
                ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "addfavorite1", pname, null);
            }
        });

        // Must run before the compare button is wired, because the toggle below animates the views
        // that initCompareView looks up. It also starts the compare search.
        initCompareView();

        web_compare_button = (Button) findViewById(R.id.web_compare_button);
        web_compare_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "pricecompare", "pricecompare", null);
                // Open: the strip closes. The closing animation is built from 120 dp down to 0
                // with the content height, and the opening one is the reverse. Both run for 300 ms
                // with fillAfter, so the final size stays.
                if (isOpenCompareView == true) {
                    float density = getResources().getDisplayMetrics().density;
                    View contentView = getWindow().findViewById(android.R.id.content);
                    ResizeAnimation a = new ResizeAnimation(
                            web_compare_view_content_scroll_view,
                            120 * density,
                            contentView.getHeight(),
                            0,
                            contentView.getHeight()
                    );
                    a.setDuration(300);
                    a.setFillAfter(true);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isOpenCompareView = false;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The container is hidden only at the end of the closing animation, so
                            // the strip is visible while it shrinks.
                            web_compare_view.setVisibility(web_compare_view.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    web_compare_view_content_scroll_view.clearAnimation();
                    web_compare_view_content_scroll_view.startAnimation(a);

                } else {
                    float density = getResources().getDisplayMetrics().density;
                    View contentView = getWindow().findViewById(android.R.id.content);
                    // The container is made visible before the opening animation starts, so the
                    // strip can be seen while it grows.
                    web_compare_view.setVisibility(web_compare_view.VISIBLE);
                    ResizeAnimation a = new ResizeAnimation(
                            web_compare_view_content_scroll_view,
                            0,
                            contentView.getHeight(),
                            120 * density,
                            contentView.getHeight()
                    );

                    a.setDuration(300);
                    a.setFillAfter(true);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isOpenCompareView = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    web_compare_view_content_scroll_view.clearAnimation();
                    web_compare_view_content_scroll_view.startAnimation(a);

                }
            }
        });


        web_next = ((ImageButton) findViewById(R.id.web_next));
        web_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forward and back move through the WebView's own history and log an event only
                // when a move is possible.
                if (webView.canGoForward() == true) {
                    ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "next", "", null);
                    webView.goForward();
                }
            }
        });

        web_back = ((ImageButton) findViewById(R.id.web_back));
        web_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack() == true) {
                    ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "back", "", null);
                    webView.goBack();
                }
            }
        });

        // Google App Indexing
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        //取得收藏清單
        getCollectListNew();

        // 取得 App 評分提示資料
        ezFunction.getAppScoreNote(this, 2);
    }


    // 取得ㄧ鍵更新Cookie方法
    private void CookieSyncMethod() {
        CookieSyncManager.createInstance(LinkoutPage.this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }


    /**
     * Returns the folderId of the first collectData entry of type "L" whose snum matches, or ""
     * when none matches. A JSON error on one entry skips that entry and the search goes on.
     */
    private String getFolderId() {
        String result = "";
        for (int i = 0; i < collectData.length(); i++) {
            try {
                if (collectData.getJSONObject("k" + i).getString("type").equals("L") && collectData.getJSONObject("k" + i).getString("snum").equals(snum)) {
                    return collectData.getJSONObject("k" + i).getString("folderId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * Looks up the compare views, makes the cancel button close the strip only when it is open,
     * then starts LoadListNew to fetch its contents.
     */
    public void initCompareView() {
        web_compare_view = (LinearLayout) findViewById(R.id.web_compare_view);
        web_compare_view_cancel = (Button) findViewById(R.id.web_compare_view_cancel);
        web_compare_view_content = (LinearLayout) findViewById(R.id.web_compare_view_content);
        web_compare_view_content_scroll_view = (ScrollView) findViewById(R.id.web_compare_view_content_scroll_view);
        web_compare_view_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float density = getResources().getDisplayMetrics().density;
                if (isOpenCompareView == true) {

                    View contentView = getWindow().findViewById(android.R.id.content);
                    ResizeAnimation a = new ResizeAnimation(
                            web_compare_view_content_scroll_view,
                            120 * density,
                            contentView.getHeight(),
                            0,
                            contentView.getHeight()
                    );
                    a.setDuration(300);
                    a.setFillAfter(true);
                    a.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            isOpenCompareView = false;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            web_compare_view.setVisibility(web_compare_view.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    web_compare_view_content_scroll_view.clearAnimation();
                    web_compare_view_content_scroll_view.startAnimation(a);
                }
            }
        });
        new LoadListNew().execute();
    }

    /**
     * Adds one 120 x 155 dp placeholder cell with a "no related products" message when the search
     * gave no product list.
     */
    private void noCompareData() {
        ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "nodata", "nodata", null);
        LayoutInflater inflater = LayoutInflater.from(LinkoutPage.this);
        View view;
        float density = getResources().getDisplayMetrics().density;
        view = inflater.inflate(R.layout.view_empty, null);
        view.setLayoutParams(new LinearLayout.LayoutParams((int) (120 * density), (int) (155 * density)));
        view.setBackgroundColor(getResources().getColor(R.color.ezwhite));

        // 無資料提示文字
        TextView lbdefault = (TextView) view.findViewById(R.id.view_empty_textview);
        lbdefault.setText("(\u0e51\u2022\u0301 \u2083 \u2022\u0300\u0e51)\n找不到相關商品");

        web_compare_view_content.addView(view);
    }

    /**
     * Adds one cell for each search result whose datatype is "L" and skips all other types. A JSON
     * error stops the loop, and the cells added before it stay.
     */
    public void loadCompareView() {
        try {
            LayoutInflater inflater = LayoutInflater.from(LinkoutPage.this);
            View view;

            for (int i = 0; i < searchNew.getJSONObject("RES").length(); i++) {
                if (searchNew.getJSONObject("RES").getJSONObject("k" + i).getString("datatype").equals("L")) {

                    view = inflater.inflate(R.layout.cell_web_compare_pd, null);

                    final ImageView pdimage = (ImageView) view.findViewById(R.id.cell_web_compare_pd_pdimage);
                    TextView store = (TextView) view.findViewById(R.id.cell_web_compare_pd_store);
                    TextView price = (TextView) view.findViewById(R.id.cell_web_compare_pd_price);

                    String image = searchNew.getJSONObject("RES").getJSONObject("k" + i).getString("image");
                    final String storename =  searchNew.getJSONObject("RES").getJSONObject("k" + i).getString("merchant");
                    final String merchant_id =  searchNew.getJSONObject("RES").getJSONObject("k" + i).getString("merchant_id");
                    String showprice =  searchNew.getJSONObject("RES").getJSONObject("k" + i).getString("price");
                    final String linkurl =  searchNew.getJSONObject("RES").getJSONObject("k" + i).getString("linkurl");

                    store.setText(storename);
                    // The price string from the search is shown through toEZPrice rather than as
                    // received.
                    price.setText(ezFunction.toEZPrice(showprice));

                    // Tapping a cell opens the merchant's link in this same WebView and closes the
                    // strip if it is open.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "linkout", merchant_id, null);
                            webView.loadUrl(linkurl);

                            if (isOpenCompareView == true) {
                                float density = getResources().getDisplayMetrics().density;
                                View contentView = getWindow().findViewById(android.R.id.content);
                                ResizeAnimation a = new ResizeAnimation(
                                        web_compare_view_content_scroll_view,
                                        120 * density,
                                        contentView.getHeight(),
                                        0,
                                        contentView.getHeight()
                                );
                                a.setDuration(300);
                                a.setFillAfter(true);
                                a.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        isOpenCompareView = false;
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        web_compare_view.setVisibility(web_compare_view.INVISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                                web_compare_view_content_scroll_view.clearAnimation();
                                web_compare_view_content_scroll_view.startAnimation(a);
                            }
                        }
                    });

                    // 圖片
                    ImageLoader.getInstance().displayImage(image, pdimage, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String arg0, View arg1) {
                            pdimage.setBackgroundResource(R.color.ezgray216);
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                            pdimage.setBackgroundResource(R.drawable.nopic);
                        }

                        @Override
                        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                            pdimage.setBackgroundResource(R.color.eztransparent);
                        }

                        @Override
                        public void onLoadingCancelled(String arg0, View arg1) {
                            pdimage.setBackgroundResource(R.color.eztransparent);
                        }
                    });

                    web_compare_view_content.addView(view);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    //web內容

    public RelativeLayout mainView;

    /**
     * Hides the support action bar, fills the custom header from pname and og_url, and wires the
     * header's back and share buttons.
     */
    public void restoreActionBar() {

        actionBar = getSupportActionBar();
        actionBar.hide();

        title = (TextView) findViewById(R.id.web_title);
        title.setText(pname);
        subtitle = (TextView) findViewById(R.id.web_url);
        subtitle.setText(og_url);


        bt_back = (ImageButton) findViewById(R.id.web_button_back);
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelActivity();

            }
        });

        bt_share = (ImageButton) findViewById(R.id.web_button_share);
        bt_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the current page's title as the subject and its URL as the text, so what
                // is shared follows any navigation inside the WebView.
                ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "share", webView.getTitle(), null);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
                intent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());
                startActivity(Intent.createChooser(intent, "分享連結"));
            }
        });

    }


    /**
     * When the linkout action count is exactly 1 and no score time is stored, it opens
     * LinkoutScore instead of closing. Otherwise it logs "cancel", returns RefreshCode if the
     * collect or alarm button was used, and finishes. If reading the counters fails, it finishes
     * with no result.
     */
    private void cancelActivity() {
        try {
            // Linkout Score 條件
            if ((ezFunction.getActionCountData(this).getInt("COUNT_LINKOUT") == 1) && (ezFunction.getLinkOutScoreData(this).getLong("LINKOUT_SCORE_TIME") == 0)) {
                int linkout_score_count = ezFunction.getActionCountData(this).getInt("COUNT_LINKOUT");
                Intent affiliate = new Intent(this, LinkoutScore.class);
                startActivityForResult(affiliate, EZConfig.LinkoutScoreCode);
            } else {
                ezFunction.sendPageEvent(LinkoutPage.this, "linkoutpage", "cancel", "", null);
                if (isCollectedOrAddedAlarmClock) setResult(EZConfig.RefreshCode);
                finish();
            }
        } catch (JSONException e) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            cancelActivity();
            return true;
        }
        // Back goes through cancelActivity; every other key keeps its default handling.
        return super.onKeyDown(keyCode, event);
    }


    //將所有廣告的相關資料丟給server
    private void loadadd(String s_c, String s_e, String s_tit, String s_u, String s_pd, String price, String s_img, String s_prc, String s_f, String s_af, String s_pal) {
        this.s_c = s_c;
        this.s_tit = s_tit;
        String ntem = "0";
        try {
            ntem = md5encode.getMD5(s_c + ":CHECKSUM_SALT:" + price);
        } catch (Exception e) {

        }
        this.s_ck = ntem;
        this.s_u = s_u;
        this.s_pd = s_pd;
        this.s_img = s_img;
        this.s_prc = s_prc;
        String ntem3 = "0";
        try {
            ntem3 = s_pd.substring(0, s_pd.length() - 8);
        } catch (Exception e) {

        }
        this.s_s = ntem3;
        this.s_af = s_af;
        new addserverlist().execute(s_pal);

    }

    /**
     * Builds the App Indexing VIEW action with completed status; onStart and onStop each build it
     * again.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("LinkoutPage Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client connects before indexing starts, and onStop ends indexing before it
        // disconnects, so both calls run while connected.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }


    //檢查目前mail
    private void Askemail() {
        alert = new AlertDialog.Builder(mactivity);
        alert.setTitle(""); //Set Alert dialog title here
        alert.setMessage("幫你傳到電腦看"); //Message here

        final EditText input = new EditText(mactivity);
        input.setHint("輸入您的 E-Mail");
        input.setMaxLines(1);
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        alert.setView(input);

        // Set an ok button click listener here.
        alert.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String mstr = input.getText().toString();
                Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
                Matcher m = p.matcher(mstr);
                if (m.matches()) {
                    mailsd = true;
                    getemail = mstr;
                    dataBaseHelper.updatemail(mstr);
                    new emailsend().execute();
                } else {
                    Toast.makeText(mactivity, "輸入格式不正確", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //Set a cancel button click listener here.
        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mailsd = true;
                EZMainActivity.usermail = "nosend";
            }
        });
        alert.show();

    }

    /**
     * Branches on resultCode alone, whatever the request was. FinishCode closes this page too. The
     * two reload-with-data codes refresh the collect list and show a bottom notice built from the
     * returned extras. ReloadCode, sent after a removal, only refreshes the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == EZConfig.FinishCode) {
            this.finish();
        } else if (resultCode == EZConfig.AddedAlarmClockReloadCode) {
            getCollectListNew();
            JSONObject params = new JSONObject();
            try {
                params.put("tid", data.getStringExtra("tid"));
                params.put("tpr", data.getStringExtra("tpr"));
                params.put("tty", data.getStringExtra("tty"));
                params.put("tna", data.getStringExtra("tna"));
                params.put("tim", data.getStringExtra("tim"));
                params.put("lid", data.getStringExtra("lid"));
                params.put("twa", data.getStringExtra("twa"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EZModifyBottomView obj = new EZModifyBottomView(LinkoutPage.this, params, mainView, "商品已經加入降價鬧鐘", "更改", 1, 2);
            obj.addToMainView();
        } else if (resultCode == EZConfig.CollectedReloadCode) {
            //追加收藏後
            getCollectListNew();
            JSONObject params = new JSONObject();
            try {
                params.put("tid", data.getStringExtra("tid"));
                params.put("tpr", data.getStringExtra("tpr"));
                params.put("tty", data.getStringExtra("tty"));
                params.put("tna", data.getStringExtra("tna"));
                params.put("tim", data.getStringExtra("tim"));
                params.put("tst", data.getStringExtra("tst"));
                params.put("lin", data.getStringExtra("lin"));
                params.put("lid", data.getStringExtra("lid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The notice text names the folder the item was added to, taken from the "lin" extra.
            EZModifyBottomView obj = new EZModifyBottomView(LinkoutPage.this, params, mainView, "商品已經加入\"" + data.getStringExtra("lin") + "\"清單", "更改", 0, 2);
            obj.addToMainView();
        } else if (resultCode == EZConfig.ReloadCode) {
            //取消收藏後
            getCollectListNew();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports app activation to the Facebook SDK with the app id from resources each time the
        // page resumes.
        AppEventsLogger.activateApp(getBaseContext(), getString(R.string.app_id));

        ezFunction = new EZFunction();

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onPause() {
        super.onPause();
        openIntent = false;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns the WebView's current user-agent string.
     */
    String getWebviewVersionInfo() {
        return webView.getSettings().getUserAgentString();
    }

    //========= async task
    class emailsend extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        @Override
        protected String doInBackground(String... arg0) {

            String ctemp = md5encode.getMD5(s_c + ":CHECKSUM_SALT:" + getemail);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("c", EZMainActivity.EZuseKey));
            params.add(new BasicNameValuePair("ck", ctemp));
            params.add(new BasicNameValuePair("em", getemail));
            params.add(new BasicNameValuePair("af", "APPANDRO"));

            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://api.pricecompare.example/ezapp/ezapp_shoplist_send.php");
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if (params != null) {
                    httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                }

                HttpClient httpClient = new DefaultHttpClient();
                String content = "";
                try {
                    HttpResponse response = null;
                    response = httpClient.execute(httppost);
                    content = EntityUtils.toString(response.getEntity());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
        }


        protected void onPostExecute(String result) {

        }

    }

    class addserverlist extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        @Override
        protected String doInBackground(String... arg00) {
            // pal falls back to "N" when the task runs without an argument, because arg00[0] then
            // throws and the error is swallowed.
            String pal = "N";
            try {
                pal = arg00[0];
            } catch (Exception e) {

            }

            // Form fields come from the values loadadd stored and from s_url, the page URL at the
            // last finished load.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("c", s_c));
            params.add(new BasicNameValuePair("ck", s_ck));
            params.add(new BasicNameValuePair("tit", s_tit));
            params.add(new BasicNameValuePair("u", s_u));
            params.add(new BasicNameValuePair("pd", s_pd));
            params.add(new BasicNameValuePair("url", s_url));

            params.add(new BasicNameValuePair("img", s_img));
            params.add(new BasicNameValuePair("prc", s_prc));
            params.add(new BasicNameValuePair("s", s_s));
            params.add(new BasicNameValuePair("af", s_af));
            params.add(new BasicNameValuePair("pal", pal));


            // The POST runs on the background thread, and every error is caught there, so a failed
            // report changes nothing on screen.
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://api.pricecompare.example/ezapp/ezapp_shoplist_act2.php");
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if (params != null) {
                    httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                }

                HttpClient httpClient = new DefaultHttpClient();
                String content = "";
                try {
                    HttpResponse response = null;
                    response = httpClient.execute(httppost);
                    content = EntityUtils.toString(response.getEntity());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
            }
            return null;
        }


        @Override
        protected void onPreExecute() {

        }


        protected void onPostExecute(String result) {

        }
    }


    /**
     * Searches by product name for the compare strip. doInBackground returns "OK" when the reply
     * parses as JSON, "FAIL" when it is not JSON, and "" when isJson accepts it but parsing still
     * fails.
     */
    class LoadListNew extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... arg00) {
            String content = "";
            String urlString = null;
            String result = "";


            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

            try {
                // The name is URL-encoded into the query. For example, "iPhone 7" becomes
                // "iPhone+7".
                urlString = "https://sp.pricecompare.example/app/?kw=" + URLEncoder.encode(pname, "utf-8") + "&method=search&st=1&mode=linkout";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(urlString);
                httpPost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if (nameValuePairs != null) {
                    httpClient = new DefaultHttpClient();
                }
                try {
                    HttpResponse response = null;

                    response = httpClient.execute(httpPost);
                    content = EntityUtils.toString(response.getEntity());

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e2) {
            }

            if (ezFunction.isJson(content)) {
                try {
                    searchNew = new JSONObject(content);
                    result = "OK";

                } catch (JSONException e2) {
                    e2.printStackTrace();
                }
            } else {
                result = "FAIL";
            }
            return result;
        }


        @Override
        protected void onPreExecute() {

        }


        /**
         * Only "OK" updates the strip: a JSON "RES" field fills the cells, and any other value
         * adds the no-data placeholder. "FAIL" or "" leaves the strip empty.
         */
        protected void onPostExecute(String result) {
            if (result.equals("OK")) {
                try {
                    if (ezFunction.isJson(searchNew.getString("RES"))) {
                        loadCompareView();
                    } else {
                        noCompareData();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
