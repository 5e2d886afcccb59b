/*
 * Drives the collect tab, its folders and the folder pickers through the app's real screens,
 * starting each test from a fresh launch and a newly registered member. A screen opened for a
 * result is taken from the starting activity's shadow by started() and built separately with
 * Robolectric. When its result matters, handBack() delivers that result to the screen that started
 * it. Items reach folders mostly through the search results' row menu: collectIntoNewFolder() for
 * the first item, then collectRow() for later ones, which go into the folder used last.
 * waitIdle(), waitGrid() and waitUntil() run the main looper until progress dialogs close or the
 * grid matches the folder data.
 */
package ez.ezprice2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ez.ezprice2.alarmclock.AddAlarmClock;
import ez.ezprice2.alarmclock.EditAlarmClockPrice;
import ez.ezprice2.alarmclock.LowPriceAlarmClockDetail;
import ez.ezprice2.collect.AddCollectGroup;
import ez.ezprice2.collect.EZCollectConnection;
import ez.ezprice2.collect.EditCollectGroup;
import ez.ezprice2.collect.MoveCollect;
import ez.ezprice2.collect.SelectCollectGroup;
import ez.ezprice2.enterword.EnterWord;
import ez.ezprice2.ezbottomview.EZModifyBottomView;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.linkout.LinkoutPage;
import ez.ezprice2.newmain.CollectFragment;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.newmain.collect.CollectListFragment;
import ez.ezprice2.productpage.ProductPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 15 to 19 (collect tab, folders, folder contents, selection, picking a folder) from the
 * app's start against the backend stand-in, and the rules they rest on. Items get into folders as a
 * person puts them there: from the search results' row menu (the 180 limit's first 178 through the
 * picker's own connection calls).
 */
public class CollectJobsTest extends AppTestBase {

    // Search results for 吸塵器: rows 0-2 are products, the rest store listings.
    private static final String PANASONIC = "Panasonic 國際牌 手持無線吸塵器 MC-SB30J";
    private static final String XIAOMI = "小米 米家無線吸塵器 G10";
    /**
     * Row 2 is the last item collected in several tests, so the bottom bar's 更改 picker shows it in
     * its header.
     */
    private static final String DYSON = "Dyson V12 Detect Slim 無線吸塵器";
    private static final String MITE_HEAD = "吸塵器 床墊除蟎吸頭 通用款";
    /**
     * The toast both MoveCollect and SelectCollectGroup show when the chosen folder is the one the
     * item is already in.
     */
    private static final String SAME_FOLDER = "這筆收藏已經在這個資料夾內，請選擇其他資料夾。";

    /**
     * The activity launched by startLoggedIn() for the current test. Its fragment fields change as
     * tabs are rebuilt, so the helpers read them through main each time instead of keeping them.
     */
    private EZMainActivity main;

    /** This host has no Chrome: binding its Custom Tabs service fails, as on a phone without it. */
    @Before
    public void noChrome() {
        declareNoChrome();
    }

    /** Background requests still queued end before the next test starts its app. */
    @After
    public void drainRequests() {
        drainTasks();
    }

    // ------------------------------------------------------------------------------- jobs

    /** Job 15: the collect tab shows each folder with its count and thumbnails; a folder is deleted. */
    @Test
    public void collectTabShowsFoldersWithCountsAndThumbnailsAndDeletesOne() {
        startLoggedIn();
        search("吸塵器");
        // Row 0 goes into a new folder 掃地, and row 1 follows into 掃地 as the folder used last, so
        // both 掃地 and 全部商品 count 2.
        collectIntoNewFolder(0, "掃地");
        collectRow(1);

        openCollectTab();
        Map<String, View> cells = cells();
        // The grid lists 全部商品 and 比價清單 first, then the member's own folders.
        assertEquals(Arrays.asList("全部商品", "比價清單", "掃地"), new ArrayList<>(cells.keySet()));
        assertEquals("2", count(cells.get("全部商品")));
        assertEquals("0", count(cells.get("比價清單")));
        assertEquals("2", count(cells.get("掃地")));
        final View folder = cells.get("掃地");
        // Two items give two thumbnails: slots 1 and 2 get drawables as their images load, while
        // slot 3 stays empty.
        waitUntil(() -> thumb(folder, R.id.cell_collect_tablerow_pdimage1) != null
                && thumb(folder, R.id.cell_collect_tablerow_pdimage2) != null);
        assertNull(thumb(folder, R.id.cell_collect_tablerow_pdimage3));

        // The cell's more button opens a popup whose menu1 deletes the folder; its dialog warns
        // that the folder's items go with it.
        folder.findViewById(R.id.cell_collect_tablerow_more).performClick();
        popup(R.id.menu1);
        confirm("您確定要刪除此清單嗎？所收藏的商品也會一併刪除");
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        // The grid is checked only after folderData shrinks to the two fixed folders. 全部商品 drops
        // to 0 because 掃地's two items were deleted with it.
        waitUntil(() -> main.mCollectFragment.folderData.length() == 2);
        waitGrid();
        cells = cells();
        assertEquals(Arrays.asList("全部商品", "比價清單"), new ArrayList<>(cells.keySet()));
        assertEquals("0", count(cells.get("全部商品")));

        // a reply with no folders at all shows an empty grid
        main.mCollectFragment.folderData = new JSONObject();
        main.mCollectFragment.initView();
        assertEquals(0, grid().getCount());
    }

