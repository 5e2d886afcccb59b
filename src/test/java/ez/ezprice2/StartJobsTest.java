/*
 * Robolectric tests that drive the app's start, intro, update check, tab bar, push registration,
 * low-price notifications, deep links, home-tab rating and analytics through real activities and
 * services. Results are checked on screen, in started intents, in posted notifications, in
 * Firebase's logged events and in what Backend holds. Every test runs phone() first, which
 * declares no Custom Tabs browser and clears logged events, and runs drain() last; the
 * PlayServicesOnPhone shadow makes the Play services check pass. The static helpers take started
 * intents from the application shadow's queue, oldest first, and consume each one they pass, so
 * the order of the checks matters.
 */
package ez.ezprice2;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import backend.Backend;
import ez.ezprice2.alarmclock.LowPriceAlarmClockDetail;
import ez.ezprice2.coupon.MycouponActivity;
import ez.ezprice2.enterword.EnterWord;
import ez.ezprice2.ezappscore.EZAppScore;
import ez.ezprice2.ezappscore.EZThanksView;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.ezweb.EZWeb;
import ez.ezprice2.fcm.MyFirebaseInstanceIdService;
import ez.ezprice2.fcm.MyFirebaseMessagingService;
import ez.ezprice2.gcm.MagicLenGCM;
import ez.ezprice2.intro.IntroActivity;
import ez.ezprice2.linkout.LinkoutPage;
import ez.ezprice2.newmain.AlarmClockFragment;
import ez.ezprice2.newmain.CollectFragment;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.newmain.EZMainFragment;
import ez.ezprice2.newmain.EmptyFragmnet;
import ez.ezprice2.newmain.MemberFragment;
import ez.ezprice2.newmain.SearchFragment;
import ez.ezprice2.productpage.ProductPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 1-4 and 36-40: start, intro, update check, tabs, push registration, low-price pushes, deep
 * links, the app rating on the home tab and analytics. The phone has Google Play services (the
 * Robolectric host has none, so its check is stood in for by {@link PlayServicesOnPhone}) and no
 * Chrome (the host would bind the Custom Tabs service with no service behind it).
 */
@Config(shadows = StartJobsTest.PlayServicesOnPhone.class)
public class StartJobsTest extends AppTestBase {

    /** Google Play services installed and up to date, as on the phones the app runs on. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesOnPhone {
        /**
         * Reports SUCCESS for any context, so code that checks for Play services before
         * registering for pushes goes on as it would on a phone.
         */
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The product name is used for the server alarm's name, for the deep-link product name, and as
     * the text the alarm detail must show; serverAlarm URL-encodes it.
     */
    static final String IPHONE = "Apple iPhone 15 128GB 黑色";

    /**
     * Clearing the events makes eventLogged and funnel see only what this test logs.
     */
    @Before
    public void phone() {
        // no Chrome with the Custom Tabs service: store pages open in LinkoutPage
        declareNoChrome();
        events().clear();
    }

    @After
    public void drain() {
        drainTasks();
    }

    // ------------------------------------------------------------------ job 1: start

    @Test
    public void startCopiesDatabaseSyncsStoresAndSendsMemberToken() {
        // The first launch runs as a guest; the database file must already exist when it returns.
        EZMainActivity guest = launch().get();
        File db = guest.getDatabasePath("ezprice.db");
        assertTrue(db.exists());
        // the guest profile of the shipped database
        assertEquals("an0", EZMainActivity.EZuseKey);
        assertEquals("0", EZMainActivity.userid);
        // the eight online stores of the server, by name (the sync writes them one by one)
        waitUntil(() -> {
            String stores = EZMainActivity.myDbHelper.getshopall();
            // getshopall joins the names with ",,", so "a,,b" splits into 2 parts; eight stores
            // give 8, and the contains check requires a known name to be among them.
            return stores.contains("雲端市集") && stores.split(",,").length == 8;
        });

        registerMember();
        // A second launch after registering reads the member, and its token must reach the server
        // with " 6" appended.
        EZMainActivity member = launch().get();
        String uid = uid(member);
        String token = FirebaseInstanceId.getInstance().getToken();
        waitUntil(() -> Backend.held("tokens", uid).contains(token + " 6"));

        // the login days of a member the count has no row for yet
        assertEquals("1", EZMainActivity.myDbHelper.newlogincount("1"));
        // The first call for a uid with no row gives "1"; once dday is set to "32", the same uid's
        // next call gives "2", so the count depends on dday changing between calls.
        assertEquals("1", EZMainActivity.myDbHelper.newlogincount(uid));
        EZMainActivity.dday = "32";
        assertEquals("2", EZMainActivity.myDbHelper.newlogincount(uid));
    }

