/*
 * Robolectric tests that walk the app's member features from a fresh launch of the main activity:
 * the member tab, email and Facebook login, password reset and change, profile and logout, privacy
 * and feedback pages, store filters, browsing history, coupons and a deep link into the in-app web
 * page. Robolectric does not launch a started activity, so each step clicks a view and then builds
 * the next screen from the intent recorded by started or awaitStarted. Helpers from MemberSteps
 * and AppTestBase fill fields, log out, wait on background work and switch the server into
 * failure. Member state persists between launches, so tests log out and relaunch to become a
 * guest.
 */
package ez.ezprice2;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import ez.ezprice2.coupon.MycouponActivity;
import ez.ezprice2.coupon.getCoupon;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.ezweb.EZWeb;
import ez.ezprice2.modifypassword.ModifyPassword;
import ez.ezprice2.newmain.EZMainActivity;

import static ez.ezprice2.MemberSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Member jobs 24-35 (see JOBS.md), each from the app's start against the backend stand-in.
 */
public class MemberJobsTest extends AppTestBase {

    /**
     * Runs before every test, so each job below starts only after declareNoChrome has run.
     */
    @Before
    public void noChrome() {
        // Shared setup lives in the base class helper, so any test added to this class gets it
        // without calling it.
        declareNoChrome();
    }

    // ------------------------------------------------------------------ job 24

    @Test
    public void memberTabShowsGuestHeaderAndOpensEachScreen() {
        // A fresh launch has nobody logged in, so the member tab shows the guest header and the
        // version label checked below.
        EZMainActivity main = launch().get();
        View tab = openMemberTab(main);
        List<String> shown = texts(tab);
        assertTrue(shown.toString(), shown.contains("登入/註冊"));
        assertTrue(shown.toString(), shown.contains("登入享有更完整的會員功能唷！"));
        assertTrue(shown.toString(), shown.contains("v.2.0.0 beta"));

        // Each click is followed by started(...), which checks that the tap asked for that
        // activity; the views are clicked in turn on the same tab, each one's started intent
        // checked before the next click.
        tab.findViewById(R.id.fragment_member_user_view).performClick();
        // A guest tapping the header goes to login, not the profile, and login receives the page
        // extra "memberfragment".
        assertEquals("memberfragment", started(login.class).getStringExtra("page"));
        tab.findViewById(R.id.fragment_member_coupon).performClick();
        started(MycouponActivity.class);
        tab.findViewById(R.id.fragment_member_log).performClick();
        started(MylogActivity.class);
        tab.findViewById(R.id.fragment_member_setting).performClick();
        started(shop.class);
        tab.findViewById(R.id.fragment_member_opinion).performClick();
        started(request.class);
        tab.findViewById(R.id.fragment_member_privacy).performClick();
        started(privacy.class);
        tab.findViewById(R.id.fragment_member_nice).performClick();
        // The rate entry starts no app screen but a view intent for the app's own package on the
        // market scheme.
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ez.ezprice2", store.getDataString());
    }

    // ------------------------------------------------------------------ job 25