    /** Job 16: a folder is added from the collect tab, then renamed from its own page. */
    @Test
    public void addsAFolderAndRenamesIt() {
        startLoggedIn();
        openCollectTab();
        main.findViewById(R.id.actionbar_collect_add_group).performClick();
        // The add button starts AddCollectGroup for a result, and the test builds that screen from
        // the recorded intent.
        ShadowActivity.IntentForResult add = started(main);
        AddCollectGroup adding = Robolectric.buildActivity(AddCollectGroup.class, add.intent).setup().get();
        Button save = (Button) adding.findViewById(R.id.other_close_save_button_save);
        // Save stays disabled while the name field is empty and turns on once text is typed.
        assertFalse(save.isEnabled());
        ((EditText) adding.findViewById(R.id.add_collect_group_editText)).setText("露營");
        assertTrue(save.isEnabled());
        save.performClick();
        handBack(adding, add, main);
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        waitGrid();
        // The new folder appears in the grid with a count of 0.
        assertEquals("0", count(cells().get("露營")));

        openFolder("露營");
        assertEquals("露營", title());
        // menu2 on the folder page starts EditCollectGroup, which opens with the current name
        // filled in.
        listMenu(R.id.menu2);
        ShadowActivity.IntentForResult rename = started(main);
        EditCollectGroup editing = Robolectric.buildActivity(EditCollectGroup.class, rename.intent).setup().get();
        EditText name = (EditText) editing.findViewById(R.id.edit_collect_group_editText);
        assertEquals("露營", name.getText().toString());
        name.setText("露營裝備");
        editing.findViewById(R.id.other_close_save_button_save).performClick();
        handBack(editing, rename, main);
        // The rename updates the title in place; the folder page stays open.
        waitIdle();
        assertEquals("露營裝備", title());
        // The open folder goes on by its new name.
        listMenu(R.id.menu2);
        // Opening rename again passes the new name in the lin extra, so the page kept the new name
        // and not the old one.
        assertEquals("露營裝備", started(main).intent.getStringExtra("lin"));

        // Back leaves the folder page for the grid, which now lists the renamed folder.
        main.findViewById(R.id.actionbar_collect_list_normal_button_back).performClick();
        waitGrid();
        assertEquals(Arrays.asList("全部商品", "比價清單", "露營裝備"), new ArrayList<>(cells().keySet()));
    }

    /**
     * Job 17: a folder's all and alarm tabs; an item opens its store page or product page, its
     * detail opens the alarm detail, and its wanted price is changed from the row.
     */
    @Test
    public void folderShowsAllAndAlarmTabsAndOpensItsItems() {
        startLoggedIn();
        search("吸塵器");
        collectIntoNewFolder(0, "清潔");
        // Row 0 (PANASONIC, a product) goes into a new folder 清潔, and row 3 (MITE_HEAD, a store
        // listing) follows into it.
        collectRow(3);
        // menu2 on row 0 opens EditAlarmClockPrice, where a wanted price of 3000 is saved for
        // PANASONIC.
        rowMenu(0, R.id.menu2);
        ShadowActivity.IntentForResult alarm = started(main);
        EditAlarmClockPrice pricing = Robolectric.buildActivity(EditAlarmClockPrice.class, alarm.intent).setup().get();
        ((EditText) pricing.findViewById(R.id.edit_alarm_clock_price_input)).setText("3000");
        pricing.findViewById(R.id.other_close_save_button_save).performClick();
        handBack(pricing, alarm, main);

        openCollectTab();
        openFolder("清潔");
        List<String> all = texts(main.mCollectListFragment.list);
        assertTrue(all.toString(), all.contains("共2筆收藏"));
        // PANASONIC sells at $3,790, so a wanted 3000 leaves 3790 - 3000 = 790 to go. MITE_HEAD
        // has no alarm and shows the not-set text.
        assertTrue(all.toString(), all.containsAll(Arrays.asList(PANASONIC, MITE_HEAD, "尚未設定降價鬧鐘", "距離期望價格還差$790 加油～好嗎？")));
        // The alarm tab lists only items with a wanted price, so it counts 1 and leaves out
        // MITE_HEAD.
        main.mCollectListFragment.alarmClockButton.performClick();
        List<String> alarms = texts(main.mCollectListFragment.list);
        assertTrue(alarms.toString(), alarms.contains("共1筆收藏") && alarms.contains(PANASONIC));
        assertFalse(alarms.toString(), alarms.contains(MITE_HEAD));
        // The all tab comes back, so both rows are in the list for the clicks below.
        main.mCollectListFragment.allButton.performClick();

        // A store listing's top view opens LinkoutPage with that store's url.
        row(MITE_HEAD).findViewById(R.id.cell_collect_list_pd_topview).performClick();
        ShadowActivity.IntentForResult store = started(main);
        assertEquals(LinkoutPage.class.getName(), store.intent.getComponent().getClassName());
        assertEquals("https://www.jiadian.example/item/7720060001", store.intent.getStringExtra("url"));
        // A product's top view opens ProductPage instead, with its product id in getezpdid.
        row(PANASONIC).findViewById(R.id.cell_collect_list_pd_topview).performClick();
        ShadowActivity.IntentForResult product = started(main);
        assertEquals(ProductPage.class.getName(), product.intent.getComponent().getClassName());
        assertEquals("1009", product.intent.getStringExtra("getezpdid"));

        row(PANASONIC).findViewById(R.id.cell_collect_list_pd_detial).performClick();
        ShadowActivity.IntentForResult detail = started(main);
        // The detail page loads by its own request and shows the item's name once that request
        // answers.
        final LowPriceAlarmClockDetail detailPage = Robolectric.buildActivity(LowPriceAlarmClockDetail.class, detail.intent).setup().get();
        waitUntil(() -> texts(root(detailPage)).contains(PANASONIC));

        row(PANASONIC).findViewById(R.id.cell_collect_list_pd_bottomview).performClick();
        ShadowActivity.IntentForResult wanted = started(main);
        EditAlarmClockPrice repricing = Robolectric.buildActivity(EditAlarmClockPrice.class, wanted.intent).setup().get();
        // The row passes the current wanted price in twa, so the editor starts from 3000.
        assertEquals("3000", wanted.intent.getStringExtra("twa"));
        ((EditText) repricing.findViewById(R.id.edit_alarm_clock_price_input)).setText("3500");
        repricing.findViewById(R.id.other_close_save_button_save).performClick();
        handBack(repricing, wanted, main);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        waitIdle();
        // EditAlarmClockPrice sets its result again after finish(): a phone returns the code set
        // before (99, the folder reloads in place), this host the later one (the tab is rebuilt).
        if (main.mCollectListFragment == null) {
            waitGrid();
            openFolder("清潔");
        }
        all = texts(main.mCollectListFragment.list);
        // With 3500 wanted, the gap is 3790 - 3500 = 290.
        assertTrue(all.toString(), all.contains("距離期望價格還差$290 加油～好嗎？"));
    }

