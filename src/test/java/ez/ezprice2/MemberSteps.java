package ez.ezprice2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ez.ezprice2.enterword.EnterWord;
import ez.ezprice2.linkout.LinkoutPage;
import ez.ezprice2.newmain.EZMainActivity;

import static ez.ezprice2.AppTestBase.root;
import static ez.ezprice2.AppTestBase.texts;
import static ez.ezprice2.AppTestBase.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Steps of the member jobs (issue 13) that the job and rule tests share: a person's taps through
 * the app's screens, following the screens the app starts.
 */
final class MemberSteps {

    /** Store listings the search for 吸塵器 shows, each only once, by name. */
    static final String FILTER = "Dyson V12 吸塵器 替換濾網 副廠";
    static final String NOZZLE = "吸塵器 床墊除蟎吸頭 通用款";
    static final String XIAOMI = "小米 米家無線吸塵器 G10 台灣公司貨";

    private MemberSteps() {
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    static View openMemberTab(EZMainActivity main) {
        main.findViewById(R.id.ezmain_item_4).performClick();
        idle();
        return main.findViewById(R.id.ezmain_framelayout);
    }

    static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static Intent nextStarted() {
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        return intent;
    }

    /** Takes the started screens up to the next one of this class; null when none was started. */
    private static Intent take(Class<?> screen) {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The next started screen of this class; screens started before it (the intro) are passed. */
    static Intent started(Class<?> screen) {
        Intent intent = take(screen);
        if (intent == null) throw new AssertionError(screen.getSimpleName() + " was not started");
        return intent;
    }

    /** Waits for a screen of this class to be started (the app may start it off the main thread). */
    static Intent awaitStarted(final Class<?> screen) {
        final Intent[] found = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return (found[0] = take(screen)) != null; }
        });
        return found[0];
    }

    static void awaitText(final Activity screen, final String text) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return texts(root(screen)).contains(text); }
        });
    }

    /** The coupon row with this title in one of the coupon lists. */
    static View couponRow(Activity screen, int list, String title) {
        ViewGroup rows = (ViewGroup) screen.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.mycoupon_title)).getText().toString())) return row;
        }
        throw new AssertionError("no coupon " + title);
    }

    /** Taps the search row showing this name (a store listing links out) and closes the store page. */
    static Intent linkOut(EZMainActivity main, String name) {
        ViewGroup list = (ViewGroup) main.findViewById(R.id.fragment_search_page_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView pname = (TextView) row.findViewById(R.id.cell_searchpage_linkout_pname);
            if (pname != null && name.equals(pname.getText().toString())) {
                row.performClick();
                return closeLinkout();
            }
        }
        throw new AssertionError("no search row " + name);
    }

    /** Opens the store page that was started and leaves it again. */
    static Intent closeLinkout() {
        Intent intent = started(LinkoutPage.class);
        Robolectric.buildActivity(LinkoutPage.class, intent).setup().pause().stop().destroy();
        return intent;
    }

    static MylogActivity openHistory(EZMainActivity main) {
        openMemberTab(main).findViewById(R.id.fragment_member_log).performClick();
        MylogActivity log = Robolectric.buildActivity(MylogActivity.class, started(MylogActivity.class)).setup().get();
        idle();
        return log;
    }

    static List<String> historyNames(MylogActivity log) {
        List<String> out = new ArrayList<>();
        ViewGroup rows = (ViewGroup) log.findViewById(R.id.mylist_linear);
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.cell_log_pname);
            if (name != null) out.add(name.getText().toString());
        }
        return out;
    }

    static View historyRow(MylogActivity log, String name) {
        ViewGroup rows = (ViewGroup) log.findViewById(R.id.mylist_linear);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView pname = (TextView) rows.getChildAt(i).findViewById(R.id.cell_log_pname);
            if (pname != null && name.equals(pname.getText().toString())) {
                return rows.getChildAt(i).findViewById(R.id.cell_log_click_view);
            }
        }
        throw new AssertionError("no history row " + name);
    }

    static void facebookAccount(String id, String name, String email) {
        RuntimeEnvironment.getApplication().getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE).edit()
                .putString("id", id).putString("name", name).putString("email", email).commit();
    }

    /** Waits until the progress dialog a screen shows while loading is gone. */
    static void awaitNoProgress() {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return !(d instanceof ProgressDialog) || !d.isShowing();
            }
        });
    }

    /** Searches through the search tab and the keyword screen; returns the count the page shows. */
    static int search(EZMainActivity main, String kw) {
        main.findViewById(R.id.ezmain_item_2).performClick();
        Intent ask = started(EnterWord.class);
        EnterWord enter = Robolectric.buildActivity(EnterWord.class, ask).setup().get();
        fill(enter, R.id.enter_word_edittext, kw);
        enter.findViewById(R.id.enter_word_search_button).performClick();
        Shadows.shadowOf(main).receiveResult(ask, Shadows.shadowOf(enter).getResultCode(), Shadows.shadowOf(enter).getResultIntent());
        final View page = main.findViewById(R.id.ezmain_framelayout);
        final int[] count = new int[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (String t : texts(page)) {
                    Matcher m = Pattern.compile("共(\\d+)筆搜尋結果").matcher(t);
                    if (m.find()) { count[0] = Integer.parseInt(m.group(1)); return true; }
                }
                return false;
            }
        });
        return count[0];
    }

    /** The texts of the views with this id under the main screen's content. */
    static List<String> rowTexts(Activity activity, int id) {
        List<String> out = new ArrayList<>();
        collectById(activity.findViewById(R.id.ezmain_framelayout), id, out);
        return out;
    }

    static void collectById(View view, int id, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getId() == id && view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectById(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    static ActivityController<shop> openStoreSettings(EZMainActivity main) {
        openMemberTab(main).findViewById(R.id.fragment_member_setting).performClick();
        ActivityController<shop> sc = Robolectric.buildActivity(shop.class, started(shop.class)).setup();
        final LinearLayout list = (LinearLayout) sc.get().findViewById(R.id.shopset_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return list.getChildCount() > 0; }
        });
        return sc;
    }

    /** Sets the master switch and turns on the named stores' toggles by tapping their rows. */
    static void switchStores(shop screen, boolean on, String... stores) {
        CompoundButton master = (CompoundButton) screen.findViewById(R.id.shop_switch);
        if (master.isChecked() != on) master.performClick();
        assertEquals(on, master.isChecked());
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.shopset_list);
        for (String store : stores) {
            boolean tapped = false;
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (store.equals(((TextView) row.findViewById(R.id.merchant)).getText().toString())) {
                    row.performClick();
                    assertTrue(((CompoundButton) row.findViewById(R.id.toggleButton)).isChecked());
                    tapped = true;
                }
            }
            assertTrue(store, tapped);
        }
    }

    /** Waits for the login screen to close and opens the main screen it hands over to. */
    static EZMainActivity finishAndFollow(ActivityController<login> lc) {
        final login screen = lc.get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        lc.pause().stop().destroy();
        EZMainActivity main = Robolectric.buildActivity(EZMainActivity.class, started(EZMainActivity.class)).setup().get();
        idle();
        return main;
    }

    /** Logs out through the profile screen. */
    static void logOut(EZMainActivity main) {
        openMemberTab(main).findViewById(R.id.fragment_member_user_view).performClick();
        person profile = Robolectric.buildActivity(person.class, started(person.class)).setup().get();
        profile.findViewById(R.id.logout).performClick();
        started(EZMainActivity.class);
    }

    /** Waits for a dialog other than the one shown before and returns its message. */
    static String newDialogMessage(final Dialog before) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d != before && d.isShowing();
            }
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