    @Test
    public void registerByEmailThenLogInAgainAfterWrongPassword() {
        EZMainActivity main = launch().get();
        openMemberTab(main).findViewById(R.id.fragment_member_user_view).performClick();
        // The intent login was started with is reused here, so login sees the same extras as in
        // the app.
        ActivityController<login> lc = Robolectric.buildActivity(login.class, started(login.class)).setup();
        login screen = lc.get();
        // The nanoTime suffix gives each run an address that has not been registered before.
        String email = "reg" + System.nanoTime() + "@mail.tw";

        // Switches the login screen to its registration form before any field is filled.
        screen.findViewById(R.id.login_reg_tag).performClick();
        // An address without "@" is refused even though both passwords match; the message appears
        // under the confirmation field.
        fill(screen, R.id.login_email, "reg-at-mail.tw");
        fill(screen, R.id.login_pw, "secret12");
        fill(screen, R.id.login_pw_ck, "secret12");
        screen.findViewById(R.id.bt_reg).performClick();
        TextView msg = (TextView) screen.findViewById(R.id.login_pw_ck_msg);
        assertEquals(View.VISIBLE, msg.getVisibility());
        assertEquals("Email格式不正確", msg.getText().toString());

        // Only the email changes; the two passwords typed earlier are still in their fields when
        // registering again.
        fill(screen, R.id.login_email, email);
        screen.findViewById(R.id.bt_reg).performClick();
        // Registration finishes login and the test continues in the main activity the finish leads
        // to.
        EZMainActivity back = finishAndFollow(lc);
        // After registering, the main activity has nowSelectItem set to 5004.
        assertEquals(5004, back.nowSelectItem);
        assertTrue(texts(root(back)).contains(email));

        // Logging out and launching again gives a guest, so the second login starts from the same
        // header tap.
        logOut(back);
        EZMainActivity guest = launch().get();
        openMemberTab(guest).findViewById(R.id.fragment_member_user_view).performClick();
        lc = Robolectric.buildActivity(login.class, started(login.class)).setup();
        screen = lc.get();
        fill(screen, R.id.login_email, email);
        fill(screen, R.id.login_pw, "wrong123");
        // The dialog showing before the click is kept so newDialogMessage reads only a dialog that
        // the click itself opens.
        Dialog before = ShadowDialog.getLatestDialog();
        // With the server failing, the app must report a connection error rather than a wrong
        // password; the failure is switched off again before the real credential check.
        serverFails(true);
        screen.findViewById(R.id.bt_mail_login).performClick();
        assertEquals("a failed request is no login", "連線失敗，請稍後再試。", newDialogMessage(before));
        serverFails(false);
        before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.bt_mail_login).performClick();
        // A wrong password gives an account-or-password error dialog and leaves login open, which
        // the next assertion confirms.
        assertEquals("帳號或密碼錯誤", newDialogMessage(before));
        assertFalse(screen.isFinishing());

