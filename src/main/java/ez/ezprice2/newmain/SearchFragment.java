/*
 * Fetches keyword search results page by page and shows them as hand-built rows, with sort
 * buttons, a slide-out filter panel and a menu on each row for collecting, alarms and sharing.
 * onCreate copies the fragment arguments into the set*New query fields and the original*Json
 * filter lists. onCreateView builds the screen once and starts a LoadListNew task; its background
 * step builds the query from those fields and replaces searchNew with the parsed reply.
 * onPostExecute then calls addListNew for page one, which also installs the scroll listener, or
 * addNextPageNew for later pages. Sorting, loadNewKw and a confirmed filter each reset totalPage
 * and nowPage, clear listView and start a new task. isLoadData stays "Y" while a task runs, so the
 * scroll listener does not start a second one.
 */
package ez.ezprice2.newmain;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ez.ezprice2.R;
import ez.ezprice2.alarmclock.AddAlarmClock;
import ez.ezprice2.alarmclock.EZAlarmClockConnection;
import ez.ezprice2.alarmclock.EditAlarmClockPrice;
import ez.ezprice2.collect.EZCollectConnection;
import ez.ezprice2.collect.SelectCollectGroup;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZDetectChrome;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.firebase.TrackFlowStack;
import ez.ezprice2.other.CustomScrollView;
import ez.ezprice2.other.DataBaseHelper;
import ez.ezprice2.other.ResizeHeightAnimation;
import ez.ezprice2.productpage.ProductPage;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment renders search results as rows appended to a LinearLayout inside a
 * CustomScrollView. It loads further pages as the user nears the bottom, hides or shows the header
 * by scroll direction, and gives each row a menu for collecting, alarm clocks and sharing.
 *
 * Search result list. Each page's results arrive in searchNew under "RES" and are inflated into
 * rows inside listView. The popup menus read the collected and alarm lists and the isGet flags
 * held here.
 *
 * Search results page with a slide-out filter for category, brand, store and price range. Choices
 * are staged in the JSON lists and price boxes, and are copied into the set*New search parameters
 * only on confirm.
 *
 * Search screen fragment that lays full-size filter panels for store and brand over
 * mfragment_search. Each entry in the store and brand JSON keeps two marks: "ischeck" is the
 * pending choice the user is editing, and "ischecked" is the committed choice. Only the confirm
 * button copies pending into committed.
 */