    /** Job 18: items are selected, moved to another folder, deleted, and the rest deleted at once. */
    @Test
    public void selectedItemsAreMovedAndDeletedAndTheRestDeletedAtOnce() {
        startLoggedIn();
        search("吸塵器");
        collectIntoNewFolder(0, "掃地");
        collectRow(1);
        collectRow(2);
        // Rows 1 to 3 follow row 0 into 掃地, so it holds four items.
        collectRow(3);
        openCollectTab();
        openFolder("掃地");
        assertTrue(texts(main.mCollectListFragment.list).contains("共4筆收藏"));
        // The all tab is shown, so each row can be found by name.
        main.mCollectListFragment.allButton.performClick();

        // A long click starts selection with that row picked. After that a plain click adds
        // another row, and the action bar counts the rows picked.
        row(PANASONIC).findViewById(R.id.cell_collect_list_pd_topview).performLongClick();
        assertEquals("已選取1筆", title(R.id.actionbar_collect_list_delete_title));
        row(XIAOMI).findViewById(R.id.cell_collect_list_pd_topview).performClick();
        assertEquals("已選取2筆", title(R.id.actionbar_collect_list_delete_title));
        main.button_move.performClick();
        ShadowActivity.IntentForResult move = started(main);
        final MoveCollect moving = Robolectric.buildActivity(MoveCollect.class, move.intent).setup().get();
        // The move picker's folder list arrives by request; its two rows are 比價清單 and 掃地.
        waitUntil(() -> moving.list != null && moving.list.getChildCount() == 2);
        assertEquals(Arrays.asList("比價清單", "0", "掃地", "4"), texts(moving.list));
        // Row 1 is 掃地 with four items, so all three of its thumbnail slots load.
        thumbsLoaded(moving.list.getChildAt(1));
        // Row 0 is 比價清單. Picking it finishes the picker, and the folder page then asks to confirm
        // moving the two picked items.
        moving.list.getChildAt(0).performClick();
        handBack(moving, move, main);
        confirm("確定要將2筆商品移動『比價清單』嗎？");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        List<String> rows = texts(main.mCollectListFragment.list);
        // Four items minus the two moved leaves DYSON and MITE_HEAD in 掃地.
        assertTrue(rows.toString(), rows.contains("共2筆收藏") && rows.contains(DYSON) && !rows.contains(PANASONIC));

        // A long click on the bottom view also starts selection, here with DYSON alone.
        row(DYSON).findViewById(R.id.cell_collect_list_pd_bottomview).performLongClick();
        main.button_delete.performClick();
        confirm("您確定要刪除您選取的1樣商品嗎?");
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        rows = texts(main.mCollectListFragment.list);
        assertTrue(rows.toString(), rows.contains("共1筆收藏") && rows.contains(MITE_HEAD) && !rows.contains(DYSON));

        // menu1 of the folder's more menu deletes every item left, leaving an empty list and the
        // no-data text.
        listMenu(R.id.menu1);
        confirm("您確定要刪除全部商品嗎?");
        assertTrue(texts(main.mCollectListFragment.list).isEmpty());
        assertTrue(texts(main.mCollectListFragment.getView()).contains(main.getString(R.string.noData_collect_description)));

        main.findViewById(R.id.actionbar_collect_list_normal_button_back).performClick();
        waitGrid();
        Map<String, View> cells = cells();
        // The two moved items still count in 全部商品 and 比價清單, while 掃地 is empty.
        assertEquals("2", count(cells.get("全部商品")));
        assertEquals("2", count(cells.get("比價清單")));
        assertEquals("0", count(cells.get("掃地")));
    }

