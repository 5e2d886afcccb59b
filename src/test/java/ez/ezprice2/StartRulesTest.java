/*
 * Robolectric tests of the rules under the start jobs, built on StartJobsTest's static helpers and
 * the same Play services shadow. They check which screen or tab a deep link opens for a guest and
 * for a member, which pushes post a notification and who sees the badge, when the rating is
 * offered, and how the funnel logs its steps. As in StartJobsTest, each test clears logged events
 * first and drains tasks after.
 */
package ez.ezprice2;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import backend.Backend;
import ez.ezprice2.ezappscore.EZAppScore;
import ez.ezprice2.fcm.MyFirebaseMessagingService;
import ez.ezprice2.firebase.TrackFlowStack;
import ez.ezprice2.firebase.sharedpreferences.FirebaseNoteFunction;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.newmain.EZMainFragment;
import ez.ezprice2.newmain.EmptyFragmnet;

import static ez.ezprice2.StartJobsTest.deep;
import static ez.ezprice2.StartJobsTest.deepMain;
import static ez.ezprice2.StartJobsTest.deepScreen;
import static ez.ezprice2.StartJobsTest.deepTab;
import static ez.ezprice2.StartJobsTest.events;
import static ez.ezprice2.StartJobsTest.find;
import static ez.ezprice2.StartJobsTest.funnel;
import static ez.ezprice2.StartJobsTest.gcmPush;
import static ez.ezprice2.StartJobsTest.shown;
import static ez.ezprice2.StartJobsTest.startedView;
import static ez.ezprice2.StartJobsTest.tab;
import static ez.ezprice2.StartJobsTest.uid;
import static ez.ezprice2.StartJobsTest.visitStorePages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules under jobs 1-4 and 36-40: deep links by login state, which pushes notify and who sees
 * the badge, when the rating is offered, and how the funnel counts its steps.
 */
@Config(shadows = StartJobsTest.PlayServicesOnPhone.class)
public class StartRulesTest extends AppTestBase {

    @Before
    public void phone() {
        declareNoChrome();
        events().clear();
    }

    @After
    public void drain() {
        drainTasks();
    }

    @Test
    public void deepLinksFollowStoredLogin() {
        // A guest following the member link is sent to login, and the favourites links show the
        // placeholder.
        assertEquals(login.class, deepScreen(deep("member")));
        assertTrue(deepTab(deep("collect"), 5001) instanceof EmptyFragmnet);
        assertTrue(deepTab(deep("shopnote"), 5001) instanceof EmptyFragmnet);
        EZMainActivity alarm = deepMain(deep("alarmclock"));
        assertTrue(shown(alarm) instanceof EmptyFragmnet);
        assertEquals("降價鬧鐘", alarm.actionTitleTextView.getText().toString());
        // a page the app does not know: the home tab once the screen shows
        assertTrue(deepTab(deep("nosuchpage"), 5000) instanceof EZMainFragment);

        // a member opening the link while the app is not running: nothing read into memory yet
        registerMember();
        // Resetting userid to "0" leaves only the stored login, which the link must read to open
        // person.
        EZMainActivity.userid = "0";
        assertEquals(person.class, deepScreen(deep("member")));
    }

    @Test
    public void onlyLowPricePushesNotifyAndBadgeShowsForMembers() {
        EZMainActivity guest = launch().get();
        // A deleted-messages GCM push, a coupon push by GCM and a coupon push by FCM must all post
        // nothing.
        Intent deleted = gcmPush("x", "1", "1001").putExtra("message_type", "deleted_messages");
        guest.sendBroadcast(deleted);
        guest.sendBroadcast(gcmPush("x", "1", "1001").putExtra("action_type", "note_coupon"));
        Intent otherFcm = new Intent().putExtra("action_type", "note_coupon").putExtra("data", "{}");
        Robolectric.buildService(MyFirebaseMessagingService.class, otherFcm).create().startCommand(0, 1);
        assertEquals(0, notifications());

        guest.sendBroadcast(gcmPush("iPhone 15 降價了", "1", "1001"));
        assertEquals(1, notifications());
        // A guest's notification is posted, but the badge stays INVISIBLE until a member's screen
        // shows the count, "1".
        assertEquals(View.INVISIBLE, badge(guest).getVisibility());

        registerMember();
        EZMainActivity member = launch().get();
        assertEquals(View.VISIBLE, badge(member).getVisibility());
        assertEquals("1", badge(member).getText().toString());
    }