public class SearchFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so every instance of this fragment shares one helper, and each onCreateView replaces
     * it with whatever initDataBase returns. It is read there once for the saved shop list and the
     * shop switch. Any failure in that block is swallowed and leaves shoplist at "nolist" and
     * shopstatus at false.
     */
    public static DataBaseHelper dataBaseHelper;
    /**
     * Made in onCreate, where detectChrome is run once against the host activity. The same
     * instance later receives detectWeb, with the row's params and LinkoutPageCode, for every
     * linkout row on any page.
     */
    private EZDetectChrome ezDetectChrome;
    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach only when the host implements OnFragmentInteractionListener, and cleared in
     * onDetach. Outside that window, or for any other host, onButtonPressed does nothing.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * The value that counts is the one onAttach assigns, which the lifecycle runs before onCreate.
     * Every toast, page event, intent, flow event and host view lookup in this class goes through
     * it, so the host must be an EZMainActivity.
     */
    private EZMainActivity mActivity = (EZMainActivity) getActivity();
    /**
     * Set to "Y" by LoadListNew.onPreExecute and back to "N" at the start of onPostExecute. The
     * scroll listener asks for the next page only while it reads "N", so fast scroll callbacks
     * during one load cannot queue a second request for the same page.
     */
    public String isLoadData = "N";
    /**
     * Search keyword included in tracking events and passed to the login dialogs.
     * Also sent as the label of the filter page event.
     */
    public String setKwNew = "";
    /**
     * Page number sent as the p parameter. Every load path copies nowPage into it before execute,
     * and LoadListNew falls back to "1" when it is null or empty.
     */
    private String setPageNew = "";
    /**
     * Sort code sent as st. The three sort buttons use "2", "1" and "4", loadNewKw forces "4", and
     * LoadListNew uses "4" when this is still null or empty. setSortButtonTextColor highlights the
     * button that matches it.
     */
    private String setSortNew;
    /**
     * Comma-joined category ids sent as cid. The main filter's confirm fills it from committed
     * category marks, and a confirmed reset or loadNewKw empties it. Example: committed cate_id
     * values "5" and "9" give "5,9".
     */
    private String setCIDNew = "";
    /**
     * Comma-joined brand ids sent as bid, built the same way from the brand_id of each committed
     * brand.
     */
    private String setBIDNew = "";
    /**
     * Comma-joined store ids sent as mid, built from merchant_id values. LoadListNew can also
     * append the user's saved shop list to it before sending.
     */
    private String setMIDNew = "";
    /**
     * Low and high price bounds sent as lp and hp. The main confirm copies the typed text in and
     * swaps the two when both parse as numbers and low is above high.
     */
    private String setLowPriceNew = "";
    private String setHighPriceNew = "";
    /**
     * Holds the whole parsed reply of the last successful load and is replaced, not merged, on
     * each success. addListNew and addNextPageNew read RES; addListNew also reads CIDRES, MIDRES,
     * BIDRES, SYSCONF and TOTALCOUNT; onPostExecute reads ERR, SYSCONF page and TOTALPAGE.
     */
    private JSONObject searchNew = new JSONObject();
    /**
     * Page numbers and the price range are kept as decimal strings and parsed with
     * Integer.parseInt where compared.
     * Kept as strings and parsed on every call, so both must hold plain integers.
     * Kept as strings. A confirmed filter sets them back to "0" and "1" before reloading.
     */
    private String totalPage = "0";
    private String nowPage = "1";
    /**
     * setMax and setMin take SYSCONF priceRange "to" and "from" on every first-page list, and the
     * first processed reply after a new search copies them into originalMax, originalMin,
     * filterMax and filterMin.
     */
    private String setMax = "0";
    private String setMin = "0";
    /**
     * Written each time any row's menu opens and read by that menu's item handler. All rows share
     * this one field, so a handler always acts on the value computed for the menu opened most
     * recently.
     */
    int compareResult;
    /**
     * P rows pass the ezpdid list and L rows the snum list to compareCollectAndAlarmClock when
     * their menu opens. Nothing in this class writes either string after its initial value.
     */
    public String ezpdidCollectedList = "";
    public String snumCollectedList = "";
    /**
     * Entries keyed k0, k1, ... each carrying type, ezpdid, snum and folderId. getFolderId and
     * every delete_f handler scan it from k0 upward and use the first entry whose type and id both
     * match.
     */
    public JSONObject collectData = new JSONObject();
    /**
     * Passed as the count extra when opening the collect group picker or the add-alarm screen, and
     * with the direct collect request. It stays -1 unless set from outside this class.
     */
    public int collectCount = -1;
    /**
     * Every collect or alarm action runs only when this and isGetAlarmClockList are both true;
     * otherwise the handler shows a loading toast and sends nothing.
     */
    public Boolean isGetCollectList = false;
    /**
     * P rows pass this string and L rows pass snumAlarmClockList as the alarm side of
     * compareCollectAndAlarmClock whenever a row menu opens.
     */
    public String ezpdidAlarmClockList = "###12345###12345##";
    public String snumAlarmClockList = "###0123456789###0123456789##";
    public JSONObject alarmClockData = new JSONObject();
    public int alarmClockCount = -1;
    public Boolean isGetAlarmClockList = false;

    /**
     * Parsed with Integer.parseInt wherever it is used. A value above zero takes the logged-in
     * branches of every row menu and lets getCollectListNew and getAlarmClockListNew send their
     * requests.
     */
    private String getUserId;
    private String TAG = "SearchFragment";

    /**
     * Recomputed by countFilter after each successful load from the non-empty search parameters.
     * The count row uses it to choose between its two texts, and removeFilterView and countFilter
     * use it to pick the filter icon.
     */
    public int filterCount = 0;
    ///////////////////////////頁面呈現//////////////////////////////////
    private View rootView;
    public RelativeLayout mfragment_search;
    public CustomScrollView scrollView;
    public LinearLayout listView;
    public LinearLayout headerView;
    public ImageButton goTopImageButton;
    private Button htolButton;
    private Button ltohButton;
    private Button relatButton;
    private TextView htolButtonLine;
    private TextView ltohButtonLine;
    private TextView relatButtonLine;
    /**
     * A single progress row reused for every load. A view can have only one parent, so each
     * addProgressBarCell call must come after removeAllViews or removeProgressBarCell has taken it
     * out of listView.
     */
    private View progressBarCell;
    /**
     * Spacer inside the progress row: shown when the list is being filled from empty (style true)
     * and hidden for the spinner that trails a loaded page (style false).
     */
    private LinearLayout progressBarCellEmptyView;
    private LayoutInflater mInflater;
    /**
     * Kept so addListNew can unregister the listener it added last time before adding a new one;
     * without this each first-page load would stack another scroll listener and trigger page loads
     * several times per scroll.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChanged;

    /**
     * True until a load ends with ERR 0, and set back to true on each failure path in
     * onPostExecute. errorMessage shows its toast only while this is true.
     */
    private Boolean errorFlag = true;
    /**
     * Set once the first unfiltered load comes back with no usable result. From then on the
     * no-data button no longer reloads when tapped.
     */
    public Boolean firstErrorFlag = false;
    //lazy loading
    private int mLastFirstVisibleItem;
    /**
     * One of "SHOW", "LOCK" or "HIDE". LOCK is held while a header animation runs, so further
     * scroll callbacks cannot start another header animation until the current one ends.
     */
    private String headerViewFlag;
    /**
     * The latest LoadListNew. Sort buttons cancel it before starting a new one; the scroll
     * listener, loadNewKw and the filter confirm simply replace the reference.
     */
    public LoadListNew loadListNew;
    private EZFunction ezFunction = new EZFunction();

    //////////////////設定過濾頁面//////////////////////////////////////////////
    public String originalMin;
    /**
     * With originalMin, keeps the price range from the first processed reply after a new search; a
     * confirmed reset copies both back into filterMin and filterMax.
     */
    public String originalMax;
    /**
     * filterMin and filterMax follow the text typed into the price boxes while the panel is open,
     * and start from the first reply's range.
     */
    public String filterMin;
    public String filterMax;
    /**
     * Pending price text from the low and high boxes. The main confirm copies them into
     * setLowPriceNew and setHighPriceNew; a confirmed reset sets both to null, which confirm later
     * sends as empty and isFilter treats as unset.
     */
    private String filterPst;
    private String filterPed;
    /**
     * Accumulators for the comma-joined ids built during one confirm. Each is null between
     * confirms, and the confirm handler nulls it again right after copying it into its set*New
     * field.
     */
    private String filterCategort;
    private String filterBrand;
    private String filterStore;
    /**
     * One of "NO", "LOCK" or "YES". addFilterView builds the panel only on "NO" and cancels in any
     * other state; removeFilterView runs its closing animation only on "YES".
     */
    public String filterViewFlag = "NO";
    /**
     * Zero until addListNew processes the first reply after a new search, which snapshots the
     * filter lists and raises it; it can also arrive preset through the arguments. isFirstError
     * uses zero to tell an empty plain search from an empty filtered one.
     */
    public int loadCount = 0;
    //JSONObject：分類、品牌、商店勾選狀態追蹤使用
    public JSONObject originalStoreJson;
    /**
     * When arguments carry no list, addListNew adopts the first reply's list into these fields.
     * Every entry k<i> then holds "ischeck_original", the mark as of the last main confirm, which
     * a cancel copies back into the other two marks.
     */
    public JSONObject originalBrandJson;
    public JSONObject originalCategortJson;
    //過濾滑出清單
    private View filterView;
    private View filterStoreView;
    private View filterBrandView;
    private View filterCateView;
    /**
     * Price boxes of the open panel. Their watchers keep filterPst, filterPed, filterMin and
     * filterMax in step with the text as it is typed.
     */
    private EditText lpEditText;
    private EditText hpEditText;
    private Button resetButton;
    /**
     * Summary labels on the main panel for stores, categories and brands, rebuilt by
     * resetFilterList from committed marks and overwritten with placeholder text by the reset
     * button.
     */
    private TextView storeList;
    private TextView cateList;
    private TextView brandList;
    /**
     * Each panel flag is "Y" while its sub-panel is attached, so removeFilterView and
     * onDestroyView know to take it off. Each error flag is true when the matching reply list was
     * not JSON, which makes that sub-panel show its no-data text and keeps the list out of every
     * loop.
     */
    private String filterStoreViewFlag = "N";
    public Boolean storeErrorFlag = true;
    private String filterBrandViewFlag = "N";
    public Boolean brandErrorFlag = true;
    private String filterCateViewFlag = "N";
    public Boolean cateErrorFlag = true;
    /**
     * "Y" after the reset button is tapped, until a main confirm or a cancel. Typing in a price
     * box or confirming any sub-panel also sets it back to "N", which drops the pending reset.
     */
    private String resetFlag = "N";

    private String shoplist = "nolist";//使用者設定自得秘書的商店拉表
    private boolean shopstatus = false;//使用者設定自得秘書的商店開關

    /**
     * Creates a new instance of this fragment with the given search parameters.
     */
    public static SearchFragment newInstance(String pName, String pId, String sort, String store, String categort, String brand, String pst, String ped, String getuserid, JSONObject midList, JSONObject bidlist,
                                             JSONObject catdList, int loadCount) {
        // JSONObject is not Parcelable, so each list travels as its toString text and onCreate
        // parses it back. A null list is left out of the bundle, and onCreate then keeps that
        // original*Json field null until the first reply fills it.
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();

        args.putString("pName", pName);
        args.putString("pId", pId);
        args.putString("sort", sort);
        args.putString("store", store);
        args.putString("categort", categort);
        args.putString("brand", brand);
        args.putString("pst", pst);
        args.putString("ped", ped);
        args.putString("getuserid", getuserid);
        args.putInt("loadCount", loadCount);
        if (midList != null) {
            args.putString("midList", midList.toString());
        }
        if (bidlist != null) {
            args.putString("bidList", bidlist.toString());
        }
        if (catdList != null) {
            args.putString("catdList", catdList.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so ezDetectChrome has seen the host before any row can be
        // clicked.
        ezFunction = new EZFunction();
        ezDetectChrome = new EZDetectChrome();
        ezDetectChrome.detectChrome(mActivity);
        if (getArguments() != null) {
            // Argument keys map onto the query fields: store to setMIDNew, categort to setCIDNew,
            // brand to setBIDNew, pst and ped to the price bounds. A missing key gives null, which
            // LoadListNew later turns into its defaults.
            setKwNew = getArguments().getString("pName");
            setSortNew = getArguments().getString("sort");
            setMIDNew = getArguments().getString("store");
            setCIDNew = getArguments().getString("categort");
            setBIDNew = getArguments().getString("brand");
            setLowPriceNew = getArguments().getString("pst");
            setHighPriceNew = getArguments().getString("ped");
            getUserId = getArguments().getString("getuserid");
            //設定初始值
            filterPed = setHighPriceNew;
            // Seeding the pending prices with the saved ones means the main confirm sees no price
            // change until the user edits a box.
            filterPst = setLowPriceNew;

            loadCount = getArguments().getInt("loadCount", 0);
            // The "" default keeps absent lists unparsed. All three parses share one try, so a
            // malformed midList throws before bidList and catdList are read, leaving those two
            // fields null and letting the first reply fill them instead.
            try {
                //這個是原始列表
                if (!getArguments().getString("midList", "").equals("")) {
                    originalStoreJson = new JSONObject(getArguments().getString("midList", null));
                }
                //這個是原始列表
                if (!getArguments().getString("bidList", "").equals("")) {
                    originalBrandJson = new JSONObject(getArguments().getString("bidList", null));
                }

                //這個是原始列表
                if (!getArguments().getString("catdList", "").equals("")) {
                    originalCategortJson = new JSONObject(getArguments().getString("catdList", null));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The header starts shown and the last scroll position at the top, to match a list that is
        // about to be filled from page one.
        headerViewFlag = "SHOW";
        mLastFirstVisibleItem = 0;
    }

    /**
     * Sends the request only for a positive user id. A null or non-numeric id throws
     * NumberFormatException inside the try, which is swallowed, so a logged-out user sends nothing
     * and no error reaches the caller.
     */
    public void getCollectListNew() {
        try {
            if (Integer.parseInt(getUserId) > 0) {
                new EZCollectConnection(this, null, EZConfig.SearchFragment, 2, 5).sendRequest();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same guard as getCollectListNew, but for the alarm list; any exception, including a bad id
     * or a failing request setup, is swallowed.
     */
    public void getAlarmClockListNew() {
        try {
            if (Integer.parseInt(getUserId) > 0) {
                new EZAlarmClockConnection(this, null, EZConfig.SearchFragment, 2, 5).sendRequest();
            }
        } catch (Exception e) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both list requests go out on every onCreateView, even when the cached rootView is
        // returned, so returning to this screen refreshes the data the row menus depend on.
        getCollectListNew();
        getAlarmClockListNew();
        ezFunction.sendPageView(mActivity, "srchpage", null);
        // The shop list and shop switch come from the local database; any failure leaves the
        // defaults "nolist" and false.
        try {
            dataBaseHelper = ezFunction.initDataBase(mActivity);
            shoplist = dataBaseHelper.getshopset();
            shopstatus = dataBaseHelper.ckshopstatus();
        } catch (Exception e) {
        }

        // Inflate the layout for this fragment
        if (rootView == null) {
            // Reached only while rootView is null, so the layout, listeners and first load are set
            // up once; a returning fragment gets the same view back with its list intact and no
            // reload.
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
            mfragment_search = (RelativeLayout) rootView.findViewById(R.id.fragment_search);
            Button noView = (Button) rootView.findViewById(R.id.searchpage_no_data_view);
            // The no-data button appears on failures. A tap reloads through loadNewKw with the
            // current keyword, which drops every filter, but only while firstErrorFlag is false;
            // once the first unfiltered search came back empty, taps do nothing.
            noView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!firstErrorFlag) {
                        loadNewKw(setKwNew);
                        v.setVisibility(View.GONE);
                    }
                }
            });

            headerView = (LinearLayout) rootView.findViewById(R.id.searchpage_headerview);
            goTopImageButton = (ImageButton) rootView.findViewById(R.id.goTopImageButton);
            goTopImageButton = (ImageButton) rootView.findViewById(R.id.goTopImageButton);
            goTopImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollView.smoothScrollTo(0, 0);
                }
            });
            htolButton = (Button) rootView.findViewById(R.id.searchpage_filter_htol);
            ltohButton = (Button) rootView.findViewById(R.id.searchpage_filter_ltoh);
            relatButton = (Button) rootView.findViewById(R.id.searchpage_filter_relate);
            htolButtonLine = (TextView) rootView.findViewById(R.id.searchpage_filter_htol_line);
            ltohButtonLine = (TextView) rootView.findViewById(R.id.searchpage_filter_ltoh_line);
            relatButtonLine = (TextView) rootView.findViewById(R.id.searchpage_filter_relate_line);
            //設定一開始呈現
            setSortButtonTextColor(setSortNew);

            htolButton.setBackgroundColor(getResources().getColor(R.color.ezwhite));
            // Tapping the sort that is already active does nothing. Any other tap cancels the
            // running load, switches to sort "2", sends the descend event, clears the list and
            // starts again from page one.
            htolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling first keeps a reply for the previous sort from being rendered
                    // into the list after it is cleared.
                    if (loadListNew != null && !loadListNew.isCancelled()) {
                        loadListNew.cancel(true);
                    }
                    if (!setSortNew.equals("2")) {
                        // Shows its toast only while errorFlag is true, that is while no load has
                        // succeeded since the last failure.
                        errorMessage();
                        setSortNew = "2";
                        ezFunction.sendPageEvent(mActivity, "srchpage", "descend", "descend", null);
                        setSortButtonTextColor(setSortNew);
                        //需要清空節果
                        totalPage = "0";
                        // totalPage "0" keeps the scroll listener from asking for page two until
                        // the new reply sets the real count, and setPageNew must follow nowPage
                        // because it is the value LoadListNew actually sends.
                        nowPage = "1";
                        setPageNew = nowPage;
                        listView.removeAllViews();
                        //重讀新資料
                        if (ezFunction.isNetworkAvailable(mActivity) && getArguments() != null) {
                            // Reached only online and with arguments; otherwise the cleared list
                            // stays empty with no spinner and no retry.
                            addProgressBarCell(listView, true);
                            loadListNew = new LoadListNew();
                            loadListNew.execute();
                        }
                    }
                }
            });
            ltohButton.setBackgroundColor(getResources().getColor(R.color.ezwhite));
            // Same flow as the high-to-low button, but for sort "1" and the ascend event.
            ltohButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadListNew != null && !loadListNew.isCancelled()) {
                        loadListNew.cancel(true);
                    }
                    //如果已經點選過就不要再點選過有
                    if (!setSortNew.equals("1")) {
                        errorMessage();
                        setSortNew = "1";
                        ezFunction.sendPageEvent(mActivity, "srchpage", "ascend", "ascend", null);
                        setSortButtonTextColor(setSortNew);
                        //需要清空節果
                        totalPage = "0";
                        nowPage = "1";
                        //重製頁碼
                        setPageNew = nowPage;
                        listView.removeAllViews();
                        //重讀新資料
                        if (ezFunction.isNetworkAvailable(mActivity) && getArguments() != null) {
                            addProgressBarCell(listView, true);
                            loadListNew = new LoadListNew();
                            loadListNew.execute();
                        }
                    }
                }
            });
            relatButton.setBackgroundColor(getResources().getColor(R.color.ezwhite));
            // Same flow for sort "4" and the relate event; "4" is also the sort loadNewKw resets
            // to and the one LoadListNew falls back on.
            relatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadListNew != null && !loadListNew.isCancelled()) {
                        loadListNew.cancel(true);
                    }
                    if (!setSortNew.equals("4")) {
                        errorMessage();
                        setSortNew = "4";
                        ezFunction.sendPageEvent(mActivity, "srchpage", "relate", "relate", null);
                        setSortButtonTextColor(setSortNew);
                        //需要清空節果
                        totalPage = "0";
                        nowPage = "1";
                        //重製頁碼
                        setPageNew = nowPage;
                        listView.removeAllViews();
                        //重讀新資料
                        if (ezFunction.isNetworkAvailable(mActivity) && getArguments() != null) {
                            addProgressBarCell(listView, true);
                            loadListNew = new LoadListNew();
                            loadListNew.execute();
                        }
                    }
                }
            });

            mInflater = inflater;
            // Inflated once without a parent, so the same spinner row can be added to listView and
            // removed again on every load.
            progressBarCell = mInflater.inflate(R.layout.cell_progressbar, null);
            progressBarCellEmptyView = (LinearLayout) progressBarCell.findViewById(R.id.cell_progressbar_empty_view);
            listView = (LinearLayout) rootView.findViewById(R.id.fragment_search_page_list_view);
            scrollView = (CustomScrollView) rootView.findViewById(R.id.fragment_search_page_list_scroll);
            // Overscroll effects appear only when the content is taller than the scroll view.
            scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            //這邊讀取資訊
            if (ezFunction.isNetworkAvailable(mActivity) && getArguments() != null) {
                // First load of page one; the spinner's spacer is shown because the list is still
                // empty.
                setPageNew = nowPage;
                addProgressBarCell(listView, true);
                loadListNew = new LoadListNew();
                loadListNew.execute();
            }

        }

        return rootView;
    }

    /**
     * Shows a fixed toast when errorFlag is true. It is called by each sort tap that changes the
     * sort and at the end of every addFilterView call.
     */
    private void errorMessage() {
        if (errorFlag) {
            Toast.makeText(mActivity, "沒有過濾選項", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a new keyword search from scratch. loadCount 0 and null original lists make the next
     * first-page reply rebuild the filter lists and price range, sort returns to "4" and every
     * filter parameter is emptied before page one is requested.
     */
    public void loadNewKw(String kw) {
        //點此搜尋需要把原始的過濾選項去除
        loadCount = 0;
        originalCategortJson = null;
        originalBrandJson = null;
        originalStoreJson = null;
        setLowPriceNew = "";
        setHighPriceNew = "";
        setBIDNew = "";
        setCIDNew = "";
        setMIDNew = "";
        setSortNew = "4";
        setSortButtonTextColor(setSortNew);
        setKwNew = kw;
        //需要清空節果
        totalPage = "0";
        nowPage = "1";
        setPageNew = nowPage;
        //因為會改變關鍵字需要把原本的歸零
        listView.removeAllViews();
        //重讀新資料
        if (ezFunction.isNetworkAvailable(mActivity) && getArguments() != null) {
            addProgressBarCell(listView, true);
            loadListNew = new LoadListNew();
            loadListNew.execute();
        }
    }

    //設定新的排序
    public void setSortButtonTextColor(String sort) {
        // All three buttons are greyed and their underlines hidden first, then only the one
        // matching sort is highlighted; an unknown code leaves all three grey. sort must not be
        // null.
        htolButton.setTextColor(getResources().getColor(R.color.ezgray74));
        ltohButton.setTextColor(getResources().getColor(R.color.ezgray74));
        relatButton.setTextColor(getResources().getColor(R.color.ezgray74));

        htolButtonLine.setBackgroundColor(getResources().getColor(R.color.eztransparent));
        ltohButtonLine.setBackgroundColor(getResources().getColor(R.color.eztransparent));
        relatButtonLine.setBackgroundColor(getResources().getColor(R.color.eztransparent));

        if (sort.equals("4")) {
            relatButton.setTextColor(getResources().getColor(R.color.ezorange));
            relatButtonLine.setBackgroundColor(getResources().getColor(R.color.ezorange));
        } else if (sort.equals("1")) {
            ltohButton.setTextColor(getResources().getColor(R.color.ezorange));
            ltohButtonLine.setBackgroundColor(getResources().getColor(R.color.ezorange));
        } else if (sort.equals("2")) {
            htolButton.setTextColor(getResources().getColor(R.color.ezorange));
            htolButtonLine.setBackgroundColor(getResources().getColor(R.color.ezorange));
        }
    }

    /**
     * Forwards uri to the host listener when one is registered; otherwise the call is dropped.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * mActivity is assigned before super.onAttach so it is ready when onCreate runs; the cast
     * throws ClassCastException for any host that is not an EZMainActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        mActivity = (EZMainActivity) activity;
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Takes the filter overlay and any open sub-panels off without animation, so a view shown
     * again starts with the panel closed, filterViewFlag at "NO" and no pending reset.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (filterView != null) {
            resetFlag = "N";
            mfragment_search.removeView(filterView);
            filterViewFlag = "NO";
            if (filterStoreViewFlag.equals("Y") && filterStoreView != null) {
                ((RelativeLayout) mActivity.findViewById(R.id.fragment_search)).removeView(filterStoreView);
            }
            if (filterBrandViewFlag.equals("Y") && filterBrandView != null) {
                ((RelativeLayout) mActivity.findViewById(R.id.fragment_search)).removeView(filterBrandView);
            }
            if (filterCateViewFlag.equals("Y") && filterCateView != null) {
                ((RelativeLayout) mActivity.findViewById(R.id.fragment_search)).removeView(filterCateView);
            }

        }
    }

    /**
     * Callback for a hosting activity that wants to receive interactions
     * from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    //更新list view add progress bar
    private void addProgressBarCell(LinearLayout layout, Boolean style) {
        // style true shows the spacer inside the spinner row for a list being filled from empty;
        // false hides it for the spinner that trails a loaded page. The row is always appended at
        // the bottom of layout.
        if (style) {
            progressBarCellEmptyView.setVisibility(View.VISIBLE);
        } else {
            progressBarCellEmptyView.setVisibility(View.GONE);
        }
        layout.addView(progressBarCell);
    }

    //更新list view remove progress bar
    private void removeProgressBarCell(LinearLayout layout) {
        // ViewGroup.removeView has no effect when the row is not a child, so this can run after
        // removeAllViews without harm to the list.
        layout.removeView(progressBarCell);
    }

    //關閉錯誤訊息
    private void noError() {
        Button no = (Button) rootView.findViewById(R.id.searchpage_no_data_view);
        no.setVisibility(View.GONE);
        // On API 21 and up the button's elevation is set just under the filter overlay's, so an
        // open filter panel stays drawn above it.
        if (Build.VERSION.SDK_INT >= 21 && filterView != null) {
            no.setElevation(filterView.getElevation() - 0.1f);
        }
    }

    //設定第一次讀取錯誤
    private void isFirstError() {
        // isAdded stops the no-data button from being changed after the fragment has left its
        // activity, since a load can finish after that.
        if (isAdded()) {
            Button no = (Button) rootView.findViewById(R.id.searchpage_no_data_view);
            no.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 21 && filterView != null) {
                no.setElevation(filterView.getElevation() - 0.1f);
            }
            // loadCount 0 means no reply has been processed since the last new search, so this is
            // an empty plain search: it sends the noresult event with the keyword, blocks the
            // retry button through firstErrorFlag and shows the plain no-data text. Otherwise the
            // filter-specific text is shown and the button still retries.
            if (loadCount == 0) {
                ezFunction.sendPageEvent(mActivity, "srchpage", "noresult", setKwNew, null);
                firstErrorFlag = true;
                no.setText(getString(R.string.searchpage_nodata));
            } else {
                no.setText(getString(R.string.searchpage_nodata_filter));
            }
        }
    }

    //用來確認我加入的資料夾類別是什麼類別
    private String getFolderId(String c, String ezpdid) {
        // Scans collectData from k0 and returns the folderId of the first entry with the given
        // type whose snum (type L) or ezpdid (type P) equals the id. It returns "" when nothing
        // matches, for any other type, or when a JSON error stops the scan.
        String result = "";
        try {
            for (int i = 0; i < collectData.length(); i++) {
                if (c.equals("L")) {
                    if ((collectData.getJSONObject("k" + i).getString("type")).equals(c) && collectData.getJSONObject("k" + i).getString("snum").equals(ezpdid)) {
                        result = collectData.getJSONObject("k" + i).getString("folderId");
                        return result;
                    }
                } else if (c.equals("P")) {
                    if ((collectData.getJSONObject("k" + i).getString("type")).equals(c) && collectData.getJSONObject("k" + i).getString("ezpdid").equals(ezpdid)) {
                        result = collectData.getJSONObject("k" + i).getString("folderId");
                        return result;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * This method attaches scroll listeners, then appends a spacer, a result count row, and one
     * row per "P" or "L" item from searchNew. On the first call only, it also snapshots filter
     * data. Each call replaces the scroll-changed listener of the call before.
     */
    public void addListNew() {
        // Returning false leaves every touch to the scroll view's own handling.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        // listen to when the scrollView stops scrolling
        scrollView.setOnScrollStoppedListener(new CustomScrollView.OnScrollStoppedListener() {

            // The stop callback is empty; only the scroll-changed listener below drives paging and
            // the header.
            @Override
            public void onScrollStopped() {

            }
        });
        // listen to when the scrollView is scrolled
        scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChanged);
        // Only the listener added by the previous first-page load is removed, so exactly one
        // listener stays in the tree no matter how often the sort, keyword or filters change.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChanged = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY(); // For ScrollView
                scrollView.getScrollX(); // For HorizontalScrollView
                final float scale = mActivity.getResources().getDisplayMetrics().density;
                // load the next page once the scroll position is near the bottom of the content
                float scrollViewHeight = scrollView.getChildAt(0).getHeight() - 2220 * scale;

                // Worked example: at density 3 with content 9000 px tall the threshold is 9000 -
                // 2220 × 3 = 2340, so the next page starts once scrollY passes 2340. Short content
                // gives a negative threshold, so any scroll qualifies.
                if (scrollY > scrollViewHeight) {

                    // nowPage is raised before the reply arrives, and onPostExecute then
                    // overwrites it with the server's SYSCONF page. After a reset totalPage is
                    // "0", so 1 < 0 is false and nothing loads until a reply supplies the real
                    // page count.
                    if (isLoadData.equals("N") && Integer.parseInt(nowPage) < Integer.parseInt(totalPage)) {
                        nowPage = "" + (Integer.parseInt(nowPage) + 1);
                        setPageNew = nowPage;
                        loadListNew = new LoadListNew();
                        loadListNew.execute();
                    }
                }

                // Within 44 px of the top the header is forced back to 44 dp at once, without
                // animation, so it cannot stay collapsed at the start of the list.
                if (scrollY < 44) {
                    headerView.getLayoutParams().height = (int) (44 * scale);
                } else if (mLastFirstVisibleItem < scrollY && headerViewFlag.equals("SHOW")) {
                    // Moving down while the header is SHOW: the top button zooms out and a 100 ms
                    // resize runs on the header. LOCK while it runs blocks other header
                    // animations, and HIDE at the end lets the reverse one start.
                    YoYo.with(Techniques.ZoomOut).duration(300).playOn(goTopImageButton);
                    ResizeHeightAnimation resize = new ResizeHeightAnimation(headerView, 0, (int) (scale * 44));
                    resize.setDuration(100);
                    resize.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            headerViewFlag = "LOCK";
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            headerViewFlag = "HIDE";
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    headerView.startAnimation(resize);
                } else if ((mLastFirstVisibleItem > scrollY) && headerViewFlag.equals("HIDE")) {
                    // Moving up while HIDE runs the reverse: the top button zooms in and the
                    // resize gets the two heights in the other order, ending in SHOW.
                    YoYo.with(Techniques.ZoomIn).duration(300).playOn(goTopImageButton);
                    ResizeHeightAnimation resize = new ResizeHeightAnimation(headerView, (int) (44 * scale), (int) (scale * 0));
                    resize.setDuration(100);
                    resize.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            headerViewFlag = "LOCK";
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            headerViewFlag = "SHOW";
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    headerView.startAnimation(resize);
                }
                // Stored last, so the next callback compares its position with this one.
                mLastFirstVisibleItem = scrollY;
            }
        });
        // A missing key anywhere below throws JSONException, which ends the method at that point;
        // rows already added stay, but later rows and the filter snapshot are skipped.
        try {
            JSONObject resultList = null;
            JSONObject categoryList = null;
            JSONObject brandList = null;
            JSONObject storeList = null;

            // Each section is used only when isJson accepts its text; otherwise its local stays
            // null, and the snapshot below marks that list as absent.
            if (ezFunction.isJson(searchNew.getString("RES")))
                resultList = searchNew.getJSONObject("RES");
            if (ezFunction.isJson(searchNew.getString("CIDRES")))
                categoryList = searchNew.getJSONObject("CIDRES");
            if (ezFunction.isJson(searchNew.getString("MIDRES")))
                storeList = searchNew.getJSONObject("MIDRES");
            if (ezFunction.isJson(searchNew.getString("BIDRES")))
                brandList = searchNew.getJSONObject("BIDRES");
            // The price range is taken on every first-page list, but only the first reply after a
            // new search copies it into the original and filter bounds.
            if (ezFunction.isJson(searchNew.getString("SYSCONF"))) {
                setMax = searchNew.getJSONObject("SYSCONF").getJSONObject("priceRange").getString("to");
                setMin = searchNew.getJSONObject("SYSCONF").getJSONObject("priceRange").getString("from");
            }
            // The spacer and the count row are always added ahead of any result, so a fresh list
            // starts with them even when RES holds no rows.
            View emptyView = mInflater.inflate(R.layout.cell_empty, null);
            listView.addView(emptyView);

            View view1 = mInflater.inflate(R.layout.cell_searchpage_count, null);
            TextView countTextView = (TextView) view1.findViewById(R.id.countTextView);
            // With no active parameters the short text shows TOTALCOUNT alone; otherwise the
            // longer text also names filterCount. TOTALCOUNT is shown exactly as the server sent
            // it.
            if (filterCount == 0)
                countTextView.setText("共" + searchNew.getString("TOTALCOUNT") + "筆搜尋結果");
            else
                countTextView.setText("已應用" + filterCount + "個篩選條件，共" + searchNew.getString("TOTALCOUNT") + "筆搜尋結果");
            countTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.ezgray74));
            countTextView.setTextSize(14);
            countTextView.setTypeface(null, Typeface.BOLD);
            listView.addView(view1);

            // Rows are read as k0 to k(n-1) of RES in order, so the keys must be contiguous; a gap
            // or a missing field throws and stops the loop.
            if (ezFunction.isJson(searchNew.getString("RES"))) {
                for (int j = 0; j < resultList.length(); j++) {

                    String resultType = resultList.getJSONObject("k" + j).getString("datatype");
                    // Type P rows carry an ezpdid and can open the product page; type L rows are
                    // keyed by id and only link out. Any other datatype adds no row.
                    if (resultType.equals("P")) {

                        View view = mInflater.inflate(R.layout.cell_searchpage_linkout, null);

                        ImageView imageView = (ImageView) view.findViewById(R.id.cell_searchpage_linkout_imageview);
                        Button button = (Button) view.findViewById(R.id.cell_searchpage_linkout_pd_button);
                        TextView textView1 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_pname);
                        TextView textView2 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_price);
                        TextView textView3 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_fee);
                        TextView textView4 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_store);
                        ImageView fastImageView = (ImageView) view.findViewById(R.id.cell_searchpage_linkout_fast);

                        // The values are final locals so the click, menu and image listeners below
                        // each capture this row's own data rather than the loop's.
                        final String ezpdid = resultList.getJSONObject("k" + j).getString("ezpdid");
                        final String pid = resultList.getJSONObject("k" + j).getString("pid");
                        final String pname = resultList.getJSONObject("k" + j).getString("pname");
                        final String price = resultList.getJSONObject("k" + j).getString("price");
                        final String image = resultList.getJSONObject("k" + j).getString("image");
                        final String linkurl = resultList.getJSONObject("k" + j).getString("linkurl");
                        final String url = resultList.getJSONObject("k" + j).getString("url");
                        final String merchant = resultList.getJSONObject("k" + j).getString("merchant");
                        final String merchant_id = resultList.getJSONObject("k" + j).getString("merchant_id");
                        String time = resultList.getJSONObject("k" + j).getString("time");
                        String fee = resultList.getJSONObject("k" + j).getString("fee");
                        final String snum = resultList.getJSONObject("k" + j).getString("id");
                        ImageButton moreButton = (ImageButton) view.findViewById(R.id.cell_searchpage_linkout_moreButton);
                        moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reaches PopupMenu's private mPopup field by reflection and calls
                                // its setForceShowIcon(true) so the menu items are drawn with
                                // icons. If the field or method is absent, the exception is
                                // printed and the menu opens without icons.
                                PopupMenu popup = new PopupMenu(mActivity, v);
                                try {
                                    Field[] fields = popup.getClass().getDeclaredFields();
                                    for (Field field : fields) {
                                        if ("mPopup".equals(field.getName())) {
                                            field.setAccessible(true);
                                            Object menuPopupHelper = field.get(popup);
                                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                            setForceIcons.invoke(menuPopupHelper, true);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // compareResult picks one of four menus for 3, 2, 1 and anything
                                // else, and the same stored value later decides which branch each
                                // menu item takes.
                                compareResult = ezFunction.compareCollectAndAlarmClock(ezpdidCollectedList, ezpdidAlarmClockList, ezpdid);
                                if (compareResult == 3) {
                                    popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu_both, popup.getMenu());
                                } else if (compareResult == 2) {
                                    popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu_alarm_clock, popup.getMenu());
                                } else if (compareResult == 1) {
                                    popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu_collect, popup.getMenu());
                                } else {
                                    popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu, popup.getMenu());
                                }

                                //registering popup with OnMenuItemClickListener
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        // menu1 handles collecting, menu2 alarms and menu3
                                        // sharing; the menu resource decides which of them the
                                        // user can see.
                                        switch (item.getItemId()) {
                                            case R.id.menu1:
                                                // A positive user id takes the logged-in path;
                                                // otherwise the add_favorite_unlogin flow event is
                                                // sent and searchShowDia shows a login prompt that
                                                // carries the keyword.
                                                if (Integer.parseInt(getUserId) > 0) {
                                                    {
                                                        // Flow events are pushed from a short-lived thread
                                                        // so the click returns without waiting for them.
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                                                JSONObject params = new JSONObject();
                                                                trackFlowStack.pushAllStack(TrackFlowStack.FLOW.addfavortie_begin.ordinal(), params);
                                                            }
                                                        }).start();
                                                        // Both lists must be loaded before any collect
                                                        // action, because compareResult and collectData are
                                                        // only meaningful once they are; otherwise a loading
                                                        // toast is shown.
                                                        if (isGetCollectList && isGetAlarmClockList) {
                                                            // When compareResult is neither 1 nor 3 the item
                                                            // goes into a collect group. If the last collect
                                                            // time plus EZCollectedTime is already past, the
                                                            // group picker opens; otherwise the request goes
                                                            // straight to the last group using its LIN_KEY and
                                                            // LID_KEY.
                                                            if (compareResult != 1 && compareResult != 3) {
                                                                try {
                                                                    JSONObject lastCollectedData = ezFunction.getLastCollectedData(mActivity);
                                                                    if (lastCollectedData.getLong("TIME_KEY") + EZConfig.EZCollectedTime < Calendar.getInstance().getTimeInMillis()) {
                                                                        ezFunction.sendPageEvent(getActivity(), "srchpage", "addfavorite1", ezpdid, null);
                                                                        if (isGetCollectList) {
                                                                            Intent intent = new Intent(getActivity(), SelectCollectGroup.class);
                                                                            intent.putExtra("tid", ezpdid);
                                                                            intent.putExtra("tpr", price);
                                                                            intent.putExtra("tty", "P");
                                                                            intent.putExtra("tna", pname);
                                                                            intent.putExtra("tim", image);
                                                                            intent.putExtra("turl", url);
                                                                            intent.putExtra("tst", "");
                                                                            intent.putExtra("isMove", false);
                                                                            intent.putExtra("count", collectCount);
                                                                            intent.putExtra("isGetCollectList", isGetCollectList);
                                                                            // Started through the activity, so the result comes
                                                                            // back there with SelectCollectGroupCode rather than
                                                                            // to this fragment.
                                                                            mActivity.startActivityForResult(intent, EZConfig.SelectCollectGroupCode);
                                                                        } else
                                                                            Toast.makeText(mActivity, "資料載入中...請稍後再試", Toast.LENGTH_SHORT).show();
                                                                    } else {
                                                                        ezFunction.sendPageEvent(getActivity(), "srchpage", "addfavorite2", ezpdid, null);
                                                                        JSONObject o = new JSONObject();
                                                                        try {
                                                                            o.put("tid", ezpdid);
                                                                            o.put("tim", image);
                                                                            o.put("tna", pname);
                                                                            o.put("tpr", price);
                                                                            o.put("tty", "P");
                                                                            o.put("tst", "");
                                                                            o.put("lin", lastCollectedData.getString("LIN_KEY"));
                                                                            o.put("lid", lastCollectedData.getString("LID_KEY"));
                                                                            // Sends tid, image, name, price and type P with the
                                                                            // remembered group, together with collectCount and
                                                                            // isGetCollectList, and sends the addfavorite2 event
                                                                            // first.
                                                                            new EZCollectConnection(SearchFragment.this, o, EZConfig.SearchFragment, 2, 1, collectCount, isGetCollectList).sendRequest();
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else if (compareResult == 3) {
                                                                // Result 3 asks first through a dialog that cannot
                                                                // be cancelled by tapping outside; only the positive
                                                                // button sends anything, and the negative one just
                                                                // closes it.
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                                builder.setMessage(getResources().getString(R.string.delete_collect_with_alarm_clock_message))
                                                                        .setCancelable(false)
                                                                        .setTitle(getResources().getString(R.string.delete_collect_with_alarm_clock_title))
                                                                        .setPositiveButton(getResources().getString(R.string.delete_collect_with_alarm_clock_confirm), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                try {
                                                                                    // Finds the first P entry in collectData with this
                                                                                    // ezpdid, sends the delete_f event and a request
                                                                                    // carrying that entry's folderId, then stops; when
                                                                                    // no entry matches, nothing at all is sent.
                                                                                    for (int i = 0; i < collectData.length(); i++)
                                                                                        if ((collectData.getJSONObject("k" + i).getString("type").equals("P")) && (collectData.getJSONObject("k" + i).getString("ezpdid").equals(ezpdid))) {
                                                                                            ezFunction.sendPageEvent(getActivity(), "srchpage", "delete_f", ezpdid, null);

                                                                                            JSONObject o = new JSONObject();
                                                                                            o.put("tid", ezpdid);
                                                                                            o.put("tty", "P");
                                                                                            o.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                                            new EZCollectConnection(SearchFragment.this, o, EZConfig.SearchFragment, 2, 2).sendRequest();
                                                                                            break;
                                                                                        }
                                                                                } catch (JSONException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        });
                                                                builder.setNegativeButton(getResources().getString(R.string.delete_collect_with_alarm_clock_cancel), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                    }
                                                                });
                                                                builder.show();
                                                            } else if (compareResult == 1) {
                                                                // Result 1 takes the same delete_f path at once,
                                                                // without asking.
                                                                try {
                                                                    for (int i = 0; i < collectData.length(); i++)
                                                                        if ((collectData.getJSONObject("k" + i).getString("type").equals("P")) && (collectData.getJSONObject("k" + i).getString("ezpdid").equals(ezpdid))) {
                                                                            ezFunction.sendPageEvent(getActivity(), "srchpage", "delete_f", ezpdid, null);

                                                                            JSONObject o = new JSONObject();
                                                                            o.put("tid", ezpdid);
                                                                            o.put("tty", "P");
                                                                            o.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                            new EZCollectConnection(SearchFragment.this, o, EZConfig.SearchFragment, 2, 2).sendRequest();
                                                                            break;
                                                                        }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        } else
                                                            Toast.makeText(getActivity(), "資料讀取中", Toast.LENGTH_SHORT).show();
                                                    }
                                                } else {
                                                    // Not logged in: the add_favorite_unlogin flow event
                                                    // goes out and the login prompt is shown instead of
                                                    // any collect action.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                                            JSONObject params = new JSONObject();
                                                            trackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_favorite_unlogin.ordinal(), params);
                                                        }
                                                    }).start();
                                                    ezFunction.searchShowDia(mActivity.getResources().getString(R.string.no_login_message), mActivity.getResources().getString(R.string.no_login_leftbtn), mActivity.getResources().getString(R.string.no_login_righbtn), "NOT_LOGIN_COLLECT", mActivity, setKwNew);
                                                }
                                                break;
                                            case R.id.menu2:
                                                // Alarm item: results 2 and 3 take the delete_c
                                                // path, and any other result opens a screen where
                                                // the alarm price is set.
                                                if (Integer.parseInt(getUserId) > 0) {
                                                    {
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                                                JSONObject params = new JSONObject();
                                                                trackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_alert_begin.ordinal(), params);
                                                            }
                                                        }).start();
                                                        if (isGetAlarmClockList && isGetCollectList) {
                                                            if (compareResult == 2 || compareResult == 3) {
                                                                ezFunction.sendPageEvent(mActivity, "srchpage", "delete_c", ezpdid, null);

                                                                JSONObject o = new JSONObject();
                                                                try {
                                                                    // The folder comes from getFolderId, so an item
                                                                    // absent from collectData sends an empty lid; tio is
                                                                    // always "0" on this path.
                                                                    o.put("lid", getFolderId("P", ezpdid));
                                                                    o.put("tio", "0");
                                                                    o.put("tty", "P");
                                                                    o.put("tid", ezpdid);
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                new EZAlarmClockConnection(SearchFragment.this, o, EZConfig.SearchFragment, 3, 3).sendRequest();
                                                            } else {
                                                                ezFunction.sendPageEvent(mActivity, "srchpage", "addalert1", ezpdid, null);
                                                                // Result 1 opens EditAlarmClockPrice with the item's
                                                                // folder from getFolderId; any other result opens
                                                                // AddAlarmClock with isEdit false and the current
                                                                // collectCount.
                                                                if (compareResult == 1) {
                                                                    Intent intent = new Intent(mActivity, EditAlarmClockPrice.class);
                                                                    intent.putExtra("from", EZConfig.SearchFragment);
                                                                    intent.putExtra("tpr", price);
                                                                    // The suggested alarm price is one below the current
                                                                    // price, so "1,999" becomes "1998".
                                                                    intent.putExtra("twa", "" + (Integer.parseInt(price.replace(",", "")) - 1));
                                                                    intent.putExtra("tty", "P");
                                                                    intent.putExtra("tna", pname);
                                                                    intent.putExtra("tim", image);
                                                                    intent.putExtra("tid", ezpdid);
                                                                    intent.putExtra("lid", getFolderId("P", ezpdid));
                                                                    mActivity.startActivityForResult(intent, EZConfig.EditAlarmClockPriceCode);
                                                                } else {
                                                                    Intent intent = new Intent(getActivity(), AddAlarmClock.class);
                                                                    intent.putExtra("tid", ezpdid);
                                                                    intent.putExtra("tpr", price);
                                                                    intent.putExtra("twa", "" + (Integer.parseInt(price.replace(",", "")) - 1));
                                                                    intent.putExtra("tty", "P");
                                                                    intent.putExtra("tna", pname);
                                                                    intent.putExtra("tim", image);
                                                                    intent.putExtra("isEdit", false);
                                                                    intent.putExtra("tst", "");
                                                                    intent.putExtra("count", collectCount);
                                                                    intent.putExtra("isGetAlarmClockList", isGetAlarmClockList);
                                                                    mActivity.startActivityForResult(intent, EZConfig.AddAlarmClockCode);
                                                                }
                                                            }
                                                        } else
                                                            Toast.makeText(getActivity(), "資料讀取中", Toast.LENGTH_SHORT).show();
                                                    }
                                                } else {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                                            JSONObject params = new JSONObject();
                                                            trackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_alert_unlogin.ordinal(), params);
                                                        }
                                                    }).start();
                                                    ezFunction.searchShowDia(mActivity.getResources().getString(R.string.no_login_message), mActivity.getResources().getString(R.string.no_login_leftbtn), mActivity.getResources().getString(R.string.no_login_righbtn), "NOT_LOGIN_ALERT", mActivity, setKwNew);
                                                }
                                                break;
                                            case R.id.menu3:
                                                // Share sends the product name as subject and url,
                                                // not linkurl, as text; the chooser title is fixed
                                                // text.
                                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                                // 設定分享文字
                                                intent.setType("text/plain");
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                                // 建立分享時的標題
                                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, pname);
                                                intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                                                // 呼叫分享視窗
                                                startActivity(Intent.createChooser(intent, "分享連結"));
                                                break;
                                        }
                                        // Returning true marks every item click as handled,
                                        // including ids that match no case.
                                        return true;
                                    }
                                });
                                popup.show();
                            }
                        });
                        // time "F" hides the fast marker, and any other value shows it.
                        if (time.equals("F"))
                            fastImageView.setVisibility(View.GONE);
                        else
                            fastImageView.setVisibility(View.VISIBLE);
                        textView1.setText(pname);
                        textView2.setText(ezFunction.toEZPrice(price));
                        // A merchant of "N" means none and leaves the store text blank.
                        if (merchant.equals("N")) {
                            textView4.setText("");
                        } else {
                            textView4.setText(merchant);
                        }
                        // fee "N" leaves the fee blank, the 免運 value is shown as it is, and any
                        // other value is shown after the 運費 prefix, so "60" shows as 運費60.
                        if (fee.equals("N")) {
                            textView3.setText("");
                        } else if (fee.equals("免運")) {
                            textView3.setText(fee);
                        } else {
                            textView3.setText("運費" + fee);
                        }

                        // The product button always opens ProductPage for this ezpdid, whatever
                        // linkurl holds, and logs the pd event and flow event with the keyword.
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                        JSONObject params = new JSONObject();
                                        try {
                                            params.put("search_term", setKwNew);
                                            params.put("ezpdid", ezpdid);
                                        } catch (JSONException e) {
                                        }
                                        trackFlowStack.pushAllStack(TrackFlowStack.FLOW.pd_from_search_result.ordinal(), params);
                                    }
                                }).start();
                                ezFunction.sendPageEvent(mActivity, "srchpage", "pd", ezpdid, null);
                                Intent intent = new Intent(mActivity, ProductPage.class);
                                intent.putExtra("pname", pname);
                                intent.putExtra("getezpdid", ezpdid);
                                mActivity.startActivityForResult(intent, EZConfig.ProductPageCode);
                            }
                        });
                        view.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // A row whose linkurl is "N" opens the product page like the
                                // button; any other row links out to the store page through
                                // detectWeb.
                                if (linkurl.equals("N")) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                            JSONObject params = new JSONObject();
                                            try {
                                                params.put("search_term", setKwNew);
                                                params.put("ezpdid", ezpdid);
                                            } catch (JSONException e) {
                                            }
                                            trackFlowStack.pushAllStack(TrackFlowStack.FLOW.pd_from_search_result.ordinal(), params);
                                        }
                                    }).start();
                                    ezFunction.sendPageEvent(mActivity, "srchpage", "pd", ezpdid, null);
                                    Intent intent = new Intent(mActivity, ProductPage.class);
                                    intent.putExtra("pname", pname);
                                    intent.putExtra("getezpdid", ezpdid);
                                    mActivity.startActivityForResult(intent, EZConfig.ProductPageCode);
                                } else {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                            JSONObject params = new JSONObject();
                                            try {
                                                params.put("search_term", setKwNew);
                                                params.put("pid", snum);
                                                // sid drops the last 8 characters of snum, so
                                                // "123456789012" gives "1234"; the same cut fills
                                                // mid in the linkout params.
                                                params.put("sid", snum.substring(0, snum.length() - 8));
                                            } catch (JSONException e) {
                                            }
                                            trackFlowStack.pushAllStack(TrackFlowStack.FLOW.linkout_from_srchpage.ordinal(), params);
                                        }
                                    }).start();
                                    ezFunction.sendPageEvent(mActivity, "srchpage", "linkout", merchant_id, null);
                                    JSONObject params = new JSONObject();
                                    try {
                                        // For P rows the linkout sends pid under the ezpdid key,
                                        // strips commas from price, and sends linkurl as both url
                                        // and og_url.
                                        params.put("ezpdid", pid);
                                        params.put("snum", snum);
                                        params.put("pname", pname);
                                        params.put("price", price.replace(",", ""));
                                        params.put("shopname", merchant);
                                        params.put("imageUrl", image);
                                        params.put("url", linkurl);
                                        params.put("og_url", linkurl);
                                        params.put("mid", snum.substring(0, snum.length() - 8));
                                        params.put("ismylist", "no");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // detectWeb receives the params with LinkoutPageCode; how the
                                    // page is shown is left to that call.
                                    ezDetectChrome.detectWeb(mActivity, params, EZConfig.LinkoutPageCode);
                                }
                            }
                        });

                        final ImageView pdImageView = imageView;
                        // The backgrounds track the load: grey while loading, the no-picture
                        // drawable on failure, and transparent once done or cancelled.
                        ImageLoader.getInstance().displayImage(resultList.getJSONObject("k" + j).getString("image"), pdImageView, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                pdImageView.setBackgroundResource(R.color.ezgray226);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                pdImageView.setBackgroundResource(R.drawable.nopic);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                pdImageView.setBackgroundResource(R.color.eztransparent);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                pdImageView.setBackgroundResource(R.color.eztransparent);
                            }
                        });

                        // Each row takes listView's current width and a height of 148 dp; at
                        // density 2.75 that is 148 × 2.75 = 407 px.
                        float scale = mActivity.getResources().getDisplayMetrics().density;
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(listView.getWidth(), (int) (148 * scale));
                        view.setLayoutParams(layoutParams);
                        listView.addView(view);
                    } else if (resultType.equals("L")) {
                        // L rows reuse the product cell layout, but both ezpdid and snum come from
                        // id and the product button is hidden, so every tap links out.
                        View view = mInflater.inflate(R.layout.cell_searchpage_linkout, null);

                        ImageView imageView = (ImageView) view.findViewById(R.id.cell_searchpage_linkout_imageview);
                        Button button = (Button) view.findViewById(R.id.cell_searchpage_linkout_pd_button);
                        TextView textView1 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_pname);
                        TextView textView2 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_price);
                        TextView textView3 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_fee);
                        TextView textView4 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_store);
                        ImageView fastImageView = (ImageView) view.findViewById(R.id.cell_searchpage_linkout_fast);
                        ImageButton moreButton = (ImageButton) view.findViewById(R.id.cell_searchpage_linkout_moreButton);

                        // For L rows the ezpdid and snum locals hold the same id, so collect
                        // lookups compare the snum field of collectData against it.
                        final String ezpdid = resultList.getJSONObject("k" + j).getString("id");
                        final String pname = resultList.getJSONObject("k" + j).getString("pname");
                        final String snum = resultList.getJSONObject("k" + j).getString("id");
                        final String price = resultList.getJSONObject("k" + j).getString("price");
                        final String image = resultList.getJSONObject("k" + j).getString("image");
                        final String merchant_id = resultList.getJSONObject("k" + j).getString("merchant_id");
                        final String linkurl = resultList.getJSONObject("k" + j).getString("linkurl");
                        final String url = resultList.getJSONObject("k" + j).getString("url");
                        final String merchant = resultList.getJSONObject("k" + j).getString("merchant");
                        String time = resultList.getJSONObject("k" + j).getString("time");
                        String fee = resultList.getJSONObject("k" + j).getString("fee");

                        moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PopupMenu popup = new PopupMenu(mActivity, v);
                                try {
                                    Field[] fields = popup.getClass().getDeclaredFields();
                                    for (Field field : fields) {
                                        if ("mPopup".equals(field.getName())) {
                                            field.setAccessible(true);
                                            Object menuPopupHelper = field.get(popup);
                                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                            Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                            setForceIcons.invoke(menuPopupHelper, true);
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // L rows test their id against the snum lists instead of the
                                // ezpdid lists.
                                compareResult = ezFunction.compareCollectAndAlarmClock(snumCollectedList, snumAlarmClockList, ezpdid);
                                if (compareResult == 3) {
                                    popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu_both, popup.getMenu());
                                } else if (compareResult == 2) {
                                    popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu_alarm_clock, popup.getMenu());
                                } else if (compareResult == 1) {
                                    popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu_collect, popup.getMenu());
                                } else {
                                    popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu, popup.getMenu());
                                }

                                //registering popup with OnMenuItemClickListener
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        switch (item.getItemId()) {
                                            case R.id.menu1:
                                                if (Integer.parseInt(getUserId) > 0) {
                                                    {
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                                                JSONObject params = new JSONObject();
                                                                trackFlowStack.pushAllStack(TrackFlowStack.FLOW.addfavortie_begin.ordinal(), params);
                                                            }
                                                        }).start();
                                                        if (isGetCollectList && isGetAlarmClockList) {
                                                            // Collecting an L row sends type L and the merchant
                                                            // as tst; the rule for choosing between the group
                                                            // picker and the last group is the same as for P
                                                            // rows.
                                                            if (compareResult != 1 && compareResult != 3) {
                                                                try {
                                                                    JSONObject lastCollectedData = ezFunction.getLastCollectedData(mActivity);
                                                                    if (lastCollectedData.getLong("TIME_KEY") + EZConfig.EZCollectedTime < Calendar.getInstance().getTimeInMillis()) {
                                                                        ezFunction.sendPageEvent(mActivity, "srchpage", "addfavorite1", ezpdid, null);
                                                                        if (isGetCollectList) {
                                                                            Intent intent = new Intent(getActivity(), SelectCollectGroup.class);
                                                                            intent.putExtra("tid", ezpdid);
                                                                            intent.putExtra("tpr", price);
                                                                            intent.putExtra("tty", "L");
                                                                            intent.putExtra("tna", pname);
                                                                            intent.putExtra("tim", image);
                                                                            intent.putExtra("tst", merchant);
                                                                            intent.putExtra("turl", url);
                                                                            intent.putExtra("isMove", false);
                                                                            intent.putExtra("count", collectCount);
                                                                            intent.putExtra("isGetCollectList", isGetCollectList);
                                                                            mActivity.startActivityForResult(intent, EZConfig.SelectCollectGroupCode);
                                                                        } else
                                                                            Toast.makeText(mActivity, "資料載入中...請稍後再試", Toast.LENGTH_SHORT).show();
                                                                    } else {
                                                                        ezFunction.sendPageEvent(mActivity, "srchpage", "addfavorite2", ezpdid, null);
                                                                        JSONObject o = new JSONObject();
                                                                        try {
                                                                            o.put("tid", ezpdid);
                                                                            o.put("tim", image);
                                                                            o.put("tna", pname);
                                                                            o.put("tpr", price);
                                                                            o.put("tty", "L");
                                                                            o.put("tst", merchant);
                                                                            o.put("lin", lastCollectedData.getString("LIN_KEY"));
                                                                            o.put("lid", lastCollectedData.getString("LID_KEY"));
                                                                            new EZCollectConnection(SearchFragment.this, o, EZConfig.SearchFragment, 2, 1, collectCount, isGetCollectList).sendRequest();
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                } catch (Exception e) {
                                                                }
                                                            } else if (compareResult == 3) {
                                                                // Result 3 confirms first; the positive button sends
                                                                // the delete_f event before searching, then matches
                                                                // the first L entry by snum and sends its folderId.
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                                builder.setMessage(getResources().getString(R.string.delete_collect_with_alarm_clock_message))
                                                                        .setCancelable(false)
                                                                        .setTitle(getResources().getString(R.string.delete_collect_with_alarm_clock_title))
                                                                        .setPositiveButton(getResources().getString(R.string.delete_collect_with_alarm_clock_confirm), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                try {
                                                                                    ezFunction.sendPageEvent(mActivity, "srchpage", "delete_f", ezpdid, null);

                                                                                    for (int i = 0; i < collectData.length(); i++)
                                                                                        if ((collectData.getJSONObject("k" + i).getString("type").equals("L")) && (collectData.getJSONObject("k" + i).getString("snum").equals(ezpdid))) {
                                                                                            JSONObject o = new JSONObject();
                                                                                            o.put("tid", ezpdid);
                                                                                            o.put("tty", "L");
                                                                                            o.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                                            new EZCollectConnection(SearchFragment.this, o, EZConfig.SearchFragment, 2, 2).sendRequest();
                                                                                            break;
                                                                                        }
                                                                                } catch (JSONException e) {
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        });
                                                                builder.setNegativeButton(getResources().getString(R.string.delete_collect_with_alarm_clock_cancel), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                    }
                                                                });
                                                                builder.show();
                                                            } else if (compareResult == 1) {
                                                                // Result 1 sends delete_f at once and removes the
                                                                // first L entry whose snum equals this id; no match
                                                                // sends only the event.
                                                                try {
                                                                    ezFunction.sendPageEvent(mActivity, "srchpage", "delete_f", ezpdid, null);

                                                                    for (int i = 0; i < collectData.length(); i++)
                                                                        if ((collectData.getJSONObject("k" + i).getString("type").equals("L")) && (collectData.getJSONObject("k" + i).getString("snum").equals(ezpdid))) {
                                                                            JSONObject o = new JSONObject();
                                                                            o.put("tid", ezpdid);
                                                                            o.put("tty", "L");
                                                                            o.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                            new EZCollectConnection(SearchFragment.this, o, EZConfig.SearchFragment, 2, 2).sendRequest();
                                                                            break;
                                                                        }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        } else
                                                            Toast.makeText(getActivity(), "資料讀取中", Toast.LENGTH_SHORT).show();
                                                    }
                                                } else {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                                            JSONObject params = new JSONObject();
                                                            trackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_favorite_unlogin.ordinal(), params);
                                                        }
                                                    }).start();
                                                    ezFunction.searchShowDia(mActivity.getResources().getString(R.string.no_login_message), mActivity.getResources().getString(R.string.no_login_leftbtn), mActivity.getResources().getString(R.string.no_login_righbtn), "NOT_LOGIN_COLLECT", mActivity, setKwNew);
                                                }
                                                break;
                                            case R.id.menu2:
                                                if (Integer.parseInt(getUserId) > 0) {
                                                    {
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                                                JSONObject params = new JSONObject();
                                                                trackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_alert_begin.ordinal(), params);
                                                            }
                                                        }).start();
                                                        if (isGetAlarmClockList && isGetCollectList) {
                                                            if (compareResult == 2 || compareResult == 3) {
                                                                ezFunction.sendPageEvent(mActivity, "srchpage", "delete_c", ezpdid, null);

                                                                JSONObject o = new JSONObject();
                                                                try {
                                                                    // lid comes from getFolderId with type L, which
                                                                    // matches collectData entries on snum.
                                                                    o.put("lid", getFolderId("L", ezpdid));
                                                                    o.put("tio", "0");
                                                                    o.put("tty", "L");
                                                                    o.put("tid", ezpdid);
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                new EZAlarmClockConnection(SearchFragment.this, o, EZConfig.SearchFragment, 3, 3).sendRequest();
                                                            } else {
                                                                ezFunction.sendPageEvent(mActivity, "srchpage", "addalert1", ezpdid, null);
                                                                // The price screens get the L row's merchant only on
                                                                // the add path, as tst; the edit path sends type L
                                                                // and the folder from getFolderId.
                                                                if (compareResult == 1) {
                                                                    Intent intent = new Intent(mActivity, EditAlarmClockPrice.class);
                                                                    intent.putExtra("from", EZConfig.SearchFragment);
                                                                    intent.putExtra("tpr", price);
                                                                    // This uses the same price minus one rule, with the
                                                                    // thousands separators dropped the same way.
                                                                    intent.putExtra("twa", "" + (Integer.parseInt(price.replace(",", "")) - 1));
                                                                    intent.putExtra("tty", "L");
                                                                    intent.putExtra("tna", pname);
                                                                    intent.putExtra("tim", image);
                                                                    intent.putExtra("tid", ezpdid);
                                                                    intent.putExtra("lid", getFolderId("L", ezpdid));
                                                                    mActivity.startActivityForResult(intent, EZConfig.EditAlarmClockPriceCode);
                                                                } else {
                                                                    Intent intent = new Intent(getActivity(), AddAlarmClock.class);
                                                                    intent.putExtra("tid", ezpdid);
                                                                    intent.putExtra("tpr", price);
                                                                    intent.putExtra("twa", "" + (Integer.parseInt(price.replace(",", "")) - 1));
                                                                    intent.putExtra("tty", "L");
                                                                    intent.putExtra("tna", pname);
                                                                    intent.putExtra("tim", image);
                                                                    intent.putExtra("isEdit", false);
                                                                    intent.putExtra("count", collectCount);
                                                                    intent.putExtra("tst", merchant);
                                                                    intent.putExtra("isGetAlarmClockList", isGetAlarmClockList);
                                                                    mActivity.startActivityForResult(intent, EZConfig.AddAlarmClockCode);
                                                                }
                                                            }
                                                        } else
                                                            Toast.makeText(getActivity(), "資料讀取中", Toast.LENGTH_SHORT).show();
                                                    }
                                                } else {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                                            JSONObject params = new JSONObject();
                                                            trackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_alert_unlogin.ordinal(), params);
                                                        }
                                                    }).start();
                                                    ezFunction.searchShowDia(mActivity.getResources().getString(R.string.no_login_message), mActivity.getResources().getString(R.string.no_login_leftbtn), mActivity.getResources().getString(R.string.no_login_righbtn), "NOT_LOGIN_ALERT", mActivity, setKwNew);
                                                }
                                                break;
                                            case R.id.menu3:
                                                // Sharing an L row sends the same name and url pair
                                                // as a P row.
                                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                                // 設定分享文字
                                                intent.setType("text/plain");
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                                // 建立分享時的標題
                                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, pname);
                                                intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                                                // 呼叫分享視窗
                                                startActivity(Intent.createChooser(intent, "分享連結"));
                                                break;
                                        }
                                        return true;
                                    }
                                });
                                popup.show();
                            }
                        });
                        // L rows have no product page, so the button is hidden and a tap on the
                        // row always links out.
                        button.setVisibility(View.GONE);

                        final ImageView pdImageView = imageView;
                        ImageLoader.getInstance().displayImage(resultList.getJSONObject("k" + j).getString("image"), pdImageView, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                pdImageView.setBackgroundResource(R.color.ezgray226);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                pdImageView.setBackgroundResource(R.drawable.nopic);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                pdImageView.setBackgroundResource(R.color.eztransparent);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                pdImageView.setBackgroundResource(R.color.eztransparent);
                            }
                        });
                        // L rows show the merchant text exactly as sent.
                        textView4.setText(merchant);
                        if (time.equals("F"))
                            fastImageView.setVisibility(View.GONE);
                        else
                            fastImageView.setVisibility(View.VISIBLE);
                        textView1.setText(pname);
                        textView2.setText(ezFunction.toEZPrice(price));
                        // The fee text follows the same three cases as for P rows: the 免運 value,
                        // "N" for blank, and everything else with the 運費 prefix.
                        if (fee.equals("免運")) {
                            textView3.setText(fee);
                        } else if (fee.equals("N")) {
                            textView3.setText("");
                        } else {
                            textView3.setText("運費" + fee);
                        }

                        // Every tap on an L row links out. ezpdid and snum both carry the row's
                        // id, price keeps its commas, url carries linkurl and og_url carries url.
                        view.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                ezFunction.sendPageEvent(mActivity, "srchpage", "linkout", merchant_id, null);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                        JSONObject params = new JSONObject();
                                        try {
                                            params.put("search_term", setKwNew);
                                            params.put("pid", snum);
                                            params.put("sid", snum.substring(0, snum.length() - 8));
                                        } catch (JSONException e) {
                                        }
                                        trackFlowStack.pushAllStack(TrackFlowStack.FLOW.linkout_from_srchpage.ordinal(), params);
                                    }
                                }).start();
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("ezpdid", ezpdid);
                                    params.put("snum", snum);
                                    params.put("pname", pname);
                                    params.put("price", price);
                                    params.put("shopname", merchant);
                                    params.put("imageUrl", image);
                                    params.put("url", linkurl);
                                    params.put("og_url", url);
                                    params.put("mid", snum.substring(0, snum.length() - 8));
                                    params.put("ismylist", "no");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                ezDetectChrome.detectWeb(mActivity, params, EZConfig.LinkoutPageCode);
                            }
                        });

                        // Same fixed 148 dp height at listView's current width as P rows.
                        float scale = mActivity.getResources().getDisplayMetrics().density;
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(listView.getWidth(), (int) (148 * scale));
                        view.setLayoutParams(layoutParams);
                        listView.addView(view);
                    }
                }

            }
            // Runs only for the first reply after a new search: it freezes the price range and
            // gives every filter entry the three marks at "N". Lists from the arguments win; a
            // fresh list replaces an original only when that original is null.
            if (loadCount == 0) {
                loadCount++;
                originalMax = setMax;
                originalMin = setMin;
                filterMax = setMax;
                filterMin = setMin;
                // storeList, categoryList and brandList here are the local JSON lists from this
                // reply; storeList and brandList shadow the TextView fields of the same names.
                if (!ezFunction.isJson(searchNew.getString("MIDRES"))) {
                    storeErrorFlag = true;
                } else {
                    storeErrorFlag = false;
                    for (int j = 0; j < storeList.length(); j++) {
                        storeList.getJSONObject("k" + j).put("ischeck", "N");
                        storeList.getJSONObject("k" + j).put("ischecked", "N");
                        storeList.getJSONObject("k" + j).put("ischeck_original", "N");
                    }
                }
                if (!ezFunction.isJson(searchNew.getString("CIDRES"))) {
                    cateErrorFlag = true;
                } else {
                    cateErrorFlag = false;
                    for (int j = 0; j < categoryList.length(); j++) {
                        categoryList.getJSONObject("k" + j).put("ischeck", "N");
                        categoryList.getJSONObject("k" + j).put("ischecked", "N");
                        categoryList.getJSONObject("k" + j).put("ischeck_original", "N");
                    }
                }

                if (!ezFunction.isJson(searchNew.getString("BIDRES"))) {
                    brandErrorFlag = true;
                } else {
                    brandErrorFlag = false;
                    for (int j = 0; j < brandList.length(); j++) {
                        brandList.getJSONObject("k" + j).put("ischeck", "N");
                        brandList.getJSONObject("k" + j).put("ischecked", "N");
                        brandList.getJSONObject("k" + j).put("ischeck_original", "N");
                    }
                }
                // Once adopted, these objects are the ones later pages never touch, so every mark
                // set by the filter panels lives in them until loadNewKw clears them.
                if (originalBrandJson == null) {
                    originalBrandJson = brandList;
                }
                if (originalCategortJson == null) {
                    originalCategortJson = categoryList;
                }
                if (originalStoreJson == null) {
                    originalStoreJson = storeList;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the rows of a later page. Unlike addListNew it adds no spacer or count row, leaves
     * the scroll listener alone and skips the filter snapshot. It does nothing when nowPage is
     * past totalPage, e.g. nowPage "4" with totalPage "3".
     */
    public void addNextPageNew() {
        // Both page values are parsed on every call, so a non-numeric page from the server throws
        // NumberFormatException here.
        if (Integer.parseInt(totalPage) >= Integer.parseInt(nowPage)) {
            try {
                JSONObject RES = null;
                if (ezFunction.isJson(searchNew.getString("RES"))) {
                    RES = searchNew.getJSONObject("RES");
                }


                if (ezFunction.isJson(searchNew.getString("RES"))) {
                    for (int i = 0; i < RES.length(); i++) {

                        if (RES.getJSONObject("k" + i).getString("datatype").equals("P")) {


                            View layout;
                            layout = mInflater.inflate(R.layout.cell_searchpage_linkout, null);
                            ImageView searchpage_linkout_imageview = (ImageView) layout.findViewById(R.id.cell_searchpage_linkout_imageview);
                            Button searchpage_linkout_pd_button = (Button) layout.findViewById(R.id.cell_searchpage_linkout_pd_button);
                            TextView searchpage_linkout_pname = (TextView) layout.findViewById(R.id.cell_searchpage_linkout_pname);
                            TextView searchpage_linkout_price = (TextView) layout.findViewById(R.id.cell_searchpage_linkout_price);
                            TextView searchpage_linkout_fee = (TextView) layout.findViewById(R.id.cell_searchpage_linkout_fee);
                            TextView searchpage_linkout_store = (TextView) layout.findViewById(R.id.cell_searchpage_linkout_store);
                            ImageView searchpage_linkout_fast = (ImageView) layout.findViewById(R.id.cell_searchpage_linkout_fast);
                            // P row fields: getezpdid drives the product page and menus, getpid
                            // goes out under the ezpdid key on a linkout, and p_snum supplies the
                            // cut used for sid and mid.
                            final String getezpdid = RES.getJSONObject("k" + i).getString("ezpdid");
                            final String getpid = RES.getJSONObject("k" + i).getString("pid");
                            final String p_name = RES.getJSONObject("k" + i).getString("pname");
                            final String p_snum = RES.getJSONObject("k" + i).getString("id");
                            final String p_pr = RES.getJSONObject("k" + i).getString("price");
                            final String p_img = RES.getJSONObject("k" + i).getString("image");
                            final String p_url = RES.getJSONObject("k" + i).getString("linkurl");
                            final String p_ogurl = RES.getJSONObject("k" + i).getString("url");
                            final String shopname = RES.getJSONObject("k" + i).getString("merchant");
                            final String haveTime = RES.getJSONObject("k" + i).getString("time");
                            String shopfree = RES.getJSONObject("k" + i).getString("fee");
                            final String mid = RES.getJSONObject("k" + i).getString("merchant_id");
                      // Each page-two row builds its own popup menu with the same four resources
                      // and item ids as the first-page rows.
                      ImageButton searchpage_linkout_moreButton = (ImageButton) layout.findViewById(R.id.cell_searchpage_linkout_moreButton);
                      searchpage_linkout_moreButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Made final so the listener can reach it; the reflection that
                                    // forces icons works as on the first-page rows.
                                    final PopupMenu popup = new PopupMenu(mActivity, v);
                                    try {
                                  Field[] fields = popup.getClass().getDeclaredFields();
                                  for (Field field : fields) {
                                            if ("mPopup".equals(field.getName())) {
                                                field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                              Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                              setForceIcons.invoke(menuPopupHelper, true);
                                                break;
                          }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Menu choice and compareResult come from the ezpdid lists,
                                    // exactly as for first-page P rows.
                                    compareResult = ezFunction.compareCollectAndAlarmClock(ezpdidCollectedList, ezpdidAlarmClockList, getezpdid);
                                    if (compareResult == 3) {
                                        popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu_both, popup.getMenu());
                                    } else if (compareResult == 2) {
                                        popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu_alarm_clock, popup.getMenu());
                                    } else if (compareResult == 1) {
                                        popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu_collect, popup.getMenu());
                                    } else {
                                        popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu, popup.getMenu());
                                    }




                                   popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                      @Override
                                      public boolean onMenuItemClick(MenuItem item) {
                                         switch (item.getItemId()) {
                                             case R.id.menu1:
                                                 // A positive user id takes the logged-in path;
                                                 // otherwise the unlogin flow event and the login
                                                 // prompt with the keyword are shown.
                                                 if (Integer.parseInt(getUserId) > 0) {


                                                     new Thread(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                                TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);

                                                                JSONObject data = new JSONObject();
                                                                mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.addfavortie_begin.ordinal(), data);

                                                          }
                                                    }).start();

                                                     // Both lists must be loaded; otherwise the loading
                                                     // toast is shown and none of the branches below run.
                                                     if (isGetCollectList && isGetAlarmClockList) {
                                         if (compareResult != 1 && compareResult != 3) {
                                                         try {
                                                             JSONObject lastData = ezFunction.getLastCollectedData(mActivity);

                                        //上次收藏已超過時限時讓使用者選擇集團，否則直接收藏到上次的集團
                                        if (lastData.getLong("TIME_KEY") + EZConfig.EZCollectedTime < Calendar.getInstance().getTimeInMillis()) {
                                                ezFunction.sendPageEvent(mActivity,"srchpage","addfavorite1",getezpdid,null);
                                                                 if (isGetCollectList) {
                                  Intent intent = new Intent(getActivity(), SelectCollectGroup.class);
                                                                 intent.putExtra("tid", getezpdid);
                                                                 intent.putExtra("tpr", p_pr);
                                                                 intent.putExtra("tty", "P");
                                                                 intent.putExtra("tna", p_name);
                                                                 intent.putExtra("tim", p_img);
                                                                 intent.putExtra("tst", "");
                                                                 intent.putExtra("turl", p_ogurl);
                                                                 intent.putExtra("isMove", false);
                                                                 intent.putExtra("count", collectCount);
                                                                 intent.putExtra("isGetCollectList", isGetCollectList);

                                                                 mActivity.startActivityForResult(intent, EZConfig.SelectCollectGroupCode);
                                                                 } else {
                                                                     Toast.makeText(mActivity, "資料載入中...請稍後再試", Toast.LENGTH_SHORT).show();
                                                                 }
                                                             } else {
                                                                 //預設用上次收藏的集團，只進行收藏
                                                ezFunction.sendPageEvent(mActivity,"srchpage","addfavorite2",getezpdid,null);
                                                                 JSONObject data = new JSONObject();
                                                                 try {
                                                                     data.put("tid", getezpdid);
                                                                     data.put("tim", p_img);
                                                                     data.put("tna", p_name);
                                                                     data.put("tpr", p_pr);
                                                                     data.put("tty", "P");
                                                                     data.put("tst", "");
                                                                     data.put("lin", lastData.getString("LIN_KEY"));
                                                                     data.put("lid", lastData.getString("LID_KEY"));
                                                                     new EZCollectConnection(SearchFragment.this, data, EZConfig.SearchFragment, 2, 1, collectCount, isGetCollectList).sendRequest();
                                                                 } catch (JSONException e) {
                                                                     e.printStackTrace();
                                                                 }
                                                             }
                                                         } catch (Exception e) {
                                                         }
                                                     }
                                                     // Result 3 asks for confirmation and result 1 goes
                                                     // straight to the delete_f request; both send the
                                                     // folderId of the first P entry with this ezpdid.
                                                     if (compareResult == 3) {
                                                         AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                         builder.setMessage(getResources().getString(R.string.delete_collect_with_alarm_clock_message))
                                                                 .setCancelable(false)
                                                                 .setTitle(getResources().getString(R.string.delete_collect_with_alarm_clock_title))
                                                                 .setPositiveButton(getResources().getString(R.string.delete_collect_with_alarm_clock_confirm), new DialogInterface.OnClickListener() {
                                                                     public void onClick(DialogInterface dialog, int which) {
                                                                         try {
                                                                             ezFunction.sendPageEvent(mActivity, "srchpage", "delete_f", getezpdid, null);
                                                                             for (int i = 0; i < collectData.length(); i++) {
                                                                                 if (collectData.getJSONObject("k" + i).getString("type").equals("P") && collectData.getJSONObject("k" + i).getString("ezpdid").equals(getezpdid)) {
                                                                                     JSONObject data = new JSONObject();
                                                                                     data.put("tid", getezpdid);

                                                                                     data.put("tty", "P");
                                                                                     data.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                                     new EZCollectConnection(SearchFragment.this, data, EZConfig.SearchFragment, 2, 2).sendRequest();
                                                                                     break;
                                                                                 }
                                                                             }
                                                                         } catch (JSONException e) {
                                                                             e.printStackTrace();
                                                                         }
                                                                     }
                                                                 });
                                                         builder.setNegativeButton(getResources().getString(R.string.delete_collect_with_alarm_clock_cancel), new DialogInterface.OnClickListener() {
                                                             public void onClick(DialogInterface dialog, int which) {
                                                             }
                                                         });
                                                         // create followed by show gives the same dialog that
                                                         // builder.show gives on first-page rows.
                                                         AlertDialog alert = builder.create();
                                                         alert.show();
                                                     } else if (compareResult == 1) {
                                                         try {
                                                             ezFunction.sendPageEvent(mActivity,"srchpage","delete_f",getezpdid,null);
                                                             for (int i = 0; i < collectData.length(); i++) {
                                                                 if (collectData.getJSONObject("k" + i).getString("type").equals("P") && collectData.getJSONObject("k" + i).getString("ezpdid").equals(getezpdid)) {
                                                                     JSONObject data = new JSONObject();
                                                                     data.put("tid", getezpdid);

                                                                     data.put("tty", "P");
                                                                     data.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                     new EZCollectConnection(SearchFragment.this, data, EZConfig.SearchFragment, 2, 2).sendRequest();
                                                                     break;
                                                                 }
                                                             }
                                                         } catch (JSONException e) {
                                                             e.printStackTrace();
                                                         }
                                                     }

                                                 } else {
                                                     Toast.makeText(getActivity(), "資料讀取中", Toast.LENGTH_SHORT).show();
                                                 }


                                               } else {
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);
                                                            JSONObject data = new JSONObject();
                                                            mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_favorite_unlogin.ordinal(), data);
                                                        }
                                                    }).start();
                                                    ezFunction.searchShowDia(mActivity.getResources().getString(R.string.no_login_message), mActivity.getResources().getString(R.string.no_login_leftbtn), mActivity.getResources().getString(R.string.no_login_righbtn), "NOT_LOGIN_COLLECT", mActivity, setKwNew);
                                                 }
                                                 break;

                                             case R.id.menu2:
                                    if (Integer.parseInt(getUserId) > 0) {

                                     new Thread(new Runnable() {
                                         @Override
                                         public void run() {
                                             TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);
                                             JSONObject data = new JSONObject();
                                             mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_alert_begin.ordinal(), data);
                                         }
                                     }).start();

                                            if (isGetAlarmClockList && isGetCollectList) {
                                                // The alarm test is written the other way round
                                                // here: results other than 2 and 3 open a price
                                                // screen, while 2 or 3 take the delete_c branch
                                                // further down.
                                                if (compareResult != 2 && compareResult != 3) {
                                                                ezFunction.sendPageEvent(mActivity, "srchpage", "addalert1", getezpdid, null);
                                                    if (compareResult == 1) {
                                                        Intent intent = new Intent(mActivity, EditAlarmClockPrice.class);
                                                        intent.putExtra("from", EZConfig.SearchFragment);
                                                        intent.putExtra("tpr", p_pr);
                                                        // The suggested alarm price is one below the current
                                                        // price, e.g. "1,299" gives "1298". Thousands
                                                        // separators are dropped before p_pr is parsed.
                                                        intent.putExtra("twa", String.valueOf(Integer.parseInt(p_pr.replace(",", "")) - 1));
                                                        intent.putExtra("tty", "P");
                                                        intent.putExtra("tna", p_name);
                                                        intent.putExtra("tim", p_img);
                                                        intent.putExtra("tid", getezpdid);
                                                        // lid is the folderId of the first P entry with this
                                                        // ezpdid, or "" when collectData has no such entry.
                                                        intent.putExtra("lid", getFolderId("P", getezpdid));

                                                        mActivity.startActivityForResult(intent, EZConfig.EditAlarmClockPriceCode);
                                                    } else {
                                                        Intent intent = new Intent(getActivity(), AddAlarmClock.class);
                                                        intent.putExtra("tid", getezpdid);
                                                        intent.putExtra("tpr", p_pr);
                                                        intent.putExtra("twa", String.valueOf(Integer.parseInt(p_pr.replace(",", "")) - 1));
                                                        intent.putExtra("tty", "P");
                                                        intent.putExtra("tna", p_name);
                                                        intent.putExtra("tim", p_img);
                                                        intent.putExtra("tst", "");
                                                        intent.putExtra("isEdit", false);
                                                        intent.putExtra("count", collectCount);
                                                        intent.putExtra("isGetAlarmClockList", isGetAlarmClockList);
                                                        mActivity.startActivityForResult(intent, EZConfig.AddAlarmClockCode);

                                                    }
                                                } else {
                                                                // delete_c sends the folder of the collected entry
                                                                // with tio "0" through EZAlarmClockConnection, after
                                                                // the page event.
                                                                ezFunction.sendPageEvent(mActivity, "srchpage", "delete_c", getezpdid, null);
                                                    JSONObject data = new JSONObject();
                                                    try {
                                                        data.put("lid", getFolderId("P", getezpdid));
                                                        data.put("tio", "0");
                                                        data.put("tty", "P");
                                                        data.put("tid", getezpdid);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    new EZAlarmClockConnection(SearchFragment.this, data, EZConfig.SearchFragment, 3, 3).sendRequest();
                                                }
                                            } else {
                                                Toast.makeText(getActivity(), "資料讀取中", Toast.LENGTH_SHORT).show();
                                            }


                                                             } else {
                                                                 new Thread(new Runnable() {
                                                                     @Override
                                                                     public void run() {
                                                                         TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);
                                                                         JSONObject data = new JSONObject();
                                                                         mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_alert_unlogin.ordinal(), data);
                                                                     }
                                                                 }).start();
                                                                 ezFunction.searchShowDia(mActivity.getResources().getString(R.string.no_login_message), mActivity.getResources().getString(R.string.no_login_leftbtn), mActivity.getResources().getString(R.string.no_login_righbtn), "NOT_LOGIN_ALERT", mActivity, setKwNew);
                                                             }
                                                             break;
                                         case R.id.menu3:

                                             // Shares p_name and p_ogurl, which holds the reply's
                                             // url field rather than linkurl.
                                             Intent intent2 = new Intent(android.content.Intent.ACTION_SEND);
                                             intent2.setType("text/plain");
                                             intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                             intent2.putExtra(Intent.EXTRA_SUBJECT, p_name);
                                             intent2.putExtra(Intent.EXTRA_TEXT, p_ogurl);
                                            startActivity(Intent.createChooser(intent2, "分享連結"));
                                             break;

                                     }
                return true;
            }
        });


            popup.show();   //showing popup menu
        }

    });
                            // time "F" hides the fast marker; every other value shows it.
                            if (haveTime.equals("F")) {
                                searchpage_linkout_fast.setVisibility(View.GONE);
                            } else {
                                searchpage_linkout_fast.setVisibility(View.VISIBLE);
                            }
                            searchpage_linkout_pname.setText(p_name);
                            searchpage_linkout_price.setText(ezFunction.toEZPrice(p_pr));
                            // "N" means no merchant name and blanks the store text.
                            searchpage_linkout_store.setText(shopname.equals("N") ? "" : shopname);
                            if (shopfree.equals("免運")) {
                                searchpage_linkout_fee.setText(shopfree);
                            } else if (shopfree.equals("N")) {
                                searchpage_linkout_fee.setText("");
                            } else {
                                searchpage_linkout_fee.setText("運費" + shopfree);
                            }
                            // The product button always opens ProductPage for getezpdid and logs
                            // the pd event with the keyword on the flow thread.
                            searchpage_linkout_pd_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);
                                            JSONObject mJSONObject = new JSONObject();
                                            try {
                                                mJSONObject.put("search_term", setKwNew);
                                                mJSONObject.put("ezpdid", getezpdid);
                                            } catch (JSONException e) {
                                            }
                                            mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.pd_from_search_result.ordinal(), mJSONObject);
                                        }
                                    }).start();

                                    ezFunction.sendPageEvent(mActivity, "srchpage", "pd", getezpdid, null);
                                    Intent intent = new Intent(mActivity, ProductPage.class);

                                    intent.putExtra("pname", p_name);
                                    intent.putExtra("getezpdid", getezpdid);

                                    mActivity.startActivityForResult(intent, EZConfig.ProductPageCode);
                                }
                            });
                                layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Rows with linkurl "N" open the product page; others send
                                        // the linkout flow event and the page event for mid, then
                                        // pass the linkout params to detectWeb.
                                        if (p_url.equals("N")) {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);
                                                    JSONObject mJSONObject = new JSONObject();
                                                    try {
                                                        mJSONObject.put("search_term", setKwNew);
                                                        mJSONObject.put("ezpdid", getezpdid);
                                                    } catch (JSONException e) {
                                                    }
                                                    mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.pd_from_search_result.ordinal(), mJSONObject);
                                                }
                                            }).start();

                                            ezFunction.sendPageEvent(mActivity, "srchpage", "pd", getezpdid, null);
                                            Intent intent = new Intent(mActivity, ProductPage.class);
                                            intent.putExtra("pname", p_name);
                                            intent.putExtra("getezpdid", getezpdid);
                                            mActivity.startActivityForResult(intent, EZConfig.ProductPageCode);

                                        } else {
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);
                                                    JSONObject mJSONObject = new JSONObject();
                                                    try {
                                                        mJSONObject.put("search_term", setKwNew);
                                                        mJSONObject.put("pid", p_snum);
                                                        mJSONObject.put("sid", p_snum.substring(0, p_snum.length() - 8));
                                                    } catch (JSONException e) {
                                                    }
                                                    mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.linkout_from_srchpage.ordinal(), mJSONObject);

                                                }
                                            }).start();
                                            ezFunction.sendPageEvent(mActivity, "srchpage", "linkout", mid, null);
                                            JSONObject data = new JSONObject();
                                            try {
                                                data.put("ezpdid", getpid);
                                                data.put("snum", p_snum);
                                                data.put("pname", p_name);
                                                // Commas are stripped so the price goes out as plain
                                                // digits, e.g. "1,299" becomes "1299".
                                                data.put("price", p_pr.replace(",", ""));
                                                data.put("shopname", shopname);
                                                data.put("imageUrl", p_img);
                                                data.put("url", p_url);
                                                data.put("og_url", p_ogurl);
                                                data.put("mid", p_snum.substring(0, p_snum.length() - 8));
                                                data.put("ismylist", "no");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            ezDetectChrome.detectWeb(mActivity, data, EZConfig.LinkoutPageCode);
                                        }
                                    }
                                });
                                // Same background rule as first-page rows: grey while loading,
                                // no-picture on failure, transparent once done or cancelled.
                                ImageLoader.getInstance().displayImage(RES.getJSONObject("k" + i).getString("image"), searchpage_linkout_imageview, new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        searchpage_linkout_imageview.setBackgroundResource(R.color.ezgray226);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        searchpage_linkout_imageview.setBackgroundResource(R.drawable.nopic);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        searchpage_linkout_imageview.setBackgroundResource(R.color.eztransparent);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                        searchpage_linkout_imageview.setBackgroundResource(R.color.eztransparent);
                                    }
                                });
                            // Fixed 148 dp height at listView's current width, matching the first
                            // page.
                            float scale = mActivity.getResources().getDisplayMetrics().density;
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    listView.getWidth(), (int) (148 * scale)
                            );
                            layout.setLayoutParams(layoutParams);
                            listView.addView(layout);
                        } else if (RES.getJSONObject("k" + i).getString("datatype").equals("L")) {
                            // L rows on later pages mirror the first-page L rows: id fills both
                            // getezpdid and p_snum, and the product button is hidden.
                            View layout;
                            layout = mInflater.inflate(R.layout.cell_searchpage_linkout, null);
                            ImageView searchpage_linkout_imageview = (ImageView) layout.findViewById(R.id.cell_searchpage_linkout_imageview);
                            Button searchpage_linkout_pd_button = (Button) layout.findViewById(R.id.cell_searchpage_linkout_pd_button);
                            TextView searchpage_linkout_pname = (TextView) layout.findViewById(R.id.cell_searchpage_linkout_pname);
                            TextView searchpage_linkout_price = (TextView) layout.findViewById(R.id.cell_searchpage_linkout_price);
                            TextView searchpage_linkout_fee = (TextView) layout.findViewById(R.id.cell_searchpage_linkout_fee);
                            TextView searchpage_linkout_store = (TextView) layout.findViewById(R.id.cell_searchpage_linkout_store);
                            ImageView searchpage_linkout_fast = (ImageView) layout.findViewById(R.id.cell_searchpage_linkout_fast);
                            // Both locals read the same id field, so collect and alarm lookups
                            // match collectData on snum for these rows.
                            final String getezpdid = RES.getJSONObject("k" + i).getString("id");
                            final String p_name = RES.getJSONObject("k" + i).getString("pname");
                            final String p_snum = RES.getJSONObject("k" + i).getString("id");
                            final String p_pr = RES.getJSONObject("k" + i).getString("price");
                            final String p_img = RES.getJSONObject("k" + i).getString("image");
                            final String mid = RES.getJSONObject("k" + i).getString("merchant_id");
                            final String p_url = RES.getJSONObject("k" + i).getString("linkurl");
                            final String p_ogurl = RES.getJSONObject("k" + i).getString("url");
                            final String shopname = RES.getJSONObject("k" + i).getString("merchant");
                            final String haveTime = RES.getJSONObject("k" + i).getString("time");
                            String shopfree = RES.getJSONObject("k" + i).getString("fee");
                        ImageButton searchpage_linkout_moreButton = ( ImageButton) layout.findViewById(R.id.cell_searchpage_linkout_moreButton);
                            searchpage_linkout_moreButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final PopupMenu popup = new PopupMenu(mActivity, v);
                                    try {
                                  Field[] fields = popup.getClass().getDeclaredFields();
                                       for (Field field : fields) {
                                            if ("mPopup".equals(field.getName())) {
                                                field.setAccessible(true);
                                                Object menuPopupHelper = field.get(popup);
                                                Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                                Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                                setForceIcons.invoke(menuPopupHelper, true);
                                               break;
                                           }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // L rows compare against the snum lists.
                                    compareResult = ezFunction.compareCollectAndAlarmClock(snumCollectedList, snumAlarmClockList, getezpdid);
                                    if (compareResult == 3) {
                                       popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu_both, popup.getMenu());
                                    } else if (compareResult == 2) {
                                     popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu_alarm_clock, popup.getMenu());
                                    } else if (compareResult == 1) {
                                   popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu_collect, popup.getMenu());
                                    } else {
                                       popup.getMenuInflater().inflate(R.menu.searchlist_cell_menu, popup.getMenu());
                                    }
                                   popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                      @Override
                                      public boolean onMenuItemClick(MenuItem item) {
                                         switch (item.getItemId()) {
                                             case R.id.menu1:
                                                 if (Integer.parseInt(getUserId) > 0) {
                                                     new Thread(new Runnable() {
                                          @Override
                                                                public void run() {
                                                          TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);
                                                            JSONObject data = new JSONObject();
                                                                mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.addfavortie_begin.ordinal(), data);

                                                          }
                                                    }).start();
                                                     if (isGetCollectList && isGetAlarmClockList) {
                                                         // Collecting an L row sends type L with shopname as
                                                         // tst, by group picker or straight into the last
                                                         // group by the same timing rule.
                                                         if (compareResult != 1 && compareResult != 3) {
                                                             try {
                                                                 JSONObject lastData = ezFunction.getLastCollectedData(mActivity);
                 //上次收藏已超過時限時讓使用者選擇集團，否則直接收藏到上次的集團
                 if (lastData.getLong("TIME_KEY") + EZConfig.EZCollectedTime < Calendar.getInstance().getTimeInMillis()) {
                                                                ezFunction.sendPageEvent(mActivity,"srchpage","addfavorite1",getezpdid,null);
                                                                     if (isGetCollectList) {
                                          Intent intent = new Intent(getActivity(), SelectCollectGroup.class);
                                                                     intent.putExtra("tid", getezpdid);
                                                                     intent.putExtra("tpr", p_pr);
                                                                     intent.putExtra("tty", "L");
                                                                     intent.putExtra("tna", p_name);
                                                                     intent.putExtra("tim", p_img);
                                                                     intent.putExtra("tst", shopname);
                                                                     intent.putExtra("turl", p_ogurl);
                                                                     intent.putExtra("isMove", false);
                                                                     intent.putExtra("count", collectCount);
                                                                     intent.putExtra("isGetCollectList", isGetCollectList);

                                                                     mActivity.startActivityForResult(intent, EZConfig.SelectCollectGroupCode);
                                                                     } else {
                                                                         Toast.makeText(mActivity, "資料載入中...請稍後再試", Toast.LENGTH_SHORT).show();
                                                                     }
                                                                 } else {
                                                                ezFunction.sendPageEvent(mActivity,"srchpage","addfavorite2",getezpdid,null);
                                                                     JSONObject data = new JSONObject();
                                                                     try {
                                                                         data.put("tid", getezpdid);
                                                                         data.put("tim", p_img);
                                                                         data.put("tna", p_name);
                                                                         data.put("tpr", p_pr);
                                                                         data.put("tty", "L");
                                                                         data.put("tst", shopname);
                                                                         data.put("lin", lastData.getString("LIN_KEY"));
                                                                         data.put("lid", lastData.getString("LID_KEY"));
                                                                         new EZCollectConnection(SearchFragment.this, data, EZConfig.SearchFragment, 2, 1, collectCount, isGetCollectList).sendRequest();
                                                                     } catch (JSONException e) {
                                                                         e.printStackTrace();
                                                                     }
                                                                 }
                                                             } catch (Exception e) {
                                                             }
                                                         }
                                                             // For L rows the delete_f requests match collectData
                                                             // entries of type L on snum and send the first
                                                             // match's folderId.
                                                             if (compareResult == 3) {
                                                             AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                             builder.setMessage(getResources().getString(R.string.delete_collect_with_alarm_clock_message))
                                                                     .setCancelable(false)
                                                                     .setTitle(getResources().getString(R.string.delete_collect_with_alarm_clock_title))
                                                                     .setPositiveButton(getResources().getString(R.string.delete_collect_with_alarm_clock_confirm), new DialogInterface.OnClickListener() {
                                                                         public void onClick(DialogInterface dialog, int which) {
                                                                             try {
                                                                                 ezFunction.sendPageEvent(mActivity,"srchpage","delete_f",getezpdid,null);
                                                                                 for (int i = 0; i < collectData.length(); i++) {
                                                                                     // The first matching entry wins; later duplicates
                                                                                     // with the same snum are left alone.
                                                                                     if (collectData.getJSONObject("k" + i).getString("type").equals("L") && collectData.getJSONObject("k" + i).getString("snum").equals(getezpdid)) {
                                                                                         JSONObject data = new JSONObject();
                                                                                         data.put("tid", getezpdid);

                                                                                         data.put("tty", "L");
                                                                                         data.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                                         new EZCollectConnection(SearchFragment.this, data, EZConfig.SearchFragment, 2, 2).sendRequest();
                                                                                         break;
                                                                                     }
                                                                                 }
                                                                             } catch (JSONException e) {
                                                                                 e.printStackTrace();
                                                                             }
                                                                         }
                                                                     });
                                                             builder.setNegativeButton(getResources().getString(R.string.delete_collect_with_alarm_clock_cancel), new DialogInterface.OnClickListener() {
                                                                 public void onClick(DialogInterface dialog, int which) {
                                                                 }
                                                             });

                                                             AlertDialog alert = builder.create();

                                                             alert.show();
                                                         } else if (compareResult == 1) {
                                                             try {
                                                                 ezFunction.sendPageEvent(mActivity,"srchpage","delete_f",getezpdid,null);
                for (int i = 0; i < collectData.length(); i++) {
                                                                     if (collectData.getJSONObject("k" + i).getString("type").equals("L") && collectData.getJSONObject("k" + i).getString("snum").equals(getezpdid)) {
                                                                         JSONObject data = new JSONObject();
                                                                         data.put("tid", getezpdid);

                                                                         data.put("tty", "L");
                                                                         data.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                         new EZCollectConnection(SearchFragment.this, data, EZConfig.SearchFragment, 2, 2).sendRequest();
                                                                         break;
                                                                     }
                                                                 }
                                                             } catch (JSONException e) {
                                                                 e.printStackTrace();
                                                             }
                                                         }
                                                     } else {
                                                         Toast.makeText(getActivity(), "資料讀取中", Toast.LENGTH_SHORT).show();
                                                     }
                                                 } else {
                                                     new Thread(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);
                                                             JSONObject data = new JSONObject();
                                                             mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_favorite_unlogin.ordinal(), data);
                                                         }
                                                     }).start();
                                                     ezFunction.searchShowDia(mActivity.getResources().getString(
                                                             R.string.no_login_message),
                                                             mActivity.getResources().getString(R.string.no_login_leftbtn),
                                                             mActivity.getResources().getString(R.string.no_login_righbtn), "NOT_LOGIN_COLLECT", mActivity, setKwNew);
                                                 }
                                                 break;
                                             case R.id.menu2:
                                                 if (Integer.parseInt(getUserId) > 0) {
                                                     new Thread(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);
                                                             JSONObject data = new JSONObject();
                                                             mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_alert_begin.ordinal(), data);
                                                         }
                                                     }).start();
                                                     if (isGetAlarmClockList && isGetCollectList) {
                                                         // Results other than 2 and 3 open a price screen,
                                                         // result 1 the edit screen with the L folder; 2 and
                                                         // 3 take delete_c.
                                                         if (compareResult != 2 && compareResult != 3) {
                                                             ezFunction.sendPageEvent(mActivity,"srchpage","addalert1",getezpdid,null);
                                                             if (compareResult == 1) {
                                                                 Intent intent = new Intent(mActivity, EditAlarmClockPrice.class);
                                                                 intent.putExtra("from", EZConfig.SearchFragment);
                                                                 intent.putExtra("tpr", p_pr);
                                                                 intent.putExtra("twa", String.valueOf(Integer.parseInt(p_pr.replace(",", "")) - 1));
                                                                 intent.putExtra("tty", "L");
                                                                 intent.putExtra("tna", p_name);
                                                                 intent.putExtra("tim", p_img);
                                                                 intent.putExtra("tid", getezpdid);
                                                                 intent.putExtra("lid", getFolderId("L", getezpdid));

                                                                 mActivity.startActivityForResult(intent, EZConfig.EditAlarmClockPriceCode);
                                                             } else {
                                                                 Intent intent = new Intent(getActivity(), AddAlarmClock.class);
                                                                 intent.putExtra("tid", getezpdid);
                                                                 intent.putExtra("tpr", p_pr);
                                                                 intent.putExtra("twa", String.valueOf(Integer.parseInt(p_pr.replace(",", "")) - 1));
                                                                 intent.putExtra("tty", "L");
                                                                 intent.putExtra("tna", p_name);
                                                                 intent.putExtra("tim", p_img);
                                                                 intent.putExtra("isEdit", false);
                                                                 intent.putExtra("tst", shopname);
                                                                 intent.putExtra("count", collectCount);
                                                                 intent.putExtra("isGetAlarmClockList", isGetAlarmClockList);
                                                                 mActivity.startActivityForResult(intent, EZConfig.AddAlarmClockCode);

                                                             }
                                                         } else {
                                                             ezFunction.sendPageEvent(mActivity,"srchpage","delete_c",getezpdid,null);
                                                             JSONObject data = new JSONObject();
                                                             try {
                                                                 // getFolderId with type L matches snum, so an L row
                                                                 // absent from collectData sends an empty lid.
                                                                 data.put("lid", getFolderId("L", getezpdid));
                                                                 data.put("tio", "0");
                                                                 data.put("tty", "L");
                                                                 data.put("tid", getezpdid);
                                                             } catch (JSONException e) {
                                                                 e.printStackTrace();
                                                             }
                                                             new EZAlarmClockConnection(SearchFragment.this, data, EZConfig.SearchFragment, 3, 3).sendRequest();
                                                         }
                                                     } else {
                                                         Toast.makeText(getActivity(), "資料讀取中", Toast.LENGTH_SHORT).show();
                                                     }
                                                 } else {
                                                     new Thread(new Runnable() {
                                                         @Override
                                                         public void run() {
                                                             TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);
                                                             JSONObject data = new JSONObject();
                                                             mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.add_alert_unlogin.ordinal(), data);
                                                         }
                                                     }).start();
                                                     ezFunction.searchShowDia(mActivity.getResources().getString(
                                                             R.string.no_login_message),
                                                             mActivity.getResources().getString(R.string.no_login_leftbtn),
                                                             mActivity.getResources().getString(R.string.no_login_righbtn), "NOT_LOGIN_ALERT", mActivity, setKwNew);
                                                 }
                                                 break;
                                             // Shares the name and the url field, as every other
                                             // row does.
                                             case R.id.menu3:

                                                 Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                                 intent.setType("text/plain");
                                                 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                                 intent.putExtra(Intent.EXTRA_SUBJECT, p_name);
                                                 intent.putExtra(Intent.EXTRA_TEXT, p_ogurl);
                                                 startActivity(Intent.createChooser(intent, "分享連結"));
                                                 break;

                                         }
                                         return true;
                                     }
                                 });
                                   popup.show();   //showing popup menu
                                  }

                              });

                            if (haveTime.equals("F")) {
                                searchpage_linkout_fast.setVisibility(View.GONE);
                            } else {
                                searchpage_linkout_fast.setVisibility(View.VISIBLE);
                            }

                            searchpage_linkout_pname.setText(p_name);
                            searchpage_linkout_price.setText(ezFunction.toEZPrice(p_pr));
                            if (shopfree.equals("免運")) {
                                searchpage_linkout_fee.setText(shopfree);
                            } else if (shopfree.equals("N")) {
                                searchpage_linkout_fee.setText("");
                            } else {
                                searchpage_linkout_fee.setText("運費" + shopfree);
                            }
                            // L rows have no product page, so the button is hidden and the row
                            // itself is the only tap target besides the menu.
                            searchpage_linkout_pd_button
                                    .setVisibility(View.GONE);
                            // Store text is the merchant exactly as sent, with no "N" check.
                            searchpage_linkout_store.setText(shopname);
                            // ezpdid and snum both carry the row id, price keeps its commas, url
                            // is linkurl and og_url is url.
                            layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);
                                            JSONObject mJSONObject = new JSONObject();
                                            try {
                                                mJSONObject.put("search_term", setKwNew);
                                                mJSONObject.put("pid", p_snum);
                                                mJSONObject.put("sid", p_snum.substring(0, p_snum.length() - 8));
                                            } catch (JSONException e) {
                                            }
                                            mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.linkout_from_srchpage.ordinal(), mJSONObject);

                                        }
                                    }).start();
                                    ezFunction.sendPageEvent(mActivity, "srchpage", "linkout", mid, null);

                                    JSONObject data = new JSONObject();
                                    try {
                                        data.put("ezpdid", getezpdid);
                                        data.put("snum", p_snum);
                                        data.put("pname", p_name);
                                        data.put("price", p_pr);
                                        data.put("shopname", shopname);
                                        data.put("imageUrl", p_img);
                                        data.put("url", p_url);
                                        data.put("og_url", p_ogurl);
                                        // The same 8-character cut of p_snum as in sid gives mid;
                                        // an id shorter than that cannot be cut.
                                        data.put("mid", p_snum.substring(0, p_snum.length() - 8));
                                        data.put("ismylist", "no");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    ezDetectChrome.detectWeb(mActivity, data, EZConfig.LinkoutPageCode);
                                }
                            });

                            // Same grey, no-picture and transparent background rule as the other
                            // rows.
                            ImageLoader.getInstance().displayImage(RES.getJSONObject("k" + i).getString("image"), searchpage_linkout_imageview, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    searchpage_linkout_imageview.setBackgroundResource(R.color.ezgray226);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    searchpage_linkout_imageview.setBackgroundResource(R.drawable.nopic);

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    searchpage_linkout_imageview.setBackgroundResource(R.color.eztransparent);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    searchpage_linkout_imageview.setBackgroundResource(R.color.eztransparent);
                                }
                            });
                            // Fixed 148 dp height at listView's current width.
                            float scale = mActivity.getResources().getDisplayMetrics().density;
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    listView.getWidth(), (int) (148 * scale)
                            );
                            layout.setLayoutParams(layoutParams);
                            listView.addView(layout);

                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /****************************************************************************************************
     * addFilterView：過濾器
     ****************************************************************************************************/
    public void addFilterView(){
        // Does nothing offline except the closing errorMessage call. When the panel is closed
        // ("NO") it builds and opens it; in any other state the same call cancels pending edits
        // and closes it.
        if(ezFunction.isNetworkAvailable(mActivity) == true){
            // Only "NO" builds a new panel, so a second tap while opening or open goes to the
            // cancel path at the bottom.
            if(filterViewFlag.equals("NO")){
                ezFunction.sendPageEvent(mActivity, "srchpage", "filter", setKwNew, null);
                filterView = LayoutInflater.from(mActivity).inflate(R.layout.view_filter, null);
                // A tap on the overlay outside the panel cancels: each list's ischecked and
                // ischeck go back to ischeck_original, so choices committed in sub-panels since
                // the last main confirm are dropped.
                filterView.setOnClickListener(new View.OnClickListener() {//滑出頁面
                    @Override
                    public void onClick(View v) {
                        if (cateErrorFlag == false && originalCategortJson != null) {
                            for (int i = 0; i < originalCategortJson.length(); i++) {
                                try {
                                    String isChecked = originalCategortJson.getJSONObject("k" + i).getString("ischeck_original");
                                    originalCategortJson.getJSONObject("k" + i).put("ischecked", isChecked);
                                    originalCategortJson.getJSONObject("k" + i).put("ischeck", isChecked);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (brandErrorFlag == false && originalBrandJson != null) {
                            for (int i = 0; i < originalBrandJson.length(); i++) {
                                try {
                                    String isChecked = originalBrandJson.getJSONObject("k" + i).getString("ischeck_original");
                                    originalBrandJson.getJSONObject("k" + i).put("ischecked", isChecked);
                                    originalBrandJson.getJSONObject("k" + i).put("ischeck", isChecked);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                        if (storeErrorFlag == false && originalStoreJson != null) {
                            for (int i = 0; i < originalStoreJson.length(); i++) {
                                try {
                                    String isChecked = originalStoreJson.getJSONObject("k" + i).getString("ischeck_original");
                                    originalStoreJson.getJSONObject("k" + i).put("ischecked", isChecked);
                                    originalStoreJson.getJSONObject("k" + i).put("ischeck", isChecked);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        ezFunction.sendPageEvent(mActivity, "filter", "cancel", "cancel", null);
                        // Clearing resetFlag drops a reset that was never confirmed. The loops
                        // above have already undone the reset's "N" marks, and the typed prices
                        // go back to the confirmed ones.
                        resetFlag = "N";//若為重置清單，且頁面沒有確定之前，則回復原始設定
                        filterPst = setLowPriceNew;
                        filterPed = setHighPriceNew;
                        removeFilterView(filterView);//取消則將頁面收起
                        changeOriginalColor();//清單選擇項目的文字改為原本的顏色
                    }
                });
                TextView rangeTextView = (TextView) filterView.findViewById(R.id.view_filter_rangeBar_textview);//最高價、最低價的範圍布局
                resetButton = (Button) filterView.findViewById(R.id.view_filter_reset);//重置紐
                LinearLayout storeContent = (LinearLayout) filterView.findViewById(R.id.view_filter_store_content);//商店主布局
                LinearLayout brandContent = (LinearLayout) filterView.findViewById(R.id.view_filter_brand_content);//品牌主布局
                LinearLayout cateContent = (LinearLayout) filterView.findViewById(R.id.view_filter_cate_content);//分類主布局
                cateList = (TextView) filterView.findViewById(R.id.view_filter_cate_list);//分類清單文字物件
                brandList = (TextView) filterView.findViewById(R.id.view_filter_barnd_list);//品牌清單文字物件
                storeList = (TextView) filterView.findViewById(R.id.view_filter_store_list);//商店清單文字物件
                lpEditText = (EditText) filterView.findViewById(R.id.view_filter_lpEditText);//最低價輸入文字物件
                hpEditText = (EditText) filterView.findViewById(R.id.view_filter_hpEditText);//最高價輸入文字物件
                // Filled before the watchers are attached, so the prefill neither clears resetFlag
                // nor rewrites filterPst, filterPed, filterMin or filterMax.
                hpEditText.setText(setHighPriceNew);//將主頁面設定之最高價帶入最高價輸入框
                lpEditText.setText(setLowPriceNew);//將主頁面設定之最低價帶入最低價輸入框
                // mutate gives these two backgrounds their own drawable state, so the orange tint
                // does not reach other views sharing the same drawable.
                hpEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.ezorange), PorterDuff.Mode.SRC_ATOP);
                lpEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.ezorange), PorterDuff.Mode.SRC_ATOP);
                // Any edit cancels a pending reset, stores the box text as the pending high price
                // and as filterMax, and recolours the reset button from isFilter.
                hpEditText.addTextChangedListener(new TextWatcher() {//最高價文字改變監聽器
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        resetFlag = "N";
                        filterPed = hpEditText.getText().toString();
                        filterMax = hpEditText.getText().toString();
                        changeResetButtonColor();//改變重置紐之顏色
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                // Same as the high box, for the low price and filterMin.
                lpEditText.addTextChangedListener(new TextWatcher() {//最低價文字改變監聽器
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        resetFlag = "N";
                        filterPst = lpEditText.getText().toString();
                        filterMin = lpEditText.getText().toString();
                        changeResetButtonColor();//改變重置紐之顏色
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                // The summary labels show the committed marks before the panel appears.
                resetFilterList();
                // Each row opens its full-size sub-panel over the fragment after sending its page
                // event; the main panel stays underneath.
                storeContent.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ezFunction.sendPageEvent(mActivity, "filter", "store", "store", null);
                        addStoreView();
                    }
                });
                brandContent.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ezFunction.sendPageEvent(mActivity, "filter", "brand", "brand", null);
                        addBrandView();
                    }
                });
                cateContent.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ezFunction.sendPageEvent(mActivity, "filter", "cat", "cat", null);
                        addCateView();
                    }
                });
                Button confirmButton = (Button) filterView.findViewById(R.id.view_filter_confirm);//確定紐
                // Confirm rebuilds the query only when something differs from the last confirm: a
                // committed mark that differs from ischeck_original, a changed price, or a pending
                // reset. Otherwise it just closes.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Boolean brandCheckFlog = false;
                        Boolean storeCheckFlog = false;
                        Boolean cateCheckFlog = false;
                        Boolean rangeBarFlog = false;
                        // A list counts as changed if any single entry's ischecked differs from
                        // its ischeck_original; the loop still visits every entry.
                        if(brandErrorFlag == false&&originalBrandJson!=null) {
                            for(int i=0; i<originalBrandJson.length(); i++){
                                try {//檢查品牌Cell是否有改變
                                    if(!originalBrandJson.getJSONObject("k" + i).getString("ischecked").equals(originalBrandJson.getJSONObject("k" + i).getString("ischeck_original"))){
                                        brandCheckFlog = true;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if(storeErrorFlag == false&&originalStoreJson!=null) {
                            for(int i=0; i<originalStoreJson.length(); i++){
                                try {//檢查商店Cell是否有改變
                                    if(!originalStoreJson.getJSONObject("k" + i).getString("ischecked").equals(originalStoreJson.getJSONObject("k" + i).getString("ischeck_original"))){
                                        storeCheckFlog = true;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if(cateErrorFlag == false&&originalCategortJson!=null) {
                            for(int i=0; i<originalCategortJson.length(); i++){
                                try {//檢查分類Cell是否有改變
                                    if(!originalCategortJson.getJSONObject("k" + i).getString("ischecked").equals(originalCategortJson.getJSONObject("k" + i).getString("ischeck_original"))){
                                        cateCheckFlog = true;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // filterPst holds the low-price box's text. A null filterPst with an empty
                        // saved low price counts as unchanged; any other difference here marks the
                        // price range as changed.
                        if(!setLowPriceNew.equals(filterPst)){//最低價是否有改變
                            if(filterPst != null || !setLowPriceNew.equals("")) {
                                rangeBarFlog = true;
                            }
                        }

                        // The same rule for the high price: a null pending price against an empty
                        // saved one is not a change.
                        if(!setHighPriceNew.equals(filterPed)){//最高價是否有改變
                            if(filterPed != null || !setHighPriceNew.equals("")) {
                                rangeBarFlog = true;
                            }
                        }

                        // Any one change, or a pending reset, rebuilds all parameters from
                        // scratch, so unchanged lists are rebuilt too.
                        if (brandCheckFlog == true || storeCheckFlog == true || cateCheckFlog == true || rangeBarFlog == true||resetFlag.equals("Y")) {//若品牌、商店、分類、最高價最低價任何一個發生改變或選之重置的話，進行重新搜尋
                            ezFunction.sendPageEvent(mActivity, "filter", "ok", "ok", null);
                            // Collecting a list also moves its committed marks into
                            // ischeck_original. Worked example: marks Y, N, Y on brand ids "12",
                            // "7", "30" give filterBrand "12,30".
                            if(brandErrorFlag == false&&originalBrandJson!=null) {
                                for(int i=0; i<originalBrandJson.length(); i++){
                                    try {//收集已勾選的品牌
                                        if(originalBrandJson.getJSONObject("k" + i).getString("ischecked").equals("Y")) {
                                            // Each item's state becomes the confirmed baseline that
                                            // a later cancel restores to.
                                            originalBrandJson.getJSONObject("k" + i).put("ischeck_original", "Y");
                                            if (filterBrand != null) {//品牌過濾字有值的話，加入逗號隔開
                                                filterBrand = filterBrand + "," + originalBrandJson.getJSONObject("k" + i).getString("brand_id");
                                            } else {//品牌過濾字無值的話，則直接使用
                                                filterBrand = originalBrandJson.getJSONObject("k" + i).getString("brand_id");
                                            }
                                        } else {
                                            originalBrandJson.getJSONObject("k" + i).put("ischeck_original", "N");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Categories join cate_id the same way, and parent entries take part
                            // only if their ischecked is "Y".
                            if(cateErrorFlag == false&&originalCategortJson!=null) {
                                for(int i=0; i<originalCategortJson.length(); i++){
                                    try {//收集已勾選的分類
                                        if(originalCategortJson.getJSONObject("k" + i).getString("ischecked").equals("Y")) {
                                            originalCategortJson.getJSONObject("k" + i).put("ischeck_original", "Y");
                                            if (filterCategort != null) {//分類過濾字有值的話，加入逗號隔開
                                                filterCategort = filterCategort + "," + originalCategortJson.getJSONObject("k" + i).getString("cate_id");
                                            } else {//分類過濾字無值的話，則直接使用
                                                filterCategort = originalCategortJson.getJSONObject("k" + i).getString("cate_id");
                                            }
                                        } else {
                                            originalCategortJson.getJSONObject("k" + i).put("ischeck_original", "N");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Stores join merchant_id values in list order.
                            if(storeErrorFlag == false&&originalStoreJson!=null) {
                                for(int i=0; i<originalStoreJson.length(); i++){
                                    try {//收集已勾選的商店
                                        if(originalStoreJson.getJSONObject("k" + i).getString("ischecked").equals("Y")) {
                                            originalStoreJson.getJSONObject("k" + i).put("ischeck_original", "Y");
                                            if (filterStore != null) {//商店過濾字有值的話，加入逗號隔開
                                                filterStore = filterStore + "," + originalStoreJson.getJSONObject("k" + i).getString("merchant_id");
                                            } else {//商店過濾字無值的話，則直接使用
                                                filterStore = originalStoreJson.getJSONObject("k" + i).getString("merchant_id");
                                            }
                                        } else {
                                            originalStoreJson.getJSONObject("k" + i).put("ischeck_original", "N");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            //將過濾字存入搜尋參數
                            if(filterStore != null){
                                // Nulling the accumulator right after copying matters: a non-null
                                // leftover would be prefixed to the next confirm's ids. A list
                                // with nothing committed leaves its parameter empty.
                                setMIDNew = filterStore;
                                filterStore = null;
                            }else{
                                setMIDNew = "";
                            }
                            if(filterCategort != null){
                                setCIDNew = filterCategort;
                                filterCategort = null;
                            }else{
                                setCIDNew = "";
                            }
                            if(filterBrand != null){
                                setBIDNew = filterBrand;
                                filterBrand = null;
                            }else{
                                setBIDNew = "";
                            }

                            // A null pending price, as left by a confirmed reset, is sent as
                            // empty.
                            if(filterPst != null){
                                setLowPriceNew = filterPst;
                            }else{
                                setLowPriceNew = "";
                            }
                            if(filterPed != null){
                                setHighPriceNew = filterPed;
                            }else{
                                setHighPriceNew = "";
                            }
                            //當最低價大於最高價時，最低價與最高價互換
                            if(isNumeric(setLowPriceNew)==true&&isNumeric(setHighPriceNew) == true){//最高價、最低價都是數字時，執行if判斷
                                // Worked example: low "500" and high "100" become low "100" and
                                // high "500". A non-numeric bound skips the swap.
                                if(Integer.parseInt(setLowPriceNew)>Integer.parseInt(setHighPriceNew)){
                                    String tmp = setLowPriceNew;
                                    setLowPriceNew = setHighPriceNew;
                                    setHighPriceNew = tmp;
                                }
                            }
                            // A pending reset overrides the values built above: every parameter is
                            // emptied, the price range returns to the first reply's, every mark in
                            // the three lists goes to "N", and the labels are refreshed.
                            if(resetFlag.equals("Y")){//若為重置，清除所有過濾設定
                                resetFlag = "N";
                                setMIDNew = "";
                                setBIDNew = "";
                                setCIDNew = "";
                                setLowPriceNew = "";
                                setHighPriceNew = "";
                                filterMin = originalMin;
                                filterMax = originalMax;
                                filterPed = null;
                                filterPst = null;
                                if (brandErrorFlag == false && originalBrandJson != null) {
                                    for (int i = 0; i < originalBrandJson.length(); i++) {
                                        try {//清除品牌勾選狀態
                                            originalBrandJson.getJSONObject("k" + i).put("ischeck","N");
                                            originalBrandJson.getJSONObject("k" + i).put("ischecked","N");
                                            originalBrandJson.getJSONObject("k" + i).put("ischeck_original","N");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (storeErrorFlag == false && originalStoreJson != null) {
                                    for (int i = 0; i < originalStoreJson.length(); i++) {
                                        try {//清除商店勾選狀態
                                            originalStoreJson.getJSONObject("k" + i).put("ischeck","N");
                                            originalStoreJson.getJSONObject("k" + i).put("ischecked","N");
                                            originalStoreJson.getJSONObject("k" + i).put("ischeck_original","N");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                                if (cateErrorFlag == false && originalCategortJson != null) {
                                    for (int i = 0; i < originalCategortJson.length(); i++) {
                                        try {//清除分類勾選狀態
                                            originalCategortJson.getJSONObject("k" + i).put("ischeck","N");
                                            originalCategortJson.getJSONObject("k" + i).put("ischecked","N");
                                            originalCategortJson.getJSONObject("k" + i).put("ischeck_original","N");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                resetFilterList();
                            }
                            // Closing, the colour restore and a fresh page-one load follow;
                            // totalPage "0" keeps the scroll listener idle until the new reply
                            // arrives.
                            removeFilterView(filterView);//滑出頁面收回
                            changeOriginalColor();//已選項目的文字色改為原本的顏色
                            totalPage = "0";
                            nowPage = "1";
                            setPageNew = nowPage;
                            listView.removeAllViews();
                            // Offline, the panel still closes and the list is left empty with no
                            // spinner.
                            if (ezFunction.isNetworkAvailable(mActivity) == true) {
                                addProgressBarCell(listView, true);
                                loadListNew = new LoadListNew();
                                loadListNew.execute();
                            }

                        }else{
                            // Nothing changed: the pending reset is dropped and the panel closes
                            // without a reload, while the pending price text is left as typed.
                            resetFlag = "N";
                            removeFilterView(filterView);//滑出頁面收回
                            changeOriginalColor();//已選項目的文字色改為原本的顏色
                        }
                    }
                });
                // Colours the reset button from the state at opening, before any edit.
                changeResetButtonColor();
                // Clearing the boxes fires both watchers, which set resetFlag to "N" and the
                // pending prices to "". resetFlag must therefore become "Y" after the setText
                // calls. Only ischecked is cleared, so a cancel can still restore from
                // ischeck_original.
                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ezFunction.sendPageEvent(mActivity, "filter", "reset", "reset", null);
                        hpEditText.setText("");
                        lpEditText.setText("");
                        resetFlag = "Y";
                        brandList.setText("請選擇品牌");
                        cateList.setText("請選擇分類");
                        storeList.setText("請選擇店家");
                        if(brandErrorFlag == false&&originalBrandJson!=null) {
                            for(int i=0; i<originalBrandJson.length(); i++){
                                try {
                                    originalBrandJson.getJSONObject("k" + i).put("ischecked", "N");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if(storeErrorFlag == false&&originalStoreJson!=null) {
                            for(int i=0; i<originalStoreJson.length(); i++){
                                try {
                                    originalStoreJson.getJSONObject("k" + i).put("ischecked", "N");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if(cateErrorFlag == false&&originalCategortJson!=null) {
                            for(int i=0; i<originalCategortJson.length(); i++){
                                try {
                                    originalCategortJson.getJSONObject("k" + i).put("ischecked", "N");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        resetButton.setTextColor(getResources().getColor(R.color.ezgray193));
                    }
                });

                // The overlay covers the whole fragment and starts transparent; onAnimationStart
                // makes it visible, so it is not seen at full size before the animation begins.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                filterView.setAlpha(0);
                mfragment_search.addView(filterView, layoutParams);
                final ScrollView scrollView = (ScrollView) filterView.findViewById(R.id.view_filter_scroll_view);
                scrollView.setScrollbarFadingEnabled(true);
                //自適應高度
                float maxHeight = mActivity.getResources().getDisplayMetrics().density;
                // ResizeHeightAnimation is given 444 dp and 0 for the panel's scroll view over 300
                // ms; removeFilterView passes the same two heights in the other order to close it.
                ResizeHeightAnimation anim = new ResizeHeightAnimation(scrollView, (int)(444 * maxHeight), 0);
                anim.setDuration(300);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation){
                        filterView.setAlpha(1);
                        // The flag is set to LOCK first, so the second branch is the one taken:
                        // the filter button gets the open-state drawable and the search box, back
                        // button and search button are disabled while the panel is open.
                        filterViewFlag = "LOCK";
                        if(filterViewFlag.equals("NO")){
                            YoYo.with(Techniques.FadeIn).duration(300).playOn(mActivity.filterImageButton);
                            mActivity.filterImageButton.setBackgroundResource(R.drawable.tune);
                            mActivity.goEnterWordTextView.setEnabled(true);
                            mActivity.back.setEnabled(true);
                            mActivity.goEnterWordImageButton.setEnabled(true);
                        }else{
                            YoYo.with(Techniques.FadeIn).duration(300).playOn(mActivity.filterImageButton);
                            mActivity.filterImageButton.setBackgroundResource(R.drawable.shape);
                            mActivity.goEnterWordTextView.setEnabled(false);
                            mActivity.back.setEnabled(false);
                            mActivity.goEnterWordImageButton.setEnabled(false);
                        }
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // "YES" only after the animation ends, so removeFilterView will not run
                        // its closing animation on a panel that is still opening.
                        filterViewFlag = "YES";}//目前為展開狀態
                    @Override
                    public void onAnimationRepeat(Animation animation) {}});
                scrollView.startAnimation(anim);
                // The top bar switches to its dimmed colours while the panel is open;
                // changeOriginalColor undoes this on every close path.
                changeDeepColor();
            }else{
                // A second call while open or opening: the same cancel as tapping the overlay,
                // including restoring marks from ischeck_original and the pending prices from the
                // saved ones.
                if (cateErrorFlag == false && originalCategortJson != null) {
                    for (int i = 0; i < originalCategortJson.length(); i++) {
                        try {
                            String isChecked = originalCategortJson.getJSONObject("k" + i).getString("ischeck_original");
                            originalCategortJson.getJSONObject("k" + i).put("ischecked", isChecked);
                            originalCategortJson.getJSONObject("k" + i).put("ischeck", isChecked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (brandErrorFlag == false && originalBrandJson != null) {
                    for (int i = 0; i < originalBrandJson.length(); i++) {
                        try {
                            String isChecked = originalBrandJson.getJSONObject("k" + i).getString("ischeck_original");
                            originalBrandJson.getJSONObject("k" + i).put("ischecked", isChecked);
                            originalBrandJson.getJSONObject("k" + i).put("ischeck", isChecked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                if (storeErrorFlag == false && originalStoreJson != null) {
                    for (int i = 0; i < originalStoreJson.length(); i++) {
                        try {
                            String isChecked = originalStoreJson.getJSONObject("k" + i).getString("ischeck_original");
                            originalStoreJson.getJSONObject("k" + i).put("ischecked", isChecked);
                            originalStoreJson.getJSONObject("k" + i).put("ischeck", isChecked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                ezFunction.sendPageEvent(mActivity, "filter", "cancel", "cancel", null);
                resetFlag = "N";//若為重置清單，且頁面沒有確定之前，則回復原始設定
                filterPst = setLowPriceNew;
                filterPed = setHighPriceNew;
                removeFilterView(filterView);//取消則將頁面收起
                changeOriginalColor();//清單選擇項目的文字改為原本的顏色
            }
        }
        // Runs on every call, open or close, and toasts only while errorFlag is true.
        errorMessage();//錯誤訊息
    }

    /**
     * The keyboard is hidden first so it does not stay over the list. Sub-panels still attached
     * are removed at once; the main panel animates closed only when filterViewFlag is "YES", and
     * leaves the fragment and returns to "NO" when that animation ends.
     */
    private void removeFilterView(final View view)
    {
        //先收鍵盤
        View view11 = this.mActivity.getCurrentFocus();
        if (view11 != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view11.getWindowToken(), 0);
        }

        //SUB 調整, StoreSUB/BrandSub... etc
        if(this.filterStoreViewFlag.equals("Y"))
        {
            // Sub-panels are looked up through the host's fragment_search layout and removed
            // without animation.
            if(filterStoreView != null)
            {
                RelativeLayout fragment_search = (RelativeLayout)this.mActivity.findViewById(R.id.fragment_search);
                fragment_search.removeView(this.filterStoreView);
            }
        }
        if(this.filterBrandViewFlag.equals("Y"))
        {
            if(filterBrandView != null)
            {
                RelativeLayout fragment_search = (RelativeLayout)this.mActivity.findViewById(R.id.fragment_search);
                fragment_search.removeView(this.filterBrandView);
            }
        }
        if(this.filterCateViewFlag.equals("Y"))
        {
            if(filterCateView != null)
            {
                RelativeLayout fragment_search = (RelativeLayout)this.mActivity.findViewById(R.id.fragment_search);
                fragment_search.removeView(this.filterCateView);
            }
        }

        //Main 調整...
        if(this.filterViewFlag.equals("YES")) {
            // A null view, or any flag other than "YES", leaves the main panel where it is.
            if (view != null) {
                ScrollView filterChildView = (ScrollView) view.findViewById(R.id.view_filter_scroll_view);
                float lScale = this.mActivity.getResources().getDisplayMetrics().density;
                ResizeHeightAnimation anim = new ResizeHeightAnimation(filterChildView, 0, (int) (444 * lScale));
                anim.setDuration(300);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // LOCK is set first, so the restore branch runs: the filter icon follows
                        // filterCount, which still holds the count from the last successful load,
                        // and the search box and back and search buttons are enabled again.
                        filterViewFlag = "LOCK";
                        if (filterViewFlag.equals("YES")) {
                            YoYo.with(Techniques.ZoomIn).duration(300).playOn(mActivity.filterImageButton);
                            mActivity.filterImageButton.setBackgroundResource(R.drawable.shape);
                            mActivity.goEnterWordTextView.setEnabled(false);
                            mActivity.back.setEnabled(false);
                            mActivity.goEnterWordImageButton.setEnabled(false);
                        } else {
                            if (filterCount > 0) {
                                YoYo.with(Techniques.ZoomIn).duration(300).playOn(mActivity.filterImageButton);
                                mActivity.filterImageButton.setBackgroundResource(R.drawable.tuned);
                            } else {
                                YoYo.with(Techniques.ZoomIn).duration(300).playOn(mActivity.filterImageButton);
                                mActivity.filterImageButton.setBackgroundResource(R.drawable.tune);
                            }
                            mActivity.goEnterWordTextView.setEnabled(true);
                            mActivity.back.setEnabled(true);
                            mActivity.goEnterWordImageButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The overlay leaves the layout only after the animation, and "NO" then
                        // lets addFilterView build a new one.
                        mfragment_search.removeView(view);
                        filterViewFlag = "NO";
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                filterChildView.startAnimation(anim);
            }
        }
    }

    /**
     * True when Double.parseDouble accepts the text, e.g. "300" or "12.5"; "" and "abc" give
     * false. A null argument throws NullPointerException, which is not caught here.
     */
    public static boolean isNumeric(String str)
    {
        try
        {
            Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Dims the host's top bar while the filter is open: two 400 ms ARGB fades move the bar
     * background and the search text to darker colours, the search and back icons switch to grey
     * with a zoom, and the status bar is darkened.
     */
    private void changeDeepColor()
    {
        int colorFrom = this.getResources().getColor(R.color.ezorange);
        int colorTo = this.getResources().getColor(R.color.ezorangedisable_action);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(400); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mActivity.customView.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();

        int colorFrom2 = this.getResources().getColor(R.color.ezwhite);
        int colorTo2 = this.getResources().getColor(R.color.ezgray204_200_197);
        ValueAnimator colorAnimation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom2, colorTo2);
        colorAnimation2.setDuration(400); // milliseconds
        colorAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mActivity.goEnterWordTextView.setTextColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation2.start();

        mActivity.goEnterWordImageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.search_gray));
        YoYo.with(Techniques.ZoomIn).duration(300).playOn(mActivity.goEnterWordImageButton);
        mActivity.backimage.setBackgroundResource(R.drawable.back_gray);
        YoYo.with(Techniques.ZoomIn).duration(300).playOn(mActivity.backimage);
        ezFunction.changeStatusBarDeepColor(mActivity);
    }

    /**
     * Reverses changeDeepColor with the same 400 ms fades and zooms, restoring the orange bar,
     * white text, normal icons and status bar colour.
     */
    private void changeOriginalColor()
    {
        int colorFrom2 = this.getResources().getColor(R.color.ezorangedisable_action);
        int colorTo2 = this.getResources().getColor(R.color.ezorange);
        ValueAnimator colorAnimation2 = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom2, colorTo2);
        colorAnimation2.setDuration(400); // milliseconds
        colorAnimation2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mActivity.customView.setBackgroundColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation2.start();

        int colorFrom = this.getResources().getColor(R.color.ezgray204_200_197);
        int colorTo = this.getResources().getColor(R.color.ezwhite);
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(400); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mActivity.goEnterWordTextView.setTextColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();

        mActivity.goEnterWordImageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.search_icon));
        YoYo.with(Techniques.ZoomIn).duration(300).playOn(mActivity.goEnterWordImageButton);
        mActivity.backimage.setBackgroundResource(R.drawable.back);
        YoYo.with(Techniques.ZoomIn).duration(300).playOn(mActivity.backimage);
        ezFunction.changeStatusBarColor(mActivity);
    }

    /**
     * Builds the store sub-panel anew on every open, one checkbox row per entry. Each entry's
     * pending ischeck is first reset to its committed ischecked, so edits from a cancelled visit
     * are gone.
     */
    private void addStoreView()
    {
        this.filterStoreViewFlag = "Y";
        this.filterStoreView = mInflater.inflate(R.layout.view_filter_store, null);
        RelativeLayout.LayoutParams preLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

        LinearLayout store_list = (LinearLayout) filterStoreView.findViewById(R.id.store_list);
        final Button store_confirm = (Button) filterStoreView.findViewById(R.id.store_confirm);
        Button store_cancel = (Button) filterStoreView.findViewById(R.id.store_cancel);
        Button store_clean = (Button) filterStoreView.findViewById(R.id.store_clean);

        // Holds one checkbox per entry in k order; the clear button relies on index i matching
        // entry k<i>.
        final ArrayList<CheckBox> checkBoxs = new ArrayList<>();

        if(!this.storeErrorFlag && this.originalStoreJson !=null) {
            for (int i = 0; i < this.originalStoreJson.length(); i++) {
                View item = mInflater.inflate(R.layout.filter_mid, null);
                final TextView mid_k_name = (TextView) item.findViewById(R.id.filter_mid_name);
                final CheckBox mid_k_check = (CheckBox) item.findViewById(R.id.filter_mid_check);

                final int index = i;

                checkBoxs.add(mid_k_check);

                try {
                    // Row text is the shop name followed by pdcount in brackets, e.g. name "Alpha"
                    // with pdcount 12 gives "Alpha(12)".
                    mid_k_name.setText(this.originalStoreJson.getJSONObject("k"+i).getString("shopname") + "(" + this.originalStoreJson.getJSONObject("k"+i).getInt("pdcount") + ")");
                    if(this.originalStoreJson.getJSONObject("k"+i).getString("ischecked").equals("Y")) {
                        mid_k_check.setChecked(true);
                    }else {
                        mid_k_check.setChecked(false);
                    }
                    // Pending starts equal to committed, so opening and confirming with no taps
                    // changes nothing.
                    this.originalStoreJson.getJSONObject("k"+i).put("ischeck", this.originalStoreJson.getJSONObject("k"+i).getString("ischecked"));

                    // The checkbox writes its state into ischeck; nothing is committed until the
                    // panel's confirm.
                    mid_k_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                try {
                                    originalStoreJson.getJSONObject("k" + index).put("ischeck", "Y");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    originalStoreJson.getJSONObject("k" + index).put("ischeck", "N");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                    // Tapping the row flips the checkbox; setChecked also fires the listener
                    // above, which writes the same value.
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(mid_k_check.isChecked())
                            {
                                try {
                                    mid_k_check.setChecked(false);
                                    originalStoreJson.getJSONObject("k" + index).put("ischeck", "N");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                try {
                                    mid_k_check.setChecked(true);
                                    originalStoreJson.getJSONObject("k" + index).put("ischeck", "Y");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                store_list.addView(item);
            }
        }else{
            // With no store list the panel shows its no-data text and has no rows.
            TextView store_nodata = (TextView) filterStoreView.findViewById(R.id.store_nodata);
            store_nodata.setVisibility(View.VISIBLE);
        }
        // Added on top of the main panel with full-size params, so it covers the main panel until
        // removed.
        this.mfragment_search.addView(filterStoreView,preLp);
        //Action
        store_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm copies every pending ischeck into ischecked, clears a pending main-panel
                // reset through resetFlag "N" and recolours the reset button. The panel then
                // closes and the main labels are rebuilt from the new committed marks.
                if(!storeErrorFlag && originalStoreJson !=null) {
                    for (int i = 0; i < originalStoreJson.length(); i++) {
                        try {
                            resetFlag = "N";

                            String checked = originalStoreJson.getJSONObject("k"+i).getString("ischeck");
                            originalStoreJson.getJSONObject("k" + i).put("ischecked", checked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    changeResetButtonColor();
                }
                filterStoreViewFlag = "N";
                mfragment_search.removeView(filterStoreView);
                resetFilterList();
            }
        });

        // Cancel leaves the JSON as it is. Pending "ischeck" marks from this visit start again
        // from "ischecked" when the panel is next built.
        store_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterStoreViewFlag = "N";
                mfragment_search.removeView(filterStoreView);

            }
        });

        // Clear unchecks every box and sets every ischeck to "N"; it changes only pending marks,
        // so a cancel afterwards keeps the committed ones.
        store_clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!storeErrorFlag && originalStoreJson != null) {
                    for (int i = 0; i < originalStoreJson.length(); i++) {
                        checkBoxs.get(i).setChecked(false);
                        try {
                            originalStoreJson.getJSONObject("k" + i).put("ischeck", "N");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Brand counterpart of addStoreView: the same pending and committed marks, built afresh on
     * each open, with rows labelled from the brand field.
     */
    private void addBrandView()
    {
        this.filterBrandViewFlag = "Y";
        this.filterBrandView = mInflater.inflate(R.layout.view_filter_brand, null);
        RelativeLayout.LayoutParams preLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

        LinearLayout brand_list = (LinearLayout) filterBrandView.findViewById(R.id.brand_list);
        final Button brand_confirm = (Button) filterBrandView.findViewById(R.id.brand_confirm);
        Button brand_cancel = (Button) filterBrandView.findViewById(R.id.brand_cancel);
        Button brand_clean = (Button) filterBrandView.findViewById(R.id.brand_clean);

        final ArrayList<CheckBox> checkBoxs = new ArrayList<>();

        if(!this.brandErrorFlag && this.originalBrandJson !=null) {
            for (int i = 0; i < this.originalBrandJson.length(); i++) {
                View item = mInflater.inflate(R.layout.filter_bid, null);
                final TextView bid_b_name = (TextView) item.findViewById(R.id.filter_bid_name);
                final CheckBox bid_b_check = (CheckBox) item.findViewById(R.id.filter_bid_check);

                final int index = i;

                checkBoxs.add(bid_b_check);

                try {
                    // The label is the brand name followed by pdcount in brackets.
                    bid_b_name.setText(this.originalBrandJson.getJSONObject("k"+i).getString("brand") + "(" + this.originalBrandJson.getJSONObject("k"+i).getInt("pdcount") + ")");
                    if(this.originalBrandJson.getJSONObject("k"+i).getString("ischecked").equals("Y")) {
                        bid_b_check.setChecked(true);
                    }else {
                        bid_b_check.setChecked(false);
                    }
                    // Pending is reset from committed so a cancelled visit leaves no trace on the
                    // next open.
                    this.originalBrandJson.getJSONObject("k"+i).put("ischeck", this.originalBrandJson.getJSONObject("k"+i).getString("ischecked"));

                    bid_b_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                try {
                                    originalBrandJson.getJSONObject("k" + index).put("ischeck", "Y");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    originalBrandJson.getJSONObject("k" + index).put("ischeck", "N");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    // Row taps toggle the box and write ischeck; the box's listener then writes
                    // the same value again.
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(bid_b_check.isChecked())
                            {
                                try {
                                    originalBrandJson.getJSONObject("k" + index).put("ischeck", "N");
                                    bid_b_check.setChecked(false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else{
                                try {
                                    originalBrandJson.getJSONObject("k" + index).put("ischeck", "Y");
                                    bid_b_check.setChecked(true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                brand_list.addView(item);
            }
        }else{
            TextView brand_nodata = (TextView) filterBrandView.findViewById(R.id.brand_nodata);
            brand_nodata.setVisibility(View.VISIBLE);
        }
        this.mfragment_search.addView(filterBrandView,preLp);
        //Action
        brand_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits pending brand marks, clears a pending reset and refreshes the reset
                // colour, then closes and rebuilds the main labels.
                if(!brandErrorFlag && originalBrandJson !=null) {
                    for (int i = 0; i < originalBrandJson.length(); i++) {
                        try {
                            String checked = originalBrandJson.getJSONObject("k" + i).getString("ischeck");
                            resetFlag = "N";

                            originalBrandJson.getJSONObject("k" + i).put("ischecked", checked);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    changeResetButtonColor();
                }
                filterBrandViewFlag = "N";
                mfragment_search.removeView(filterBrandView);
                resetFilterList();
            }
        });

        // Closes without copying pending marks into "ischecked"; the next visit starts them again
        // from "ischecked".
        brand_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterBrandViewFlag = "N";
                mfragment_search.removeView(filterBrandView);

            }
        });

        // Unchecks every box; only pending marks change until confirm.
        brand_clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //全部清空 Action;
                if(!brandErrorFlag && originalBrandJson != null) {
                    for (int i = 0; i < originalBrandJson.length(); i++) {
                        checkBoxs.get(i).setChecked(false);
                        try {
                            originalBrandJson.getJSONObject("k" + i).put("ischeck", "N");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    // 分類Dialog
    private void addCateView() {
	 // Category panel: entries with isparent "N" become selectable sub rows, while parents become
	 // heading rows whose checkbox has no listener and whose marks are not reset here.
	 filterCateViewFlag = "Y";
	 filterCateView = mInflater.inflate(R.layout.view_filter_cate, null);
	 final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	     ViewGroup.LayoutParams.MATCH_PARENT,
	     ViewGroup.LayoutParams.MATCH_PARENT);

	 LinearLayout cate_list = (LinearLayout) filterCateView
	     .findViewById(R.id.cate_list);
	 Button cate_confirm = (Button) filterCateView
	     .findViewById(R.id.cate_confirm);
	 Button cate_cancel = (Button) filterCateView
	     .findViewById(R.id.cate_cancel);
	 Button cate_clean = (Button) filterCateView
	     .findViewById(R.id.cate_clean);

	 final ArrayList<CheckBox> cid_ckeboxArray = new ArrayList<CheckBox>();

	 // With no category list the panel shows its no-data text; the buttons below still work but
	 // change nothing.
	 if (!cateErrorFlag && originalCategortJson != null) {

	     for (int i = 0; i < originalCategortJson.length(); i++) {

		   try {

		    // A missing isparent field throws and skips that row, including its checkbox, so later
		    // indexes in the checkbox list shift.
		    if (originalCategortJson.getJSONObject(
		        "k" + i).getString("isparent").equals(
		            "N")) {
		     final int notow_i = i;

		     View subfilter_cid = mInflater.inflate(
		         R.layout.filter_cid_sub, null);
		     TextView filter_cid_name = (TextView) subfilter_cid
		         .findViewById(R.id.filter_cid_name);
		     final CheckBox filter_cid_check = (CheckBox) subfilter_cid
		         .findViewById(R.id.filter_cid_check);

		     // Every row, sub or parent, adds its checkbox, so the list stays aligned with the k
		     // indexes that the clear button walks.
		     cid_ckeboxArray.add(filter_cid_check);

		     filter_cid_name
		         .setText(originalCategortJson
		             .getJSONObject("k" + i)
		             .getString("category")
		             + "("
		             + originalCategortJson
		                 .getJSONObject("k" + i)
		                 .getInt("pdcount") + ")");

		     filter_cid_check
		         .setChecked(originalCategortJson
		             .getJSONObject(
		                 "k" + i)
		             .getString(
		                 "ischecked")
		             .equals(
		                 "Y"));
		     // Only sub rows restart their pending mark from the committed one.
		     originalCategortJson.getJSONObject("k" + i).put("ischeck",
		         originalCategortJson.getJSONObject("k" + i).getString("ischecked"));

		     // The sub row checkbox writes only its own entry's ischeck.
		     filter_cid_check
		         .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		      @Override
		      public void onCheckedChanged(
		          CompoundButton buttonView,
		          boolean isChecked) {

		       if (isChecked) {

			   try {
			       originalCategortJson
				   .getJSONObject(
				       "k"
					   + notow_i)
				   .put(
				       "ischeck",
				       "Y");

			   } catch (JSONException e) {
			       e.printStackTrace();
			   }

		       } else {
			   try {
			       originalCategortJson
				   .getJSONObject(
				       "k"
					   + notow_i)
				   .put(
				       "ischeck",
				       "N");

			   } catch (JSONException e) {
			       e.printStackTrace();
			   }

		       }

		      }
		  });

		     // Row taps flip the box and write the mark; setChecked also fires the listener with
		     // the same value.
		     subfilter_cid
		         .setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {

		       if (filter_cid_check.isChecked()) {

			   try {
			       originalCategortJson
				   .getJSONObject(
				       "k"
					   + notow_i)
				   .put(
				       "ischeck",
				       "N");
			       filter_cid_check
				   .setChecked(false);
			   } catch (JSONException e) {
			       e.printStackTrace();
			   }

		       } else {

			   try {
			       originalCategortJson
				   .getJSONObject(
				       "k"
					   + notow_i)
				   .put(
				       "ischeck",
				       "Y");
			       filter_cid_check
				   .setChecked(true);
			   } catch (JSONException e) {
			       e.printStackTrace();
			   }

		       }
		      }
		  });

		     cate_list.addView(subfilter_cid);

		 } else {

		     View mainfilter_cid = mInflater.inflate(
		         R.layout.filter_cid, null);
		     TextView filter_cid_name_main = (TextView) mainfilter_cid
		         .findViewById(R.id.filter_cid_name_main);
		     CheckBox filter_cid_check_main = (CheckBox) mainfilter_cid
		         .findViewById(R.id.filter_cid_check_main);
		     // The parent checkbox is kept only for index alignment; ticking it changes no mark.
		     cid_ckeboxArray.add(filter_cid_check_main);

		     filter_cid_name_main
		         .setText(originalCategortJson
		             .getJSONObject("k" + i)
		             .getString("category"));

		     cate_list.addView(mainfilter_cid);

		 }

		   } catch (JSONException e) {
		 e.printStackTrace();
		   }

	     }
	 } else {
	     TextView cate_nodata = (TextView) filterCateView
		 .findViewById(R.id.cate_nodata);
	     cate_nodata.setVisibility(View.VISIBLE);
	 }

	 // Shown over the main panel at full size, like the store and brand panels.
	 mfragment_search.addView(filterCateView, layoutParams);

	 // Copies ischeck into ischecked for every entry, parents included, then clears resetFlag,
	 // recolours the reset button, closes and refreshes the labels.
	 cate_confirm.setOnClickListener(new View.OnClickListener() {

	     @Override
	     public void onClick(View v) {

		 if (!cateErrorFlag && originalCategortJson != null) {
		     for (int i = 0; i < originalCategortJson.length(); i++) {
			  try {
			      String isChecked = originalCategortJson
				  .getJSONObject("k" + i)
				  .getString("ischeck");

			      resetFlag = "N";
			      originalCategortJson
				  .getJSONObject(
				      "k"
					  + i)
				  .put(
				      "ischecked",
				      (isChecked));

			  } catch (JSONException e) {
			      e.printStackTrace();
			  }
		     }
		     changeResetButtonColor();
		 }

		 filterCateViewFlag = "N";
		 mfragment_search.removeView(filterCateView);
		 
		 resetFilterList();
	     }
	 });

	 // Cancel discards nothing explicitly. Pending "ischeck" values stay in the JSON until the
	 // panel is next built, which sets them again from "ischecked".
	 cate_cancel.setOnClickListener(new View.OnClickListener() {
	     @Override
	     public void onClick(View v) {
		 filterCateViewFlag = "N";
		 mfragment_search.removeView(filterCateView);
	     }
	 });

	 // Unchecks every box, parent ones too, and sets every entry's ischeck to "N".
	 cate_clean.setOnClickListener(new View.OnClickListener() {

	     @Override
	     public void onClick(View v) {
		 if (!cateErrorFlag && originalCategortJson != null) {
		     for (int i = 0; i < originalCategortJson.length(); i++) {
			  cid_ckeboxArray.get(i).setChecked(false);
			  try {
			      originalCategortJson
				  .getJSONObject(
				      "k"
					  + i)
				  .put(
				      "ischeck",
				      "N");

			  } catch (JSONException e) {
			      e.printStackTrace();
			  }
		     }
		 }
	     }
	 });
    }
    
    
    /**
     * Rebuilds the three summary labels from committed marks. For each list it counts committed
     * entries and joins their names with commas; it shows one fixed label when none are committed,
     * another when the count reaches the list length, and the joined names otherwise. An absent
     * list gets a third fixed label.
     */
    private void resetFilterList() {
	int checkcount = 0;
	String checkString = "";
	if (!brandErrorFlag && originalBrandJson != null) {

	    for (int i = 0; i < originalBrandJson.length(); i++) {

		try {
		    if (originalBrandJson.getJSONObject("k" + i)
			    .getString("ischecked").equals("Y")) {

			checkcount++;
			if (checkString.equals("")) {
			    checkString = originalBrandJson.getJSONObject(
				    "k" + i).getString("brand");
			} else {
			    checkString = checkString
				    + ","
				    + originalBrandJson.getJSONObject("k" + i)
					    .getString("brand");
			}
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    }

	    // Worked example: 4 brands with "A" and "C" committed give checkcount 2 and the label
	    // "A,C"; all 4 committed give the fixed all label.
	    if (checkString.equals("")) {
		brandList.setText("\u8acb\u9078\u64c7\u54c1\u724c");
	    } else if (checkcount == originalBrandJson.length()) {
		brandList.setText("\u5168\u90e8");
	    } else {
		brandList.setText(checkString);
	    }

	} else {

	    brandList.setText("\u6c92\u6709\u9805\u76ee");
	}

	// 分類
	if (!cateErrorFlag && originalCategortJson != null) {

	    // The count and names are reset because the brand pass above used the same two variables.
	    checkcount = 0;
	    checkString = "";
	    for (int i = 0; i < originalCategortJson.length(); i++) {

		try {

		    if (originalCategortJson.getJSONObject("k" + i)
			    .getString("ischecked").equals("Y")) {

			checkcount++;
			if (checkString.equals("")) {
			    checkString = originalCategortJson.getJSONObject(
				    "k" + i).getString("category");
			} else {
			    checkString = checkString
				    + ","
				    + originalCategortJson.getJSONObject("k" + i)
					    .getString("category");
			}

		    } else {

			// Parents count as chosen without being named, so ticking every child reaches the all
			// label. Worked example: 2 parents and 3 children with all 3 ticked give a count of 5,
			// the list length.
			if (originalCategortJson.getJSONObject("k" + i)
				.getString("isparent").equals("Y")) {
			    checkcount++;
			}
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}

	    }

	    if (checkString.equals("")) {
		cateList.setText("\u8acb\u9078\u64c7\u5206\u985e");
	    } else if (checkcount == originalCategortJson.length()) {
		cateList.setText("\u5168\u90e8");
	    } else {
		cateList.setText(checkString);
	    }

	} else {
	    cateList.setText("\u6c92\u6709\u9805\u76ee");
	}

	// 商家
	if (!storeErrorFlag && originalStoreJson != null) {
	    // Stores are counted and joined by shopname, with no parent rule.
	    checkcount = 0;
	    checkString = "";
	    for (int i = 0; i < originalStoreJson.length(); i++) {
		try {
		    if (originalStoreJson.getJSONObject("k" + i)
			    .getString("ischecked").equals("Y")) {
			checkcount++;
			if (checkString.equals("")) {
			    checkString = originalStoreJson.getJSONObject(
				    "k" + i).getString("shopname");
			} else {
			    checkString = checkString
				    + ","
				    + originalStoreJson.getJSONObject("k" + i)
					    .getString("shopname");
			}
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}

	    }
	    if (checkString.equals("")) {
		storeList.setText("\u8acb\u9078\u64c7\u5e97\u5bb6");
	    } else if (checkcount == originalStoreJson.length()) {
		storeList.setText("\u5168\u90e8");
	    } else {
		storeList.setText(checkString);
	    }

	} else {
	    storeList.setText("\u6c92\u6709\u9805\u76ee");
	}

    }

    /**
     * Orange when isFilter finds anything set, grey otherwise.
     */
    private void changeResetButtonColor() {
	if (isFilter() ) {
	    resetButton.setTextColor(getResources().getColor(
		    R.color.ezorange));
	} else {
	    resetButton.setTextColor(getResources()
		    .getColor(R.color.ezgray193));
	}
    }
    /**
     * True when either pending price box holds text or any committed mark in the three lists is
     * "Y". Prices use pending text and lists use committed marks, so an unconfirmed tick inside an
     * open sub-panel does not count.
     */
    private boolean isFilter() {
	boolean isfilter = false;

	if (filterPed!=null && !filterPed.equals("")) {
	    isfilter = true;
	}
	if (filterPst!=null && !filterPst.equals("")) {
	    isfilter = true;
	}

	if (!storeErrorFlag && originalStoreJson != null) {
	    for (int i = 0; i < originalStoreJson.length(); i++) {

		try {
		    if (originalStoreJson.getJSONObject("k" + i)
			    .getString("ischecked").equals("Y")) {
			isfilter = true;
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    }
	}

	if (!brandErrorFlag && originalBrandJson != null) {

	    for (int i = 0; i < originalBrandJson.length(); i++) {

		try {

		    if (originalBrandJson.getJSONObject("k" + i)
			    .getString("ischecked").equals("Y")) {
			isfilter = true;
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    }
	}


	if (!cateErrorFlag && originalCategortJson != null) {
	    for (int i = 0; i < originalCategortJson.length(); i++) {

		try {

		    if (originalCategortJson.getJSONObject("k" + i)
			    .getString("ischecked").equals("Y")) {
			isfilter = true;
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    }
	}

	return isfilter;
    }

    /**
     * Counts active search parameters, not items: each non-empty id list counts once and the price
     * range once. Worked example: mid "3,8", empty bid, cid "5" and lp "100" give 3.
     */
    private void countFilter() {
	
	filterCount = 0;
	if(!setMIDNew.equals("")){
	    filterCount++;
	}
	if(!setBIDNew.equals("")){
	    filterCount++;
	}
	if(!setCIDNew.equals("")){
	    filterCount++;
	}
	// The price range counts when either bound is non-empty and they are not both "0". So "" with
	// "500" counts, while "0" with "0" does not.
	if((!setHighPriceNew.equals("") || !setLowPriceNew.equals("")) && (!setHighPriceNew.equals("0") || !setLowPriceNew.equals("0"))){
	    filterCount++;
	}
	
	// Page one zooms the tuned icon in; later pages set it without animation; a zero count shows
	// the plain icon.
	if(mActivity.filterImageButton!=null){
	    if (filterCount > 0 && nowPage.equals("1")) {
		    YoYo.with(Techniques.ZoomIn).duration(300).playOn(mActivity.filterImageButton);
		    mActivity.filterImageButton.setBackgroundResource(R.drawable.tuned);

		} else if (filterCount > 0) {
		    mActivity.filterImageButton.setBackgroundResource(R.drawable.tuned);
		} else if (filterCount == 0) {
		    mActivity.filterImageButton.setBackgroundResource(R.drawable.tune);
		}
	}
    }
 
   
    
    /**
     * One search request: onPreExecute marks a load in progress, doInBackground builds the query
     * from the set*New fields and parses the reply into searchNew, and onPostExecute renders it or
     * shows the no-data button.
     */
    class LoadListNew extends AsyncTask<String, Void, String> {
	protected void onPreExecute() {
	      isLoadData = "Y";
	}

	@Override
	protected String doInBackground(String... url) {

	    // responseflag ends as "OK" only when the reply parses; it is "FAIL" when the reply is not
	    // JSON, and "" when isJson accepts it but parsing throws.
	    String responseflag = "";
	    String textline = "";
	    String response = "";
	    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
		    1);

	    // An empty or null keyword is sent as the text "null"; the other empty fields become "" so
	    // none of them puts the word null in the URL.
	    if(setKwNew==null || setKwNew.isEmpty()){
		setKwNew = "null";
	    }
	    if(setPageNew==null || setPageNew.isEmpty()){
		setPageNew = "1";
	    }
	    if(setCIDNew==null || setCIDNew.isEmpty()){
		setCIDNew = "";
	    }
	    if(setBIDNew==null || setBIDNew.isEmpty()){
		setBIDNew = "";
	    }
	    if(setMIDNew==null || setMIDNew.isEmpty()){
		setMIDNew = "";
	    }
	    if(setLowPriceNew==null || setLowPriceNew.isEmpty()){
		setLowPriceNew = "";
	    }
	    if(setHighPriceNew==null || setHighPriceNew.isEmpty()){
		setHighPriceNew = "";
	    }
	    
	    // When the host class's static shopstatus is on and its shoplist is not "nolist", that
	    // list is added to mid after any chosen stores.
	    if (EZMainActivity.shopstatus && !EZMainActivity.shoplist.equals("nolist")) {
		if (!setMIDNew.equals(""))
		    setMIDNew = setMIDNew + "," + EZMainActivity.shoplist;
		else
		    setMIDNew = EZMainActivity.shoplist;
	    }
	    
	    if(setSortNew==null || setSortNew.isEmpty()){
		setSortNew = "4";
	    }

	    String localhostpath = "";
	    String serverpath = "https://sp.pricecompare.example/app/?kw=";
	    String kw_utf8 ="";
	    try {
		// Only kw is URL-encoded, as UTF-8; the other values are inserted raw. Example: "usb hub"
		// is sent as "usb+hub".
		kw_utf8 = URLEncoder.encode(setKwNew, "utf-8");

		// The query carries kw, p, cid, mid, bid, lp, hp, st and method=search, in that order.
		localhostpath = serverpath + kw_utf8 + "&p=" + setPageNew
			+ "&cid=" + setCIDNew + "&mid=" + setMIDNew +
			"&bid=" + setBIDNew +
			"&lp=" + setLowPriceNew + "&hp="
			+ setHighPriceNew
			+ "&st=" + setSortNew + "&method=search";
		
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    }

	    try {
		HttpClient httpClient = new DefaultHttpClient();

		// The request is a POST with every parameter in the URL and no body, sent with a fixed
		// desktop User-Agent header.
		HttpPost httpPost = new HttpPost(localhostpath);
		httpPost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");

		if (nameValuePairs != null)
		    httpClient = new DefaultHttpClient();

		// Network errors are printed and leave textline empty, so the reply fails the JSON check
		// below.
		try {
		    HttpResponse httpresponse = httpClient.execute(httpPost);
		    textline = EntityUtils.toString(httpresponse.getEntity());
		} catch (ClientProtocolException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
		response = textline;

	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	
	   
	    if(ezFunction.isJson(response)){

		try {
		    // searchNew changes only on a successful parse, so a failed load leaves the previous
		    // reply in place.
		    searchNew = new JSONObject(response);
		    responseflag = "OK";
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	    }else{
		responseflag = "FAIL";
	    }

	    return responseflag;
	}

	@Override
	protected void onPostExecute(String result) {
	    
	    // The spinner is removed and the loading flag cleared before anything else, so even a
	    // failure lets the scroll listener ask again.
	    removeProgressBarCell(listView);
	    isLoadData = "N";
    
	    EZMainActivity activity = mActivity;
	    String responseflag = result;
	    try {
		if (responseflag.equals("OK")) {
		    noError();

		    // ERR must parse as 0; any other number takes the failure path below, and a missing
		    // key lands in the catch.
		    if (Integer.parseInt(searchNew.getString("ERR").toString()) == 0) {

			errorFlag= false;
			// nowPage and totalPage come from the server, replacing any page number the scroll
			// listener raised ahead of the reply.
			nowPage = searchNew
				.getJSONObject("SYSCONF").getString(
					"page");

			totalPage = searchNew.getString("TOTALPAGE");

			// countFilter runs before rendering, so the count row built by addListNew shows the
			// new filterCount.
			countFilter();
			// Only a task that reports not cancelled renders its rows; otherwise the no-data
			// button is shown and errorFlag set.
			if (!isCancelled()){
			    // Page "1" means a new list: view_search_result is logged, plus the unlogin
			    // variant when getEZUID is not positive, and addListNew builds the full list;
			    // other pages are appended by addNextPageNew.
			    if (nowPage.equals("1")) {

				new Thread(new Runnable() {
				    public void run() {

					TrackFlowStack stack = new TrackFlowStack(mActivity, false);
					stack.pushAllStack(TrackFlowStack.FLOW.view_search_result.ordinal(),
							new JSONObject());
					if(EZFunction.getEZUID(mActivity) <=0) {

					    stack.pushAllStack(TrackFlowStack.FLOW.view_search_result_unlogin.ordinal(),
							    new JSONObject());

					}
				    }
				}).start();

				addListNew();
			    }else{
				addNextPageNew();
			    }
			    
			    // A spinner without its spacer trails the list while more pages remain. The
			    // comparison is on strings, so "3" against "3" adds none.
			    if (!nowPage.equals(totalPage)) {
				addProgressBarCell(listView, false);
			    }

			}else{
			    isFirstError();
			    errorFlag= true;
			}

		    } else {
			isFirstError();
			errorFlag= true;
		    }
		} else {
		    // A reply that is not JSON, or fails to parse, shows the no-data button and sets
		    // errorFlag again.
		    isFirstError();
		    errorFlag= true;
		}

	    } catch (JSONException e) {
		e.printStackTrace();
		// A missing ERR, SYSCONF page or TOTALPAGE shows the no-data button but leaves errorFlag
		// as it was.
		isFirstError();
	    }
	}
    }


    @Override
    public void onStop() {
	super.onStop();
    }
}
