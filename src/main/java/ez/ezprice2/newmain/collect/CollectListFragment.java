/*
 * Shows a favourites list as a column of product rows under two tabs: every saved item, or only
 * the items whose price alarm is set. getData clears allData and alarmClockData and passes this
 * fragment to an EZCollectConnection request. initView then picks one of those objects for the
 * requested tab and rebuilds the rows only when that tab differs from dataMode. It wires each
 * row's taps to tracking calls, link-outs, the product page, the alarm price editor or the alarm
 * detail screen. A long press switches mode from 1 to 2; taps then toggle rows in
 * selectViewObjectArrayList, and calSelectCount pushes the selected count and the move/delete
 * button states to EZMainActivity.
 */
package ez.ezprice2.newmain.collect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ez.ezprice2.R;
import ez.ezprice2.alarmclock.EditAlarmClockPrice;
import ez.ezprice2.alarmclock.LowPriceAlarmClockDetail;
import ez.ezprice2.collect.EZCollectConnection;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZDetectChrome;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.productpage.ProductPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bundle arguments give the folder (lid, lin) and whether the whole collection is listed
 * (isAllList "Y" or "N"). The mode and dataMode fields are the two pieces of state that the tab
 * buttons and every row listener below consult.
 */
public class CollectListFragment extends Fragment {
    /**
     * Keys under which newInstance stores its three strings and onCreate reads them back, so both
     * sides must use the same constants.
     */
    private static final String ARG_LID = "lid";
    private static final String ARG_LIN = "lin";
    private static final String ARG_ISALLLIST = "isAllList";

    /**
     * onAttach assigns the attached activity here. The methods below use this reference for
     * resources, tracking calls, the action bar and starting activities, so they rely on onAttach
     * having run first.
     */
    private EZMainActivity mActivity = (EZMainActivity) this.getActivity();
    private OnFragmentInteractionListener mListener;

    /**
     * Column that receives the count header, the product rows and the dividers between them;
     * initView empties it before each rebuild.
     */
    public LinearLayout list;
    public String lid;
    public String lin;
    public Button allButton;
    public Button alarmClockButton;
    public String isAllList;
    /**
     * 1 is normal browsing and 2 is the selection mode entered by long-pressing a row. In mode 2
     * row taps toggle selection instead of navigating, and both tab buttons ignore clicks.
     */
    public int mode = 1;
    /**
     * Tab whose rows are currently built: 1 for all items, 2 for alarm items. initView rebuilds
     * the list only when it is asked for a different value than this.
     */
    public int dataMode;
    public LinearLayout bottomLine;
    public RelativeLayout topView;
    /**
     * This class only ever sets it to true, on a tap in the top area of an "L" row.
     */
    public Boolean isNeedReload = false;

    /**
     * Item collections whose entries initView reads under the keys "k0", "k1" and onward. getData
     * replaces both with empty objects before each request, and tmpData points at whichever one
     * the current tab shows; row listeners read tmpData again at click time with their own row
     * index.
     */
    public JSONObject alarmClockData;
    public JSONObject allData;
    public JSONObject tmpData;

    private String TAG = "CollectList";

    private RelativeLayout mainView;
    private LayoutInflater mInflater;
    private View rootView;
    private View no_data_view;
    private EZDetectChrome ezDetectChrome;

    /**
     * Number of checked rows, rewritten by every calSelectCount call.
     */
    public int deleteCount = 0;
    /**
     * One entry per built row, added in loop order, so a listener finds its own entry with its
     * loop index. It is replaced whenever the rows are rebuilt or getData runs.
     */
    public List<SelectViewObject> selectViewObjectArrayList = new ArrayList<>();

    /**
     * Helper for JSON field reads, price formatting, tracking events and error reporting;
     * onCreateView replaces this instance with a new one.
     */
    private EZFunction ezFunction = new EZFunction();

    /**
     * Pairs a row's check icon and selection frame with the item JSON and an isCheck flag.
     * calSelectCount counts rows by the flag, while the tap handlers decide whether to select or
     * unselect by the icon's visibility.
     */
    public class SelectViewObject {
        public ImageView checkImageView;
        public LinearLayout frameLinearLayout;
        public JSONObject itemData;
        public Boolean isCheck;

        public SelectViewObject(ImageView img, LinearLayout frame, JSONObject data, Boolean check) {
            checkImageView = img;
            frameLinearLayout = frame;
            itemData = data;
            isCheck = check;
        }
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; arguments
     * come through newInstance.
     */
    public CollectListFragment() {
    }

    /**
     * The parameters are taken in order as lid, lin and isAllList, and stored as string arguments.
     */
    public static CollectListFragment newInstance(String param1, String param2, String param3) {
        CollectListFragment fragment = new CollectListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LID, param1);
        args.putString(ARG_LIN, param2);
        args.putString(ARG_ISALLLIST, param3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Bundle
         * lid, lin, isAllList
         */
        if (getArguments() != null) {
            // When no arguments were set, lid, lin and isAllList stay null.
            lid = getArguments().getString(ARG_LID);
            lin = getArguments().getString(ARG_LIN);
            isAllList = getArguments().getString(ARG_ISALLLIST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the instance created by the field initializer, so each new view hierarchy gets
        // its own helper.
        ezFunction = new EZFunction();
        /**
         * Detecter Chrome Tab
         */
        ezDetectChrome = new EZDetectChrome();
        // The fragment lifecycle runs onAttach before onCreateView, so mActivity is already the
        // attached activity at this point.
        ezDetectChrome.detectChrome(mActivity);

        /**
         * Page view tracking
         */
        EZFunction.sendPageView(mActivity, "favorite", null);
        // mainView is the RelativeLayout that later hosts the no-data view, positioned below
        // topView.
        rootView = inflater.inflate(R.layout.fragment_collect_list, container, false);
        mainView = (RelativeLayout) rootView.findViewById(R.id.fragment_collect_list);
        mInflater = inflater;

        /**
         * Link to XML ID
         */
        list = (LinearLayout) rootView.findViewById(R.id.collect_list_list);
        topView = (RelativeLayout) rootView.findViewById(R.id.fragment_collect_list_top_view);
        bottomLine = (LinearLayout) rootView.findViewById(R.id.fragment_collect_list_bottom_line);
        allButton = (Button) rootView.findViewById(R.id.fragment_collect_list_all_button);
        alarmClockButton = (Button) rootView.findViewById(R.id.fragment_collect_list_alarmk_clock_button);
        // Both tabs start in the disabled colour; initView turns the active tab white only when it
        // rebuilds the rows.
        alarmClockButton.setTextColor(getResources().getColor(R.color.ezdisable));
        allButton.setTextColor(getResources().getColor(R.color.ezdisable));
        topView.setBackgroundColor(getResources().getColor(R.color.ezorange));

        /**
         * All Button On Click Listener
         */
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode the tabs are locked, so the current selection cannot be wiped
                // by a rebuild. Passing 1 rebuilds only if the alarm tab is showing, because
                // initView skips the rebuild when nowMode equals dataMode.
                if (mode != 2) {
                    initView(1, false);
                }
            }
        });