    /**
     * Job 19: collecting from the search results into a new folder made in SelectCollectGroup, then
     * changing the folder from the bottom bar.
     */
    @Test
    public void collectsIntoANewFolderAndChangesItFromTheBottomBar() {
        startLoggedIn();
        search("吸塵器");
        // With no folder used yet, menu1 opens SelectCollectGroup instead of collecting at once.
        rowMenu(0, R.id.menu1);
        ShadowActivity.IntentForResult pick = started(main);
        SelectCollectGroup picker = picker(pick);
        // The picker heads its list with the item being collected and its price, then lists each
        // folder with its count, and ends with 建立新的清單.
        assertEquals(Arrays.asList(PANASONIC, "$3,790", "比價清單", "0", "建立新的清單"), texts(picker.list));
        newFolder(picker, "掃地");
        handBack(picker, pick, main);
        // The bottom bar names the folder the item went into and offers 更改 to change it.
        assertEquals(Arrays.asList("商品已經加入\"掃地\"清單", "更改"), bar());
        collectRow(1);
        // Rows 1 and 2 go straight into 掃地 as the folder used last, and the bar keeps naming it.
        collectRow(2);
        assertEquals(Arrays.asList("商品已經加入\"掃地\"清單", "更改"), bar());

        change();
        ShadowActivity.IntentForResult moveTo = started(main);
        SelectCollectGroup mover = picker(moveTo);
        // 更改 acts on the item collected last, DYSON from row 2, and 掃地 now holds three items.
        assertEquals(Arrays.asList(DYSON, "$22,000", "比價清單", "0", "掃地", "3", "建立新的清單"), texts(mover.list));
        thumbsLoaded(folderRow(mover, "掃地"));
        // Picking 比價清單 moves DYSON there, so 掃地 drops to 2 and 比價清單 rises to 1.
        folderRow(mover, "比價清單").performClick();
        handBack(mover, moveTo, main);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("商品已經加入\"比價清單\"清單", "更改"), bar());

