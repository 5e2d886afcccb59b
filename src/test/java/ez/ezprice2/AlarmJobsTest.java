package ez.ezprice2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ez.ezprice2.alarmclock.AddAlarmClock;
import ez.ezprice2.alarmclock.EditAlarmClockPrice;
import ez.ezprice2.alarmclock.LowPriceAlarmClockDetail;
import ez.ezprice2.collect.AddCollectGroup;
import ez.ezprice2.enterword.EnterWord;
import ez.ezprice2.linkout.LinkoutPage;
import ez.ezprice2.newmain.AlarmClockFragment;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.newmain.SearchFragment;
import ez.ezprice2.productpage.ProductPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The alarm jobs (20 to 23 of JOBS.md), from the app's start against the backend stand-in, with a
 * new member each time. Alarms are set up as a person does: from a search result's row menu.
 */
@Config(shadows = AlarmJobsTest.ResultAtFinish.class)
public class AlarmJobsTest extends AppTestBase {

    static final String KW = "保溫瓶";
    /** Listing 1210140002 of product 1014 at 快購線上, $1,040; the product's cheapest offer is $840 at 蝦買購物. */
    static final String BOTTLE = "象印 不鏽鋼真空保溫瓶 480ml SM-NA48 台灣公司貨";
    static final String KUAIGOU = "快購線上";
    /** Listing 4520070001 at 優選生活館, $290, of no product. */
    static final String CUP = "象印 保溫瓶 替換杯蓋組";
    static final String YOUXUAN = "優選生活館";
    /** Product 1014, cheapest at 蝦買購物 for $840. */
    static final String PRODUCT = "象印 不鏽鋼真空保溫瓶 480ml SM-NA48";

    private EZMainActivity main;

    /** Job 20: the alarm tab lists all alarms and the reached ones, and filters them by folder. */
    @Test
    public void alarmTabListsAllAndReachedAndFiltersByFolder() {
        startLoggedIn();
        addAlarm(BOTTLE, KUAIGOU, "1000", true, null);
        addAlarm(CUP, YOUXUAN, null, true, "杯蓋");
        AlarmClockFragment tab = openAlarmTab();
        waitForTexts(tab.getView(), "全部商品", "共2筆商品", "蝦買購物 $840 到價了！", "距離期望價格還差$1 加油～好嗎？");
        assertEquals(2, rows(tab).size());

        tab.reachButton.performClick();
        assertEquals(1, rows(tab).size());
        assertTrue(texts(rows(tab).get(0)).containsAll(Arrays.asList(BOTTLE, "蝦買購物 $840 到價了！")));
        tab.allButton.performClick();
        assertEquals(2, rows(tab).size());

        tab.getView().findViewById(R.id.low_price_alarm_clock_title_filter).performClick();
        final ViewGroup folders = (ViewGroup) main.findViewById(R.id.view_select_filter_folder_list);
        waitUntil(() -> folders.getChildCount() == 3);
        assertEquals(Arrays.asList("全部商品", "比價清單", "杯蓋"), texts(folders));
        row(folders, "杯蓋").findViewById(R.id.cell_select_folder_name).performClick();
        assertNull(main.findViewById(R.id.view_select_filter_folder_list));
        waitForTexts(tab.getView(), "杯蓋", "共1筆商品");
        assertEquals(1, rows(tab).size());
        assertTrue(texts(rows(tab).get(0)).containsAll(Arrays.asList(CUP, "$290", YOUXUAN)));
    }

    /** Job 20: select an alarm and delete it, then delete all; the items stay collected. */
    @Test
    public void alarmTabDeletesSelectedAlarmThenAll() {
        startLoggedIn();
        addAlarm(BOTTLE, KUAIGOU, "1000", true, null);
        addAlarm(CUP, YOUXUAN, null, true, null);
        AlarmClockFragment tab = openAlarmTab();
        waitForTexts(tab.getView(), "共2筆商品");

        row((ViewGroup) tab.getView().findViewById(R.id.low_price_alarm_clock_list), BOTTLE).performLongClick();
        assertEquals("已選取1筆", main.actionTitleTextView.getText().toString());
        main.button_delete.performClick();
        confirm("您確定要刪除您選取的1筆加入降價鬧鐘的商品嗎?所選商品的價格走勢資料也會一併刪除");
        waitForTexts(tab.getView(), "共1筆商品", CUP);
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(tab.mainView).contains("已關閉降價鬧鐘，前往收藏頁查看？"));
        assertEquals("降價鬧鐘", main.actionTitleTextView.getText().toString());