        // The correct password from registration, typed into the same screen, now logs in.
        fill(screen, R.id.login_pw, "secret12");
        screen.findViewById(R.id.bt_mail_login).performClick();
        back = finishAndFollow(lc);
        assertTrue(texts(root(back)).contains(email));
    }

    // ------------------------------------------------------------------ job 26

    @Test
    public void facebookLoginAndAccountWithoutEmailAsksForOne() {
        // One nanoTime value seeds both Facebook ids: n for the account with an email, n + 1 for
        // the one without.
        long n = System.nanoTime();
        String fbMail = "fb" + n + "@mail.tw";
        // Registers the Facebook account the login button will use; its email and name are then
        // expected on the member tab.
        facebookAccount("" + n, "臉書小明", fbMail);
        EZMainActivity main = launch().get();
        openMemberTab(main).findViewById(R.id.fragment_member_user_view).performClick();
        ActivityController<login> lc = Robolectric.buildActivity(login.class, started(login.class)).setup();
        lc.get().findViewById(R.id.login_button).performClick();
        EZMainActivity back = finishAndFollow(lc);
        List<String> shown = texts(root(back));
        assertTrue(shown.toString(), shown.contains(fbMail));
        assertTrue(shown.toString(), shown.contains("臉書小明"));
        ImageView avatar = (ImageView) back.findViewById(R.id.fragment_member_uimage);
        // The photo is loaded in the background, so the test waits until the ImageView has a
        // drawable.
        waitUntil(() -> avatar.getDrawable() != null);

        logOut(back);
        // the member tab's view is built again (as when a collect list closes) for the guest
        back.getSupportFragmentManager().beginTransaction().detach(back.mMemberFragment).commitNow();
        back.getSupportFragmentManager().beginTransaction().attach(back.mMemberFragment).commitNow();
        // The view reference captured while logged in must end with no drawable once the tab is
        // rebuilt for a guest.
        assertNull("the former member's photo is gone", avatar.getDrawable());
        String noMailId = "" + (n + 1);
        // An empty email makes the Facebook login ask for one instead of returning to the main
        // activity.
        facebookAccount(noMailId, "沒信箱", "");
        EZMainActivity guest = launch().get();
        openMemberTab(guest).findViewById(R.id.fragment_member_user_view).performClick();
        lc = Robolectric.buildActivity(login.class, started(login.class)).setup();
        lc.get().findViewById(R.id.login_button).performClick();
        Intent ask = awaitStarted(email_check.class);
        // The Facebook id travels to the email screen as the "fid" extra, and login finishes
        // itself.
        assertEquals(noMailId, ask.getStringExtra("fid"));
        assertTrue(lc.get().isFinishing());

        ActivityController<email_check> ec = Robolectric.buildActivity(email_check.class, ask).setup();
        final email_check check = ec.get();
        // A value without "@" gets an invalid-email dialog and the screen stays open.
        fill(check, R.id.update_email, "no-mail");
        Dialog before = ShadowDialog.getLatestDialog();
        check.findViewById(R.id.bt_update_email).performClick();
        assertEquals("Email無效。", newDialogMessage(before));
        String given = "given" + n + "@mail.tw";
        fill(check, R.id.update_email, given);
        check.findViewById(R.id.bt_update_email).performClick();
        // The valid address is sent in the background; the screen finishes only when that call
        // succeeds.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return check.isFinishing(); }
        });
        // The email screen is taken through pause, stop and destroy before the main activity it
        // started is built.
        ec.pause().stop().destroy();
        EZMainActivity in = Robolectric.buildActivity(EZMainActivity.class, started(EZMainActivity.class)).setup().get();
        View tab = openMemberTab(in);
        assertTrue(texts(tab).contains(given));
        tab.findViewById(R.id.fragment_member_user_view).performClick();
        // A logged-in member tapping the header gets the profile, where the Facebook name is
        // shown.
        person profile = Robolectric.buildActivity(person.class, started(person.class)).setup().get();
        assertTrue(texts(root(profile)).contains("沒信箱"));
        assertEquals("a Facebook account has no password to change",
                View.GONE, profile.findViewById(R.id.per_reset_password).getVisibility());
    }

    // ------------------------------------------------------------------ job 27

    @Test
    public void forgotPasswordSendsResetForEmail() {
        // registerMember leaves a logged-in member; the test logs out so it can reach login as a
        // guest.
        String email = registerMember();
        EZMainActivity main = launch().get();
        logOut(main);
        EZMainActivity guest = launch().get();
        openMemberTab(guest).findViewById(R.id.fragment_member_user_view).performClick();
        login screen = Robolectric.buildActivity(login.class, started(login.class)).setup().get();
        screen.findViewById(R.id.login_forget).performClick();
        ActivityController<PasswordReset> rc = Robolectric.buildActivity(PasswordReset.class, started(PasswordReset.class)).setup();
        PasswordReset reset = rc.get();

        // "nobody@" fails the app's email check, so only a toast appears and no request is sent.
        fill(reset, R.id.reset_email, "nobody@");
        reset.findViewById(R.id.reset_send).performClick();
        assertEquals("Email 錯誤。", ShadowToast.getTextOfLatestToast());

        fill(reset, R.id.reset_email, email);
        Dialog before = ShadowDialog.getLatestDialog();
        reset.findViewById(R.id.reset_send).performClick();
        // The success dialog is worded the same whether or not the address is registered.
        assertEquals("若此 Email 已註冊，重設密碼的信件已寄出，請至信箱收信。", newDialogMessage(before));
        assertFalse(ShadowToast.showedToast("Email發送失敗"));
        // After a send the email field is focusable in touch mode again, so the user can edit it.
        assertTrue("the field can be tapped again", reset.findViewById(R.id.reset_email).isFocusableInTouchMode());

        before = ShadowDialog.getLatestDialog();
        reset.findViewById(R.id.reset_send).performClick();
        // Pausing the screen while a second send is under way, then draining tasks, checks that no
        // dialog is opened once the screen has gone.
        rc.pause();
        drainTasks();
        // assertSame on the dialog taken before the click proves no new dialog appeared after the
        // pause.
        assertSame("no dialog on the screen left while sending", before, ShadowDialog.getLatestDialog());
    }

    // ------------------------------------------------------------------ job 28

    @Test
    public void profileShowsMemberAndLogoutReturnsToGuest() {
        String email = registerMember();
        EZMainActivity main = launch().get();
        View tab = openMemberTab(main);
        assertTrue(texts(tab).contains(email));
        tab.findViewById(R.id.fragment_member_user_view).performClick();
        person profile = Robolectric.buildActivity(person.class, started(person.class)).setup().get();
        List<String> shown = texts(root(profile));
        assertTrue(shown.toString(), shown.contains(email));
        assertTrue(shown.toString(), shown.contains(email.substring(0, email.indexOf('@'))));
        // Email members get the change-password entry; for the Facebook member above it is GONE.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.per_reset_password).getVisibility());

        profile.findViewById(R.id.logout).performClick();
        // Logout finishes the profile and starts the main activity, which is built next and shows
        // the guest label again.
        assertTrue(profile.isFinishing());
        EZMainActivity after = Robolectric.buildActivity(EZMainActivity.class, started(EZMainActivity.class)).setup().get();
        assertTrue(texts(openMemberTab(after)).contains("登入/註冊"));
    }

    // ------------------------------------------------------------------ job 29

    @Test
    public void modifyPasswordThenLogInWithTheNewOne() {
        String email = registerMember();
        EZMainActivity main = launch().get();
        openMemberTab(main).findViewById(R.id.fragment_member_user_view).performClick();
        person profile = Robolectric.buildActivity(person.class, started(person.class)).setup().get();
        profile.findViewById(R.id.per_reset_password).performClick();
        ActivityController<ModifyPassword> mc =
                Robolectric.buildActivity(ModifyPassword.class, started(ModifyPassword.class)).setup();
        final ModifyPassword change = mc.get();
        // The change screen shows progress while loading; fields are filled only after it ends.
        awaitNoProgress();
        // The old password must equal the one registerMember set, otherwise the change would not
        // succeed and the screen would not finish.
        fill(change, R.id.modify_password_oldpassword, "secret12");
        fill(change, R.id.modify_password_newpassword1, "newpass9");
        fill(change, R.id.modify_password_newpassword2, "newpass9");
        change.findViewById(R.id.modify_password_confirm).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return change.isFinishing(); }
        });
        // The success toast is read only after the screen has finished, so it comes from this
        // change.
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        logOut(main);
        EZMainActivity guest = launch().get();
        openMemberTab(guest).findViewById(R.id.fragment_member_user_view).performClick();
        ActivityController<login> lc = Robolectric.buildActivity(login.class, started(login.class)).setup();
        fill(lc.get(), R.id.login_email, email);
        // Logging in with the new password proves the server stored it, not just that the screen
        // closed.
        fill(lc.get(), R.id.login_pw, "newpass9");
        lc.get().findViewById(R.id.bt_mail_login).performClick();
        assertTrue(texts(root(finishAndFollow(lc))).contains(email));
    }

    // ------------------------------------------------------------------ job 30

    @Test
    public void privacyPageLoadsTermsPage() {
        EZMainActivity main = launch().get();
        openMemberTab(main).findViewById(R.id.fragment_member_privacy).performClick();
        privacy page = Robolectric.buildActivity(privacy.class, started(privacy.class)).setup().get();
        // The page title text and the loaded web address are checked separately; the WebView's
        // last URL comes from Robolectric's shadow.
        assertTrue(texts(root(page)).contains("服務條款與隱私權"));
        WebView web = (WebView) page.findViewById(R.id.webview_privacy);
        assertEquals("https://shopping-site.example/app_privacy.html", Shadows.shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.other_button_back).performClick();
        assertTrue(page.isFinishing());
    }

    // ------------------------------------------------------------------ job 31

    @Test
    public void feedbackFormSendsWithMemberEmail() {
        String email = registerMember();
        EZMainActivity main = launch().get();
        openMemberTab(main).findViewById(R.id.fragment_member_opinion).performClick();
        request form = Robolectric.buildActivity(request.class, started(request.class)).setup().get();
        // A logged-in member finds the feedback email field already filled with their address.
        assertEquals(email, ((EditText) form.findViewById(R.id.r_email)).getText().toString());
        fill(form, R.id.r_title, "建議");
        fill(form, R.id.r_content, "希望可以加入更多商店");
        Dialog before = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.bt_request).performClick();
        // Sending gives a success dialog at once, relabels the button as sent, and later shows a
        // thank-you toast, which the test waits for.
        assertEquals("送出成功", newDialogMessage(before));
        assertEquals("已發送", ((TextView) form.findViewById(R.id.bt_request)).getText().toString());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return "送出成功 感謝您的回饋".equals(ShadowToast.getTextOfLatestToast()); }
        });
    }

    // ------------------------------------------------------------------ job 32

    @Test
    public void storePreferencesLimitSearches() {
        EZMainActivity main = launch().get();
        // The first search with every store allowed gives the baseline count used below.
        int all = search(main, "吸塵器");
        ActivityController<shop> sc = openStoreSettings(main);
        // Only "家電急便" is switched on; the settings screen is run through destroy before searching
        // again.
        switchStores(sc.get(), true, "家電急便");
        sc.pause().stop().destroy();

        int only = search(main, "吸塵器");
        // The filtered count must be above zero and below the baseline, e.g. 3 of 12 passes while
        // 0 or 12 fails.
        assertTrue(only + " of " + all, only > 0 && only < all);
        for (String store : rowTexts(main, R.id.cell_searchpage_linkout_store)) {
            // Rows may also carry "N" or an empty store label; any other name means the filter
            // leaked.
            assertTrue(store, store.equals("家電急便") || store.equals("N") || store.isEmpty());
        }

        sc = openStoreSettings(main);
        // switchStores with false and no names clears the choice, and the same search must give
        // the baseline count again.
        switchStores(sc.get(), false);
        sc.pause().stop().destroy();
        assertEquals(all, search(main, "吸塵器"));
    }

    // ------------------------------------------------------------------ job 33

    @Test
    public void browsingHistoryListsOpensAndClears() throws Exception {
        EZMainActivity main = launch().get();
        search(main, "吸塵器");
        linkOut(main, XIAOMI);
        // Just over a second between the two visits keeps their times distinct, so the
        // newest-first order below is fixed.
        Thread.sleep(1100);
        linkOut(main, NOZZLE);

        MylogActivity log = openHistory(main);
        log.findViewById(R.id.mylist_sort_time).performClick();
        idle();
        // Sorting by time puts the later visit, NOZZLE, first.
        assertEquals(Arrays.asList(NOZZLE, XIAOMI), historyNames(log));

        historyRow(log, XIAOMI).performClick();
        // Opening an entry from history starts the link-out page with the product name and its
        // store URL as extras.
        Intent open = closeLinkout();
        assertEquals(XIAOMI, open.getStringExtra("pname"));
        assertTrue(open.getStringExtra("url"), open.getStringExtra("url").startsWith("https://www.shrimpbuy.example/"));
        // A reopened history has two entries, so opening an entry from the log adds no duplicate.
        assertEquals(2, historyNames(openHistory(main)).size());

        log.findViewById(R.id.mylist_del_all).performClick();
        idle();
        assertTrue(historyNames(log).isEmpty());
        assertTrue(texts(root(log)).contains("還沒有瀏覽記錄"));
        log.findViewById(R.id.no_history_search).performClick();
        assertTrue(log.isFinishing());
        // The search button on the empty-history screen finishes the log with result code 54.
        assertEquals(54, Shadows.shadowOf(log).getResultCode());
    }

    @Test
    public void historyRowWithShortStoreNumberOpens() {
        EZMainActivity main = launch().get();
        // Writes a history row straight into the database, with "0" in the fields the test name
        // calls the store number; the row must still open its saved URL.
        new EZFunction().initDataBase(main).addsearchlog("0", "舊紀錄", "0", "", "", "https://www.shrimpbuy.example/", "0");
        historyRow(openHistory(main), "舊紀錄").performClick();
        assertEquals("https://www.shrimpbuy.example/", closeLinkout().getStringExtra("url"));
    }

    // ------------------------------------------------------------------ job 34

    @Test
    public void couponsClaimShowCodeCopyAndGoToShop() {
        registerMember();
        EZMainActivity main = launch().get();
        openMemberTab(main).findViewById(R.id.fragment_member_coupon).performClick();
        MycouponActivity coupons = Robolectric.buildActivity(MycouponActivity.class, started(MycouponActivity.class)).setup().get();
        // The counts load in the background; 5 coupons exist and none is taken yet, so the new and
        // all tabs both read 5.
        awaitText(coupons, "未領取 (5)");
        List<String> tabs = texts(root(coupons));
        assertTrue(tabs.toString(), tabs.contains("所有好康 (5)") && tabs.contains("已領取 (0)"));
        // The unclaimed list is shown first; choosing the all tab makes the all list VISIBLE and
        // hides the unclaimed one as INVISIBLE.
        assertEquals(View.VISIBLE, coupons.findViewById(R.id.mycoupon_scroll_new).getVisibility());
        coupons.findViewById(R.id.coupon_all_coupon).performClick();
        assertEquals(View.VISIBLE, coupons.findViewById(R.id.mycoupon_scroll_all).getVisibility());
        assertEquals(View.INVISIBLE, coupons.findViewById(R.id.mycoupon_scroll_new).getVisibility());

        // On the all tab this row's button opens the shop page in a view intent instead of
        // claiming.
        couponRow(coupons, R.id.mycoupon_list_all, "優選生活館 家電週年慶 最高折5000").findViewById(R.id.mycoupon_bt).performClick();
        Intent deal = nextStarted();
        assertEquals(Intent.ACTION_VIEW, deal.getAction());
        assertEquals("https://www.youxuan.example/", deal.getDataString());

        coupons.findViewById(R.id.coupon_new_coupon).performClick();
        View claim = couponRow(coupons, R.id.mycoupon_list_new, "快購線上 全館滿3000折300").findViewById(R.id.mycoupon_bt);
        // An unclaimed coupon's button reads "領取" and claiming starts getCoupon with the new code.
        assertEquals("領取", ((TextView) claim).getText().toString());
        claim.performClick();
        ActivityController<getCoupon> gc = Robolectric.buildActivity(getCoupon.class, awaitStarted(getCoupon.class)).setup();
        getCoupon screen = gc.get();
        String code = ((TextView) screen.findViewById(R.id.getcoupon_coupon)).getText().toString();
        // Codes for this coupon begin with "KG300-"; the rest varies, so only the prefix is
        // checked.
        assertTrue(code, code.startsWith("KG300-"));
        assertTrue(texts(root(screen)).contains("前往快購線上登入序號"));
        screen.findViewById(R.id.getcoupon_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the exact shown code on the clipboard as the first item of the primary clip.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("複製代碼", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.getcoupon_go).performClick();
        Intent shopPage = nextStarted();
        assertEquals(Intent.ACTION_VIEW, shopPage.getAction());
        assertEquals("https://www.kuaigou.example/", shopPage.getDataString());
        // The go button opens the shop and the coupon screen is found finishing once paused.
        gc.pause();
        assertTrue(screen.isFinishing());

        // Claiming moves one coupon across: taken goes from 0 to 1 and unclaimed from 5 to 4.
        awaitText(coupons, "已領取 (1)");
        assertTrue(texts(root(coupons)).contains("未領取 (4)"));
        coupons.findViewById(R.id.coupon_taken_coupon).performClick();
        couponRow(coupons, R.id.mycoupon_list_taken, "快購線上 全館滿3000折300").performClick();
        // Tapping a taken coupon reopens getCoupon with the same code in the "coupon" extra, not a
        // new one.
        Intent again = started(getCoupon.class);
        assertEquals(code, again.getStringExtra("coupon"));
    }

    // ------------------------------------------------------------------ job 35

    /** The app opens EZWeb for the "ezweb" deep link (a notification or link starting the app). */
    @Test
    public void inAppWebPageOpensFromDeepLink() {
        String url = "https://m.pricecompare.example/store/12";
        // The main activity reads "deep_page" and "url" from its starting intent and starts EZWeb,
        // whose intent is taken from started below.
        Intent deep = new Intent(RuntimeEnvironment.getApplication(), EZMainActivity.class)
                .putExtra("deep_page", "ezweb").putExtra("url", url);
        Robolectric.buildActivity(EZMainActivity.class, deep).setup();
        ActivityController<EZWeb> wc = Robolectric.buildActivity(EZWeb.class, started(EZWeb.class)).setup();
        EZWeb page = wc.get();
        // The URL must be both loaded in the WebView and shown in the address text.
        assertEquals(url, Shadows.shadowOf((WebView) page.findViewById(R.id.ezweb_web)).getLastLoadedUrl());
        assertEquals(url, ((TextView) page.findViewById(R.id.ezweb_url)).getText().toString());
        // The cancel button finishes the web page.
        page.findViewById(R.id.ezweb_cancel).performClick();
        assertTrue(page.isFinishing());
    }
}