    @Test
    public void ratingWaitsForThreeStartsSixStorePagesAndAWeekAfterLater() {
        registerMember();
        // visitStorePages is start 1 with five store pages; start 3 is not offered, and start 4,
        // with six pages, is.
        visitStorePages(5);   // start 1
        assertNull(rating(launch().get()));   // start 2
        assertNull(rating(launch().get()));   // start 3, five store pages
        visitStorePages(1);   // start 4
        EZAppScore offered = rating(launch().get());
        assertNotNull(offered);
        assertTrue(texts(offered).contains("喜歡這個 App 嗎？"));
        offered.findViewById(R.id.view_appscore_cancel).performClick();
        // After the rating is put off, the very next start does not offer it again.
        assertNull(rating(launch().get()));
    }

    @Test
    public void fiveStarsAskForStoreReviewAndRatingIsNotOfferedAgain() {
        visitStorePages(6);
        launch();
        // A guest with three starts and six store pages is still never offered the rating.
        assertNull("offered to a guest", rating(launch().get()));

        registerMember();
        EZMainActivity main = launch().get();
        EZAppScore offered = rating(main);
        offered.findViewById(R.id.view_appscore_star5).performClick();
        offered.findViewById(R.id.view_appscore_confirm).performClick();
        String uid = uid(main);
        waitUntil(() -> Backend.held("ratings", uid).contains("1 5"));
        // Five stars are sent as "1 5" and turn the view into a store-review prompt, whose confirm
        // opens the store page.
        assertTrue(texts(offered).contains("給好評"));
        offered.findViewById(R.id.view_appscore_confirm).performClick();
        assertEquals("market://details?id=ez.ezprice2", startedView().getDataString());
        assertNull(rating(launch().get()));
    }

    @Test
    public void funnelLogsEachStepOncePerStartAndOnlyForItsUser() {
        registerMember();
        events().clear();
        EZMainActivity main = launch().get();
        tab(main, 2);
        waitUntil(() -> funnel().contains("search_begin"));
        // Going back to tab 2 does not log search_begin again, and a member logs no guest steps.
        tab(main, 0);
        tab(main, 2);
        settle(300);
        assertEquals(Arrays.asList("homepage_start", "search_begin"), funnel());

        // a new start begins the funnel again; a start from a link goes on with it
        events().clear();
        launch();
        waitUntil(() -> funnel().contains("homepage_start"));
        // A start from a link logs no new homepage_start, so the funnel goes on from the last
        // start.
        deepMain(deep("memberfragment"));
        settle(300);
        assertEquals(Collections.singletonList("homepage_start"), funnel());

        // a step counts only after its ancestors' own names, not longer names that begin with them
        events().clear();
        // search_begin is not logged after homepage_start_unlogin, because its ancestor must be
        // exactly homepage_start.
        TrackFlowStack stack = new TrackFlowStack(main, true);
        stack.pushAllStack(TrackFlowStack.FLOW.homepage_start_unlogin.ordinal(), new JSONObject());
        stack.pushAllStack(TrackFlowStack.FLOW.search_begin.ordinal(), new JSONObject());
        assertEquals(Collections.singletonList("homepage_start_unlogin"), funnel());

        // regexes kept by an earlier app version are dropped
        main.getSharedPreferences(FirebaseNoteFunction.TRACK_FLOW_STACK_MODEL, Context.MODE_PRIVATE).edit()
                .putString(FirebaseNoteFunction.TRACK_FLOW_STACK_MODEL_CACHE_REGEX, "{\"VERSION\":\"1.0\",\"1\":\"none\"}").commit();
        stack = new TrackFlowStack(main, true);
        stack.pushAllStack(TrackFlowStack.FLOW.homepage_start.ordinal(), new JSONObject());
        stack.pushAllStack(TrackFlowStack.FLOW.search_begin.ordinal(), new JSONObject());
        assertTrue(funnel().toString(), funnel().contains("search_begin"));
    }

    // ------------------------------------------------------------------ helpers

    static EZAppScore rating(EZMainActivity main) {
        // Returns null when the shown tab's view holds no rating view.
        return find(shown(main).getView(), EZAppScore.class);
    }

    static TextView badge(EZMainActivity main) {
        return (TextView) main.findViewById(R.id.ezmain_alarm_clock_reach_count);
    }

    static int notifications() {
        // Idling first counts notifications posted from queued work; the count covers all those
        // posted so far.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(manager).getAllNotifications().size();
    }
}