        main.findViewById(R.id.actionbar_alarm_clock_normal_button_more).performClick();
        clickMenu(R.id.menu1);
        confirm("您確定要刪除全部加入降價鬧鐘的商品嗎?所有價格走勢資料也會一併刪除");
        waitForTexts(tab.getView(), "共0筆商品", "還沒有設定降價鬧鐘");
        assertEquals(0, rows(tab).size());

        // The items are still in the folder, without an alarm.
        main.findViewById(R.id.ezmain_item_1).performClick();
        waitForTexts(waitForView(main, R.id.collect_list), "比價清單", "2");
    }

    /** Job 20: a low-price push counts on the reached tab's badge, and opening that tab clears it. */
    @Test
    public void reachedBadgeCountsPushAndClearsOnReachedTab() {
        startLoggedIn();
        addAlarm(BOTTLE, KUAIGOU, "1000", true, null);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("ez.ezprice2")
                .putExtra("action_type", "note_lowprice").putExtra("message", BOTTLE + " 到價了")
                .putExtra("data", "{\"folderId\":\"0\",\"targetType\":\"L\",\"targetId\":\"1210140002\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        settle(200);
        assertEquals("1", ((TextView) main.findViewById(R.id.ezmain_alarm_clock_reach_count)).getText().toString());

        AlarmClockFragment tab = openAlarmTab();
        waitForTexts(tab.getView(), "共1筆商品");
        assertEquals(View.VISIBLE, tab.lowPriceCountView.getVisibility());
        assertEquals("1", tab.lowPriceCountView.getText().toString());

        tab.reachButton.performClick();
        waitForTexts(tab.getView(), "蝦買購物 $840 到價了！");
        assertEquals(View.INVISIBLE, tab.lowPriceCountView.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ezmain_alarm_clock_reach_count).getVisibility());

        // The count is gone for good: after the app starts again the tab shows no badge.
        main = launch().get();
        tab = openAlarmTab();
        waitForTexts(tab.getView(), "共1筆商品");
        assertEquals(View.INVISIBLE, tab.lowPriceCountView.getVisibility());
    }

    /** Job 21: an alarm added from a search row with a typed wanted price, notifying for this store only. */
    @Test
    public void addAlarmFromSearchRowWithTypedPriceForThisStoreOnly() {
        startLoggedIn();
        AddAlarmClock add = openAddAlarm(BOTTLE, KUAIGOU);
        assertTrue(texts(root(add)).containsAll(Arrays.asList(BOTTLE, KUAIGOU, "$1,040", "在價格低於$1,039時通知我", "比價清單")));

        EditAlarmClockPrice editor = openEditor(add);
        assertTrue(texts(root(editor)).containsAll(Arrays.asList("$1,040", "任何店家到價都通知我", "只在這家店到價時通知我")));
        ((EditText) editor.findViewById(R.id.edit_alarm_clock_price_input)).setText("1000");
        editor.findViewById(R.id.edit_alarm_clock_price_notification_check_view_2).performClick();
        assertTrue(((ToggleButton) editor.findViewById(R.id.edit_alarm_clock_price_notification_check_2)).isChecked());
        assertTrue(!((ToggleButton) editor.findViewById(R.id.edit_alarm_clock_price_notification_check_1)).isChecked());
        editor.findViewById(R.id.other_close_save_button_save).performClick();
        deliver(add, editorStarted, editor);
        assertTrue(texts(root(add)).contains("在價格低於$1,000時通知我"));

        add.findViewById(R.id.add_alarm_clock_add_button).performClick();
        waitUntil(add::isFinishing);
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        deliver(main, addStarted, add);
        assertTrue(texts(main.mSearchFragment.mfragment_search).contains("商品已經加入降價鬧鐘"));

        // Only 快購線上 counts, and it still asks $1,040.
        AlarmClockFragment tab = openAlarmTab();
        waitForTexts(tab.getView(), "共1筆商品");
        assertTrue(texts(rows(tab).get(0)).containsAll(Arrays.asList(BOTTLE, "$1,040", KUAIGOU, "距離期望價格還差$40 加油～好嗎？")));
        tab.reachButton.performClick();
        waitForTexts(tab.getView(), "還沒有達到期望價格的商品");
        assertEquals(0, rows(tab).size());
    }

    /** Job 22: the wanted price changed from the alarm row; the alarm turned off in its detail and on again. */
    @Test
    public void changeWantedPriceThenTurnAlarmOffAndOn() {
        startLoggedIn();
        addAlarm(BOTTLE, KUAIGOU, "1000", false, null);
        AlarmClockFragment tab = openAlarmTab();
        waitForTexts(tab.getView(), "距離期望價格還差$40 加油～好嗎？");

        rows(tab).get(0).findViewById(R.id.cell_collect_list_pd_bottomview).performClick();
        Started started = next(main, EditAlarmClockPrice.class);
        EditAlarmClockPrice editor = Robolectric.buildActivity(EditAlarmClockPrice.class, started.intent).setup().get();
        assertTrue(texts(root(editor)).contains("$1,040"));
        ((EditText) editor.findViewById(R.id.edit_alarm_clock_price_input)).setText("950");
        editor.findViewById(R.id.edit_alarm_clock_price_notification_check_view_2).performClick();
        editor.findViewById(R.id.other_close_save_button_save).performClick();
        waitUntil(editor::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        deliver(main, started, editor);
        tab = main.mAlarmClockFragment;
        waitForTexts(tab.getView(), "距離期望價格還差$90 加油～好嗎？");

        // Off, in the detail: cancelling keeps it on; confirming closes the detail.
        LowPriceAlarmClockDetail detail = openDetail(tab, 0);
        SwitchButton alarm = (SwitchButton) detail.findViewById(R.id.low_price_alarm_clock_detail_set_alarm_clock_switch);
        assertTrue(alarm.isChecked());
        alarm.performClick();
        cancel("關閉後將不再收到這個商品的降價通知，確定要關閉嗎？");
        assertTrue(alarm.isChecked());
        assertTrue(!detail.isFinishing());
        alarm.performClick();
        confirm("關閉後將不再收到這個商品的降價通知，確定要關閉嗎？");
        waitUntil(detail::isFinishing);
        deliver(main, detailStarted, detail);
        tab = main.mAlarmClockFragment;
        waitForTexts(tab.getView(), "共0筆商品", "還沒有設定降價鬧鐘", "已關閉降價鬧鐘，前往收藏頁查看？");

        // On again, from the item in the collect tab, where the bar leads.
        clickText(tab.mainView, "前往");
        GridView folders = (GridView) waitForView(main, R.id.collect_list);
        waitForTexts(folders, "比價清單");
        row(folders, "比價清單").performClick();
        waitUntil(() -> main.mCollectListFragment != null && main.mCollectListFragment.list != null
                && texts(main.mCollectListFragment.list).contains("尚未設定降價鬧鐘"));
        main.mCollectListFragment.list.findViewById(R.id.cell_collect_list_pd_detial).performClick();
        detail = startDetail();
        alarm = (SwitchButton) detail.findViewById(R.id.low_price_alarm_clock_detail_set_alarm_clock_switch);
        assertTrue(!alarm.isChecked());
        alarm.performClick();
        started = next(detail, EditAlarmClockPrice.class);
        editor = Robolectric.buildActivity(EditAlarmClockPrice.class, started.intent).setup().get();
        assertTrue(((ToggleButton) editor.findViewById(R.id.edit_alarm_clock_price_notification_check_2)).isChecked());
        ((EditText) editor.findViewById(R.id.edit_alarm_clock_price_input)).setText("900");
        editor.findViewById(R.id.other_close_save_button_save).performClick();
        waitUntil(editor::isFinishing);
        deliver(detail, started, editor);
        waitForTexts(root(detail), "$900", "還差$140");
        assertTrue(alarm.isChecked());
        detail.findViewById(R.id.other_close_button_back1).performClick();
        deliver(main, detailStarted, detail);
        waitForTexts(main.mCollectListFragment.list, "距離期望價格還差$140 加油～好嗎？");

        tab = openAlarmTab();
        waitForTexts(tab.getView(), "共1筆商品", "距離期望價格還差$140 加油～好嗎？");
    }

    /** Job 23: the alarm detail with its chart for a week, a month and three months, cheaper offers and link-out. */
    @Test
    public void alarmDetailChartsRangesListsCheaperOffersAndLinksOut() {
        startLoggedIn();
        addAlarm(BOTTLE, KUAIGOU, "1000", true, null);
        AlarmClockFragment tab = openAlarmTab();
        waitForTexts(tab.getView(), "共1筆商品");
        LowPriceAlarmClockDetail detail = openDetail(tab, 0);
        waitForTexts(root(detail), "更便宜的商品");
        assertTrue(texts(root(detail)).containsAll(Arrays.asList(BOTTLE, KUAIGOU, "$1,040", "目前同商品最低價", "蝦買購物", "$840", "$1,000", "已到價")));

        LineChart chart = (LineChart) detail.findViewById(R.id.low_price_alarm_clock_detail_chart);
        assertRange(chart, 7, 1000);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.low_price_alarm_clock_detail_a_month_button).getVisibility());
        detail.findViewById(R.id.low_price_alarm_clock_detail_a_month_button).performClick();
        assertRange(chart, 30, 1000);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.low_price_alarm_clock_detail_three_month_button).getVisibility());
        detail.findViewById(R.id.low_price_alarm_clock_detail_three_month_button).performClick();
        assertRange(chart, 90, 1000);
        detail.findViewById(R.id.low_price_alarm_clock_detail_a_week_button).performClick();
        assertRange(chart, 7, 1000);

        ViewGroup cheaper = (ViewGroup) detail.findViewById(R.id.low_price_alarm_clock_detail_cheap);
        assertEquals(Arrays.asList("蝦買購物", "$840", "拍賣王", "$890", YOUXUAN, "$990"), texts(cheaper));
        cheaper.getChildAt(1).findViewById(R.id.cell_alarm_clock_detail_cheaper).performClick();
        Intent out = next(detail, LinkoutPage.class).intent;
        assertEquals("https://www.auctionking.example/item/1510140003", out.getStringExtra("url"));
        assertEquals("拍賣王", out.getStringExtra("shopname"));

        // The lowest offer in the alarm panel and the item itself at the top link out too.
        detail.findViewById(R.id.low_price_alarm_clock_detail_set_alarm_clock_top_view).performClick();
        out = next(detail, LinkoutPage.class).intent;
        assertEquals("https://www.shrimpbuy.example/item/14010140004", out.getStringExtra("url"));
        assertEquals("140", out.getStringExtra("mid"));
        detail.findViewById(R.id.low_price_alarm_clock_detail_top_view).performClick();
        out = next(detail, LinkoutPage.class).intent;
        assertEquals("https://www.kuaigou.example/item/1210140002", out.getStringExtra("url"));
        assertEquals("12", out.getStringExtra("mid"));
    }

    /**
     * Rules of the price editor: the wanted price must be below the current one, and the discount
     * switch suggests the current price in steps of 5% between 95% and 10%.
     */
    @Test
    public void priceEditorKeepsWantedBelowCurrentAndStepsTheDiscount() {
        startLoggedIn();
        AddAlarmClock add = openAddAlarm(BOTTLE, KUAIGOU);
        EditAlarmClockPrice editor = openEditor(add);
        EditText input = (EditText) editor.findViewById(R.id.edit_alarm_clock_price_input);
        View save = editor.findViewById(R.id.other_close_save_button_save);
        assertTrue(!save.isEnabled());
        input.setText("1040");
        assertEquals("設定的期望價格請低於目前價格", ShadowToast.getTextOfLatestToast());
        assertTrue(!save.isEnabled());
        input.setText("1039");
        assertTrue(save.isEnabled());

        SwitchButton discount = (SwitchButton) editor.findViewById(R.id.edit_alarm_clock_price_switch);
        TextView rate = (TextView) editor.findViewById(R.id.edit_alarm_clock_price_discount);
        View less = editor.findViewById(R.id.edit_alarm_clock_price_discount_reduce);
        View more = editor.findViewById(R.id.edit_alarm_clock_price_discount_increase);
        discount.performClick();
        assertEquals("988", input.getText().toString());
        assertEquals("95折", rate.getText().toString());
        more.performClick();
        assertEquals("988", input.getText().toString());
        less.performClick();
        assertEquals("936", input.getText().toString());
        assertEquals("9折", rate.getText().toString());
        for (int i = 0; i < 16; i++) less.performClick();
        assertEquals("104", input.getText().toString());
        assertEquals("1折", rate.getText().toString());
        assertEquals(0.5f, less.getAlpha(), 0);
        less.performClick();
        assertEquals("104", input.getText().toString());
        assertEquals("1折", rate.getText().toString());
        more.performClick();
        assertEquals("156", input.getText().toString());
        assertEquals("15折", rate.getText().toString());

        // Off puts back the suggested price; on again takes the chosen step.
        discount.performClick();
        assertEquals("1039", input.getText().toString());
        discount.performClick();
        assertEquals("156", input.getText().toString());
        // A typed price turns the switch off and is kept.
        input.setText("150");
        assertTrue(!discount.isChecked());
        assertEquals("150", input.getText().toString());
        assertTrue(save.isEnabled());
        save.performClick();
        deliver(add, editorStarted, editor);
        assertTrue(texts(root(add)).contains("在價格低於$150時通知我"));
    }

    /**
     * The reached rule: an alarm is reached when the offer it watches asks no more than the wanted
     * price, and the notify mode picks that offer (the product's cheapest, or this store's).
     * Changed in the detail's wanted-price panel, the alarm leaves the reached tab.
     */
    @Test
    public void reachedTabFollowsTheNotifyMode() {
        startLoggedIn();
        addAlarm(BOTTLE, KUAIGOU, "1000", true, null);
        AlarmClockFragment tab = openAlarmTab();
        tab.reachButton.performClick();
        waitForTexts(tab.getView(), "共1筆商品", "蝦買購物 $840 到價了！");

        LowPriceAlarmClockDetail detail = openDetail(tab, 0);
        assertTrue(texts(root(detail)).containsAll(Arrays.asList("目前同商品最低價", "$840", "已到價")));
        detail.findViewById(R.id.set_expect_price_view).performClick();
        Started started = next(detail, EditAlarmClockPrice.class);
        EditAlarmClockPrice editor = Robolectric.buildActivity(EditAlarmClockPrice.class, started.intent).setup().get();
        assertTrue(((ToggleButton) editor.findViewById(R.id.edit_alarm_clock_price_notification_check_1)).isChecked());
        ((EditText) editor.findViewById(R.id.edit_alarm_clock_price_input)).setText("1000");
        editor.findViewById(R.id.edit_alarm_clock_price_notification_check_view_2).performClick();
        editor.findViewById(R.id.other_close_save_button_save).performClick();
        waitUntil(editor::isFinishing);
        deliver(detail, started, editor);
        waitForTexts(root(detail), "收藏店家最低價", KUAIGOU, "$1,040", "還差$40");
        detail.findViewById(R.id.other_close_button_back1).performClick();
        deliver(main, detailStarted, detail);

        tab = main.mAlarmClockFragment;
        waitForTexts(tab.getView(), "共1筆商品", "距離期望價格還差$40 加油～好嗎？");
        tab.reachButton.performClick();
        waitForTexts(tab.getView(), "共0筆商品", "還沒有達到期望價格的商品");
    }

    /**
     * The product branch: a product's alarm has no notify mode to choose (any store counts), its
     * detail charts only the lowest price, and its row and detail open the product page.
     */
    @Test
    public void productAlarmHasNoNotifyModeAndChartsOnlyTheLowestPrice() {
        startLoggedIn();
        AddAlarmClock add = openAddAlarm(PRODUCT, "蝦買購物");
        EditAlarmClockPrice editor = openEditor(add);
        assertEquals(View.GONE, editor.findViewById(R.id.edit_alarm_clock_price_notification_view).getVisibility());
        ((EditText) editor.findViewById(R.id.edit_alarm_clock_price_input)).setText("800");
        editor.findViewById(R.id.other_close_save_button_save).performClick();
        deliver(add, editorStarted, editor);
        add.findViewById(R.id.add_alarm_clock_add_button).performClick();
        waitUntil(add::isFinishing);
        deliver(main, addStarted, add);

        AlarmClockFragment tab = openAlarmTab();
        waitForTexts(tab.getView(), "共1筆商品");
        assertTrue(texts(rows(tab).get(0)).containsAll(Arrays.asList(PRODUCT, "$840", "距離期望價格還差$40 加油～好嗎？")));
        rows(tab).get(0).findViewById(R.id.cell_collect_list_pd_topview).performClick();
        assertEquals("1014", next(main, ProductPage.class).intent.getStringExtra("getezpdid"));

        LowPriceAlarmClockDetail detail = openDetail(tab, 0);
        assertTrue(texts(root(detail)).containsAll(Arrays.asList("目前同商品最低價", "蝦買購物", "$840", "$800", "還差$40")));
        assertEquals(View.GONE, detail.findViewById(R.id.chart_added_price_view).getVisibility());
        LineChart chart = (LineChart) detail.findViewById(R.id.low_price_alarm_clock_detail_chart);
        detail.findViewById(R.id.low_price_alarm_clock_detail_a_month_button).performClick();
        for (LineDataSet set : chart.getData().getDataSets()) {
            assertEquals(set.getLabel(), set.getLabel().equals("您收藏的店家") ? 0 : 30, set.getYVals().size());
            // The lowest line ends at the lowest offer in stock, not at the $790 one that is out of stock.
            if (set.getLabel().equals("今日最低價")) assertEquals(840, set.getYVals().get(29).getVal(), 0);
        }
        detail.findViewById(R.id.low_price_alarm_clock_detail_top_view).performClick();
        assertEquals("1014", next(detail, ProductPage.class).intent.getStringExtra("getezpdid"));
    }

    // ------------------------------------------------------------------ steps

    /** Starts the app and logs a new member in. The device has no Chrome: links open in LinkoutPage. */
    private void startLoggedIn() {
        declareNoChrome();
        main = launch().get();
        registerMember();
        settle(300);
    }

    /** Searches kw through the search tab and EnterWord, and waits for the rows and the member's lists. */
    private SearchFragment search(String kw) {
        main.findViewById(R.id.ezmain_item_2).performClick();
        Started enter = next(main, EnterWord.class);
        EnterWord word = Robolectric.buildActivity(EnterWord.class, enter.intent).setup().get();
        ((EditText) word.findViewById(R.id.enter_word_edittext)).setText(kw);
        word.findViewById(R.id.enter_word_search_button).performClick();
        deliver(main, enter, word);
        final SearchFragment search = main.mSearchFragment;
        waitUntil(() -> search.isGetAlarmClockList && search.isGetCollectList
                && search.listView != null && search.listView.getChildCount() > 2);
        return search;
    }

    private Started addStarted;

    /** Opens AddAlarmClock from the menu of the search row showing name at store, and waits for its folders. */
    private AddAlarmClock openAddAlarm(String name, String store) {
        SearchFragment search = search(KW);
        row(search.listView, name, store).findViewById(R.id.cell_searchpage_linkout_moreButton).performClick();
        clickMenu(R.id.menu2);
        addStarted = next(main, AddAlarmClock.class);
        final AddAlarmClock add = Robolectric.buildActivity(AddAlarmClock.class, addStarted.intent).setup().get();
        waitUntil(() -> ((ViewGroup) add.findViewById(R.id.add_alarm_clock_collect_list)).getChildCount() > 0);
        return add;
    }

    private Started editorStarted;

    /** Opens the price editor from AddAlarmClock's 修改 button. */
    private EditAlarmClockPrice openEditor(AddAlarmClock add) {
        add.findViewById(R.id.add_alarm_clock_expect_edit_button).performClick();
        editorStarted = next(add, EditAlarmClockPrice.class);
        return Robolectric.buildActivity(EditAlarmClockPrice.class, editorStarted.intent).setup().get();
    }

    /**
     * Adds an alarm on the search row showing name at store: with the wanted price typed and the
     * notify mode chosen in the price editor (typed null keeps the suggested price and mode), into
     * a new folder when one is named (else the first folder); then back on the search page.
     */
    private void addAlarm(String name, String store, String typed, boolean allStores, String newFolder) {
        final AddAlarmClock add = openAddAlarm(name, store);
        if (newFolder != null) {
            ViewGroup folders = (ViewGroup) add.findViewById(R.id.add_alarm_clock_collect_list);
            folders.getChildAt(folders.getChildCount() - 1).performClick();
            Started started = next(add, AddCollectGroup.class);
            AddCollectGroup group = Robolectric.buildActivity(AddCollectGroup.class, started.intent).setup().get();
            ((EditText) group.findViewById(R.id.add_collect_group_editText)).setText(newFolder);
            group.findViewById(R.id.other_close_save_button_save).performClick();
            waitUntil(group::isFinishing);
            deliver(add, started, group);
            waitForTexts(add.findViewById(R.id.add_alarm_clock_collect_list), newFolder);
        }
        if (typed != null) {
            EditAlarmClockPrice editor = openEditor(add);
            ((EditText) editor.findViewById(R.id.edit_alarm_clock_price_input)).setText(typed);
            editor.findViewById(allStores ? R.id.edit_alarm_clock_price_notification_check_view_1
                    : R.id.edit_alarm_clock_price_notification_check_view_2).performClick();
            editor.findViewById(R.id.other_close_save_button_save).performClick();
            deliver(add, editorStarted, editor);
        }
        add.findViewById(R.id.add_alarm_clock_add_button).performClick();
        waitUntil(add::isFinishing);
        deliver(main, addStarted, add);
    }

    /** Opens the alarm tab from the bottom bar and waits for its list. */
    private AlarmClockFragment openAlarmTab() {
        main.findViewById(R.id.ezmain_item_3).performClick();
        return waitForAlarmTab();
    }

    /** The alarm tab once it has rendered its data. */
    private AlarmClockFragment waitForAlarmTab() {
        waitUntil(() -> main.mAlarmClockFragment != null && main.mAlarmClockFragment.getView() != null
                && main.mAlarmClockFragment.dataMode != 0);
        settle(100);
        return main.mAlarmClockFragment;
    }

    /** The product rows of the alarm list. */
    private static List<View> rows(AlarmClockFragment tab) {
        ViewGroup list = (ViewGroup) tab.getView().findViewById(R.id.low_price_alarm_clock_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.cell_collect_list_pd_pname) != null) rows.add(list.getChildAt(i));
        return rows;
    }

    private Started detailStarted;

    /** Opens the alarm detail of the row at index through its 價格走勢 button. */
    private LowPriceAlarmClockDetail openDetail(AlarmClockFragment tab, int index) {
        rows(tab).get(index).findViewById(R.id.cell_collect_list_pd_detial).performClick();
        return startDetail();
    }

    /** The alarm detail the main screen started, once its chart is drawn. */
    private LowPriceAlarmClockDetail startDetail() {
        detailStarted = next(main, LowPriceAlarmClockDetail.class);
        final LowPriceAlarmClockDetail detail = Robolectric.buildActivity(LowPriceAlarmClockDetail.class, detailStarted.intent).setup().get();
        final LineChart chart = (LineChart) detail.findViewById(R.id.low_price_alarm_clock_detail_chart);
        waitUntil(() -> chart.getData() != null);
        return detail;
    }

    /** The chart shows points days of the lowest price and of the store, and the wanted price on each. */
    private static void assertRange(LineChart chart, int points, int wanted) {
        assertEquals(points, chart.getData().getXVals().size());
        List<String> labels = new ArrayList<>();
        for (LineDataSet set : chart.getData().getDataSets()) {
            labels.add(set.getLabel());
            assertEquals(set.getLabel(), points, set.getYVals().size());
            if (set.getLabel().equals("期望價格"))
                for (Entry e : set.getYVals()) assertEquals(wanted, e.getVal(), 0);
        }
        assertTrue(labels.toString(), labels.containsAll(Arrays.asList("期望價格", "今日最低價", "您收藏的店家")));
    }

    /** Waits until the texts under view include all of the given ones. */
    private static void waitForTexts(final View view, final String... wanted) {
        try {
            waitUntil(() -> texts(view).containsAll(Arrays.asList(wanted)));
        } catch (AssertionError e) {
            throw new AssertionError("waited for " + Arrays.toString(wanted) + " in " + texts(view));
        }
    }

    /** Waits for the activity to show a view with the id. */
    private static View waitForView(final Activity activity, final int id) {
        waitUntil(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    /** Clicks the view under root showing exactly text. */
    private static void clickText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (texts(g.getChildAt(i)).contains(text)) {
                    clickText(g.getChildAt(i), text);
                    return;
                }
            }
        }
        throw new AssertionError("no " + text + " in " + texts(root));
    }

    /** Answers the shown dialog asking message with its positive button. */
    private static void confirm(String message) {
        answer(message, android.R.id.button1);
    }

    /** Answers the shown dialog asking message with its negative button. */
    private static void cancel(String message) {
        answer(message, android.R.id.button2);
    }

    private static void answer(String message, int button) {
        settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(message));
        dialog.findViewById(button).performClick();
        settle(100);
    }

    private static void clickMenu(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(id);
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    /** The child of list whose texts include all of the given texts. */
    private static View row(ViewGroup list, String... wanted) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = texts(list.getChildAt(i));
            if (t.containsAll(Arrays.asList(wanted))) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + Arrays.toString(wanted) + " in " + texts(list));
    }

    /** An activity started for a result, with its request code. */
    static final class Started {
        final Intent intent;
        final int requestCode;

        Started(Intent intent, int requestCode) {
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** The next activity of the given class that from started for a result (others started before it are passed over). */
    private static Started next(Activity from, Class<?> cls) {
        ShadowActivity shadow = Shadows.shadowOf(from);
        for (ShadowActivity.IntentForResult i; (i = shadow.getNextStartedActivityForResult()) != null; ) {
            if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(cls.getName()))
                return new Started(i.intent, i.requestCode);
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /** Hands the result the finished activity set back to the one that started it, as Android does. */
    private static void deliver(Activity to, Started started, Activity finished) {
        assertTrue(finished.getClass().getSimpleName() + " did not finish", finished.isFinishing());
        ResultAtFinish r = (ResultAtFinish) Shadow.extract(finished);
        Shadows.shadowOf(to).callOnActivityResult(started.requestCode, r.code, r.data);
        settle(100);
    }

    /**
     * Android takes an activity's result when finish() is called; a later setResult has no effect.
     * Robolectric keeps the last one set, so the result is recorded here at the first finish().
     */
    @Implements(Activity.class)
    public static class ResultAtFinish extends ShadowActivity {
        boolean finished;
        int code;
        Intent data;

        @Implementation
        protected void finish() {
            if (!finished) {
                finished = true;
                code = getResultCode();
                data = getResultIntent();
            }
            super.finish();
        }
    }
}
