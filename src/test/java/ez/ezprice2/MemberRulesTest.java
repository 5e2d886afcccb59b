/*
 * Checks the rules behind the member screens under Robolectric. Each test drives the app through
 * the shared MemberSteps taps, follows the intents the app starts, builds each next screen from
 * them, and reads the outcome from the newest dialog, the latest toast or view text. Error dialogs
 * are told apart by remembering the dialog shown before a tap and waiting for a different one that
 * is showing. Screens started off the main thread are awaited with waitUntil rather than read at
 * once. noChrome runs before every test, because linkOut expects the in-app LinkoutPage.
 */
package ez.ezprice2;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import ez.ezprice2.coupon.MycouponActivity;
import ez.ezprice2.modifypassword.ModifyPassword;
import ez.ezprice2.newmain.EZMainActivity;

import static ez.ezprice2.MemberSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the member jobs rest on: the e-mail and password checks, the active profile and the
 * guest, the store switches in the search request, and the order of the browsing history.
 */
public class MemberRulesTest extends AppTestBase {

    /**
     * Runs before each test, so link-outs open LinkoutPage, which linkOut and closeLinkout expect
     * to find among the started screens.
     */
    @Before
    public void noChrome() {
        declareNoChrome();
    }

    @Test
    public void registrationChecksPasswordsAndRefusesAnEmailTakenAlready() {
        // registerMember returns the address it registered, so the last, locally valid attempt
        // below must reach the already-registered refusal.
        String taken = registerMember();
        login screen = Robolectric.buildActivity(login.class).setup().get();
        screen.findViewById(R.id.login_reg_tag).performClick();
        // The inline label the password checks write to; its text and visibility are read after
        // each tap.
        TextView msg = (TextView) screen.findViewById(R.id.login_pw_ck_msg);
        fill(screen, R.id.login_email, taken);

        // Both passwords are eight characters, which is within range, so only the mismatch between
        // secret12 and secret13 can set the label.
        fill(screen, R.id.login_pw, "secret12");
        fill(screen, R.id.login_pw_ck, "secret13");
        screen.findViewById(R.id.bt_reg).performClick();
        assertEquals("這些密碼不相符。要再試一次嗎？", msg.getText().toString());

        // abc12 is five characters, one below the six-to-fourteen range the message names; both
        // fields match, so it is the length check that fires.
        fill(screen, R.id.login_pw, "abc12");
        fill(screen, R.id.login_pw_ck, "abc12");
        screen.findViewById(R.id.bt_reg).performClick();
        assertEquals("密碼長度請介於6到14英數字", msg.getText().toString());
        assertEquals(View.VISIBLE, msg.getVisibility());

        // abc123 has six characters, the lowest length allowed, so the local checks pass and the
        // request reaches the server.
        fill(screen, R.id.login_pw, "abc123");
        fill(screen, R.id.login_pw_ck, "abc123");
        // Remembering this dialog makes newDialogMessage wait for a different one, so an older
        // dialog still on record cannot be read by mistake.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.bt_reg).performClick();
        // Passing the local checks hides the label again, before the server's answer arrives as a
        // dialog.
        assertEquals(View.INVISIBLE, msg.getVisibility());
        assertEquals("此電子郵件已經註冊過了", newDialogMessage(before));
        // The refusal leaves the registration screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void modifyPasswordChecksFieldsAndOldPassword() {
        registerMember();
        EZMainActivity main = launch().get();
        openMemberTab(main).findViewById(R.id.fragment_member_user_view).performClick();
        // started passes the intents queued before the profile screen's, and the profile screen is
        // built from that intent so it gets its extras.
        person profile = Robolectric.buildActivity(person.class, started(person.class)).setup().get();
        profile.findViewById(R.id.per_reset_password).performClick();
        final ModifyPassword change = Robolectric.buildActivity(ModifyPassword.class, started(ModifyPassword.class)).setup().get();
        // The password checks start only after the loading progress dialog is gone.
        awaitNoProgress();

        // Each call leaves one field wrong: empty old, empty new, empty repeat, unequal repeat,
        // then a three-character password below 6~12.
        assertEquals("請輸入舊密碼", modifyError(change, "", "newpass9", "newpass9"));
        assertEquals("請輸入新密碼", modifyError(change, "secret12", "", "newpass9"));
        assertEquals("請再次輸入密碼", modifyError(change, "secret12", "newpass9", ""));
        assertEquals("請確認密碼不一致", modifyError(change, "secret12", "newpass9", "newpass8"));
        assertEquals("請確認新密碼長度為6~12", modifyError(change, "secret12", "abc", "abc"));

        // These fields pass the local checks, so the request goes out and the server's refusal of
        // the wrong old password shows as a toast, not a dialog.
        fill(change, R.id.modify_password_oldpassword, "wrong999");
        fill(change, R.id.modify_password_newpassword1, "newpass9");
        fill(change, R.id.modify_password_newpassword2, "newpass9");
        change.findViewById(R.id.modify_password_confirm).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return "修改失敗".equals(ShadowToast.getTextOfLatestToast()); }
        });
        // A refused change keeps the screen open.
        assertFalse(change.isFinishing());

        // The toast record is cleared so the next wait cannot be met by the toast that was just
        // read.
        ShadowToast.reset();
        // The old-password field still holds wrong999, so a valid new password must be refused the
        // same way.
        fill(change, R.id.modify_password_newpassword1, "abc123");
        fill(change, R.id.modify_password_newpassword2, "abc123");
        change.findViewById(R.id.modify_password_confirm).performClick();
        waitUntil(() -> "修改失敗".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void guestIsSentToLoginAndTheLoggedInMemberIsTheActiveOne() {
        String first = registerMember();
        String second = registerMember();
        EZMainActivity main = launch().get();
        List<String> header = texts(openMemberTab(main));
        // The member registered last is the one the member tab shows.
        assertTrue(header.contains(second));
        assertFalse(header.contains(first));

        logOut(main);
        // A fresh launch after logging out starts the app as a guest.
        EZMainActivity guest = launch().get();
        openMemberTab(guest).findViewById(R.id.fragment_member_coupon).performClick();
        ActivityController<MycouponActivity> cc =
                Robolectric.buildActivity(MycouponActivity.class, started(MycouponActivity.class)).setup();
        // For a guest the coupon screen finishes during setup and starts login with page set to
        // coupon.
        assertTrue(cc.get().isFinishing());
        Intent ask = started(login.class);
        assertEquals("coupon", ask.getStringExtra("page"));

        // Login is built from that intent so the page extra travels with it.
        ActivityController<login> lc = Robolectric.buildActivity(login.class, ask).setup();
        fill(lc.get(), R.id.login_email, first);
        fill(lc.get(), R.id.login_pw, "secret12");
        lc.get().findViewById(R.id.bt_mail_login).performClick();
        // finishAndFollow waits for login to finish, then builds the main screen it started.
        EZMainActivity back = finishAndFollow(lc);
        // started takes intents in order and the main screen's intent was taken already, so this
        // checks the coupon screen is started after it, back on the page that asked.
        started(MycouponActivity.class);
        header = texts(openMemberTab(back));
        assertTrue(header.contains(first));
        assertFalse(header.contains(second));
    }

    @Test
    public void storeSwitchesGoIntoTheSearchRequestOnlyWithStoresChosen() {
        EZMainActivity main = launch().get();
        // The unfiltered result count for the keyword, kept for comparison.
        int all = search(main, "吸塵器");

        ActivityController<shop> sc = openStoreSettings(main);
        switchStores(sc.get(), true);
        // The settings screen is taken through pause, stop and destroy before the next search, as
        // leaving it would.
        sc.pause().stop().destroy();
        assertEquals("the switch alone, with no store chosen, limits nothing", all, search(main, "吸塵器"));

        sc = openStoreSettings(main);
        switchStores(sc.get(), true, "家電急便", "優選生活館");
        sc.pause().stop().destroy();
        int two = search(main, "吸塵器");
        // Two chosen stores must narrow the results without emptying them: 0 < two < all.
        assertTrue(two + " of " + all, two > 0 && two < all);
        HashSet<String> stores = new HashSet<>(rowTexts(main, R.id.cell_searchpage_linkout_store));
        // N and empty texts in the store cells are dropped, so only store names are compared.
        stores.remove("N");
        stores.remove("");
        assertEquals(new HashSet<>(Arrays.asList("家電急便", "優選生活館")), stores);

        sc = openStoreSettings(main);
        LinearLayout list = (LinearLayout) sc.get().findViewById(R.id.shopset_list);
        int on = 0;
        // Counts the checked toggles on a freshly opened settings screen; exactly the two tapped
        // stores must be on.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((CompoundButton) list.getChildAt(i).findViewById(R.id.toggleButton)).isChecked()) on++;
        }
        assertEquals("the chosen stores are kept", 2, on);
    }

    @Test
    public void historySortsByTimeThenByNameBothWays() throws Exception {
        EZMainActivity main = launch().get();
        search(main, "吸塵器");
        // Each linkOut taps a row and closes the store page it opens; each of these visits must
        // then appear in the history.
        linkOut(main, FILTER);
        // Keeps the visits more than a second apart, so their times differ.
        Thread.sleep(1100);
        linkOut(main, XIAOMI);
        Thread.sleep(1100);
        linkOut(main, NOZZLE);

        MylogActivity log = openHistory(main);
        // By time, newest first: NOZZLE was visited last and FILTER first.
        log.findViewById(R.id.mylist_sort_time).performClick();
        idle();
        assertEquals(Arrays.asList(NOZZLE, XIAOMI, FILTER), historyNames(log));
        // The first tap on name sorts ascending; the second tap on name reverses it.
        log.findViewById(R.id.mylist_sort_name).performClick();
        idle();
        assertEquals(Arrays.asList(FILTER, NOZZLE, XIAOMI), historyNames(log));
        log.findViewById(R.id.mylist_sort_name).performClick();
        idle();
        assertEquals(Arrays.asList(XIAOMI, NOZZLE, FILTER), historyNames(log));
        // Sorting by time after sorting by name gives newest first again.
        log.findViewById(R.id.mylist_sort_time).performClick();
        idle();
        assertEquals(Arrays.asList(NOZZLE, XIAOMI, FILTER), historyNames(log));
    }

    @Test
    public void feedbackNeedsTitleContentAndEmail() {
        EZMainActivity main = launch().get();
        openMemberTab(main).findViewById(R.id.fragment_member_opinion).performClick();
        request form = Robolectric.buildActivity(request.class, started(request.class)).setup().get();
        // Each call leaves one field wrong: empty title, one-character content, a one-letter
        // email.
        assertEquals("請輸入標題", feedbackError(form, "", "內容很長", "me@mail.tw"));
        assertEquals("請輸入建議內容", feedbackError(form, "標題", "短", "me@mail.tw"));
        assertEquals("請輸入email", feedbackError(form, "標題", "內容很長", "m"));
        // A refusal in the form leaves the button text as it was.
        assertEquals("送出", ((TextView) form.findViewById(R.id.bt_request)).getText().toString());

        // content of blanks only passes here but the server refuses it
        fill(form, R.id.r_content, "   ");
        // The title field still holds the title from the last feedbackError call, so only the
        // content is blank.
        fill(form, R.id.r_email, "me@mail.tw");
        form.findViewById(R.id.bt_request).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return "送出失敗 請稍後再試".equals(ShadowToast.getTextOfLatestToast()); }
        });
        // After the server's refusal the button shows its first text again.
        assertEquals("送出", ((TextView) form.findViewById(R.id.bt_request)).getText().toString());
    }

    /**
     * Fills the three password fields, taps confirm and returns the message of the first dialog
     * shown after the tap.
     */
    private static String modifyError(ModifyPassword change, String old, String new1, String new2) {
        fill(change, R.id.modify_password_oldpassword, old);
        fill(change, R.id.modify_password_newpassword1, new1);
        fill(change, R.id.modify_password_newpassword2, new2);
        Dialog before = ShadowDialog.getLatestDialog();
        change.findViewById(R.id.modify_password_confirm).performClick();
        return newDialogMessage(before);
    }

    /**
     * Also asserts that the latest toast carries the same text, so each refusal shows both as a
     * dialog and as a toast.
     */
    private static String feedbackError(request form, String title, String content, String email) {
        fill(form, R.id.r_title, title);
        fill(form, R.id.r_content, content);
        fill(form, R.id.r_email, email);
        Dialog before = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.bt_request).performClick();
        String message = newDialogMessage(before);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        return message;
    }
}