    // ------------------------------------------------------------------ job 2: intro

    @Test
    public void introShowsOnFirstStartOnlyAndSkipOrDoneCloseIt() {
        launch();
        // started() consumes every queued intent up to the first IntroActivity, so any earlier
        // screens are passed over.
        Intent intro = started(IntroActivity.class);

        // The same intent is built twice, so the skip exit and the done exit are each tested on a
        // fresh intro.
        IntroActivity skipped = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        assertEquals(3, ((ViewPager) skipped.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertTrue(texts(root(skipped)).contains("跳過"));
        skipped.findViewById(R.id.skip).performClick();
        assertTrue(skipped.isFinishing());

        IntroActivity done = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // Two clicks on next move from page 0 to page 2, the last of the three; settle(300) runs
        // before getCurrentItem is read.
        done.findViewById(R.id.next).performClick();
        done.findViewById(R.id.next).performClick();
        settle(300);
        assertEquals(2, ((ViewPager) done.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(texts(root(done)).contains("開始使用"));
        done.findViewById(R.id.done).performClick();
        assertTrue(done.isFinishing());

        // startedOrNull drains the whole queue when nothing matches, so a null here shows the
        // second start opened no intro.
        launch();
        assertNull(startedOrNull(IntroActivity.class));
    }

    // ------------------------------------------------------------------ job 3: update check

    @Test
    public void updateCheckOffersStoreVersionOnlyWhenItDiffers() {
        // the store lists this version: the start's check (queued before the store sync) is quiet
        launch();
        // Waiting for the store sync ensures the update check, which is queued before it, has
        // already run and stayed quiet.
        waitUntil(() -> EZMainActivity.myDbHelper.getshopall().length() > 0);
        assertNull(updateDialog());

        // The finally block clears the property, so later tests see the version the store normally
        // lists.
        System.setProperty("backend.store.version", "9.9.9");
        try {
            launch();
            waitUntil(() -> updateDialog() != null);
            Dialog offer = updateDialog();
            List<String> shown = texts(offer.getWindow().getDecorView());
            assertTrue(shown.toString(), shown.contains("v.9.9.9 更新通知"));
            // texts() returns the dialog's texts in order, so the change note must come right
            // after the title.
            assertTrue(shown.toString(), shown.get(shown.indexOf("v.9.9.9 更新通知") + 1).contains("新增降價鬧鐘走勢圖"));

            // button1 is the dialog's positive button; the main looper is idled so the started
            // intent is queued before startedView reads it.
            offer.findViewById(android.R.id.button1).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals("market://details?id=ez.ezprice2", startedView().getDataString());
        } finally {
            System.clearProperty("backend.store.version");
        }
    }

    // ------------------------------------------------------------------ job 4: tabs

    @Test
    public void tabsShowPlaceholderWhenLoggedOutAndLoginReturnsToTabThatAsked() {
        EZMainActivity main = launch().get();
        tab(main, 1);
        assertEquals("我的收藏", main.actionTitleTextView.getText().toString());
        // A guest's favourites tab shows the placeholder fragment instead of the list.
        assertTrue(shown(main) instanceof EmptyFragmnet);
        tab(main, 3);
        assertEquals("降價鬧鐘", main.actionTitleTextView.getText().toString());
        // nowSelectItem is 5000 plus the tab index: tab 3 gives 5003, tab 0 gives 5000.
        assertEquals(5003, main.nowSelectItem);

        shown(main).getView().findViewById(R.id.fragment_empty_login).performClick();
        Intent toLogin = started(login.class);
        // The placeholder's login button names the tab that asked, so login can send the user back
        // to it.
        assertEquals("alarmclock", toLogin.getStringExtra("page"));
        registerThrough(toLogin);

        // Login's own start of the main screen is rebuilt here; it must open on 5003 with the real
        // alarm fragment.
        EZMainActivity back = Robolectric.buildActivity(EZMainActivity.class, started(EZMainActivity.class)).setup().get();
        assertEquals(5003, back.nowSelectItem);
        assertTrue(shown(back) instanceof AlarmClockFragment);

        tab(back, 1);
        assertTrue(shown(back) instanceof CollectFragment);
        // The member's list arrives after the tab shows, so the test waits for its header text.
        waitUntil(() -> texts(shown(back).getView()).contains("比價清單"));
        tab(back, 4);
        assertTrue(shown(back) instanceof MemberFragment);
        assertEquals("我的會員專區", back.actionTitleTextView.getText().toString());
        tab(back, 2);
        // Tab 2 shows no fragment of its own; it starts EnterWord with page "MAIN".
        assertEquals("MAIN", started(EnterWord.class).getStringExtra("page"));
        tab(back, 0);
        assertTrue(shown(back) instanceof EZMainFragment);
        assertEquals(5000, back.nowSelectItem);
    }

    // ------------------------------------------------------------------ job 36: push registration

    @Test
    public void pushRegistrationSendsDeviceAndTokensToServer() {
        registerMember();
        EZMainActivity first = launch().get();
        String uid = uid(first);
        // The registration id is read from what the first start stored, so the wait ends once
        // background registration has finished.
        MagicLenGCM gcm = new MagicLenGCM(first);
        // the first start registers in the background; the next one sends the id
        waitUntil(() -> !gcm.getRegistrationId().isEmpty());
        String regId = gcm.getRegistrationId();
        // Only the next start sends the id, as a token with " 4" and as a device entry ending in "
        // Android".
        launch();
        waitUntil(() -> Backend.held("tokens", uid).contains(regId + " 4"));
        waitUntil(() -> Backend.held("devices", uid).toString().contains(regId + " Android"));

        // Firebase makes a new token: the token service sends it
        RuntimeEnvironment.getApplication().getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE).edit().clear().commit();
        // startCommand(0, 1) runs the service's command path without any real Firebase delivery.
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().startCommand(0, 1);
        String fresh = FirebaseInstanceId.getInstance().getToken();
        waitUntil(() -> Backend.held("tokens", uid).contains(fresh + " 6"));
    }

    // ------------------------------------------------------------------ job 37: low-price push

    @Test
    public void lowPricePushPostsNotificationThatOpensAlarmDetailAndCountsOnBadge() throws Exception {
        registerMember();
        EZMainActivity main = launch().get();
        // The alarm is created on the server only, and its folder id is put into both pushes
        // below.
        String folder = serverAlarm(uid(main), "1001");

        // The GCM push arrives as a broadcast with the receive action and the app's package as
        // category; latestNotification idles the main looper before reading.
        main.sendBroadcast(gcmPush("iPhone 15 降價了，快來看看", folder, "1001"));
        Notification gcm = latestNotification();
        assertEquals("EZprice比價找便宜", gcm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("iPhone 15 降價了，快來看看", gcm.extras.getString(Notification.EXTRA_TEXT));
        TextView badge = (TextView) main.findViewById(R.id.ezmain_alarm_clock_reach_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // One reached alarm gives a badge count of "1" on a member's main screen.
        assertEquals("1", badge.getText().toString());

        LowPriceAlarmClockDetail detail = tapNotification(gcm);
        // The detail loads the product name after it opens, so the test waits until it equals
        // IPHONE.
        waitUntil(() -> IPHONE.equals(text(detail, R.id.low_price_alarm_clock_detail_panme)));
        // Opening from the notification logs page_event with category pushNotification and action
        // checkprice.
        assertTrue(eventLogged("page_event", "pushNotification", "checkprice"));

        // The FCM form carries its own title and body extras and the action note_lowprice_new,
        // where the GCM form carries a single message.
        Intent fcmPush = new Intent()
                .putExtra("action_type", "note_lowprice_new")
                .putExtra("title", "降價通知")
                .putExtra("body", "您追蹤的商品降價了")
                .putExtra("data", pushData(folder, "1001"));
        Robolectric.buildService(MyFirebaseMessagingService.class, fcmPush).create().startCommand(0, 1);
        Notification fcm = latestNotification();
        assertEquals("降價通知", fcm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您追蹤的商品降價了", fcm.extras.getString(Notification.EXTRA_TEXT));
        LowPriceAlarmClockDetail fromFcm = tapNotification(fcm);
        waitUntil(() -> IPHONE.equals(text(fromFcm, R.id.low_price_alarm_clock_detail_panme)));
        // a second push before the first is tapped: its notification opens its own item
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent(fcmPush).putExtra("data", pushData(folder, "1002"))).create().startCommand(0, 1);
        // The newest notification must carry tid 1002, so each notification keeps the extras of
        // its own push.
        assertEquals("1002", Shadows.shadowOf(latestNotification().contentIntent).getSavedIntent().getStringExtra("tid"));
    }

    // ------------------------------------------------------------------ job 38: deep links

    @Test
    public void eachDeepPageOpensItsScreen() {
        registerMember();
        // The price "26,900" reaches the store page as "26900", with the comma stripped.
        assertEquals(LinkoutPage.class, deepScreen(deep("linkout").putExtra("deep_ezpdid", "1001").putExtra("deep_pname", IPHONE)
                .putExtra("snum", "1210010001").putExtra("price", "26,900").putExtra("shopname", "快購線上")
                .putExtra("url", "https://www.kuaigou.example/item/1210010001")));
        // lastStarted is the intent deepScreen just took from the queue.
        Intent store = lastStarted;
        assertEquals("12", store.getStringExtra("mid"));
        assertEquals("26900", store.getStringExtra("price"));
        // Each deepScreen call drains the queue before building a fresh main screen, so
        // lastStarted is the first screen that link starts.
        assertEquals(shop.class, deepScreen(deep("myset")));
        assertEquals(person.class, deepScreen(deep("member")));
        assertEquals(MycouponActivity.class, deepScreen(deep("coupon")));
        assertEquals(ProductPage.class, deepScreen(deep("search").putExtra("deep_ezpdid", "1001").putExtra("deep_pname", IPHONE)));
        assertEquals("1001", lastStarted.getStringExtra("getezpdid"));
        assertEquals(ProductPage.class, deepScreen(deep("compare").putExtra("deep_ezpdid", "1002").putExtra("deep_pname", "iPhone")));
        assertEquals("1002", lastStarted.getStringExtra("getezpdid"));
        assertEquals(LowPriceAlarmClockDetail.class, deepScreen(deep("alarmclockdetail").putExtra("tid", "1001").putExtra("tty", "P")));
        assertEquals("1001", lastStarted.getStringExtra("tid"));
        assertEquals(EZWeb.class, deepScreen(deep("ezweb").putExtra("url", "https://m.pricecompare.example/")));
        assertEquals("https://m.pricecompare.example/", lastStarted.getStringExtra("url"));

        // shopnote and collect both select tab 5001 and show the favourites list for a member.
        assertTrue(deepTab(deep("shopnote"), 5001) instanceof CollectFragment);
        assertTrue(deepTab(deep("collect"), 5001) instanceof CollectFragment);
        assertTrue(deepTab(deep("alarmclock"), 5003) instanceof AlarmClockFragment);
        assertTrue(deepTab(deep("memberfragment"), 5004) instanceof MemberFragment);
        // With deep_ezpdid "0", search stays on tab 5002 with the name in the search box; a
        // non-zero id such as "1001" opened ProductPage above.
        EZMainActivity search = deepMain(deep("search").putExtra("deep_ezpdid", "0").putExtra("deep_pname", "吸塵器"));
        assertEquals(5002, search.nowSelectItem);
        assertTrue(shown(search) instanceof SearchFragment);
        assertEquals("吸塵器", search.goEnterWordTextView.getText().toString());
    }

    // ------------------------------------------------------------------ job 39: app rating

    @Test
    public void ratingOnHomeTabSendsScoreThenOpinion() {
        registerMember();
        // visitStorePages is itself a start through deepMain, so the launch after the next one is
        // the third start, with six store-page visits.
        visitStorePages(6);
        launch();
        EZMainActivity third = launch().get();
        View home = shown(third).getView();
        EZAppScore rating = find(home, EZAppScore.class);
        assertNotNull("no rating on the third start", rating);
        String uid = uid(third);

        // Confirming before any star is chosen only shows a toast.
        rating.findViewById(R.id.view_appscore_confirm).performClick();
        assertEquals("請選擇星數", ShadowToast.getTextOfLatestToast());
        rating.findViewById(R.id.view_appscore_star3).performClick();
        rating.findViewById(R.id.view_appscore_confirm).performClick();
        // Three stars are sent as "1 3", the first step of the rating.
        waitUntil(() -> Backend.held("ratings", uid).contains("1 3"));
        waitUntil(() -> "傳送成功".equals(ShadowToast.getTextOfLatestToast()));

        // a score below five asks for an opinion
        assertNull(rating.findViewById(R.id.view_appscore_confirm));
        CheckBox first = (CheckBox) rating.findViewById(R.id.view_app_oponion_checkBox1);
        first.setChecked(true);
        ((EditText) rating.findViewById(R.id.view_app_oponion_input)).setText("搜尋更快");
        // The toast is reset so the wait below cannot match the success toast left by the score.
        ShadowToast.reset();
        rating.findViewById(R.id.view_app_oponion_sned).performClick();
        // The opinion is sent as "2 ", the checked box's label, ":separate:", and the typed text.
        String opinion = "2 " + first.getText() + ":separate:搜尋更快";
        waitUntil(() -> Backend.held("ratings", uid).contains(opinion));
        waitUntil(() -> "傳送成功".equals(ShadowToast.getTextOfLatestToast()));
        // Once the opinion is sent, the rating view leaves the home view and the thanks view takes
        // its place.
        assertNull(find(home, EZAppScore.class));
        assertNotNull(find(home, EZThanksView.class));
    }

    // ------------------------------------------------------------------ job 40: analytics

    @Test
    public void pageViewsEventsAndFunnelStepsAreRecorded() {
        EZMainActivity main = launch().get();
        // A guest's start logs the homepage page view and the two homepage funnel steps, the
        // second marking the guest state.
        assertTrue(eventLogged("page_view", "homepage"));
        waitUntil(() -> funnel().containsAll(Arrays.asList("homepage_start", "homepage_start_unlogin")));

        tab(main, 1);
        assertTrue(eventLogged("page_event", "homepage", "favorite"));
        waitUntil(() -> funnel().contains("favorite_nav"));
        shown(main).getView().findViewById(R.id.fragment_empty_login).performClick();
        assertTrue(eventLogged("page_event", "favoritefolder", "login"));
        waitUntil(() -> funnel().contains("login_empty_favortie"));

        tab(main, 2);
        assertTrue(eventLogged("page_event", "favoritefolder", "srch"));
        waitUntil(() -> funnel().containsAll(Arrays.asList("search_begin", "search_begin_unlogin")));
        // The exact list shows each step was logged once and in this order, with no others.
        assertEquals(Arrays.asList("homepage_start", "homepage_start_unlogin", "favorite_nav", "login_empty_favortie",
                "search_begin", "search_begin_unlogin"), funnel());
    }

    // ------------------------------------------------------------------ helpers

    static Intent lastStarted;


    static String uid(Context context) {
        // The "" + turns whatever getEZUID returns into the String that Backend.held and
        // serverAlarm take.
        return "" + EZFunction.getEZUID(context);
    }

    static void tab(EZMainActivity main, int index) {
        // Index 0 to 4 picks one of five tab items; any other index throws.
        int[] ids = {R.id.ezmain_item_0, R.id.ezmain_item_1, R.id.ezmain_item_2, R.id.ezmain_item_3, R.id.ezmain_item_4};
        main.findViewById(ids[index]).performClick();
        // Idling the main looper runs the work the click posted before the caller checks the
        // screen.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tab fragment in view. */
    static Fragment shown(EZMainActivity main) {
        // Pending transactions run first, so a tab switch that was just committed is visible; the
        // first added, unhidden fragment in list order is returned, or null when none.
        main.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f != null && f.isAdded() && !f.isHidden()) return f;
        return null;
    }

    static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Returns null when the screen has no view with this id.
        return view == null ? null : view.getText().toString();
    }

    /**
     * Searches depth-first from the view itself, children in order, and returns the first view of
     * the type, or null.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The next started screen of this class (earlier ones of other classes are passed over). */
    static Intent started(Class<? extends Activity> screen) {
        Intent intent = startedOrNull(screen);
        if (intent == null) throw new AssertionError(screen.getSimpleName() + " was not started");
        return intent;
    }

    static Intent startedOrNull(Class<? extends Activity> screen) {
        Intent intent;
        // Every non-matching intent is consumed too, so a later call cannot find a screen this
        // call passed over.
        while ((intent = nextStarted()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The next started intent without a screen of the app (a view of an address). */
    static Intent startedView() {
        Intent intent;
        while ((intent = nextStarted()) != null) {
            // Like startedOrNull, intents without ACTION_VIEW are consumed on the way; an empty
            // queue fails the test.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) return intent;
        }
        throw new AssertionError("nothing viewed");
    }

    static Dialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && texts(d.getWindow().getDecorView()).toString().contains("更新通知")) return d;
        return null;
    }

    /** Logs in as a new member on the login screen opened with this intent, as registerMember. */
    static void registerThrough(Intent toLogin) {
        ActivityController<login> controller = Robolectric.buildActivity(login.class, toLogin).setup();
        login screen = controller.get();
        // The register tag switches the screen to sign-up; the email uses System.nanoTime() so
        // each call makes a new member.
        screen.findViewById(R.id.login_reg_tag).performClick();
        ((EditText) screen.findViewById(R.id.login_email)).setText("m" + System.nanoTime() + "@mail.tw");
        ((EditText) screen.findViewById(R.id.login_pw)).setText("secret12");
        ((EditText) screen.findViewById(R.id.login_pw_ck)).setText("secret12");
        screen.findViewById(R.id.bt_reg).performClick();
        // The screen is taken through pause, stop and destroy only after it has finished.
        waitUntil(screen::isFinishing);
        controller.pause().stop().destroy();
    }

    /** The next screen started by any screen of the app, oldest first. */
    static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns from the queue.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent deep(String page) {
        // Every deep link targets the main screen, with the page named in deep_page.
        return new Intent(RuntimeEnvironment.getApplication(), EZMainActivity.class).putExtra("deep_page", page);
    }

    static EZMainActivity deepMain(Intent intent) {
        while (nextStarted() != null) ;
        return Robolectric.buildActivity(EZMainActivity.class, intent).setup().get();
    }

    /** The screen a deep link starts; its intent is kept in lastStarted. */
    static Class<?> deepScreen(Intent intent) {
        deepMain(intent);
        // The first intent after setup is taken as the link's screen; the message names the page
        // when nothing was started.
        lastStarted = nextStarted();
        assertNotNull(intent.getStringExtra("deep_page") + " started nothing", lastStarted);
        try {
            return Class.forName(lastStarted.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Fragment deepTab(Intent intent, int tab) {
        EZMainActivity main = deepMain(intent);
        // The page name is the assertion message, so a failure says which link chose the wrong
        // tab.
        assertEquals(intent.getStringExtra("deep_page"), tab, main.nowSelectItem);
        return shown(main);
    }

    /** A member's alarm on product pid, set at the server (as from another phone); its folder id. */
    static String serverAlarm(String uid, String pid) throws Exception {
        // Only uid and pid vary; the product name is URL-encoded as UTF-8 and the price is fixed
        // at 26900.
        URL url = new URL("https://api.shop-alarm.example/app/?method=album&uid=" + uid + "&typ=2&act=1&tty=P&tid=" + pid
                + "&tpr=26900&tna=" + URLEncoder.encode(IPHONE, "UTF-8") + "&tim=&tio=1&twa=25000&lid=&ttr=0");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream(); Scanner reply = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter reads the whole reply as one token; its response.listId is the
            // folder id.
            String body = reply.useDelimiter("\\A").next();
            return new org.json.JSONObject(body).getJSONObject("response").getString("listId");
        }
    }

    static String pushData(String folder, String pid) {
        // The JSON is built by concatenation, so folder and pid must not contain quotes or
        // backslashes.
        return "{\"folderId\":\"" + folder + "\",\"targetType\":\"P\",\"targetId\":\"" + pid + "\"}";
    }

    static Intent gcmPush(String message, String folder, String pid) {
        // The category is the app's package, which routes the broadcast to its push receiver.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("ez.ezprice2")
                .putExtra("action_type", "note_lowprice")
                .putExtra("message", message)
                .putExtra("data", pushData(folder, pid));
    }

    static Notification latestNotification() {
        // Idling first lets a notification posted from queued work be counted; the last one in the
        // list is returned.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = Shadows.shadowOf(manager).getAllNotifications();
        assertFalse("no notification", all.isEmpty());
        return all.get(all.size() - 1);
    }

    /** Taps a notification: the app starts from its intent and opens the alarm detail. */
    static LowPriceAlarmClockDetail tapNotification(Notification notification) {
        // The tap's intent must start the main screen, which then starts the alarm detail taken
        // from the queue.
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EZMainActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(EZMainActivity.class, tap).setup();
        return Robolectric.buildActivity(LowPriceAlarmClockDetail.class, started(LowPriceAlarmClockDetail.class)).setup().get();
    }

    /** Opens a store page (LinkoutPage) n times, as from the link-out deep link. */
    static void visitStorePages(int n) {
        // This link is one start of the main screen; its price has no comma.
        deepMain(deep("linkout").putExtra("deep_ezpdid", "1001").putExtra("deep_pname", IPHONE)
                .putExtra("snum", "1210010001").putExtra("price", "26900").putExtra("shopname", "快購線上")
                .putExtra("url", "https://www.kuaigou.example/item/1210010001"));
        Intent store = started(LinkoutPage.class);
        for (int i = 0; i < n; i++) {
            // Each visit takes the store page through its whole lifecycle, so n visits are counted
            // n times.
            Robolectric.buildActivity(LinkoutPage.class, store).setup().pause().stop().destroy();
        }
    }

    static List<FirebaseAnalytics.LoggedEvent> events() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents();
    }

    /** An event of this name whose values (page, or category and action) are these. */
    static boolean eventLogged(String name, String... values) {
        // The list is locked during iteration, as events may still be added while the checks run.
        synchronized (events()) {
            for (FirebaseAnalytics.LoggedEvent e : events()) {
                if (!e.name.equals(name)) continue;
                Bundle p = e.params;
                // page_view compares its page param with values[0]; any other name compares
                // category and action with values[0] and values[1], as in ("page_event",
                // "homepage", "favorite").
                if (name.equals("page_view") ? p.getString("page").equals(values[0])
                        : p.getString("category").equals(values[0]) && p.getString("action").equals(values[1])) return true;
            }
        }
        return false;
    }

    /** The funnel steps logged so far, in order. */
    static List<String> funnel() {
        List<String> steps = new ArrayList<>();
        synchronized (events()) {
            for (FirebaseAnalytics.LoggedEvent e : events())
                if (!e.name.startsWith("page_")) steps.add(e.name);
        }
        return steps;
    }
}