        openCollectTab();
        Map<String, View> cells = cells();
        assertEquals("1", count(cells.get("比價清單")));
        assertEquals("2", count(cells.get("掃地")));
    }

    // ------------------------------------------------------------------------------- rules

    /** The 180th item is still collected; the 181st is refused with a message and never sent. */
    @Test
    public void collectingStopsAt180Items() throws Exception {
        startLoggedIn();
        search("吸塵器");
        rowMenu(0, R.id.menu1);
        ShadowActivity.IntentForResult pick = started(main);
        SelectCollectGroup picker = picker(pick);
        // 178 items into 比價清單, sent as the picker sends a collect into a folder.
        String compare = picker.folderData.getJSONObject("k0").getString("id");
        // Each item gets its own tid, "90" plus its index, from 900 to 90177.
        for (int i = 0; i < 178; i++) {
            JSONObject item = new JSONObject().put("tid", "90" + i).put("tty", "P").put("tna", "item " + i)
                    .put("tpr", "100").put("tim", "").put("tst", "").put("lin", "比價清單").put("lid", compare);
            new EZCollectConnection(picker, item, 6007, 2, 1, 0, 0, true).sendRequest();
        }
        // The 178 requests answer before the picker goes on.
        waitIdle();
        // The picked row 0 goes into the new folder, making 178 + 1 = 179 items.
        newFolder(picker, "滿了");
        handBack(picker, pick, main);
        // The search tab's collectCount must read 179 before the next collect, so each count below
        // is checked at a known point.
        waitUntil(() -> main.mSearchFragment.collectCount == 179);
        // Row 1 makes 180 and is still collected. Row 2 would be the 181st, so it gets the limit
        // toast instead.
        collectRow(1);
        waitUntil(() -> main.mSearchFragment.collectCount == 180);
        collectRow(2);
        assertEquals("收藏已達上限180筆", ShadowToast.getTextOfLatestToast());

        openCollectTab();
        Map<String, View> cells = cells();
        // All 180 items are counted, but 滿了 holds only rows 0 and 1, so row 2 was never added.
        assertEquals("180", count(cells.get("全部商品")));
        assertEquals("2", count(cells.get("滿了")));
    }

    /**
     * Moving an item into the folder it is in is refused, from the bottom bar and from the folder's
     * move button; from the bar it can go into a folder made there.
     */
    @Test
    public void aMoveIntoTheItemsOwnFolderIsRefused() {
        startLoggedIn();
        search("吸塵器");
        collectIntoNewFolder(0, "掃地");
        change();
        ShadowActivity.IntentForResult moveTo = started(main);
        SelectCollectGroup mover = picker(moveTo);
        // 掃地 already holds the item, so the picker shows the refusal toast and stays open.
        folderRow(mover, "掃地").performClick();
        assertEquals(SAME_FOLDER, ShadowToast.getTextOfLatestToast());
        assertFalse(mover.isFinishing());
        // A folder made from this same picker is accepted, and the item moves into 露營.
        newFolder(mover, "露營");
        handBack(mover, moveTo, main);
        assertEquals(Arrays.asList("商品已經加入\"露營\"清單", "更改"), bar());

        openCollectTab();
        // 掃地 is empty after the move.
        assertEquals("0", count(cells().get("掃地")));
        openFolder("露營");
        row(PANASONIC).findViewById(R.id.cell_collect_list_pd_topview).performLongClick();
        main.button_move.performClick();
        final MoveCollect moving = Robolectric.buildActivity(MoveCollect.class, started(main).intent).setup().get();
        // The move picker shows three folders. The third row is expected to be 露營, where the item
        // now is, so clicking it must be refused as on the bar.
        waitUntil(() -> moving.list != null && moving.list.getChildCount() == 3);
        moving.list.getChildAt(2).performClick();
        assertEquals(SAME_FOLDER, ShadowToast.getTextOfLatestToast());
        assertFalse(moving.isFinishing());
    }

    /**
     * 全部商品 holds every folder's items and 比價清單 is always there: neither can be deleted or
     * renamed, 全部商品 offers no move, and deleting from 全部商品 takes the item out of its own folder.
     */
    @Test
    public void theAllItemsAndCompareFoldersStay() {
        startLoggedIn();
        search("吸塵器");
        collectIntoNewFolder(0, "掃地");
        collectRow(1);
        // 更改 moves XIAOMI, the item collected last, into 比價清單, leaving PANASONIC alone in 掃地.
        change();
        ShadowActivity.IntentForResult moveTo = started(main);
        SelectCollectGroup mover = picker(moveTo);
        folderRow(mover, "比價清單").performClick();
        handBack(mover, moveTo, main);

        openCollectTab();
        Map<String, View> cells = cells();
        // The more button is INVISIBLE (hidden but still taking its space) on the two fixed
        // folders, and VISIBLE on the member's own folder.
        assertEquals(View.INVISIBLE, cells.get("全部商品").findViewById(R.id.cell_collect_tablerow_more).getVisibility());
        assertEquals(View.INVISIBLE, cells.get("比價清單").findViewById(R.id.cell_collect_tablerow_more).getVisibility());
        assertEquals(View.VISIBLE, cells.get("掃地").findViewById(R.id.cell_collect_tablerow_more).getVisibility());

        openFolder("比價清單");
        // 比價清單's more menu offers only 選取刪除: no rename and no folder delete.
        assertEquals(Arrays.asList("選取刪除"), listMenuTitles());
        main.findViewById(R.id.actionbar_collect_list_normal_button_back).performClick();
        waitGrid();

        openFolder("全部商品");
        List<String> rows = texts(main.mCollectListFragment.list);
        assertTrue(rows.toString(), rows.contains("共2筆收藏") && rows.contains(PANASONIC) && rows.contains(XIAOMI));
        assertEquals(Arrays.asList("選取刪除"), listMenuTitles());
        // Selection started from 全部商品 hides the move button entirely (GONE).
        listMenu(R.id.menu1);
        assertEquals(View.GONE, main.button_move.getVisibility());
        // menu1 already started selection, so a plain click picks the row.
        row(PANASONIC).findViewById(R.id.cell_collect_list_pd_topview).performClick();
        main.button_delete.performClick();
        confirm("您確定要刪除您選取的1樣商品嗎?");
        main.findViewById(R.id.actionbar_collect_list_normal_button_back).performClick();
        waitGrid();
        cells = cells();
        // Deleting PANASONIC from 全部商品 also empties 掃地, and XIAOMI stays in 比價清單.
        assertEquals("1", count(cells.get("全部商品")));
        assertEquals("0", count(cells.get("掃地")));
        assertEquals("1", count(cells.get("比價清單")));
    }

    /**
     * A store listing whose alarm follows every store: once another store's price reaches the
     * wanted price, its row tells that store and price, and opens that store's page.
     */
    @Test
    public void aReachedAlarmShowsTheCheaperStoreAndOpensIt() {
        startLoggedIn();
        search("吸塵器");
        // Row 6 is a store listing of PANASONIC. It goes into 清潔 and then gets a wanted price of
        // 3800.
        collectIntoNewFolder(6, "清潔");
        rowMenu(6, R.id.menu2);
        ShadowActivity.IntentForResult alarm = started(main);
        EditAlarmClockPrice pricing = Robolectric.buildActivity(EditAlarmClockPrice.class, alarm.intent).setup().get();
        ((EditText) pricing.findViewById(R.id.edit_alarm_clock_price_input)).setText("3800");
        pricing.findViewById(R.id.other_close_save_button_save).performClick();
        handBack(pricing, alarm, main);

        openCollectTab();
        openFolder("清潔");
        View row = row(PANASONIC);
        // The listing itself costs $3,890, above 3800, but 家電急便 sells at $3,790, at or under it,
        // so the row reports that store as reached.
        assertEquals(Arrays.asList(PANASONIC, "$3,890", "雲端市集", "價格走勢", "家電急便 $3,790 到價了！"), texts(row));
        // The bottom view then opens 家電急便's page rather than the collected store's, and names the
        // shop in shopname.
        row.findViewById(R.id.cell_collect_list_pd_bottomview).performClick();
        ShadowActivity.IntentForResult store = started(main);
        assertEquals(LinkoutPage.class.getName(), store.intent.getComponent().getClassName());
        assertEquals("家電急便", store.intent.getStringExtra("shopname"));
        assertEquals("https://www.jiadian.example/item/7710090002", store.intent.getStringExtra("url"));
    }

    /**
     * The folder list of AddAlarmClock, like the two folder pickers, marks each of a folder's three
     * thumbnail slots as its own image loads.
     */
    @Test
    public void addAlarmClockFolderRowsMarkTheirOwnThumbnails() {
        startLoggedIn();
        search("吸塵器");
        collectIntoNewFolder(0, "掃地");
        collectRow(1);
        collectRow(2);
        // menu2 on row 3, which is not collected, opens AddAlarmClock, whose list shows the
        // member's folders.
        rowMenu(3, R.id.menu2);
        final AddAlarmClock adding = Robolectric.buildActivity(AddAlarmClock.class, started(main).intent).setup().get();
        final ViewGroup folders = (ViewGroup) adding.findViewById(R.id.add_alarm_clock_collect_list);
        waitUntil(() -> folders.getChildCount() > 0);
        // Rows are searched by folder name. 掃地 holds three items, so its three thumbnails are
        // checked and the test ends; reaching the loop's end fails the test.
        for (int i = 0; i < folders.getChildCount(); i++) {
            View row = folders.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.cell_selectcollectgroup_listname_textview);
            if (name != null && name.getText().toString().equals("掃地")) {
                thumbsLoaded(row);
                return;
            }
        }
        throw new AssertionError("no folder 掃地 in " + texts(folders));
    }

    /**
     * A name the server refuses (全部商品 is the all-items folder's) keeps the add and the rename
     * screens open with the error, and the folder keeps its name.
     */
    @Test
    public void aRefusedFolderNameKeepsTheScreenOpen() {
        startLoggedIn();
        openCollectTab();
        main.findViewById(R.id.actionbar_collect_add_group).performClick();
        ShadowActivity.IntentForResult add = started(main);
        AddCollectGroup adding = Robolectric.buildActivity(AddCollectGroup.class, add.intent).setup().get();
        EditText name = (EditText) adding.findViewById(R.id.add_collect_group_editText);
        // The server refuses 全部商品, so the add screen shows an error toast and stays open.
        name.setText("全部商品");
        adding.findViewById(R.id.other_close_save_button_save).performClick();
        waitIdle();
        assertEquals("新增出現錯誤", ShadowToast.getTextOfLatestToast());
        assertFalse(adding.isFinishing());
        // A different name on the same screen then saves it and closes it.
        name.setText("旅行");
        adding.findViewById(R.id.other_close_save_button_save).performClick();
        handBack(adding, add, main);
        waitGrid();

        openFolder("旅行");
        listMenu(R.id.menu2);
        EditCollectGroup editing = Robolectric.buildActivity(EditCollectGroup.class, started(main).intent).setup().get();
        ((EditText) editing.findViewById(R.id.edit_collect_group_editText)).setText("全部商品");
        editing.findViewById(R.id.other_close_save_button_save).performClick();
        waitIdle();
        assertEquals("新增出現錯誤", ShadowToast.getTextOfLatestToast());
        assertFalse(editing.isFinishing());
        // back1 leaves the rename screen without saving, so the folder page keeps 旅行.
        editing.findViewById(R.id.other_close_save_button_back1).performClick();
        assertEquals("旅行", title());
    }

    /**
     * Coming back from an item's page keeps the folder open when nothing changed; after a change
     * there the reload flag rebuilds the collect tab with the new counts, and is then cleared.
     */
    @Test
    public void returningFromAnItemReloadsTheTabOnlyAfterAChange() throws Exception {
        startLoggedIn();
        search("吸塵器");
        collectIntoNewFolder(0, "掃地");
        collectRow(1);
        openCollectTab();
        openFolder("掃地");
        // The open folder fragment is kept so it can be checked by identity after a return with no
        // change.
        CollectListFragment folder = main.mCollectListFragment;

        row(PANASONIC).findViewById(R.id.cell_collect_list_pd_topview).performClick();
        ShadowActivity.IntentForResult open = started(main);
        final ProductPage page = Robolectric.buildActivity(ProductPage.class, open.intent).setup().get();
        // The wait lasts until the product page has loaded its collect list, so the back press
        // meets a settled page.
        waitUntil(() -> page.isGetCollectList);
        page.findViewById(R.id.other_button_back).performClick();
        handBack(page, open, main);
        // Nothing changed on the product page, so the same folder fragment is still shown, with
        // its title.
        assertSame(folder, main.mCollectListFragment);
        assertEquals("掃地", title());

        row(PANASONIC).findViewById(R.id.cell_collect_list_pd_topview).performClick();
        open = started(main);
        final ProductPage again = Robolectric.buildActivity(ProductPage.class, open.intent).setup().get();
        waitUntil(() -> again.isGetCollectList && again.isGetAlarmClockList);
        // The item is collected, so this button removes it and sets EZMAIN_RELOAD_COLLECT in the
        // main screen's reload data.
        again.findViewById(R.id.product_page_collect_button).performClick();
        waitIdle();
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(new EZFunction().getEZMainReloadData(main).getBoolean("EZMAIN_RELOAD_COLLECT"));
        again.findViewById(R.id.other_button_back).performClick();
        handBack(again, open, main);
        // With the flag set, the return drops the folder fragment and rebuilds the collect tab.
        // There 掃地 counts 1, and the flag reads false again.
        assertNull(main.mCollectListFragment);
        waitGrid();
        assertEquals("1", count(cells().get("掃地")));
        assertFalse(new EZFunction().getEZMainReloadData(main).getBoolean("EZMAIN_RELOAD_COLLECT"));

        // The rebuilt tab is the only one left: after the folder is emptied, its counts are fresh.
        openFolder("掃地");
        listMenu(R.id.menu1);
        confirm("您確定要刪除全部商品嗎?");
        main.findViewById(R.id.actionbar_collect_list_normal_button_back).performClick();
        waitGrid();
        assertEquals("0", count(cells().get("全部商品")));
        assertEquals("0", count(cells().get("掃地")));
        // Counting CollectFragment instances in the fragment manager checks that the rebuild
        // replaced the old tab and did not add a second one.
        int tabs = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof CollectFragment) tabs++;
        assertEquals(1, tabs);
    }

    // ------------------------------------------------------------------------------- steps

    private void startLoggedIn() {
        // Each test launches its own main activity and lets start-up requests run for a second. It
        // then registers a new member through the login screen, which leaves that member logged
        // in.
        main = launch().get();
        settle(1000);
        registerMember();
    }

    /** The search tab: a keyword typed into EnterWord, and the results with their lists loaded. */
    private void search(String kw) {
        // ezmain_item_2 starts EnterWord for a result; handing that result to main opens the
        // search tab with the keyword.
        main.findViewById(R.id.ezmain_item_2).performClick();
        ShadowActivity.IntentForResult enter = started(main);
        EnterWord word = Robolectric.buildActivity(EnterWord.class, enter.intent).setup().get();
        ((EditText) word.findViewById(R.id.enter_word_edittext)).setText(kw);
        word.findViewById(R.id.enter_word_search_button).performClick();
        handBack(word, enter, main);
        // The wait ends when result rows with more buttons exist and both the collect and the
        // alarm lists are loaded, so row menus show what is collected.
        waitUntil(() -> main.mSearchFragment != null && main.mSearchFragment.mfragment_search != null
                && !views(main.mSearchFragment.mfragment_search, R.id.cell_searchpage_linkout_moreButton).isEmpty()
                && main.mSearchFragment.isGetCollectList && main.mSearchFragment.isGetAlarmClockList);
    }

    private void rowMenu(int row, int item) {
        waitUntil(() -> main.mSearchFragment.isGetCollectList && main.mSearchFragment.isGetAlarmClockList);
        // Takes the row-th more button in layout order, counting products and store listings
        // alike, and runs one item of the popup it opens.
        views(main.mSearchFragment.mfragment_search, R.id.cell_searchpage_linkout_moreButton).get(row).performClick();
        popup(item);
    }

    /** 加入收藏 on a result row, into the folder used last (within a day). */
    private void collectRow(int row) {
        rowMenu(row, R.id.menu1);
        // The collect request's progress dialog has closed by the time this returns.
        waitIdle();
    }

    /** 加入收藏 on a result row when no folder was used yet: SelectCollectGroup, 建立新的清單. */
    private void collectIntoNewFolder(int row, String name) {
        rowMenu(row, R.id.menu1);
        ShadowActivity.IntentForResult pick = started(main);
        SelectCollectGroup picker = picker(pick);
        newFolder(picker, name);
        handBack(picker, pick, main);
    }

    private SelectCollectGroup picker(ShadowActivity.IntentForResult pick) {
        // Builds the picker from its recorded intent and waits until its list has rows, since the
        // folder list arrives by request.
        final SelectCollectGroup picker = Robolectric.buildActivity(SelectCollectGroup.class, pick.intent).setup().get();
        waitUntil(() -> picker.list != null && picker.list.getChildCount() > 0);
        return picker;
    }

    /** The picker's last row, 建立新的清單, then AddCollectGroup with the name typed. */
    private void newFolder(SelectCollectGroup picker, String name) {
        // In the lists asserted above, the last row is 建立新的清單.
        picker.list.getChildAt(picker.list.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult add = started(picker);
        AddCollectGroup adding = Robolectric.buildActivity(AddCollectGroup.class, add.intent).setup().get();
        ((EditText) adding.findViewById(R.id.add_collect_group_editText)).setText(name);
        adding.findViewById(R.id.other_close_save_button_save).performClick();
        // AddCollectGroup's result goes to the picker, which then collects into the new folder and
        // finishes. Callers then hand the picker's result on to main.
        handBack(adding, add, picker);
    }

    private static View folderRow(SelectCollectGroup picker, String name) {
        for (int i = 0; i < picker.list.getChildCount(); i++) {
            // Rows without a name view, such as the item header, are skipped by the null check. A
            // missing folder fails with the list's texts.
            TextView t = (TextView) picker.list.getChildAt(i).findViewById(R.id.cell_selectcollectgroup_listname_textview);
            if (t != null && t.getText().toString().equals(name)) return picker.list.getChildAt(i);
        }
        throw new AssertionError("no folder " + name + " in " + texts(picker.list));
    }

    /** The bottom bar shown last. */
    /** A picker row's three thumbnails load, each marking its own slot as loaded. */
    private static void thumbsLoaded(final View row) {
        final int[] slots = {R.id.cell_selectcollectgroup_listname_pdimage1, R.id.cell_selectcollectgroup_listname_pdimage2,
                R.id.cell_selectcollectgroup_listname_pdimage3};
        // Waits until all three slots have a drawable, then checks each slot's background is a
        // ColorDrawable of colour 0, the mark that the slot's image has loaded.
        waitUntil(() -> thumb(row, slots[0]) != null && thumb(row, slots[1]) != null && thumb(row, slots[2]) != null);
        for (int slot : slots) {
            Drawable background = row.findViewById(slot).getBackground();
            assertTrue("slot background " + background, background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == 0);
        }
    }

    private EZModifyBottomView barView() {
        ViewGroup v = main.mSearchFragment.mfragment_search;
        // Scans the search layout from its last child backward, so the bar added most recently is
        // found; null when there is none.
        for (int i = v.getChildCount() - 1; i >= 0; i--)
            if (v.getChildAt(i) instanceof EZModifyBottomView) return (EZModifyBottomView) v.getChildAt(i);
        return null;
    }

    private List<String> bar() {
        EZModifyBottomView bar = barView();
        assertNotNull("no bottom bar", bar);
        return texts(bar);
    }

    /** 更改 on the bottom bar. */
    private void change() {
        EZModifyBottomView bar = barView();
        assertNotNull("no bottom bar", bar);
        // Child 1 is the 更改 button, which bar()'s texts list after the message.
        bar.getChildAt(1).performClick();
    }

    private void openCollectTab() {
        main.findViewById(R.id.ezmain_item_1).performClick();
        waitGrid();
    }

    private void waitGrid() {
        // Waits until the fragment has its data and the grid has one cell per entry in folderData,
        // then for any request still open.
        waitUntil(() -> main.mCollectFragment != null && main.mCollectFragment.isGetData
                && main.mCollectFragment.folderData != null && grid() != null
                && grid().getChildCount() == main.mCollectFragment.folderData.length());
        waitIdle();
    }

    private GridView grid() {
        // Null until the collect fragment has a view, so waitGrid can poll before the tab is
        // built.
        return main.mCollectFragment.getView() == null ? null
                : (GridView) main.mCollectFragment.getView().findViewById(R.id.collect_list);
    }

    /** The grid's folder cells by title, in order. */
    private Map<String, View> cells() {
        // LinkedHashMap keeps the grid's order for the order assertions. If two cells had the same
        // title, only the later one would be kept.
        Map<String, View> out = new LinkedHashMap<>();
        GridView grid = grid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            out.put(((TextView) cell.findViewById(R.id.cell_collect_tablerow_title)).getText().toString(), cell);
        }
        return out;
    }

    private static String count(View cell) {
        return ((TextView) cell.findViewById(R.id.cell_collect_tablerow_count_textview)).getText().toString();
    }

    private static Object thumb(View cell, int id) {
        // getDrawable() is null until the thumbnail has loaded, which the waits poll for.
        return ((ImageView) cell.findViewById(id)).getDrawable();
    }

    private void openFolder(String name) {
        cells().get(name).performClick();
        // The folder page's fragment and its view exist only after the click has been processed,
        // so the wait polls for both.
        waitUntil(() -> main.mCollectListFragment != null && main.mCollectListFragment.getView() != null);
        waitIdle();
    }

    /** The folder row showing the item's name. */
    private View row(String pname) {
        ViewGroup list = main.mCollectListFragment.list;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches on the pname text view. A missing row fails with the list's texts.
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.cell_collect_list_pd_pname);
            if (t != null && t.getText().toString().equals(pname)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + pname + " in " + texts(list));
    }

    private String title() {
        return title(R.id.actionbar_collect_list_normal_title);
    }

    private String title(int id) {
        // Reads a title by id from the action bar's custom view. The normal title and the
        // selection count have different ids.
        return ((TextView) main.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    /** The folder page's 更多 menu, and one of its items picked. */
    private void listMenu(int item) {
        main.findViewById(R.id.actionbar_collect_list_normal_button_more).performClick();
        popup(item);
    }

    private List<String> listMenuTitles() {
        main.findViewById(R.id.actionbar_collect_list_normal_button_more).performClick();
        // Opens the more menu, reads the titles of the latest popup, and dismisses it so no popup
        // stays open for later steps.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) out.add(popup.getMenu().getItem(i).getTitle().toString());
        popup.dismiss();
        return out;
    }

    private static void popup(int item) {
        // Runs the item on the popup opened last, as a tap on that item would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    /** The confirmation dialog shows the message; its positive button is pressed. */
    private static void confirm(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must show exactly this message before its positive button is pressed.
        // waitIdle then lets the request it starts answer.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle();
    }

    private static ShadowActivity.IntentForResult started(Activity from) {
        // Takes the next intent started for a result from the activity's shadow. Each call
        // consumes one, so each start is read once.
        ShadowActivity.IntentForResult next = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started", next);
        return next;
    }

    /** Waits until the screen finishes, then gives its result to the screen that started it. */
    private static void handBack(final Activity screen, ShadowActivity.IntentForResult request, Activity to) {
        // Waits until the started screen finishes, which may come after its request answers. Then
        // gives its result code and data to the starter's onActivityResult, since the two
        // activities were built separately.
        waitUntil(screen::isFinishing);
        Shadows.shadowOf(to).receiveResult(request.intent, Shadows.shadowOf(screen).getResultCode(),
                Shadows.shadowOf(screen).getResultIntent());
        waitIdle();
    }

    /** Until no progress dialog shows: the requests started have answered. */
    private static void waitIdle() {
        // Idling first lets a progress dialog posted by a click appear before the check. The wait
        // then ends once no progress dialog is showing.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof ProgressDialog && d.isShowing()) return false;
            return true;
        });
    }

    /**
     * Collects every view with the id in depth-first order, hidden ones included, unlike texts().
     */
    static List<View> views(View root, int id) {
        List<View> out = new ArrayList<>();
        find(root, id, out);
        return out;
    }

    private static void find(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), id, out);
    }
}
