/*
 * Drives the search screens under Robolectric, from the keyword through rows, row menus, the
 * filter panel, the product page, its sellers and the store page, then checks the rules these rest
 * on. Screens hand over the way the app does: next and nextAction pull the started intents from
 * the opener's shadow, open builds the target from that intent, and returnResult hands the
 * finished screen's result code and intent back to the opener. Loads run asynchronously, so
 * waitUntil polls flags the screens expose (isLoadData reaching N, isGetCollectList,
 * isGetAlarmClockList) or polls view state. No frame is drawn, so scroll listeners are fired by
 * hand and panel animations run by advancing the main looper.
 */
package ez.ezprice2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import ez.ezprice2.alarmclock.AddAlarmClock;
import ez.ezprice2.collect.SelectCollectGroup;
import ez.ezprice2.enterword.EnterWord;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.linkout.LinkoutPage;
import ez.ezprice2.linkoutscore.LinkoutScore;
import ez.ezprice2.linkoutscore.LinkoutScoreProblem;
import ez.ezprice2.linkoutscore.LinkoutScoreThx;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.newmain.SearchFragment;
import ez.ezprice2.productpage.EntityShopMap;
import ez.ezprice2.productpage.ProductList;
import ez.ezprice2.productpage.ProductPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 5 to 14: keyword search, sort, filter, the row menu, opening a row, the product page and
 * its sellers, a physical store, the link-out page and the link-out rating; then the rules they
 * rest on (paging, the filter panel's confirm and cancel, the collect and alarm state of rows, the
 * 24-hour last-folder rule, the link-out counter).
 */
public class SearchJobsTest extends AppTestBase {


    // ---------------------------------------------------------------- jobs