        /**
         * Alarm Clock Button On Click Listener
         */
        alarmClockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing 2 rebuilds only if the all-items tab is showing, and slides the
                // underline to the right half.
                if (mode != 2) {
                    initView(2, false);
                }
            }
        });

        /**
         * Current Display Mode
         */
        mode = 1;
        // Both start at 1. A later initView(1, …) therefore keeps the current rows, while
        // initView(0, …) forces the first build of the all-items tab: 0 differs from dataMode but
        // is stored as 1.
        dataMode = 1;
        // The true flag here differs from the false passed by resetActionBar.
        mActivity.setActionBar_CollectList(lid, lin, true);

        // The request runs only when the network is available; otherwise allData and
        // alarmClockData keep their previous values.
        getData();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Places the underline on the left half without animation. Example: a 1080-pixel-wide screen
     * at density 3 gives a 540 by 6 pixel line with a 3-pixel bottom margin.
     */
    public void initBottomView() {
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;
        // Density converts dp to pixels, so the 2 dp height and the 1 dp margin scale with the
        // screen.
        float scale = mActivity.getResources().getDisplayMetrics().density;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth / 2,
                (int) (2 * scale));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.setMargins(0, 0, 0, (int) (scale * 1));

        bottomLine.setLayoutParams(params);
    }

    /**
     * Shows the tab given by nowMode and returns true if any row failed to build. nowMode 0 or 1
     * selects allData and 2 selects alarmClockData. isDefault true skips the underline slide for
     * the all tab and positions the line with initBottomView.
     */
    public Boolean initView(int nowMode, Boolean isDefault) {
        Boolean err = false;
        /**
         * Define the pixel of the screen density
         */
        float scale = mActivity.getResources().getDisplayMetrics().density;
        // Any nowMode other than 0, 1 or 2 leaves this empty object in place, which brings up the
        // no-data view.
        tmpData = new JSONObject();
        if (nowMode == 1 || nowMode == 0) {
            tmpData = allData;
        } else if (nowMode == 2) {
            tmpData = alarmClockData;
        }

        // An empty collection shows the no-data page. The rebuild below can still run, and then it
        // only clears the list, because the loop makes zero passes.
        if (tmpData.length() <= 0) {
            // Any earlier no-data view is removed first, so at most one is ever attached to
            // mainView.
            if (no_data_view != null) {
                mainView.removeView(no_data_view);
                no_data_view = null;
            }
            no_data_view = mInflater.inflate(R.layout.view_no_data, null);
            int no_data_width = ViewGroup.LayoutParams.MATCH_PARENT;
            int no_data_height = ViewGroup.LayoutParams.MATCH_PARENT;
            RelativeLayout.LayoutParams no_data_Params = new RelativeLayout.LayoutParams(no_data_width, no_data_height);
            // Placed below the tab bar, so the tabs stay usable while the page is empty.
            no_data_Params.addRule(RelativeLayout.BELOW, R.id.fragment_collect_list_top_view);
            no_data_view.setLayoutParams(no_data_Params);
            /**
             * assign Button object to the view of R.layout.view_no_data
             */
            Button no_data_button = (Button) no_data_view.findViewById(R.id.view_no_data_search);
            no_data_button.setText(mActivity.getResources().getString(R.string.noData_collect_button));
            TextView face = (TextView) no_data_view.findViewById(R.id.view_no_data_face);
            TextView description = (TextView) no_data_view.findViewById(R.id.view_no_data_description);
            face.setText(mActivity.getResources().getString(R.string.noData_collect_face));
            description.setText(mActivity.getResources().getString(R.string.noData_collect_description));
            no_data_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records the empty-state tap before sending the user to keyword entry.
                    ezFunction.sendPageEvent(mActivity, "favorite", "skw-empty", "", null);
                    mActivity.goEnterWord();
                }
            });
            mainView.addView(no_data_view);
            // getResources on a fragment that is not attached throws, so the colour change is
            // skipped in that state.
            if (isAdded()) {
                if (mode == 1) {
                    topView.setBackgroundColor(getResources().getColor(R.color.ezorange));
                } else {
                    topView.setBackgroundColor(getResources().getColor(R.color.ezgray119));
                }
            }
        } else {
            // Data is present, so any no-data view left from an earlier empty result is taken
            // down.
            if (no_data_view != null) {
                mainView.removeView(no_data_view);
                no_data_view = null;
            }
        }

        // Rebuilds only when switching to a different tab while not selecting. Example: with
        // dataMode 1, initView(2) rebuilds and initView(1) skips this block, keeping the current
        // rows and their selection entries.
        if (nowMode != dataMode && mode != 2) {
            /**
             * Setting list view
             */
            list.removeAllViews();
            // The selection is cleared with the rows whose listeners index it.
            selectViewObjectArrayList = new ArrayList<>();
            // The screen width sets both the underline's starting offset and its half-width
            // travel.
            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            int screenHeight = dm.heightPixels;
            int screenWidth = dm.widthPixels;
            // 0 is stored as 1, so after a forced build the all tab counts as the built one.
            if (nowMode == 0) {
                dataMode = 1;
            } else {
                dataMode = nowMode;
            }
            if (dataMode == 1 || dataMode == 0) {
                allButton.setTextColor(getResources().getColor(R.color.ezwhite));
                alarmClockButton.setTextColor(getResources().getColor(R.color.ezdisable));
                if (!isDefault) {
                /* slide the bottom line */
                    TranslateAnimation animation = new TranslateAnimation(screenWidth / 2, 0, 0, 0);
                    animation.setDuration(200);
                    animation.setFillAfter(true);
                    bottomLine.startAnimation(animation);
                } else {
                    // A default build snaps the line into place instead of animating it.
                    initBottomView();
                }
            } else if (dataMode == 2) {
                alarmClockButton.setTextColor(getResources().getColor(R.color.ezwhite));
                allButton.setTextColor(getResources().getColor(R.color.ezdisable));
                if (!isDefault) {
                /* slide the bottom line */
                    TranslateAnimation animation = new TranslateAnimation(0, screenWidth / 2, 0, 0);
                    animation.setDuration(200);
                    animation.setFillAfter(true);
                    bottomLine.startAnimation(animation);
                }
            }

            // Each pass builds the row for key "k" + i, so entries must be numbered from 0 without
            // gaps up to length minus one.
            for (int i = 0; i < tmpData.length(); i++) {
                final int finalI = i;
                /**
                 * Count the number of these favorites
                 */
                if (i == 0) {
                    View count_view = mInflater.inflate(R.layout.cell_collect_list_count, null);
                    TextView count_textView = (TextView) count_view.findViewById(R.id.cell_collect_list_count);
                    count_textView.setText("共" + tmpData.length() + "筆收藏");
                    list.addView(count_view);
                }

                try {
                    /**
                     * inflating product view
                     */
                    final String type = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i),"type");
                    View pd_views = mInflater.inflate(R.layout.cell_collect_list_pd, null);
                    final TextView pname = (TextView) pd_views.findViewById(R.id.cell_collect_list_pd_pname);
                    final TextView price = (TextView) pd_views.findViewById(R.id.cell_collect_list_pd_price);
                    final TextView store = (TextView) pd_views.findViewById(R.id.cell_collect_list_pd_store);
                    final ImageView pdimage = (ImageView) pd_views.findViewById(R.id.cell_collect_list_pd_pdimage);
                    final ImageView zero = (ImageView) pd_views.findViewById(R.id.cell_collect_list_pd_zero);
                    final Button detial = (Button) pd_views.findViewById(R.id.cell_collect_list_pd_detial);
                    final ImageView delete = (ImageView) pd_views.findViewById(R.id.cell_collect_list_pd_zero);

                    final ImageView checkImageView = (ImageView) pd_views.findViewById(R.id.cell_collect_list_pd_selectchecked);
                    final LinearLayout selectFrameView = (LinearLayout) pd_views.findViewById(R.id.cell_collect_list_pd_selectview);
                    final LinearLayout topView = (LinearLayout) pd_views.findViewById(R.id.cell_collect_list_pd_topview);
                    final RelativeLayout bottomView = (RelativeLayout) pd_views.findViewById(R.id.cell_collect_list_pd_bottomview);
                    final ImageView alertImageView = (ImageView) pd_views.findViewById(R.id.cell_low_price_alarm_clock_pd_alert_image);
                    final TextView alertDescriptionTextView = (TextView) pd_views.findViewById(R.id.cell_low_price_alarm_clock_pd_alert_description);
                    final ImageView alertFunctionImageView = (ImageView) pd_views.findViewById(R.id.cell_low_price_alarm_clock_pd_alert_function);
                    // Every row starts unchecked; a long press or a tap in mode 2 flips the flag.
                    selectViewObjectArrayList.add(new SelectViewObject(checkImageView, selectFrameView, tmpData.getJSONObject("k" + i), false));
                    // The check icon and frame follow the mode at build time. Rows built in mode 2
                    // show them, which the tap handlers read as already selected.
                    if (mode == 1) {
                        checkImageView.setVisibility(View.INVISIBLE);
                        selectFrameView.setVisibility(View.INVISIBLE);
                    } else {
                        checkImageView.setVisibility(View.VISIBLE);
                        selectFrameView.setVisibility(View.VISIBLE);
                    }
                    final String image = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "image");
                    final String stock = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "stock");
                    /**
                     * Folder of the item (taken from the item itself when listing all folders)
                     */
                    final String lid_fix;
                    // In the all-folders list each item carries its own folder id; otherwise every
                    // row belongs to this fragment's lid. The alarm editor and the detail screen
                    // receive this value.
                    if (isAllList.equals("Y")) {
                        lid_fix = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "folderId");
                    } else {
                        lid_fix = lid;
                    }

                    // An item has an alarm when its "io" field is "1"; the alarm details live in
                    // its nested "detail" object.
                    final boolean isAlarmClock = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "io").equals("1");
                    if (isAlarmClock) {
                        // Alarm items whose detail stock is not "1" get the grey "not found"
                        // strip.
                        if (ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i).getJSONObject("detail"), "stock").equals("1")) {
                            /**
                             * information of low price alarm clock item
                             */
                            int wanted = Integer.parseInt(ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i).getJSONObject("detail"), "wanted"));
                            int dataPrice = Integer.parseInt(ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i).getJSONObject("detail"), "price"));
                            // The target counts as reached when the wanted price is at or above
                            // the current price. Example: wanted 500 and price 480 takes this
                            // branch; price 520 takes the else branch.
                            if (wanted >= dataPrice) {
                                String price_tmp = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i).getJSONObject("detail"), "price");
                                String merchant = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i).getJSONObject("detail"), "merchant");
                                if (type.equals("P")) {
                                    bottomView.setBackground(getResources().getDrawable(R.drawable.bottom_radius_light_pink));
                                    alertImageView.setBackground(getResources().getDrawable(R.drawable.notifications_active_yellow_24_x_24));
                                    alertDescriptionTextView.setText(merchant + ezFunction.toEZPrice(price_tmp) + "到價了！");
                                    alertDescriptionTextView.setTextColor(getResources().getColor(R.color.ezgray74));
                                    alertFunctionImageView.setBackground(getResources().getDrawable(R.drawable.linkout_orange_24_x_24));
                                } else if (type.equals("L")) {
                                    // The merchant-and-price text is shown only when the detail's
                                    // snum differs from the item's own snum; otherwise the generic
                                    // reached message is used.
                                    if (!ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i).getJSONObject("detail"), "snum").equals(ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "snum"))) {
                                        bottomView.setBackground(getResources().getDrawable(R.drawable.bottom_radius_light_pink));
                                        alertImageView.setBackground(getResources().getDrawable(R.drawable.notifications_active_yellow_24_x_24));
                                        // The price is padded with a space on each side, and the
                                        // highlighted range covers the padding as well.
                                        String priceText = " " + ezFunction.toEZPrice(price_tmp) + " ";
                                        String alarmClockDescription = merchant + priceText + "到價了！";
                                        SpannableString spannable = new SpannableString(alarmClockDescription);
                                        spannable.setSpan(new AbsoluteSizeSpan(12, true), 0, alarmClockDescription.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        int color = getResources().getColor(R.color.ezgray74);
                                        ForegroundColorSpan span = new ForegroundColorSpan(color);
                                        spannable.setSpan(span, 0, alarmClockDescription.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        // The highlight starts right after the merchant name.
                                        // Example: a 4-character merchant and the 6-character "
                                        // $480 " give the range 4 to 10.
                                        spannable.setSpan(new AbsoluteSizeSpan(18, true), merchant.length(), merchant.length() + priceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        int color2 = getResources().getColor(R.color.ezred);
                                        spannable.setSpan(new ForegroundColorSpan(color2), merchant.length(), merchant.length() + priceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spannable.setSpan(new StyleSpan(Typeface.BOLD), merchant.length(), merchant.length() + priceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        alertDescriptionTextView.setText(spannable);
                                        alertFunctionImageView.setBackground(getResources().getDrawable(R.drawable.linkout_orange_24_x_24));
                                    } else {
                                        bottomView.setBackground(getResources().getDrawable(R.drawable.bottom_radius_light_pink));
                                        alertImageView.setBackground(getResources().getDrawable(R.drawable.notifications_active_yellow_24_x_24));
                                        alertDescriptionTextView.setText("商品已到價囉！快去看看～");
                                        alertDescriptionTextView.setTextColor(getResources().getColor(R.color.ezgray74));
                                        alertFunctionImageView.setBackground(getResources().getDrawable(R.drawable.linkout_orange_24_x_24));
                                    }

                                }
                            } else {
                                // Target not reached: white strip, grey bell and a settings icon,
                                // matching the bottom tap that opens the price editor.
                                bottomView.setBackground(getResources().getDrawable(R.drawable.bottom_radius_white));
                                alertImageView.setBackground(getResources().getDrawable(R.drawable.notifications_active_gray_24_x_24));
                                // Shows the remaining gap. Example: price 520 and wanted 500 give
                                // toEZPrice("20").
                                String price_tmp = ezFunction.toEZPrice((dataPrice - wanted) + "");
                                String text = "距離期望價格還差" + price_tmp + " 加油～好嗎？";
                                SpannableString spannable = new SpannableString(text);
                                spannable.setSpan(new AbsoluteSizeSpan(12, true), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                int color = getResources().getColor(R.color.ezgray74);
                                ForegroundColorSpan span = new ForegroundColorSpan(color);
                                spannable.setSpan(span, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                // The highlight runs from the end of the fixed prefix to the end
                                // of the formatted amount, so it covers exactly the price_tmp
                                // characters.
                                spannable.setSpan(new AbsoluteSizeSpan(18, true), "距離期望價格還差".length(), ("距離期望價格還差" + price_tmp).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                int color2 = getResources().getColor(R.color.ezred);
                                spannable.setSpan(new ForegroundColorSpan(color2), "距離期望價格還差".length(), ("距離期望價格還差" + price_tmp).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spannable.setSpan(new StyleSpan(Typeface.BOLD), "距離期望價格還差".length(), ("距離期望價格還差" + price_tmp).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                alertDescriptionTextView.setText(spannable);
                                // The settings icon marks this strip as the way into the alarm
                                // price editor.
                                alertFunctionImageView.setBackground(getResources().getDrawable(R.drawable.setting_black_24_x_24));
                            }
                        } else {
                            // 商品已下架或無庫存
                            bottomView.setBackground(getResources().getDrawable(R.drawable.bottom_radius_white));
                            alertImageView.setBackground(getResources().getDrawable(R.drawable.notifications_active_gray_24_x_24));
                            alertDescriptionTextView.setText("目前沒有找到相同商品");
                            alertDescriptionTextView.setTextColor(getResources().getColor(R.color.ezgray155));
                            alertFunctionImageView.setVisibility(View.GONE);
                        }
                    } else {
                        /**
                         * Not set the price alert yet.
                         */
                        bottomView.setBackground(getResources().getDrawable(R.drawable.bottom_radius_white));
                        // Items without an alarm get a bell-off icon and no function icon. A
                        // bottom tap on them falls through to the plain link-out or product page.
                        alertImageView.setBackground(getResources().getDrawable(R.drawable.notifications_off_gray_24_x_24));
                        alertDescriptionTextView.setText("尚未設定降價鬧鐘");
                        alertDescriptionTextView.setTextColor(getResources().getColor(R.color.ezgray155));
                        alertFunctionImageView.setVisibility(View.GONE);
                    }

                    if (type.equals("L")) {
                        final String pnameString = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "pname");
                        // price is read with the number variant of the helper, and its commas are
                        // stripped before the link-out.
                        final String priceString = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + i), "price");
                        final String shipping = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "shipping");
                        final String url = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "url");
                        final String snum = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "snum");
                        final String merchantString = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "merchant");
                        final String merchantIdString = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "merchantId");
                        pname.setText(pnameString);
                        price.setText(ezFunction.toEZPrice(priceString));
                        store.setText(merchantString);
                        // Mode 1 opens the store link; mode 2 toggles this row's selection.
                        topView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Set before the mode check, so it also becomes true for selection
                                // taps.
                                isNeedReload = true;
                                if (mode == 1) {
                                    // Only in-stock items link out; any other stock value shows a
                                    // toast.
                                    if (stock.equals("1")) {
                                        try {
                                            ezFunction.sendPageEvent(mActivity, "favorite", "linkout", merchantIdString, null);
                                            JSONObject shopData = new JSONObject();
                                            try {
                                                shopData.put("ezpdid", "0");
                                                shopData.put("snum", snum);
                                                shopData.put("pname", pnameString);
                                                // Thousands separators are dropped. Example: "1,299"
                                                // is sent as "1299".
                                                shopData.put("price", priceString.replace(",", ""));
                                                shopData.put("shopname", merchantString);
                                                shopData.put("imageUrl", image);
                                                shopData.put("url", url);
                                                shopData.put("og_url", url);
                                                // mid is snum with its last eight characters
                                                // removed. Example: a 12-character snum keeps its
                                                // first 4. A shorter snum throws, and the
                                                // surrounding catch discards the tap.
                                                shopData.put("mid", snum.substring(0, snum.length() - 8));
                                                shopData.put("ismylist", "no");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            ezDetectChrome.detectWeb(mActivity, shopData, EZConfig.LinkoutPageCode);
                                        } catch (Exception e) {

                                        }
                                    } else {
                                        Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // Selection state is read from the icon's visibility rather
                                    // than the isCheck flag, so the icon and the flag must change
                                    // together.
                                    if (checkImageView.getVisibility() == View.VISIBLE) {
                                        /**
                                         * unselect
                                         */
                                        selectViewObjectArrayList.get(finalI).isCheck = false;
                                        checkImageView.setVisibility(View.INVISIBLE);
                                        selectFrameView.setVisibility(View.INVISIBLE);
                                    } else {
                                        /**
                                         * select
                                         */
                                        selectViewObjectArrayList.get(finalI).isCheck = true;
                                        checkImageView.setVisibility(View.VISIBLE);
                                        selectFrameView.setVisibility(View.VISIBLE);
                                    }
                                    // Recounts the whole list after each toggle so the title and
                                    // the move/delete buttons match the selection.
                                    calSelectCount(selectViewObjectArrayList);
                                }
                            }
                        });

                        /**
                         * Acquire the price comparison and direct link to site
                         */
                        bottomView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if (mode == 1) {
                                        // detail is read before isAlarmClock is checked. An item
                                        // without a detail object throws JSONException here, and
                                        // the catch at the end of this handler ends the tap
                                        // without action.
                                        String detailStock = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "stock");
                                        if (isAlarmClock && detailStock.equals("1")) {
                                            /**
                                             * information of low price alarm clock item
                                             */
                                            int wanted = Integer.parseInt(ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "wanted"));
                                            int dataPrice = Integer.parseInt(ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "price"));
                                            String snum_ = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "snum");
                                            String pname_ = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "pname");
                                            String price_ = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "price");
                                            String wanted_ = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "wanted");
                                            String merchant_ = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "merchant");
                                            String imageURL = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "image");
                                            String url_ = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "url");
                                            String merchantID = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "merchantId");
                                            // Same rule as the strip: a reached target links out
                                            // to the alarm's matched offer, while an unreached one
                                            // opens the price editor.
                                            if (wanted >= dataPrice) {
                                                /**
                                                 * 商品比價跳轉連結
                                                 */
                                                if (detailStock.equals("1")) {
                                                    ezFunction.sendPageEvent(mActivity, "favorite", "linkout_alert", merchantID, null);
                                                    JSONObject shopData = new JSONObject();
                                                    try {
                                                        shopData.put("ezpdid", "0");
                                                        shopData.put("snum", snum_);
                                                        shopData.put("pname", pname_);
                                                        shopData.put("price", price_.replace(",", ""));
                                                        shopData.put("shopname", merchant_);
                                                        shopData.put("imageUrl", imageURL);
                                                        shopData.put("url", url_);
                                                        shopData.put("og_url", url_);
                                                        // The alarm link-out uses the detail's merchantId as
                                                        // mid, not a part of snum.
                                                        shopData.put("mid", merchantID);
                                                        shopData.put("ismylist", "no");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    ezDetectChrome.detectWeb(mActivity, shopData, EZConfig.LinkoutPageCode);
                                                } else {
                                                    Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                /**
                                                 * 設定期望價
                                                 */
                                                ezFunction.sendPageEvent(mActivity, "favorite", "priceset", "", null);
                                                // The editor receives the current price, the wanted
                                                // price, the type, the item id and the folder. For
                                                // "L" rows the id is snum; "P" rows pass ezpdid.
                                                Intent setPriceIntent = new Intent(mActivity, EditAlarmClockPrice.class);
                                                setPriceIntent.putExtra("from", EZConfig.CollectListFragment);
                                                setPriceIntent.putExtra("tpr", price_);
                                                setPriceIntent.putExtra("twa", wanted_);
                                                setPriceIntent.putExtra("tty", type);
                                                setPriceIntent.putExtra("tid", snum);
                                                setPriceIntent.putExtra("lid", lid_fix);
                                                // Started for a result through the activity, so the
                                                // editor's result reaches EZMainActivity rather than
                                                // this fragment.
                                                mActivity.startActivityForResult(setPriceIntent, EZConfig.EditAlarmClockPriceCode);
                                            }
                                        } else {
                                            /**
                                             * 商品比價跳轉連結
                                             */
                                            if (stock.equals("1")) {
                                                // Rows without an in-stock alarm fall back to the
                                                // same link-out as the top area, tracked as a plain
                                                // linkout.
                                                ezFunction.sendPageEvent(mActivity, "favorite", "linkout", merchantIdString, null);
                                                JSONObject shopData = new JSONObject();
                                                try {
                                                    shopData.put("ezpdid", "0");
                                                    shopData.put("snum", snum);
                                                    shopData.put("pname", pnameString);
                                                    shopData.put("price", priceString.replace(",", ""));
                                                    shopData.put("shopname", merchantString);
                                                    shopData.put("imageUrl", image);
                                                    shopData.put("url", url);
                                                    shopData.put("og_url", url);
                                                    shopData.put("mid", snum.substring(0, snum.length() - 8));
                                                    shopData.put("ismylist", "no");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                ezDetectChrome.detectWeb(mActivity, shopData, EZConfig.LinkoutPageCode);
                                            } else {
                                                Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        // Mode 2 taps on the bottom strip toggle the row just as
                                        // the top area does.
                                        if (checkImageView.getVisibility() == View.VISIBLE) {
                                            /**
                                             * unselect
                                             */
                                            selectViewObjectArrayList.get(finalI).isCheck = false;
                                            checkImageView.setVisibility(View.INVISIBLE);
                                            selectFrameView.setVisibility(View.INVISIBLE);
                                        } else {
                                            /**
                                             * select
                                             */
                                            selectViewObjectArrayList.get(finalI).isCheck = true;
                                            checkImageView.setVisibility(View.VISIBLE);
                                            selectFrameView.setVisibility(View.VISIBLE);
                                        }
                                        calSelectCount(selectViewObjectArrayList);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The detail button shows for "L" rows; the layout default is not relied
                        // on.
                        detial.setVisibility(View.VISIBLE);
                        /**
                         * Link to the price comparison page
                         */
                        detial.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Stock is checked before mode. In mode 2 a tap on this button of
                                // an out-of-stock row shows the toast instead of toggling the
                                // selection.
                                if (stock.equals("1")) {
                                    if (mode == 1) {
                                        ezFunction.sendPageEvent(mActivity, "favorite", "checkprice", "", null);
                                        Intent intent = new Intent(mActivity, LowPriceAlarmClockDetail.class);
                                        intent.putExtra("from", EZConfig.CollectListFragment);
                                        intent.putExtra("lid", lid_fix);
                                        intent.putExtra("tid", snum);
                                        intent.putExtra("tty", type);
                                        // Opens the alarm detail screen with the folder, the item
                                        // id (snum for "L") and the type, for a result.
                                        mActivity.startActivityForResult(intent, EZConfig.LowPriceAlarmClockDetailCode);
                                    } else {
                                        if (checkImageView.getVisibility() == View.VISIBLE) {
                                            /**
                                             * unselect
                                             */
                                            selectViewObjectArrayList.get(finalI).isCheck = false;
                                            checkImageView.setVisibility(View.INVISIBLE);
                                            selectFrameView.setVisibility(View.INVISIBLE);
                                        } else {
                                            /**
                                             * select
                                             */
                                            selectViewObjectArrayList.get(finalI).isCheck = true;
                                            checkImageView.setVisibility(View.VISIBLE);
                                            selectFrameView.setVisibility(View.VISIBLE);
                                        }
                                        calSelectCount(selectViewObjectArrayList);
                                    }
                                } else {
                                    Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                    } else if (type.equals("P")) {
                        // "P" rows link to the internal product page by ezpdid rather than to a
                        // store. They show no merchant text, and the price is made visible
                        // explicitly.
                        final String pnameString = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "pname");
                        final String ezpdid = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + i), "ezpdid");
                        final String priceString = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + i), "price");
                        pname.setText(pnameString);
                        price.setText(ezFunction.toEZPrice(priceString));
                        detial.setVisibility(View.VISIBLE);
                        price.setVisibility(View.VISIBLE);
                        /**
                         * Link to the product page
                         */
                        topView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // In mode 1 an in-stock item opens ProductPage with its name and
                                // ezpdid; otherwise a toast. Mode 2 toggles selection.
                                if (mode == 1) {
                                    if (stock.equals("1")) {
                                        ezFunction.sendPageEvent(mActivity, "favorite", "pd", ezpdid, null);
                                        Intent intent = new Intent(mActivity, ProductPage.class);
                                        intent.putExtra("pname", pnameString);
                                        intent.putExtra("getezpdid", ezpdid);
                                        mActivity.startActivityForResult(intent, EZConfig.ProductPageCode);
                                    } else {
                                        Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    if (checkImageView.getVisibility() == View.VISIBLE) {
                                        /**
                                         * unselect
                                         */
                                        selectViewObjectArrayList.get(finalI).isCheck = false;
                                        checkImageView.setVisibility(View.INVISIBLE);
                                        selectFrameView.setVisibility(View.INVISIBLE);
                                    } else {
                                        /**
                                         * select
                                         */
                                        selectViewObjectArrayList.get(finalI).isCheck = true;
                                        checkImageView.setVisibility(View.VISIBLE);
                                        selectFrameView.setVisibility(View.VISIBLE);
                                    }
                                    calSelectCount(selectViewObjectArrayList);
                                }
                            }
                        });

                        /**
                         * Acquire the price comparison and direct link to site
                         */
                        bottomView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if (mode == 1) {
                                        String detailStock = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "stock");
                                        // Same alarm handling as the "L" bottom strip, apart from
                                        // the editor's id and the tracking label carrying
                                        // merchantID.
                                        if (isAlarmClock && detailStock.equals("1")) {
                                            /**
                                             * information of low price alarm clock item
                                             */
                                            int wanted = Integer.parseInt(ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "wanted"));
                                            int dataPrice = Integer.parseInt(ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "price"));
                                            String snum_ = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "snum");
                                            String pname_ = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "pname");
                                            String price_ = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "price");
                                            // wanted is read with the number variant here, while
                                            // the "L" handler reads it with the string variant.
                                            String wanted_ = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "wanted");
                                            String merchant_ = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "merchant");
                                            String imageURL = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "image");
                                            String url_ = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "url");
                                            String merchantID = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "merchantId");
                                            if (wanted >= dataPrice) {
                                                /**
                                                 * 商品比價跳轉連結
                                                 */
                                                if (detailStock.equals("1")) {
                                                    ezFunction.sendPageEvent(mActivity, "favorite", "linkout_alert", merchantID, null);
                                                    JSONObject shopData = new JSONObject();
                                                    try {
                                                        shopData.put("ezpdid", "0");
                                                        shopData.put("snum", snum_);
                                                        shopData.put("pname", pname_);
                                                        shopData.put("price", price_.replace(",", ""));
                                                        shopData.put("shopname", merchant_);
                                                        shopData.put("imageUrl", imageURL);
                                                        shopData.put("url", url_);
                                                        shopData.put("og_url", url_);
                                                        shopData.put("mid", merchantID);
                                                        shopData.put("ismylist", "no");
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    ezDetectChrome.detectWeb(mActivity, shopData, EZConfig.LinkoutPageCode);
                                                } else {
                                                    Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                /**
                                                 * 設定期望價
                                                 */
                                                ezFunction.sendPageEvent(mActivity, "favorite", "priceset", merchantID, null);
                                                // For "P" items the editor's tid is ezpdid.
                                                Intent setPriceIntent = new Intent(mActivity, EditAlarmClockPrice.class);
                                                setPriceIntent.putExtra("from", EZConfig.CollectListFragment);
                                                setPriceIntent.putExtra("tpr", price_);
                                                setPriceIntent.putExtra("twa", wanted_);
                                                setPriceIntent.putExtra("tty", type);
                                                setPriceIntent.putExtra("tid", ezpdid);
                                                setPriceIntent.putExtra("lid", lid_fix);
                                                mActivity.startActivityForResult(setPriceIntent, EZConfig.EditAlarmClockPriceCode);
                                            }
                                        } else {
                                            /**
                                             * Link to the product page
                                             */
                                            if (stock.equals("1")) {
                                                // Without an in-stock alarm the bottom strip opens
                                                // the product page, the same as the top area.
                                                ezFunction.sendPageEvent(mActivity, "favorite", "pd", ezpdid, null);
                                                Intent intent = new Intent(mActivity, ProductPage.class);
                                                intent.putExtra("pname", pnameString);
                                                intent.putExtra("getezpdid", ezpdid);
                                                mActivity.startActivityForResult(intent, EZConfig.ProductPageCode);
                                            } else {
                                                Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        if (checkImageView.getVisibility() == View.VISIBLE) {
                                            /**
                                             * unselect
                                             */
                                            selectViewObjectArrayList.get(finalI).isCheck = false;
                                            checkImageView.setVisibility(View.INVISIBLE);
                                            selectFrameView.setVisibility(View.INVISIBLE);
                                        } else {
                                            /**
                                             * select
                                             */
                                            selectViewObjectArrayList.get(finalI).isCheck = true;
                                            checkImageView.setVisibility(View.VISIBLE);
                                            selectFrameView.setVisibility(View.VISIBLE);
                                        }
                                        calSelectCount(selectViewObjectArrayList);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        detial.setVisibility(View.VISIBLE);
                        /**
                         * Link to the price comparison page
                         */
                        detial.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Stock is checked before mode here as well, so out-of-stock "P"
                                // rows cannot be toggled with this button.
                                if (stock.equals("1")) {
                                    if (mode == 1) {
                                        ezFunction.sendPageEvent(mActivity, "favorite", "checkprice", "", null);
                                        Intent intent = new Intent(mActivity, LowPriceAlarmClockDetail.class);
                                        intent.putExtra("from", EZConfig.CollectListFragment);
                                        intent.putExtra("lid", lid_fix);
                                        // The detail screen gets ezpdid as tid for "P" rows.
                                        intent.putExtra("tid", ezpdid);
                                        intent.putExtra("tty", type);
                                        mActivity.startActivityForResult(intent, EZConfig.LowPriceAlarmClockDetailCode);
                                    } else {
                                        if (checkImageView.getVisibility() == View.VISIBLE) {
                                            /**
                                             * unselect
                                             */
                                            selectViewObjectArrayList.get(finalI).isCheck = false;
                                            checkImageView.setVisibility(View.INVISIBLE);
                                            selectFrameView.setVisibility(View.INVISIBLE);
                                        } else {
                                            /**
                                             * select
                                             */
                                            selectViewObjectArrayList.get(finalI).isCheck = true;
                                            checkImageView.setVisibility(View.VISIBLE);
                                            selectFrameView.setVisibility(View.VISIBLE);
                                        }
                                        calSelectCount(selectViewObjectArrayList);
                                    }
                                } else {
                                    Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                    }

                    // Out-of-stock rows show the zero marker and hide the price and store,
                    // whatever the type.
                    if (stock.equals("1")) {
                        zero.setVisibility(View.INVISIBLE);
                    } else {
                        /**
                         * 商品已下架或無庫存
                         */
                        zero.setVisibility(View.VISIBLE);
                        price.setVisibility(View.INVISIBLE);
                        store.setVisibility(View.INVISIBLE);
                    }
                    /**
                     * Long click listener to enter "Editing mode"
                     */
                    pd_views.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Enters selection mode, switches the action bar to its delete form
                            // and checks the pressed row. Returning true consumes the press, so no
                            // click follows it.
                            mode = 2;
                            mActivity.setActionBar_CollectList_ForDeleteMode(lid, lin);
                            // Other rows keep their hidden icons, so each one starts unselected
                            // and toggles on its own taps.
                            selectViewObjectArrayList.get(finalI).isCheck = true;
                            checkImageView.setVisibility(View.VISIBLE);
                            selectFrameView.setVisibility(View.VISIBLE);
                            calSelectCount(selectViewObjectArrayList);
                            return true;
                        }
                    });
                    /**
                     * Long click listener to enter "Editing mode"
                     */
                    topView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // The same handler is set on the top area, because its own click
                            // listener would otherwise take the long press.
                            mode = 2;
                            mActivity.setActionBar_CollectList_ForDeleteMode(lid, lin);
                            selectViewObjectArrayList.get(finalI).isCheck = true;
                            checkImageView.setVisibility(View.VISIBLE);
                            selectFrameView.setVisibility(View.VISIBLE);
                            calSelectCount(selectViewObjectArrayList);
                            return true;
                        }
                    });
                    /**
                     * Long click listener to enter "Editing mode"
                     */
                    bottomView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Repeated on the bottom strip for the same reason as the top area.
                            mode = 2;
                            mActivity.setActionBar_CollectList_ForDeleteMode(lid, lin);
                            selectViewObjectArrayList.get(finalI).isCheck = true;
                            checkImageView.setVisibility(View.VISIBLE);
                            selectFrameView.setVisibility(View.VISIBLE);
                            calSelectCount(selectViewObjectArrayList);
                            return true;
                        }
                    });

                    // The background shows grey while loading, the no-picture drawable on failure,
                    // and turns transparent once loading completes or is cancelled.
                    ImageLoader.getInstance().displayImage(image, pdimage, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            pdimage.setBackgroundResource(R.color.ezgray216);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            pdimage.setBackgroundResource(R.drawable.nopic);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            pdimage.setBackgroundResource(R.color.eztransparent);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            pdimage.setBackgroundResource(R.color.eztransparent);
                        }
                    });
                    // The row is added only after all its views and listeners are set. An
                    // exception earlier in the pass leaves the row out, although its selection
                    // entry was already added.
                    list.addView(pd_views);
                    /**
                     * Divider view between items
                     */
                    LinearLayout transparent_view = new LinearLayout(mActivity);
                    // An 8 dp grey gap follows every row. Example: at density 2 it is 16 pixels
                    // tall.
                    transparent_view.setBackgroundColor(getResources().getColor(R.color.ezgray238));
                    LinearLayout.LayoutParams transparent_layout = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            (int) (scale * 8)); // dp to px
                    transparent_view.setLayoutParams(transparent_layout);
                    list.addView(transparent_view);
                } catch (Exception e) {
                    // Errors are reported per row, and the loop carries on with the next item.
                    ezFunction.getErrorMessage(e, mActivity, "collect list initView");
                    err = true;
                }

            }
        }
        // True when at least one row threw while being built.
        return err;
    }

    /**
     * Forwards the uri only when the attached activity implements the listener interface.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Stores the activity before super.onAttach; the cast requires it to be an EZMainActivity.
        mActivity = (EZMainActivity) activity;
        super.onAttach(activity);
        // The listener stays null for activities that do not implement the interface.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so onButtonPressed becomes a no-op afterwards.
        mListener = null;
    }

    /**
     * Callback contract for the host activity; this class calls it only from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Counts the rows whose isCheck is true, stores the count in deleteCount, shows it in the
     * activity's title and returns it.
     */
    private int calSelectCount(List<SelectViewObject> list) {
        int selectCount = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isCheck) {
                selectCount++;
            }
        }
        // Example: two checked rows out of five set deleteCount to 2 and put 2 in the title.
        deleteCount = selectCount;
        mActivity.actionTitleTextView.setText("已選取" + selectCount + "筆");

        // With nothing selected, move and delete are dimmed to half opacity and made unclickable;
        // any selection restores full opacity and clicks.
        if (selectCount <= 0) {
            mActivity.button_move.setAlpha(0.5f);
            mActivity.button_move.setClickable(false);
            mActivity.button_delete.setAlpha(0.5f);
            mActivity.button_delete.setClickable(false);
        } else {
            mActivity.button_move.setAlpha(1f);
            mActivity.button_move.setClickable(true);
            mActivity.button_delete.setAlpha(1f);
            mActivity.button_delete.setClickable(true);
        }
        return selectCount;
    }

    /**
     * Starts a reload of this fragment's data. The connection receives this fragment, the lid/lin
     * request body and the fragment's config code.
     */
    public void getData() {
        // Offline, nothing is reset or requested, and the previous data and rows stay as they are.
        if (ezFunction.isNetworkAvailable(mActivity)) {
            alarmClockData = new JSONObject();
            allData = new JSONObject();
            // The old data and selection are dropped before the request, so nothing from the
            // previous load is counted.
            selectViewObjectArrayList = new ArrayList<>();
            // "N" loads a single folder; any other value takes the all-list request. The two calls
            // differ only in the fourth argument, 4 or 5.
            if (isAllList.equals("N")) {
                /**
                 * Connection of a certain folder
                 */
                JSONObject getData = new JSONObject();
                try {
                    getData.put("lid", lid);
                    getData.put("lin", lin);
                } catch (Exception e) {
                }
                // Exceptions from put are swallowed, so a failed put still sends the request with
                // whatever fields were set.
                new EZCollectConnection(this, getData, EZConfig.CollectListFragment, 2, 4, 0).sendRequest();
            } else {
                JSONObject getData = new JSONObject();
                try {
                    getData.put("lid", lid);
                    getData.put("lin", lin);
                } catch (Exception e) {
                }
                new EZCollectConnection(this, getData, EZConfig.CollectListFragment, 2, 5, 0).sendRequest();
            }
        }
    }

    /**
     * Restores the normal action bar for this folder; the last argument here is false, while
     * onCreateView passes true.
     */
    public void resetActionBar() {
        mActivity.setActionBar_CollectList(lid, lin, false);
    }

    @Override
    public void onDestroyView() {
        // Only delegates to the superclass; the row views stay referenced by the fields until the
        // next rebuild replaces them.
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
