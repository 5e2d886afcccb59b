package ez.ezprice2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import ez.ezprice2.newmain.EZMainActivity;

/**
 * Shared set-up for the job tests: the backend stand-in runs, the app starts from its launcher
 * screen, and background tasks are waited for while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startBackend() {
        Backend.start();
    }

    /** Each test starts with the backend stand-in answering as it should. */
    @Before
    public void serverWorks() {
        serverFails(false);
    }

    /** While on, the backend stand-in answers every call with HTTP 500 and a plain-text page. */
    public static void serverFails(boolean on) {
        System.setProperty("backend.fail", "" + on);
    }

    /** Runs the main looper until the condition holds (background tasks finish meanwhile). */
    public static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets queued background work and its callbacks run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    /** Starts the app as the launcher does. */
    public static ActivityController<EZMainActivity> launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(EZMainActivity.class, launch).setup();
    }

    /** The visible texts under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * Registers a new e-mail member through the login screen, as a person would, and returns its
     * e-mail address; the member is then the one logged in.
     */
    public static String registerMember() {
        String email = "m" + System.nanoTime() + "@mail.tw";
        ActivityController<login> controller = Robolectric.buildActivity(login.class).setup();
        final login screen = controller.get();
        screen.findViewById(R.id.login_reg_tag).performClick();
        ((EditText) screen.findViewById(R.id.login_email)).setText(email);
        ((EditText) screen.findViewById(R.id.login_pw)).setText("secret12");
        ((EditText) screen.findViewById(R.id.login_pw_ck)).setText("secret12");
        screen.findViewById(R.id.bt_reg).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return screen.isFinishing(); }
        });
        controller.pause().stop().destroy();
        return email;
    }

    /** This host has no Chrome: binding its Custom Tabs service fails, as on a phone without it. */
    public static void declareNoChrome() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    /**
     * Waits for the background tasks the screens queued (they run one after another) and their
     * results, and for the plain threads they started (the funnel's), so that none of them reaches
     * the next test's install.
     */
    public static void drainTasks() {
        final boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done[0] = true;
            }
        }.execute();
        waitUntil(() -> done[0]);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("Thread-\\d+")) {
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }
}