    /** Job 5: a keyword picked from EnterWord's suggestions gives the count and the rows; a scroll loads the next page. */
    @Test
    public void keywordSearchShowsCountAndRowsAndLoadsTheNextPageOnScroll() {
        // start declares the host has no Custom Tabs browser before launching, so rows open
        // LinkoutPage.
        final EZMainActivity main = start();
        main.findViewById(R.id.actionBar_goSearch).performClick();
        // next drops the intents queued before EnterWord's, so anything started earlier can no
        // longer be found.
        Intent ask = next(main, EnterWord.class);
        EnterWord enter = open(ask, EnterWord.class);
        ((EditText) enter.findViewById(R.id.enter_word_edittext)).setText("appl");
        final ViewGroup suggestions = enter.findViewById(R.id.enter_word_list);
        // Suggestions fill in asynchronously from the typed prefix; the list is read only once it
        // has a child.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return suggestions.getChildCount() > 0; }
        });
        // The first suggestion's texts must be exactly one entry, Apple.
        assertEquals("[Apple]", texts(suggestions.getChildAt(0)).toString());
        suggestions.getChildAt(0).performClick();
        // EnterWord must already be finishing; its result goes to the main screen as though it had
        // come back to it.
        returnResult(main, ask, enter);
        // firstPage returns the fragment only after the first page has rows and isLoadData is N.
        final SearchFragment s = firstPage(main);

        assertEquals(5002, main.nowSelectItem);
        assertEquals("Apple", main.goEnterWordTextView.getText().toString());
        // 21 results in all, but a page holds 20 rows, so one row is left for the next page.
        assertTrue(texts(s.listView).contains("共21筆搜尋結果"));
        assertEquals(20, rows(s).size());
        assertTrue(texts(rows(s).get(0)).contains("Apple AirPods Pro 2 USB-C"));

        // Scrolling to the end loads page 2, which holds the single remaining row: 20 + 1 = 21.
        scrollToEnd(s);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return rows(s).size() == 21; }
        });
        // Index 20 is the 21st row, the one page 2 brought.
        assertTrue(texts(rows(s).get(20)).contains("iPhone 15 Pro 9H鋼化玻璃保護貼 2入"));
    }

    /** Job 6: price high to low, low to high, and back to relevance. */
    @Test
    public void sortsByPriceBothWaysAndByRelevance() {
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");

        main.findViewById(R.id.searchpage_filter_htol).performClick();
        waitLoaded(s);
        List<Integer> high = prices(s);
        // The highest price comes first.
        assertEquals(40200, (int) high.get(0));
        // Each adjacent pair must not rise; starting at i = 1 means a list with one row passes
        // without a comparison.
        for (int i = 1; i < high.size(); i++) assertTrue(high.toString(), high.get(i - 1) >= high.get(i));

        main.findViewById(R.id.searchpage_filter_ltoh).performClick();
        waitLoaded(s);
        List<Integer> low = prices(s);
        // The lowest price, 199, comes first, and no adjacent pair may fall.
        assertEquals(199, (int) low.get(0));
        for (int i = 1; i < low.size(); i++) assertTrue(low.toString(), low.get(i - 1) <= low.get(i));

        main.findViewById(R.id.searchpage_filter_relate).performClick();
        waitLoaded(s);
        assertTrue(texts(rows(s).get(0)).contains("Apple AirPods Pro 2 USB-C"));
        // Going back to relevance reloads from page 1, so only 20 rows show even where earlier
        // sorts had loaded more.
        assertEquals(20, rows(s).size());
    }

    /** Job 7: price range, store, brand and category chosen in the panel and confirmed. */
    @Test
    public void filtersByPriceStoreBrandAndCategory() {
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");
        // The filter icon is read from the resource its background was inflated from: tune before
        // filtering, tuned after.
        assertEquals(R.drawable.tune, resId(main.filterImageButton.getBackground()));

        openFilter(main);
        ((EditText) main.findViewById(R.id.view_filter_lpEditText)).setText("20000");
        ((EditText) main.findViewById(R.id.view_filter_hpEditText)).setText("30000");
        // The labels end in an opening bracket and are matched by startsWith, so each must be the
        // start of an entry's text.
        choose(main, R.id.view_filter_store_content, R.id.store_list, "快購線上(", R.id.store_confirm);
        choose(main, R.id.view_filter_brand_content, R.id.brand_list, "Apple(", R.id.brand_confirm);
        choose(main, R.id.view_filter_cate_content, R.id.cate_list, "手機(", R.id.cate_confirm);
        // Each sub-panel's confirm writes its ticked entries into the panel's summary line.
        assertEquals("快購線上", text(main, R.id.view_filter_store_list));
        assertEquals("全部", text(main, R.id.view_filter_barnd_list));
        assertEquals("手機", text(main, R.id.view_filter_cate_list));

        main.findViewById(R.id.view_filter_confirm).performClick();
        animate();
        waitLoaded(s);

        // The header counts the applied conditions and the narrowed results: 4 conditions, 2
        // results.
        assertTrue(texts(s.listView).toString(), texts(s.listView).contains("已應用4個篩選條件，共2筆搜尋結果"));
        // Both remaining rows show $26,900, which lies between 20000 and 30000.
        for (View row : rows(s)) assertTrue(texts(row).contains("$26,900"));
        assertEquals(R.drawable.tuned, resId(main.filterImageButton.getBackground()));
        // Confirming takes the panel's views out of the screen, so its confirm button can no
        // longer be found.
        assertNull("the panel closed", main.findViewById(R.id.view_filter_confirm));
    }

    /** Job 8: collect (a folder picked the first time, the last folder then), uncollect. */
    @Test
    public void rowMenuCollectsIntoPickedThenLastFolderAndUncollects() {
        // A member is registered first, because collect and alarm ask logged-out users to log in.
        registerMember();
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");
        View product = row(s, "Apple AirPods Pro 2 USB-C", "比價");
        View listing = row(s, "Apple 原廠 20W USB-C 電源轉接器");
        // Menu titles follow the collect and alarm lists, so both lists must have loaded before
        // any menu is read.
        waitLists(s);
        assertEquals("[加入收藏, 加入降價鬧鐘, 分享]", titles(menu(product)).toString());

        // The first collect asks for a folder; collectByPicker picks the first folder there.
        collectByPicker(main, product);
        waitMenu(product, "取消收藏");

        pick(listing, "加入收藏");
        // Within the time window the last folder is reused; started drains the queue and reports
        // false when no picker was started.
        assertFalse("within 24 h no folder is asked", started(main, SelectCollectGroup.class));
        waitMenu(listing, "取消收藏");

        pick(listing, "取消收藏");
        waitMenu(listing, "加入收藏");
        // Uncollecting the listing leaves the product row collected.
        assertTrue(titles(menu(product)).contains("取消收藏"));
    }

    /** Job 8: a price alarm added from the row menu, then removed. */
    @Test
    public void rowMenuAddsAndRemovesAPriceAlarm() {
        registerMember();
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");
        View listing = row(s, "Apple 原廠 20W USB-C 電源轉接器");
        waitLists(s);

        // addAlarm picks the first folder in AddAlarmClock and returns the intent that started it.
        Intent add = addAlarm(main, listing);
        // The alarm screen receives 589 in its twa extra.
        assertEquals("589", add.getStringExtra("twa"));
        // Adding an alarm collects the row as well, so collect flips to its cancel title at the
        // same time as the alarm.
        waitMenu(listing, "取消收藏", "取消降價鬧鐘", "分享");

        pick(listing, "取消降價鬧鐘");
        waitMenu(listing, "取消收藏", "加入降價鬧鐘", "分享");
    }

    /** Job 8: share, and the log-in prompt of collect and alarm when logged out. */
    @Test
    public void rowMenuSharesAndAsksLoggedOutUsersToLogIn() {
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");
        View product = row(s, "Apple AirPods Pro 2 USB-C", "比價");

        pick(product, "加入收藏");
        // confirmLogin checks the prompt, taps its positive button and returns the login intent
        // that follows.
        Intent login = confirmLogin(main);
        assertEquals("search_collect", login.getStringExtra("page"));
        // pName carries the search keyword as typed, not the row's product name.
        assertEquals("apple", login.getStringExtra("pName"));

        pick(product, "加入降價鬧鐘");
        assertEquals("search_alert", confirmLogin(main).getStringExtra("page"));

        pick(product, "分享");
        // Share goes out wrapped in a chooser; the send intent itself is the chooser's
        // EXTRA_INTENT.
        Intent share = nextAction(main, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Apple AirPods Pro 2 USB-C", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://m.pricecompare.example/pd/1006", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 9: a store row links out (history kept); a product row without a link and the detail button open ProductPage. */
    @Test
    public void openingARowLinksOutWithHistoryOrOpensTheProductPage() {
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");

        // A store listing links out straight to the store's address.
        row(s, "Apple 原廠 20W USB-C 電源轉接器").performClick();
        LinkoutPage page = open(next(main, LinkoutPage.class), LinkoutPage.class);
        assertEquals("https://www.bigbuyer.example/item/2320030001", loaded(page));
        // A fresh history screen shows the visit once it has had time to load.
        final MylogActivity log = Robolectric.buildActivity(MylogActivity.class).setup().get();
        settle(300);
        assertTrue(texts(root(log)).toString(), texts(root(log)).contains("Apple 原廠 20W USB-C 電源轉接器"));

        // A product row that only compares opens ProductPage, carrying the product id 1001.
        row(s, "Apple iPhone 15 128GB 黑色", "比價").performClick();
        assertEquals("1001", next(main, ProductPage.class).getStringExtra("getezpdid"));

        View airpods = row(s, "Apple AirPods Pro 2 USB-C", "比價");
        // The detail button opens ProductPage even on a row whose own tap links out.
        airpods.findViewById(R.id.cell_searchpage_linkout_pd_button).performClick();
        assertEquals("1006", next(main, ProductPage.class).getStringExtra("getezpdid"));
        // Tapping this same row links out instead, with the store address passed as url.
        airpods.performClick();
        assertEquals("https://www.shrimpbuy.example/item/14010060003", next(main, LinkoutPage.class).getStringExtra("url"));
    }

    /** Job 10: the product with its lowest price, collected and alarmed there, and its sellers. */
    @Test
    public void productPageCollectsSetsAnAlarmAndOpensItsSellers() {
        registerMember();
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");
        row(s, "Apple iPhone 15 128GB 黑色", "比價").performClick();
        final ProductPage page = open(next(main, ProductPage.class), ProductPage.class);
        final Button collect = page.findViewById(R.id.product_page_collect_button);
        final Button alarm = page.findViewById(R.id.product_page_alarm_clock_button);
        waitUntil(new Callable<Boolean>() {
            // Collect and alarm are used only once the button is enabled and both lists have
            // loaded.
            public Boolean call() { return collect.isEnabled() && page.isGetCollectList && page.isGetAlarmClockList; }
        });
        // The page shows $26500 for this product.
        assertEquals("$26500", text(page, R.id.product_page_price));
        assertEquals("Apple iPhone 15 128GB 黑色", text(page, R.id.product_page_pname));

        collect.performClick();
        Intent pick = next(page, SelectCollectGroup.class);
        // The folder picked in SelectCollectGroup comes back as its result and turns the button to
        // 已收藏.
        returnResult(page, pick, pickFirstFolder(pick));
        waitText(collect, "已收藏");

        alarm.performClick();
        Intent add = next(page, AddAlarmClock.class);
        // While the page shows $26500, the alarm screen receives 26499 in twa.
        assertEquals("26499", add.getStringExtra("twa"));
        returnResult(page, add, addFirstFolder(add));
        waitText(alarm, "已設降價鬧鐘");

        page.findViewById(R.id.product_page_compare_button).performClick();
        // Compare opens ProductList for the same product id as the page.
        assertEquals("1001", next(page, ProductList.class).getStringExtra("getezpdid"));
    }

    /** Job 11: the three seller tabs with their counts; online rows link out. */
    @Test
    public void productListShowsAllMallAndPhysicalTabsAndRowsLinkOut() throws Exception {
        // iphoneSellers searches, opens the product page and then its sellers, and waits for the
        // physical tab to exist.
        ProductList list = iphoneSellers();
        List<String> shown = texts(root(list));
        // The tab labels carry their counts between spaces: five sellers in all, one mall, two
        // physical.
        assertTrue(shown.toString(), shown.contains(" 全部店家 (5) "));
        assertTrue(shown.contains(" 購物中心 (1) "));
        assertTrue(shown.contains(" 實體店家 (2) "));

        ViewGroup all = list.findViewById(R.id.fragment_productlist_all_content_view);
        // The all tab holds 10 children; child 1 is the $26500 offer read below.
        assertEquals(10, all.getChildCount());
        assertTrue(texts(all.getChildAt(1)).contains("$26500"));
        all.getChildAt(1).performClick();
        Intent out = next(list, LinkoutPage.class);
        // An online row links out to its seller's item address.
        assertEquals("https://www.auctionking.example/item/1510010003", out.getStringExtra("url"));

        ViewGroup mall = list.findViewById(R.id.fragment_productlist_mall_content_view);
        assertTrue(texts(mall).toString(), texts(mall).contains("$26900"));

        // Each row shows its offer's payment codes as icons: 3 credit card, 1 ATM, 7 7-ELEVEN.
        assertEquals(Arrays.asList(R.drawable.creditcard), payIcons(all.getChildAt(1).findViewById(R.id.productlist_shop_cell_pay_view)));
        // Icons come in the order of the offer's payment codes; payIcons reads them as resource
        // ids.
        assertEquals(Arrays.asList(R.drawable.creditcard, R.drawable.atm, R.drawable.icon711),
                payIcons(mall.findViewById(R.id.productlist_mall_cell_pay_view)));

        // A seller whose price is text, not a number, is passed over by the price label on scroll.
        list.jObject_sellers.getJSONObject("data").getJSONObject("k1").put("price", new JSONArray().put("門市洽詢"));
        FragmentManager tabs = list.getSupportFragmentManager();
        Fragment allTab = tabs.getFragments().get(0);
        // Detaching and attaching the all tab with commitNow rebuilds its views from the changed
        // data at once.
        tabs.beginTransaction().detach(allTab).commitNow();
        tabs.beginTransaction().attach(allTab).commitNow();
        animate();
        View scroll = list.findViewById(R.id.fragment_productlist_all_content_scroll_view);
        // Scrolls to the height of the content so the price label's scroll handling runs over
        // every row.
        scroll.scrollTo(0, ((ViewGroup) scroll).getChildAt(0).getHeight());
        // No assertion follows: the test passes as long as this dispatch, with a text price in the
        // data, throws nothing.
        ReflectionHelpers.callInstanceMethod(root(list).getViewTreeObserver(), "dispatchOnScrollChanged");

        // Tabs taken off the screen leave no scroll listener behind.
        FragmentTransaction off = tabs.beginTransaction();
        for (Fragment tab : tabs.getFragments()) off.remove(tab);
        off.commitNow();
        // With every tab removed, this dispatch must throw nothing either.
        ReflectionHelpers.callInstanceMethod(root(list).getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /**
     * Resource ids of the pay view's icons, in child order; each child is read as an ImageView.
     */
    private static List<Integer> payIcons(View pay) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) pay).getChildCount(); i++)
            out.add(resId(((ImageView) ((ViewGroup) pay).getChildAt(i)).getDrawable()));
        return out;
    }

    /** Job 12: a physical store's name, price, image and address, and the address to a map. */
    @Test
    public void physicalStoreOpensEntityShopMap() {
        ProductList list = iphoneSellers();
        ViewGroup stores = list.findViewById(R.id.fragment_productlist_entity_content_view);
        // Child 1 of the physical tab is tapped, and it opens EntityShopMap.
        stores.getChildAt(1).performClick();
        EntityShopMap map = open(next(list, EntityShopMap.class), EntityShopMap.class);

        assertEquals("全成3C 中山店", text(map, R.id.entity_shop_map_title));
        assertEquals("$26700", text(map, R.id.entity_shop_map_price));
        assertEquals("台北市中山區南京東路二段50號", text(map, R.id.entity_shop_map_address));
        map.findViewById(R.id.entity_shop_map_address).performClick();
        Intent geo = nextAction(map, Intent.ACTION_VIEW);
        // The address goes into a geo query with a 0,0 position; Uri.encode percent-encodes its
        // non-ASCII characters.
        assertEquals("geo:0,0?q=" + android.net.Uri.encode("台北市中山區南京東路二段50號"), geo.getDataString());
    }

    /** Job 13: the store page with title and address, share, compare panel, back/forward, collect and alarm. */
    @Test
    public void linkoutPageShowsTheStoreComparesSharesAndCollects() {
        registerMember();
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");
        row(s, "Apple iPhone 15 128GB 黑色", "快購線上").performClick();
        final LinkoutPage page = open(next(main, LinkoutPage.class), LinkoutPage.class);
        String url = "https://www.kuaigou.example/item/1210010001";
        // The store page first loads the address the row was tapped for.
        assertEquals(url, loaded(page));
        // Enters that address in the web view's history, so back and forward below have entries to
        // move between.
        engineLoaded(page);
        assertEquals("Apple iPhone 15 128GB 黑色", text(page, R.id.web_title));
        assertEquals(url, text(page, R.id.web_url));
        // dispatchKeyEvent returning false means the page does not consume the volume key.
        assertFalse("volume keys stay the system's", page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        page.findViewById(R.id.web_button_share).performClick();
        Intent share = nextAction(page, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));

        final ViewGroup offers = page.findViewById(R.id.web_compare_view_content);
        waitUntil(new Callable<Boolean>() {
            // The compare panel is filled asynchronously; it is read only once all five offers are
            // in.
            public Boolean call() { return offers.getChildCount() == 5; }
        });
        page.findViewById(R.id.web_compare_button).performClick();
        animate();
        assertEquals(View.VISIBLE, page.findViewById(R.id.web_compare_view).getVisibility());
        // The first offer shows the seller and its price, $26,500.
        assertEquals("[拍賣王, $26,500]", texts(offers.getChildAt(0)).toString());
        offers.getChildAt(0).performClick();
        animate();
        // Tapping an offer loads that seller's address in the same web view.
        assertEquals("https://www.auctionking.example/item/1510010003", loaded(page));
        // A second history entry, so back returns to the first address and forward to this one.
        engineLoaded(page);
        WebView web = page.findViewById(R.id.webView);
        page.findViewById(R.id.web_back).performClick();
        assertEquals(url, web.getUrl());
        page.findViewById(R.id.web_next).performClick();
        assertEquals("https://www.auctionking.example/item/1510010003", web.getUrl());

        // Collect and alarm need both lists loaded, as on the search page.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return page.isGetCollectList && page.isGetAlarmClockList; }
        });
        final View collect = page.findViewById(R.id.web_collect_button);
        collect.performClick();
        Intent pick = next(page, SelectCollectGroup.class);
        returnResult(page, pick, pickFirstFolder(pick));
        waitUntil(new Callable<Boolean>() {
            // The button shows its state through its background: collected_white once collected.
            public Boolean call() { return resId(collect.getBackground()) == R.drawable.collected_white; }
        });

        final View alarm = page.findViewById(R.id.web_alarm_clock_button);
        // A second tap on collect uncollects with no folder asked, and the background returns to
        // collect_white.
        collect.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return resId(collect.getBackground()) == R.drawable.collect_white; }
        });
        // Adding an alarm to an uncollected page collects it as well, as the assert at the end of
        // this test checks.
        alarm.performClick();
        Intent add = next(page, AddAlarmClock.class);
        returnResult(page, add, addFirstFolder(add));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return resId(alarm.getBackground()) == R.drawable.notifications_active_white_24_x_24; }
        });
        assertEquals(R.drawable.collected_white, resId(collect.getBackground()));
    }

    /** Job 14: after the first link-out, leaving the page asks for a rating; a problem is reported and thanked for. */
    @Test
    public void firstLinkOutAsksForARatingThenTheProblemFormAndThanks() {
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");
        row(s, "Apple 原廠 20W USB-C 電源轉接器").performClick();
        LinkoutPage page = open(next(main, LinkoutPage.class), LinkoutPage.class);

        // Leaving the page after the first link-out starts LinkoutScore.
        page.findViewById(R.id.web_button_back).performClick();
        Intent ask = next(page, LinkoutScore.class);
        LinkoutScore score = open(ask, LinkoutScore.class);
        // Not good leads to the problem form.
        score.findViewById(R.id.linkout_score_not_good).performClick();
        Intent form = next(score, LinkoutScoreProblem.class);
        LinkoutScoreProblem problem = open(form, LinkoutScoreProblem.class);
        ((CheckBox) problem.findViewById(R.id.linkout_score_problem_checkBox1)).setChecked(true);
        problem.findViewById(R.id.linkout_score_problem_bottom_view_send_button).performClick();
        Intent thanks = next(problem, LinkoutScoreThx.class);
        LinkoutScoreThx thx = open(thanks, LinkoutScoreThx.class);
        // Tapping the thanks screen finishes it, which returnResult checks.
        thx.findViewById(R.id.linkout_score_thx_main_view).performClick();

        // Results go back from the last screen to the first; each screen that receives one
        // finishes, so page, score and form all close.
        returnResult(problem, thanks, thx);
        assertTrue(problem.isFinishing());
        returnResult(score, form, problem);
        assertTrue(score.isFinishing());
        returnResult(page, ask, score);
        assertTrue("the whole chain closes", page.isFinishing());
    }

    /** Jobs 9 and 14 where Chrome is installed: the link opens in a Custom Tab, and coming back asks for the rating. */
    @Test
    public void withChromeTheLinkOutOpensACustomTabAndAsksForARatingOnReturn() {
        // Registers a Custom Tabs service for the com.android.chrome component; the app binds to
        // it, and start's no-browser declaration is left out here.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName("com.android.chrome", "CustomTabsService"), new ChromeStandIn());
        EZMainActivity main = launch().get();
        SearchFragment s = search(main, "apple");
        // Leaves time for queued work, such as the service binding, to run before the row is
        // tapped.
        settle(200);
        row(s, "Apple 原廠 20W USB-C 電源轉接器").performClick();

        // With a Custom Tabs browser available, the link goes out as a VIEW intent for that
        // package, with the store address as data.
        Intent tab = nextAction(main, Intent.ACTION_VIEW);
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals("https://www.bigbuyer.example/item/2320030001", tab.getDataString());
        // A cancelled result stands for coming back from the tab, and that return starts the
        // rating.
        Shadows.shadowOf(main).receiveResult(tab, Activity.RESULT_CANCELED, null);
        assertTrue(started(main, LinkoutScore.class));
    }

    // ---------------------------------------------------------------- rules

    /** Paging: pages load while more remain and stop at the last; a new sort starts again at page 1. */
    @Test
    public void pagingStopsAtTheLastPageAndRestartsWithANewSort() {
        EZMainActivity main = start();
        final SearchFragment s = search(main, "apple");
        scrollToEnd(s);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return rows(s).size() == 21; }
        });
        waitLoaded(s);
        // Only one count row in the list, so page 2 adds rows but no second count row.
        assertEquals(1, countRows(s));

        scrollToEnd(s);
        // With all 21 rows in, the scroll starts no load and isLoadData stays N.
        assertEquals("no page after the last", "N", s.isLoadData);
        settle(300);
        // Even after a wait no rows are added beyond 21.
        assertEquals(21, rows(s).size());

        main.findViewById(R.id.searchpage_filter_ltoh).performClick();
        waitLoaded(s);
        // A new sort starts again at page 1: 20 rows.
        assertEquals(20, rows(s).size());
        scrollToEnd(s);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return rows(s).size() == 21; }
        });
        // Paging again after the sort reaches 21 rows with one count row.
        assertEquals(1, countRows(s));
    }

    /** The filter panel: cancel drops a pending choice, confirm without change reloads nothing, reset clears all. */
    @Test
    public void filterPanelCancelKeepsTheConfirmedChoiceAndResetClearsIt() {
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");

        openFilter(main);
        choose(main, R.id.view_filter_store_content, R.id.store_list, "快購線上(", R.id.store_confirm);
        // Tapping the filter button while the panel is open closes it without applying the choice.
        main.filterImageButton.performClick();
        animate();
        // Closing the panel this way starts no reload, and the unfiltered count stays on screen.
        assertEquals("cancel reloads nothing", "N", s.isLoadData);
        assertTrue(texts(s.listView).contains("共21筆搜尋結果"));
        openFilter(main);
        // The store confirmed in its sub-panel is dropped when the panel is closed, so the summary
        // shows its prompt again.
        assertEquals("請選擇店家", text(main, R.id.view_filter_store_list));

        choose(main, R.id.view_filter_store_content, R.id.store_list, "快購線上(", R.id.store_confirm);
        main.findViewById(R.id.view_filter_confirm).performClick();
        animate();
        waitLoaded(s);
        // One condition applied: 8 of the 21 results.
        assertTrue(texts(s.listView).contains("已應用1個篩選條件，共8筆搜尋結果"));

        openFilter(main);
        assertEquals("快購線上", text(main, R.id.view_filter_store_list));
        main.findViewById(R.id.view_filter_confirm).performClick();
        animate();
        // Confirming with nothing changed starts no reload but still closes the panel.
        assertEquals("an unchanged confirm reloads nothing", "N", s.isLoadData);
        assertNull(main.findViewById(R.id.view_filter_confirm));

        openFilter(main);
        // Each sub-panel gets one tick and is then cancelled rather than confirmed.
        choose(main, R.id.view_filter_store_content, R.id.store_list, "大買家3C(", R.id.store_cancel);
        choose(main, R.id.view_filter_brand_content, R.id.brand_list, "Apple(", R.id.brand_cancel);
        choose(main, R.id.view_filter_cate_content, R.id.cate_list, "手機(", R.id.cate_cancel);
        // Reopening each sub-panel and confirming it untouched shows whether a cancelled tick came
        // back.
        for (int[] panel : new int[][] {{R.id.view_filter_store_content, R.id.store_confirm},
                {R.id.view_filter_brand_content, R.id.brand_confirm}, {R.id.view_filter_cate_content, R.id.cate_confirm}}) {
            main.findViewById(panel[0]).performClick();
            main.findViewById(panel[1]).performClick();
        }
        assertEquals("a cancelled tick is not confirmed later", "快購線上", text(main, R.id.view_filter_store_list));
        assertEquals("請選擇品牌", text(main, R.id.view_filter_barnd_list));
        assertEquals("請選擇分類", text(main, R.id.view_filter_cate_list));
        // Tapping the already ticked store unticks it, and the second store is ticked in a
        // separate step.
        choose(main, R.id.view_filter_store_content, R.id.store_list, "快購線上(", R.id.store_confirm);
        choose(main, R.id.view_filter_store_content, R.id.store_list, "大買家3C(", R.id.store_confirm);
        main.findViewById(R.id.view_filter_confirm).performClick();
        animate();
        waitLoaded(s);
        openFilter(main);
        ((EditText) main.findViewById(R.id.view_filter_lpEditText)).setText("30000");
        main.filterImageButton.performClick();
        animate();
        openFilter(main);
        // Only the store ticked last remains chosen.
        assertEquals("an unticked store stays unticked", "大買家3C", text(main, R.id.view_filter_store_list));
        choose(main, R.id.view_filter_brand_content, R.id.brand_list, "Apple(", R.id.brand_confirm);
        main.findViewById(R.id.view_filter_confirm).performClick();
        animate();
        waitLoaded(s);

        openFilter(main);
        // The dropped price never reaches the field.
        assertEquals("a cancelled price is not applied", "", text(main, R.id.view_filter_lpEditText));
        // Reset brings every summary back to its prompt; confirming then loads the full 21
        // results.
        main.findViewById(R.id.view_filter_reset).performClick();
        assertEquals("請選擇店家", text(main, R.id.view_filter_store_list));
        main.findViewById(R.id.view_filter_confirm).performClick();
        animate();
        waitLoaded(s);
        assertTrue(texts(s.listView).contains("共21筆搜尋結果"));
        assertEquals(R.drawable.tune, resId(main.filterImageButton.getBackground()));
    }

    /**
     * Row menus follow the server's lists: store rows by their snum, product rows by ezpdid, past
     * a store entry; a collected row with an alarm asks before it is uncollected.
     */
    @Test
    public void rowMenusFollowTheAlarmAndCollectListsOfStoreAndProductRows() {
        // A logged-in member, so the menus show the collect and alarm state from the server's
        // lists.
        registerMember();
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");
        View listing = row(s, "Apple 原廠 20W USB-C 電源轉接器");
        View product = row(s, "Apple iPhone 15 Pro 256GB 原色鈦金屬", "比價");
        View other = row(s, "Apple AirPods Pro 2 USB-C", "比價");
        waitLists(s);

        // An alarm on the product row, then one on the store listing; each row's menu must show
        // both cancel titles.
        addAlarm(main, product);
        waitMenu(product, "取消收藏", "取消降價鬧鐘", "分享");
        addAlarm(main, listing);
        waitMenu(listing, "取消收藏", "取消降價鬧鐘", "分享");
        assertEquals("[取消收藏, 取消降價鬧鐘, 分享]", titles(menu(product)).toString());
        // A row with neither alarm nor collect keeps the add titles.
        assertEquals("[加入收藏, 加入降價鬧鐘, 分享]", titles(menu(other)).toString());

        // Uncollecting a row that has an alarm asks first.
        pick(listing, "取消收藏");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("這個商品已設定降價鬧鐘，取消收藏將一併刪除降價鬧鐘，確定要取消收藏嗎？",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // button2, the negative button, leaves both the collect and the alarm in place.
        ask.findViewById(android.R.id.button2).performClick();
        settle(300);
        assertEquals("cancel keeps it", "[取消收藏, 取消降價鬧鐘, 分享]", titles(menu(listing)).toString());
        pick(listing, "取消收藏");
        // button1, the positive button, removes both, so the menu shows both add titles again.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitMenu(listing, "加入收藏", "加入降價鬧鐘", "分享");
        // The product row's collect and alarm are untouched.
        assertEquals("[取消收藏, 取消降價鬧鐘, 分享]", titles(menu(product)).toString());
    }

    /** The last folder is used straight away only within 24 hours of the last collect. */
    @Test
    public void lastFolderIsUsedOnlyWithin24Hours() {
        registerMember();
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");
        View first = row(s, "Apple AirPods Pro 2 USB-C", "比價");
        View second = row(s, "Apple 原廠 20W USB-C 電源轉接器");
        View third = row(s, "iPhone 15 透明防摔手機殼 軍規氣囊");
        waitLists(s);
        // The first collect goes through the picker, which records the last folder and when it was
        // used.
        collectByPicker(main, first);
        waitMenu(first, "取消收藏");

        EZFunction f = new EZFunction();
        // The last-collect record, read back so its folder keys can be written again with a
        // different time.
        org.json.JSONObject last = f.getLastCollectedData(main);
        long now = Calendar.getInstance().getTimeInMillis();
        // Backdates the last collect by the window plus a minute: its age is the window plus 60000
        // ms, past the window, so the picker must open.
        f.putLastCollectedData(main, now - EZConfig.EZCollectedTime - 60000, last.optString("LID_KEY"), last.optString("LIN_KEY"));
        pick(second, "加入收藏");
        assertTrue("a day and a minute later a folder is asked", started(main, SelectCollectGroup.class));

        // Backdates by the window minus a minute instead: its age is 60000 ms short of the window,
        // so the last folder is used straight away.
        f.putLastCollectedData(main, now - EZConfig.EZCollectedTime + 60000, last.optString("LID_KEY"), last.optString("LIN_KEY"));
        pick(third, "加入收藏");
        assertFalse(started(main, SelectCollectGroup.class));
        waitMenu(third, "取消收藏");
    }

    /** Each link-out counts: the rating comes after the first only, even when it was put away unanswered. */
    @Test
    public void ratingComesOnlyAfterTheFirstLinkOut() {
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");
        row(s, "Apple 原廠 20W USB-C 電源轉接器").performClick();
        LinkoutPage first = open(next(main, LinkoutPage.class), LinkoutPage.class);
        first.findViewById(R.id.web_button_back).performClick();
        Intent ask = next(first, LinkoutScore.class);
        LinkoutScore score = open(ask, LinkoutScore.class);
        // The rating is put away with the back key, without an answer.
        score.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // returnResult requires the rating screen to have finished; its result closes the first
        // store page.
        returnResult(first, ask, score);
        assertTrue(first.isFinishing());

        row(s, "iPhone 15 透明防摔手機殼 軍規氣囊").performClick();
        LinkoutPage second = open(next(main, LinkoutPage.class), LinkoutPage.class);
        second.findViewById(R.id.web_button_back).performClick();
        // The second store page closes straight away on back, and started finds no rating screen
        // among the intents it started.
        assertTrue(second.isFinishing());
        assertFalse("no second rating", started(second, LinkoutScore.class));
    }

    // ---------------------------------------------------------------- helpers

    /** Starts the app on a host where no Chrome offers Custom Tabs (the link-out page then opens). */
    private static EZMainActivity start() {
        // Must come before launch so the app sees no Custom Tabs browser from the start.
        declareNoChrome();
        return launch().get();
    }

    /** Taps the home search bar, types the keyword in EnterWord and waits for the first page. */
    private static SearchFragment search(final EZMainActivity main, String keyword) {
        // The same path as job 5, but the keyword is typed and sent with the search button instead
        // of picked from the suggestions.
        main.findViewById(R.id.actionBar_goSearch).performClick();
        Intent ask = next(main, EnterWord.class);
        EnterWord enter = open(ask, EnterWord.class);
        ((EditText) enter.findViewById(R.id.enter_word_edittext)).setText(keyword);
        enter.findViewById(R.id.enter_word_search_button).performClick();
        returnResult(main, ask, enter);
        return firstPage(main);
    }

    private static SearchFragment firstPage(final EZMainActivity main) {
        // Also requires at least one row, so a result page with no rows never ends this wait.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return main.mSearchFragment != null && main.mSearchFragment.listView != null
                    && main.mSearchFragment.isLoadData.equals("N") && !rows(main.mSearchFragment).isEmpty(); }
        });
        return main.mSearchFragment;
    }

    private static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // setup takes the screen through creation to resumed, with the given intent as its
        // starting intent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void returnResult(Activity opener, Intent request, Activity done) {
        // A result is only handed back from a screen that has finished.
        assertTrue(done.isFinishing());
        Shadows.shadowOf(opener).receiveResult(request, Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
    }

    /** The next started screen of that class; other screens started meanwhile are skipped. */
    private static Intent next(Activity from, Class<?> screen) {
        // Intents are consumed in order; those before the match are dropped and can't be found
        // again, and an empty queue throws.
        for (Intent i; (i = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        throw new AssertionError("not started: " + screen.getSimpleName());
    }

    private static Intent nextAction(Activity from, String action) {
        // Matches by action only, with the same draining as next.
        for (Intent i; (i = Shadows.shadowOf(from).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) return i;
        }
        throw new AssertionError("not started: " + action);
    }

    /**
     * Turns next's failure into false; a false result leaves the opener's queue empty.
     */
    private static boolean started(Activity from, Class<?> screen) {
        try {
            next(from, screen);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static void waitLoaded(final SearchFragment s) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return s.isLoadData.equals("N"); }
        });
    }

    private static void waitLists(final SearchFragment s) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return s.isGetCollectList && s.isGetAlarmClockList; }
        });
    }

    /** Result rows, in order. */
    private static List<View> rows(SearchFragment s) {
        // Only children holding a product-name view count as rows, so the count row and any other
        // list items are skipped.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < s.listView.getChildCount(); i++) {
            View v = s.listView.getChildAt(i);
            if (v.findViewById(R.id.cell_searchpage_linkout_pname) != null) rows.add(v);
        }
        return rows;
    }

    /**
     * Counts list children holding the count text.
     */
    private static int countRows(SearchFragment s) {
        int n = 0;
        for (int i = 0; i < s.listView.getChildCount(); i++)
            if (s.listView.getChildAt(i).findViewById(R.id.countTextView) != null) n++;
        return n;
    }

    /** The first row showing all of these texts. */
    private static View row(SearchFragment s, String... shown) {
        for (View r : rows(s)) {
            List<String> t = texts(r);
            boolean all = true;
            // A row matches only when it shows every given text; with no texts given, the first
            // row matches.
            for (String x : shown) all &= t.contains(x);
            if (all) return r;
        }
        throw new AssertionError("no row " + java.util.Arrays.toString(shown));
    }

    private static List<Integer> prices(SearchFragment s) {
        List<Integer> p = new ArrayList<>();
        for (View r : rows(s))
            p.add(Integer.parseInt(((TextView) r.findViewById(R.id.cell_searchpage_linkout_price)).getText().toString().replaceAll("[^0-9]", "")));
        return p;
    }

    /**
     * Scrolls the list to its end. Robolectric's window has no surface, so the frame that would
     * tell the tree's scroll listeners is not drawn; the test tells them, as that frame would.
     */
    private static void scrollToEnd(SearchFragment s) {
        s.scrollView.scrollTo(0, s.scrollView.getChildAt(0).getHeight());
        // dispatchOnScrollChanged is not public API, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(s.scrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** Lets the panel animations run their course. */
    private static void animate() {
        // Advances the main looper by 500 ms so the posted and delayed animation steps run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void openFilter(EZMainActivity main) {
        main.filterImageButton.performClick();
        animate();
        // The confirm button can be found only while the panel is in the screen.
        assertTrue(main.findViewById(R.id.view_filter_confirm) != null);
    }

    /** Opens a sub-panel of the filter, ticks the entry starting with the label, and confirms it. */
    private static void choose(Activity a, int content, int list, String label, int confirm) {
        a.findViewById(content).performClick();
        ViewGroup entries = a.findViewById(list);
        boolean found = false;
        // The outer loop stops at the first entry with a matching text, so only one entry is ever
        // tapped.
        for (int i = 0; i < entries.getChildCount() && !found; i++) {
            for (String t : texts(entries.getChildAt(i))) {
                if (t.startsWith(label)) {
                    entries.getChildAt(i).performClick();
                    found = true;
                    break;
                }
            }
        }
        assertTrue("no entry " + label + " in " + texts(entries), found);
        // The sub-panel's confirm or cancel button, whichever was passed, is tapped after the
        // tick.
        a.findViewById(confirm).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int resId(Drawable d) {
        // The resource id the drawable was inflated from, so backgrounds can be compared with
        // R.drawable values.
        return Shadows.shadowOf(d).getCreatedFromResId();
    }

    private static PopupMenu menu(View row) {
        // Each call taps the more button again and reads the newest popup, so the titles reflect
        // the row's current state.
        row.findViewById(R.id.cell_searchpage_linkout_moreButton).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static List<String> titles(PopupMenu m) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < m.getMenu().size(); i++) t.add(m.getMenu().getItem(i).getTitle().toString());
        return t;
    }

    /** Opens the row's menu and taps the item with that title. */
    private static void pick(View row, String title) {
        PopupMenu m = menu(row);
        for (int i = 0; i < m.getMenu().size(); i++) {
            MenuItem item = m.getMenu().getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // The item listener is called directly because the popup is never drawn and its
                // items can't be tapped.
                Shadows.shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title + " in " + titles(m));
    }

    /** Waits until the row's menu holds the title, or exactly these titles when several are given. */
    private static void waitMenu(final View row, final String... title) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                List<String> t = titles(menu(row));
                // One title only needs to be present; several must match the whole menu, in order.
                return title.length == 1 ? t.contains(title[0]) : t.equals(java.util.Arrays.asList(title));
            }
        });
    }

    private static void waitText(final TextView view, final String text) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return view.getText().toString().equals(text); }
        });
    }

    /** The log-in prompt: its message, then its log-in button, which opens the login screen. */
    private static Intent confirmLogin(Activity from) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("請先登入會員才能使用此功能", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // button1 is the dialog's positive button; idling the main looper lets the click's posted
        // work start the login screen.
        d.findViewById(android.R.id.button1).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return next(from, login.class);
    }

    /** Collects the row through SelectCollectGroup, into the first folder. */
    private static void collectByPicker(EZMainActivity main, View row) {
        pick(row, "加入收藏");
        Intent pick = next(main, SelectCollectGroup.class);
        returnResult(main, pick, pickFirstFolder(pick));
    }

    private static SelectCollectGroup pickFirstFolder(Intent pick) {
        final SelectCollectGroup g = open(pick, SelectCollectGroup.class);
        waitUntil(new Callable<Boolean>() {
            // Child 1 is tapped, so at least two children must have loaded.
            public Boolean call() { return g.list != null && g.list.getChildCount() > 1; }
        });
        g.list.getChildAt(1).performClick();
        waitUntil(new Callable<Boolean>() {
            // The picker finishes on its own after the tap; returnResult relies on that.
            public Boolean call() { return g.isFinishing(); }
        });
        return g;
    }

    /** Sets the row's alarm through AddAlarmClock, in the first folder; returns the request. */
    private static Intent addAlarm(EZMainActivity main, View row) {
        pick(row, "加入降價鬧鐘");
        Intent add = next(main, AddAlarmClock.class);
        returnResult(main, add, addFirstFolder(add));
        return add;
    }

    private static AddAlarmClock addFirstFolder(Intent add) {
        final AddAlarmClock a = open(add, AddAlarmClock.class);
        waitUntil(new Callable<Boolean>() {
            // The add button is tapped only after the folders have loaded.
            public Boolean call() { return !a.selectViewObjectArrayList.isEmpty(); }
        });
        a.findViewById(R.id.add_alarm_clock_add_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return a.isFinishing(); }
        });
        return a;
    }

    /** The address the link-out page's web view was last told to load. */
    private static String loaded(LinkoutPage page) {
        ShadowWebView web = Shadows.shadowOf((WebView) page.findViewById(R.id.webView));
        // The last address the web view was asked to load, whether or not it is in its history.
        return web.getLastLoadedUrl();
    }

    /**
     * The web engine has loaded the page last asked for: Robolectric's WebView keeps no history
     * of its own, so the test enters the page in it as the engine would.
     */
    private static void engineLoaded(LinkoutPage page) {
        ShadowWebView web = Shadows.shadowOf((WebView) page.findViewById(R.id.webView));
        // Repeats the last loaded address as a history entry, so canGoBack and back have entries
        // to work on.
        web.pushEntryToHistory(web.getLastLoadedUrl());
    }

    /** The sellers of the iPhone 15 row: search, its product page, then the compare button. */
    private static ProductList iphoneSellers() {
        EZMainActivity main = start();
        SearchFragment s = search(main, "apple");
        row(s, "Apple iPhone 15 128GB 黑色", "比價").performClick();
        ProductPage page = open(next(main, ProductPage.class), ProductPage.class);
        page.findViewById(R.id.product_page_compare_button).performClick();
        final ProductList list = open(next(page, ProductList.class), ProductList.class);
        // The physical tab's content view is awaited, since job 12 reads it.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() { return list.findViewById(R.id.fragment_productlist_entity_content_view) != null; }
        });
        return list;
    }

    /** A Chrome that offers the Custom Tabs service. */
    static final class ChromeStandIn extends android.support.customtabs.ICustomTabsService.Stub {
        /**
         * Every method reports success (true, or 0 from postMessage) and extraCommand returns
         * null, so whatever the app asks of the service goes through.
         */
        public boolean warmup(long flags) { return true; }
        public boolean newSession(android.support.customtabs.ICustomTabsCallback cb) { return true; }
        public boolean mayLaunchUrl(android.support.customtabs.ICustomTabsCallback cb, android.net.Uri url, android.os.Bundle extras, List<android.os.Bundle> others) { return true; }
        public android.os.Bundle extraCommand(String name, android.os.Bundle args) { return null; }
        public boolean updateVisuals(android.support.customtabs.ICustomTabsCallback cb, android.os.Bundle bundle) { return true; }
        public boolean requestPostMessageChannel(android.support.customtabs.ICustomTabsCallback cb, android.net.Uri origin) { return true; }
        public int postMessage(android.support.customtabs.ICustomTabsCallback cb, String message, android.os.Bundle extras) { return 0; }
        public boolean validateRelationship(android.support.customtabs.ICustomTabsCallback cb, int relation, android.net.Uri origin, android.os.Bundle extras) { return true; }
    }
}
