/*
 * Shows the user's price-alert products in two tabs, every alerted item and only the items whose
 * price has been reached, and lets the user filter by folder, open or compare offers, and delete
 * alerts. getData or getDataSelectFolder empties productData and noticeData and sends a request
 * through EZAlarmClockConnection, which is handed this fragment. initView resets tab state and
 * calls reloadList, which points tmpData at one data set and rebuilds the list rows. Rows read and
 * write the shared fields mode, dataMode, tmpData and selectViewObjectArrayList. A long press
 * switches mode to 2, where taps toggle checks that calSelectCount mirrors into the host
 * activity's action bar, and the two delete dialogs turn the checks into a delete request.
 */
package ez.ezprice2.newmain;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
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
import ez.ezprice2.alarmclock.EZAlarmClockConnection;
import ez.ezprice2.alarmclock.EditAlarmClockPrice;
import ez.ezprice2.alarmclock.LowPriceAlarmClockDetail;
import ez.ezprice2.collect.EZCollectConnection;
import ez.ezprice2.ezbottomview.EZModifyBottomView;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZDetectChrome;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.productpage.ProductPage;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmClockFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes the two arguments, and onCreate, which reads
     * them back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String TAG = "LowPriceAlarmClock";
    /**
     * The value taken at construction is replaced in onAttach with the host EZMainActivity. Every
     * UI, analytics and navigation call in this class goes through mActivity, so the fragment must
     * be attached before onCreateView runs.
     */
    public  EZMainActivity mActivity = (EZMainActivity) getActivity();

    /**
     * Kept across onCreateView calls. When it is non-null the existing hierarchy is reused and
     * only the tab highlight and select mode are restored; nothing is inflated again and no views
     * are looked up again.
     */
    private View rootView;
    private LayoutInflater mInflater;
    public RelativeLayout mainView;
    public RelativeLayout topView;
    public LinearLayout bottomLine;
    public TextView lowPriceCountView;
    public Button reachButton;
    private RelativeLayout reach_button_container;
    public Button allButton;
    private RelativeLayout middleView;

    /**
     * Vertical container for the rows. reloadList fills it with a top spacer followed by one cell
     * and one spacer per item.
     */
    private LinearLayout list;
    /**
     * tmpData does not hold its own data. It points at productData or noticeData, whichever tab is
     * active, and every row and click handler reads items from it under the keys "k0", "k1" and so
     * on up to length minus one.
     */
    public JSONObject tmpData;
    public JSONObject productData;
    public JSONObject noticeData;
    /**
     * 1 means normal browsing, where taps open pages. 2 means select mode, entered by a long
     * press, where taps only toggle a row's check. Tab switching is blocked while it is 2.
     */
    public int mode;
    /**
     * The tab currently drawn: 0 before any list is built (initView sets this), 1 for the all tab
     * and 2 for the reached tab. reloadList rebuilds rows only when the requested tab differs from
     * this value.
     */
    public int dataMode;
    /**
     * Last count of checked rows, written by calSelectCount every time a check changes.
     */
    public int deleteCount = 0;

    private EZFunction ezFunction = new EZFunction();
    private EZDetectChrome ezDetectChrome;

    private String mParam1;
    private String mParam2;
    /**
     * Folder list for the filter overlay. loadList reads it under the keys "k0" to "k" plus length
     * minus one and takes each folder's "name" and "id".
     */
    public JSONObject folderData;

    private Button filterButton;
    /**
     * Label shown in the list header. loadList compares a chosen folder against this same literal
     * to decide between an unfiltered and a folder-filtered fetch.
     */
    public String folderName = "全部商品";
    public String folderId = "";
    /**
     * One entry per built row, at the same index i as the row's "k" + i item. Click handlers reach
     * their entry through the captured index, so the list has to be replaced whenever the rows are
     * rebuilt.
     */
    public List<SelectViewObject> selectViewObjectArrayList = new ArrayList<>();
    private View selectFolderView;
    private LinearLayout selectList;
    private TextView folderTV;
    private TextView countTV;
    private View no_data_view;
    private ProgressDialog progressDialog;

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment alarmclock.
     */
    public static AlarmClockFragment newInstance(String param1, String param2) {
        // Stores both strings in the fragment's arguments bundle so onCreate can read them back
        // after the framework creates the fragment again.
        AlarmClockFragment fragment = new AlarmClockFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public AlarmClockFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // Arguments are absent when the no-argument constructor was used without setArguments;
        // both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh EZFunction and a page-view event are produced on every onCreateView, including
        // returns to a cached rootView.
        ezFunction = new EZFunction();
        ezFunction.sendPageView(mActivity, "alert", null);

        // A fresh detector is made each time the view is created. The row click handlers use it
        // through detectWeb to open outside shop pages.
        ezDetectChrome = new EZDetectChrome();
        ezDetectChrome.detectChrome(mActivity);

        // Inflate the layout for this fragment
        if (rootView == null) {
            // First creation: inflate once and look up every view. The else branch below handles
            // later calls that reuse this hierarchy.
            rootView = inflater.inflate(R.layout.fragment_alarm_clock, container, false);
            mInflater = inflater;

            mainView = (RelativeLayout) rootView.findViewById(R.id.fragment_alarm_clock);
            allButton = (Button) rootView.findViewById(R.id.low_price_alarm_clock_all_button);
            reachButton = (Button) rootView.findViewById(R.id.low_price_alarm_clock_reach_button);
            reach_button_container = (RelativeLayout) rootView.findViewById(R.id.low_price_alarm_clock_reach_button_container);
            bottomLine = (LinearLayout) rootView.findViewById(R.id.low_price_alarm_clock_bottom_line);
            topView = (RelativeLayout) rootView.findViewById(R.id.low_price_alarm_clock_top_view);
            list = (LinearLayout) rootView.findViewById(R.id.low_price_alarm_clock_list);
            lowPriceCountView = (TextView) rootView.findViewById(R.id.low_price_alarm_clock_reach_count);
            filterButton = (Button) rootView.findViewById(R.id.low_price_alarm_clock_title_filter);
            folderTV = (TextView) rootView.findViewById(R.id.low_price_alarm_clock_title_folder);
            countTV = (TextView) rootView.findViewById(R.id.low_price_alarm_clock_title_count);
            middleView = (RelativeLayout) rootView.findViewById(R.id.low_price_alarm_clock_middle_view);

            // The filter button opens the folder overlay on the host activity, which starts its
            // own request for the folder list.
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ezFunction.sendPageEvent(mActivity, "alert", "filter", "", null);
                    addSelectFolderView();
                }
            });


            // Both tabs start greyed. reloadList turns the active one white once data has been
            // rendered.
            reachButton.setTextColor(getResources().getColor(R.color.ezdisable));
            allButton.setTextColor(getResources().getColor(R.color.ezdisable));
            topView.setBackgroundColor(getResources().getColor(R.color.ezorange));

            allButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tab taps are ignored in select mode so that the rows, and the checks on
                    // them, are not rebuilt out from under the selection.
                    if (mode != 2) {
                        reloadList(1, false);
                    }
                }
            });

            // Both the reach button and its container call switchToReach, so either hit area
            // changes the tab.
            reach_button_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToReach();
                }
            });

            reachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToReach();
                }
            });

            // Only the request is started here. The rows are built later, when reloadList runs on
            // the returned data.
            getData();

        } else {
            // Coming back to a cached view always leaves select mode. mode is forced to 1, the
            // checks are cleared and both tabs are greyed before the active tab is highlighted
            // again from dataMode.
            if (mode == 2) {
                reachButton.setTextColor(getResources().getColor(R.color.ezdisable));
                allButton.setTextColor(getResources().getColor(R.color.ezdisable));
                topView.setBackgroundColor(getResources().getColor(R.color.ezorange));
                mode = 1;
                for (int j = 0; j < selectViewObjectArrayList.size(); j++) {
                    selectViewObjectArrayList.get(j).checkImageView.setVisibility(View.INVISIBLE);
                    selectViewObjectArrayList.get(j).frameLinearLayout.setVisibility(View.INVISIBLE);
                    selectViewObjectArrayList.get(j).isCheck = false;
                }
            }
            // The tab underline keeps its position through a TranslateAnimation with setFillAfter.
            // The reused view therefore gets a zero-length animation to place it again: x 0 for
            // the all tab, or x w/2 for the reached tab, for example 540 px on a screen 1080 px
            // wide.
            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            int h = dm.heightPixels;
            int w = dm.widthPixels;
            if (dataMode == 1) {
                allButton.setTextColor(getResources().getColor(R.color.ezwhite));
                TranslateAnimation bottomLineAnim = new TranslateAnimation(0, 0, 0, 0);
                bottomLineAnim.setDuration(200);
                bottomLineAnim.setFillAfter(true);
                bottomLine.startAnimation(bottomLineAnim);
            } else if (dataMode == 2) {
                reachButton.setTextColor(getResources().getColor(R.color.ezwhite));
                TranslateAnimation bottomLineAnim = new TranslateAnimation(w / 2, w / 2, 0, 0);
                bottomLineAnim.setDuration(200);
                bottomLineAnim.setFillAfter(true);
                bottomLine.startAnimation(bottomLineAnim);
            }
        }

        // The reload flag is cleared through setEZMainReloadData before the fetch, so the next
        // onCreateView will not fetch again unless the flag has been set once more.
        if (checkIsNeedReload()) {
            ezFunction.setEZMainReloadData(mActivity, 3, false);
            getData();
        }

        return rootView;
    }

    /**
     * Returns false when the reload data lacks the "EZMAIN_RELOAD_ALARM_CLOCK" key or its value is
     * not a boolean, because the JSONException is caught and only printed.
     */
    private Boolean checkIsNeedReload() {
        JSONObject ezMainReloadJo = ezFunction.getEZMainReloadData(mActivity);
        Boolean isNeedReload = false;
        try {
            isNeedReload = ezMainReloadJo.getBoolean("EZMAIN_RELOAD_ALARM_CLOCK");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isNeedReload;
    }

    /**
     * All three data objects are replaced with empty ones before the request is sent. Until
     * results arrive, tmpData therefore has length 0, and any row handler that still refers to it
     * finds no items.
     */
    public void getData() {
        productData = new JSONObject();
        noticeData = new JSONObject();
        tmpData = new JSONObject();

        new EZAlarmClockConnection(this, null, EZConfig.AlarmClockFragment, 2, 5, 1).sendRequest();
    }

    /**
     * Same as getData but sends {"lid": fId} as the request body with a different numeric
     * argument. A failure in put is swallowed and the request still goes out.
     */
    public void getDataSelectFolder(String fId) {
        productData = new JSONObject();
        noticeData = new JSONObject();
        tmpData = new JSONObject();

        JSONObject send = new JSONObject();
        try {
            send.put("lid", fId);
        } catch (Exception e) {
        }
        new EZAlarmClockConnection(this, send, EZConfig.AlarmClockFragment, 2, 4, 1).sendRequest();
    }


    /**
     * Returns false on success and true if any exception escapes the setup, so callers should
     * treat true as failure. Setting dataMode to 0 guarantees that the later reloadList(1, true)
     * passes its tab-changed test and rebuilds the rows.
     */
    public Boolean initView() {
        try {
            mode = 1;
            dataMode = 0;
            tmpData = productData;

            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            int h = dm.heightPixels;
            int w = dm.widthPixels;
            float scale = getResources().getDisplayMetrics().density;

            // The underline is half the screen wide and 2dp tall, placed 1dp above the bottom.
            // With density 3 that is w/2 px by 6 px, with a 3 px margin.
            RelativeLayout.LayoutParams bottomLineParams = new RelativeLayout.LayoutParams((int) (w / 2), (int) (2 * scale));
            bottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            bottomLineParams.setMargins(0, 0, 0, (int) (1 * scale));
            bottomLine.setLayoutParams(bottomLineParams);

            // Shows the pending price-drop badge count over the reached tab. If the value is
            // missing or not an int, the exception is swallowed and the badge view is left as it
            // was.
            JSONObject nJO = ezFunction.getPushNotificationNote(mActivity, 0, 0);
            try {
                int lowPriceCount = nJO.getInt("PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY");

                if (lowPriceCount > 0) {
                    lowPriceCountView.setVisibility(View.VISIBLE);
                    lowPriceCountView.setText(lowPriceCount + "");
                } else {
                    lowPriceCountView.setVisibility(View.INVISIBLE);
                    lowPriceCountView.setText("");
                }
            } catch (Exception e) {
            }


            // isFirst = true makes reloadList place the underline without a sliding animation.
            reloadList(1, true);
            return false;
        } catch (Exception error) {
            return true;
        }
    }

    /**
     * Ignored in select mode. Otherwise the reached tab is drawn first and then the price-drop
     * badge is cleared. Clearing happens only when the stored count is above 0, and it covers the
     * launcher icon (ShortcutBadger count 0), the stored note, the on-screen counter and the
     * activity's own count.
     */
    private void switchToReach() {
        if (mode != 2) {
            ezFunction.sendPageEvent(mActivity, "alert", "tab", "", null);
            reloadList(2, false);

            JSONObject nJO = ezFunction.getPushNotificationNote(mActivity, 0, 0);
            try {
                int lowPriceCount = nJO.getInt("PUSH_NOTIFICAION_NOTE_LOWPRICE_KEY");

                if (lowPriceCount > 0) {
                    ShortcutBadger.applyCount(mActivity, 0);
                    ezFunction.getPushNotificationNote(mActivity, 2, 0);
                    lowPriceCountView.setText("");
                    lowPriceCountView.setVisibility(View.INVISIBLE);
                    mActivity.cleanAlarmClockCount();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty-state view for the reached tab, placed below middleView in mainView. Its button is set
     * to GONE, so the navigation listener attached below cannot be triggered while it stays
     * hidden.
     */
    private void addEmptyViewReach() {
        no_data_view = mInflater.inflate(R.layout.view_no_data, null);
        RelativeLayout.LayoutParams noDataParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        noDataParams.addRule(RelativeLayout.BELOW, middleView.getId());
        no_data_view.setLayoutParams(noDataParams);
        Button no_data_search = (Button) no_data_view.findViewById(R.id.view_no_data_search);
        no_data_search.setText(mActivity.getResources().getString(R.string.noData_alarmclock_button));
        TextView no_data_face = (TextView) no_data_view.findViewById(R.id.view_no_data_face);
        TextView no_data_description = (TextView) no_data_view.findViewById(R.id.view_no_data_description);
        no_data_face.setText(mActivity.getResources().getString(R.string.noData_alarmclock_face));
        no_data_description.setText(mActivity.getResources().getString(R.string.noData_alarmclock_description_reach));
        no_data_search.setVisibility(View.GONE);

        // A positive EZUID goes straight to the collect fragment. Any other value animates the nav
        // selection and opens the empty placeholder fragment for collect instead.
        no_data_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ezFunction.getEZUID(mActivity) > 0) {
                    mActivity.setFragment_Collect();
                } else {
                    mActivity.navItemAnimation(mActivity.nowSelectItem, EZConfig.CollectFragment);//是哪一個第二menu =5001是collect
                    mActivity.setFragment_Empty("我的收藏", "collect");
                }
            }
        });

        mainView.addView(no_data_view);
    }

    /**
     * Empty-state view for the all tab. It matches addEmptyViewReach, except that the button stays
     * visible and the description text differs.
     */
    private void addEmptyViewAll() {
        no_data_view = mInflater.inflate(R.layout.view_no_data, null);
        RelativeLayout.LayoutParams noDataParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        noDataParams.addRule(RelativeLayout.BELOW, middleView.getId());
        no_data_view.setLayoutParams(noDataParams);
        Button no_data_search = (Button) no_data_view.findViewById(R.id.view_no_data_search);
        no_data_search.setText(mActivity.getResources().getString(R.string.noData_alarmclock_button));
        TextView no_data_face = (TextView) no_data_view.findViewById(R.id.view_no_data_face);
        TextView no_data_description = (TextView) no_data_view.findViewById(R.id.view_no_data_description);
        no_data_face.setText(mActivity.getResources().getString(R.string.noData_alarmclock_face));
        no_data_description.setText(mActivity.getResources().getString(R.string.noData_alarmclock_description));

        // Same routing as the reached-tab placeholder: collect fragment when EZUID is positive,
        // otherwise the nav animation and the empty collect placeholder.
        no_data_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ezFunction.getEZUID(mActivity) > 0) {
                    mActivity.setFragment_Collect();
                } else {
                    mActivity.navItemAnimation(mActivity.nowSelectItem, EZConfig.CollectFragment);
                    mActivity.setFragment_Empty("我的收藏", "collect");
                }

            }
        });

        mainView.addView(no_data_view);
    }

    /**
     * Works in two stages. The empty-state placeholder is always updated from the chosen data set,
     * even in select mode or on the tab already shown. The rows, tab colours, underline and
     * selection list are rebuilt only when the tab changes and select mode is off. Callers that
     * load new data must therefore reset dataMode first, as initView does, or the old rows stay on
     * screen.
     */
    public void reloadList(int reloadDataMode, Boolean isFirst) {
        float scale = getResources().getDisplayMetrics().density;

        // Any value other than 1 or 2 leaves tmpData pointing at whatever it held before.
        if (reloadDataMode == 1) {
            tmpData = productData;
        } else if (reloadDataMode == 2) {
            tmpData = noticeData;
        }


        // The old placeholder is removed in both branches before a new one may be added, so
        // mainView never holds more than one no_data_view.
        if (tmpData.length() > 0) {
            if (no_data_view != null) {
                mainView.removeView(no_data_view);
                no_data_view = null;
            }
        } else {
            if (no_data_view != null) {
                mainView.removeView(no_data_view);
                no_data_view = null;
            }

            if (reloadDataMode == 1) {
                addEmptyViewAll();
            } else if (reloadDataMode == 2) {
                addEmptyViewReach();
            }
        }

        // The tab is recorded before the rows are built, so a later call for the same tab skips
        // the rebuild, including when some rows fail to render.
        if (reloadDataMode != dataMode && mode != 2) {


            dataMode = reloadDataMode;
            list.removeAllViews();

            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            int h = dm.heightPixels;
            int w = dm.widthPixels;

            if (dataMode == 1) {
                allButton.setTextColor(getResources().getColor(R.color.ezwhite));
                reachButton.setTextColor(getResources().getColor(R.color.ezdisable));

                if (!isFirst) {
                    // A tab switch slides the underline over 200 ms, here from x = w/2 back to 0.
                    // For example, on a 1080 px screen it moves from 540 px to 0. On first display
                    // the start and end are equal, so it simply sits in place.
                    TranslateAnimation bottomLineAnim = new TranslateAnimation(w / 2, 0, 0, 0);
                    bottomLineAnim.setDuration(200);
                    bottomLineAnim.setFillAfter(true);
                    bottomLine.startAnimation(bottomLineAnim);
                } else {
                    TranslateAnimation bottomLineAnim = new TranslateAnimation(0, 0, 0, 0);
                    bottomLineAnim.setDuration(200);
                    bottomLineAnim.setFillAfter(true);
                    bottomLine.startAnimation(bottomLineAnim);
                }
            } else if (dataMode == 2) {
                reachButton.setTextColor(getResources().getColor(R.color.ezwhite));
                allButton.setTextColor(getResources().getColor(R.color.ezdisable));

                if (!isFirst) {
                    // The reverse slide, from 0 to w/2, for the reached tab. On first display it
                    // is pinned at w/2.
                    TranslateAnimation bottomLineAnim = new TranslateAnimation(0, w / 2, 0, 0);
                    bottomLineAnim.setDuration(200);
                    bottomLineAnim.setFillAfter(true);
                    bottomLine.startAnimation(bottomLineAnim);
                } else {
                    TranslateAnimation bottomLineAnim = new TranslateAnimation(w / 2, w / 2, 0, 0);
                    bottomLineAnim.setDuration(200);
                    bottomLineAnim.setFillAfter(true);
                    bottomLine.startAnimation(bottomLineAnim);
                }
            }

            // A fresh list replaces the old one, so index i below matches both the row's "k" + i
            // item and its entry here.
            selectViewObjectArrayList = new ArrayList<>();

            // Top spacer 8dp tall. Each row adds another below itself, so n items give 1 + 2n
            // children in list, for example 7 for 3 items.
            LinearLayout spacerLayout = new LinearLayout(mActivity);
            spacerLayout.setBackgroundColor(getResources().getColor(R.color.ezgray238));
            LinearLayout.LayoutParams spacerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (8 * scale));
            spacerLayout.setLayoutParams(spacerLayoutParams);
            list.addView(spacerLayout);

            folderTV.setText(folderName);
            // The header count is the number of items in tmpData, not the number of rows that
            // rendered successfully.
            countTV.setText("共" + tmpData.length() + "筆商品");

            for (int i = 0; i < tmpData.length(); i++) {
                try {
                    // Every step for one item sits in a single try. If any step throws, including
                    // the JSON lookups and Integer.parseInt, the catch at the end logs the error
                    // and this item's cell is never added to list. The loop then continues with
                    // the next item.
                    final String type = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "type");

                    View view;
                    TextView pname;
                    TextView price;
                    TextView store;
                    ImageView pdimage;
                    ImageView zero;
                    Button detial;
                    ImageView checked;
                    LinearLayout frame;
                    LinearLayout topView;
                    RelativeLayout bottomView;
                    ImageView alertImg;
                    TextView alertDes;
                    ImageView alertFunc;

                    view = mInflater.inflate(R.layout.cell_collect_list_pd, null);
                    pname = (TextView) view.findViewById(R.id.cell_collect_list_pd_pname);
                    price = (TextView) view.findViewById(R.id.cell_collect_list_pd_price);
                    store = (TextView) view.findViewById(R.id.cell_collect_list_pd_store);
                    pdimage = (ImageView) view.findViewById(R.id.cell_collect_list_pd_pdimage);
                    zero = (ImageView) view.findViewById(R.id.cell_collect_list_pd_zero);
                    detial = (Button) view.findViewById(R.id.cell_collect_list_pd_detial);
                    zero = (ImageView) view.findViewById(R.id.cell_collect_list_pd_zero);
                    checked = (ImageView) view.findViewById(R.id.cell_collect_list_pd_selectchecked);
                    frame = (LinearLayout) view.findViewById(R.id.cell_collect_list_pd_selectview);
                    topView = (LinearLayout) view.findViewById(R.id.cell_collect_list_pd_topview);
                    bottomView = (RelativeLayout) view.findViewById(R.id.cell_collect_list_pd_bottomview);
                    alertImg = (ImageView) view.findViewById(R.id.cell_low_price_alarm_clock_pd_alert_image);
                    alertDes = (TextView) view.findViewById(R.id.cell_low_price_alarm_clock_pd_alert_description);
                    alertFunc = (ImageView) view.findViewById(R.id.cell_low_price_alarm_clock_pd_alert_function);

                    // The selection entry is added before any listener is attached, so the finalI
                    // captured below indexes this row's own entry.
                    selectViewObjectArrayList.add(new SelectViewObject(checked, frame, tmpData.getJSONObject("k" + i), false));

                    if (mode != 1) {
                        checked.setVisibility(View.VISIBLE);
                        frame.setVisibility(View.VISIBLE);
                    } else {
                        checked.setVisibility(View.INVISIBLE);
                        frame.setVisibility(View.INVISIBLE);
                    }

                    // Values captured as finals for the click handlers. This folderId is the
                    // item's own folder and shadows the field of the same name inside this loop.
                    final String image = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "image");
                    final String stock = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "stock");
                    final String folderId = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "folderId");
                    final String allowzero = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "io");

                    //set reach price
                    if (!allowzero.equals("1")) {
                        bottomView.setBackground(getResources().getDrawable(R.drawable.bottom_radius_white));
                        alertImg.setBackground(getResources().getDrawable(R.drawable.notifications_off_gray_24_x_24));
                        alertDes.setText("尚未設定降價鬧鐘");
                        alertDes.setTextColor(getResources().getColor(R.color.ezgray155));
                        alertFunc.setVisibility(View.GONE);

                    } else {
                        if (ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i).getJSONObject("detail"), "stock").equals("1")) {

                            // Both values are parsed as plain ints. A value with any non-digit
                            // character throws NumberFormatException, and that drops the whole row
                            // through the outer catch.
                            int wanted = Integer.parseInt(ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i).getJSONObject("detail"), "wanted"));
                            int price2 = Integer.parseInt(ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i).getJSONObject("detail"), "price"));

                            // The target counts as reached when wanted is at least the found
                            // price. For example, wanted 1000 and price 980 is reached, while
                            // wanted 900 and price 980 falls to the else branch.
                            if (wanted >= price2) {
                                String merchantPrice = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i).getJSONObject("detail"), "price");
                                String merchantName = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i).getJSONObject("detail"), "merchant");

                                if (type.equals("P")) {
                                    bottomView.setBackground(getResources().getDrawable(R.drawable.bottom_radius_light_pink));
                                    alertImg.setBackground(getResources().getDrawable(R.drawable.notifications_active_yellow_24_x_24));
                                    // P items show the merchant name and the formatted price of
                                    // the reached offer as plain text.
                                    String text = merchantName + ezFunction.toEZPrice(merchantPrice) + "到價了！";
                                    alertDes.setText(text);
                                    alertDes.setTextColor(getResources().getColor(R.color.ezgray74));
                                    alertFunc.setBackground(getResources().getDrawable(R.drawable.linkout_orange_24_x_24));
                                } else if (type.equals("L")) {
                                    // For L items, if the offer in detail has the same snum as the
                                    // item itself, the item's own listing hit the price and a
                                    // fixed message is shown. Otherwise another merchant's offer
                                    // is named and its price is highlighted.
                                    if (ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i).getJSONObject("detail"), "snum").equals(ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "snum"))) {
                                        bottomView.setBackground(getResources().getDrawable(R.drawable.bottom_radius_light_pink));
                                        alertImg.setBackground(getResources().getDrawable(R.drawable.notifications_active_yellow_24_x_24));
                                        alertDes.setText("商品已到價囉！快去看看～");
                                        alertDes.setTextColor(getResources().getColor(R.color.ezgray74));
                                        alertFunc.setBackground(getResources().getDrawable(R.drawable.linkout_orange_24_x_24));

                                    } else {
                                        // The price is padded with a space on each side, and the
                                        // highlight span runs from merchantName.length() to
                                        // merchantName.length() + notice.length(). For a
                                        // 5-character merchant name and a 6-character notice, the
                                        // span covers [5, 11). Those characters are drawn at 18sp
                                        // in red bold, and the rest at 12sp in gray.
                                        String notice = " " + ezFunction.toEZPrice(merchantPrice) + " ";
                                        String str = merchantName + notice + "到價了！";
                                        SpannableString spanStr = new SpannableString(str);
                                        AbsoluteSizeSpan asp = new AbsoluteSizeSpan(12, true);
                                        spanStr.setSpan(asp, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ezgray74)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        AbsoluteSizeSpan asp2 = new AbsoluteSizeSpan(18, true);
                                        spanStr.setSpan(asp2, merchantName.length(), merchantName.length() + notice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ezred)), merchantName.length(), merchantName.length() + notice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spanStr.setSpan(new StyleSpan(Typeface.BOLD), merchantName.length(), merchantName.length() + notice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                        bottomView.setBackground(getResources().getDrawable(R.drawable.bottom_radius_light_pink));
                                        alertImg.setBackground(getResources().getDrawable(R.drawable.notifications_active_yellow_24_x_24));
                                        alertDes.setText(spanStr);
                                        alertFunc.setBackground(getResources().getDrawable(R.drawable.linkout_orange_24_x_24));
                                    }
                                }
                            } else {
                                // This is always positive here because wanted < price2. It is
                                // computed on raw integers and formatted afterwards, e.g. 980 -
                                // 900 = 80.
                                int need = price2 - wanted;
                                String needPrice = need + "";

                                bottomView.setBackground(getResources().getDrawable(R.drawable.bottom_radius_white));
                                alertImg.setBackground(getResources().getDrawable(R.drawable.notifications_active_gray_24_x_24));
                                needPrice = ezFunction.toEZPrice(needPrice);

                                // The highlight starts right after the fixed prefix and covers
                                // exactly needPrice.length() characters. The trailing text after
                                // the price stays at 12sp gray.
                                String str = "距離期望價格還差" + needPrice + " 加油～好嗎？";
                                SpannableString spanStr = new SpannableString(str);
                                AbsoluteSizeSpan asp = new AbsoluteSizeSpan(12, true);
                                spanStr.setSpan(asp, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ezgray74)), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                AbsoluteSizeSpan asp2 = new AbsoluteSizeSpan(18, true);
                                spanStr.setSpan(asp2, "距離期望價格還差".length(), "距離期望價格還差".length() + needPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ezred)), "距離期望價格還差".length(), "距離期望價格還差".length() + needPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                spanStr.setSpan(new StyleSpan(Typeface.BOLD), "距離期望價格還差".length(), "距離期望價格還差".length() + needPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                alertDes.setText(spanStr);
                                // The settings icon marks the not-yet-reached case. Tapping the
                                // strip then opens EditAlarmClockPrice instead of an outside link.
                                alertFunc.setBackground(getResources().getDrawable(R.drawable.setting_black_24_x_24));
                            }
                        } else {
                            // An alert is set but detail.stock is not "1", so the strip shows the
                            // no-match message in gray and the action icon is removed.
                            bottomView.setBackground(getResources().getDrawable(R.drawable.bottom_radius_white));
                            alertImg.setBackground(getResources().getDrawable(R.drawable.notifications_active_gray_24_x_24));
                            alertDes.setText("目前沒有找到相同商品");
                            alertDes.setTextColor(getResources().getColor(R.color.ezgray155));
                            alertFunc.setVisibility(View.GONE);
                        }
                    }

                    // L items are single shop listings. The top area links out to the shop page,
                    // and the price and store come from the item itself.
                    if (type.equals("L")) {
                        final String itemPname = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "pname");
                        final String itemPrice = ezFunction.isNullJsonStringForNumber(this.tmpData.getJSONObject("k" + i), "price");
                        ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "shipping");
                        final String itemUrl = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "url");
                        final String itemSnum = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "snum");
                        final String itemMerchant = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "merchant");
                        final String itemMerchantId = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "merchantId");

                        pname.setText(itemPname);
                        price.setText(ezFunction.toEZPrice(itemPrice));
                        store.setText(itemMerchant);

                        final int finalI = i;
                        // In browse mode an in-stock item opens its shop page through detectWeb,
                        // and an out-of-stock item shows a toast. In select mode the tap only
                        // toggles this row's check.
                        topView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mode == 1) {
                                    if (stock.equals("1")) {
                                        try {
                                            ezFunction.sendPageEvent(mActivity, "alert", "linkout", itemMerchantId, null);

                                            JSONObject sendJO = new JSONObject();
                                            try {
                                                sendJO.put("ezpdid", "0");
                                                sendJO.put("snum", itemSnum);
                                                sendJO.put("pname", itemPname);
                                                sendJO.put("price", itemPrice.replace(",", ""));
                                                sendJO.put("shopname", itemMerchant);
                                                sendJO.put("imageUrl", image);
                                                sendJO.put("url", itemUrl);
                                                sendJO.put("og_url", itemUrl);
                                                // merchant id is the snum without its last 8 characters
                                                sendJO.put("mid", itemSnum.substring(0, itemSnum.length() - 8));
                                                sendJO.put("ismylist", "no");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            // If snum has fewer than 8 characters, the substring
                                            // above throws. The catch around this block swallows
                                            // it, so nothing opens and no toast appears.
                                            ezDetectChrome.detectWeb(mActivity, sendJO, EZConfig.LinkoutPageCode);
                                        } catch (Exception e) {
                                        }
                                    } else {
                                        Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // The visibility of the check image acts as the toggle state,
                                    // and isCheck is updated next to it. Every handler in this
                                    // class changes the two together, so they stay in step.
                                    if (checked.getVisibility() == View.VISIBLE) {
                                        selectViewObjectArrayList.get(finalI).isCheck = false;
                                        checked.setVisibility(View.INVISIBLE);
                                        frame.setVisibility(View.INVISIBLE);
                                    } else {
                                        selectViewObjectArrayList.get(finalI).isCheck = true;
                                        checked.setVisibility(View.VISIBLE);
                                        frame.setVisibility(View.VISIBLE);
                                    }
                                    calSelectCount(selectViewObjectArrayList);
                                }
                            }
                        });

                        // Browse-mode logic for the bottom strip. When an alert is set and a match
                        // is in stock, a reached price links out to the matched offer from detail,
                        // and an unreached price opens the price editor. When either condition
                        // fails, the item's own listing is opened if it is in stock. Items are
                        // read from tmpData at tap time, and a JSONException (for example when
                        // tmpData has been emptied by a new fetch) is only printed.
                        bottomView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (mode == 1) {

                                        String needStock = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "stock");

                                        if (allowzero.equals("1") && needStock.equals("1")) {
                                            int wanted = Integer.parseInt(ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "wanted"));
                                            int price2 = Integer.parseInt(ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "price"));

                                            String snum = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "snum");
                                            String pname = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "pname");
                                            String pprice = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "price");
                                            String lprice = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "wanted");
                                            // For "L" rows the detail's own merchant id is sent as
                                            // mid. The fallback branch below sends the row's own
                                            // merchant id instead.
                                            String shopname = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "merchant");
                                            String imageUrl = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "image");
                                            String url = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "url");
                                            String mid = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "merchantId");


                                            if (wanted >= price2) {
                                                if (needStock.equals("1")) {
                                                    ezFunction.sendPageEvent(mActivity, "alert", "linkout_alert", mid, null);

                                                    JSONObject sendJO = new JSONObject();
                                                    try {
                                                        sendJO.put("ezpdid", "0");
                                                        sendJO.put("snum", snum);
                                                        sendJO.put("pname", pname);
                                                        sendJO.put("price", pprice.replace(",", ""));
                                                        sendJO.put("shopname", shopname);
                                                        sendJO.put("imageUrl", imageUrl);
                                                        sendJO.put("url", url);
                                                        sendJO.put("og_url", url);
                                                        sendJO.put("mid", mid);
                                                        sendJO.put("ismylist", "no");

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    ezDetectChrome.detectWeb(mActivity, sendJO, EZConfig.LinkoutPageCode);
                                                } else {
                                                    Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                ezFunction.sendPageEvent(mActivity, "alert", "priceset", "", null);
                                                // The editor receives the found price (tpr), the
                                                // wanted price (twa), the type, the item's snum as
                                                // tid and the item's own folder as lid. The result
                                                // comes back to the activity under
                                                // EditAlarmClockPriceCode.
                                                Intent intent = new Intent(mActivity, EditAlarmClockPrice.class);
                                                intent.putExtra("from", EZConfig.CollectListFragment);
                                                intent.putExtra("tpr", pprice);
                                                intent.putExtra("twa", lprice);
                                                intent.putExtra("tty", type);
                                                intent.putExtra("tid", itemSnum);
                                                intent.putExtra("lid", folderId);
                                                mActivity.startActivityForResult(intent, EZConfig.EditAlarmClockPriceCode);
                                            }
                                        } else {
                                            // Fallback when no alert is set or no in-stock match
                                            // exists. The item's own listing is opened with its
                                            // own fields and merchantId, and a toast is shown if
                                            // it is out of stock.
                                            if (stock.equals("1")) {
                                                ezFunction.sendPageEvent(mActivity, "alert", "linkout_alert", itemMerchantId, null);

                                                JSONObject sendJO = new JSONObject();
                                                try {
                                                    sendJO.put("ezpdid", "0");
                                                    sendJO.put("snum", itemSnum);
                                                    sendJO.put("pname", itemPname);
                                                    sendJO.put("price", itemPrice.replace(",", ""));
                                                    sendJO.put("shopname", itemMerchant);
                                                    sendJO.put("imageUrl", image);
                                                    sendJO.put("url", itemUrl);
                                                    sendJO.put("og_url", itemUrl);
                                                    sendJO.put("mid", itemMerchantId);
                                                    sendJO.put("ismylist", "no");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                ezDetectChrome.detectWeb(mActivity, sendJO, EZConfig.LinkoutPageCode);
                                            } else {
                                                Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        if (checked.getVisibility() == View.VISIBLE) {
                                            selectViewObjectArrayList.get(finalI).isCheck = false;
                                            checked.setVisibility(View.INVISIBLE);
                                            frame.setVisibility(View.INVISIBLE);
                                        } else {
                                            selectViewObjectArrayList.get(finalI).isCheck = true;
                                            checked.setVisibility(View.VISIBLE);
                                            frame.setVisibility(View.VISIBLE);
                                        }

                                        calSelectCount(selectViewObjectArrayList);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // The comparison page opens only for in-stock items in browse mode. Stock
                        // is checked first, so in select mode an out-of-stock row's detail button
                        // shows the toast instead of toggling the check.
                        detial.setVisibility(View.VISIBLE);
                        detial.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (stock.equals("1")) {
                                    if (mode == 1) {
                                        ezFunction.sendPageEvent(mActivity, "alert", "checkprice", "", null);
                                        Intent intent = new Intent(mActivity, LowPriceAlarmClockDetail.class);
                                        intent.putExtra("from", EZConfig.AlarmClockFragment);
                                        intent.putExtra("lid", folderId);
                                        intent.putExtra("tid", itemSnum);
                                        intent.putExtra("tty", type);
                                        mActivity.startActivityForResult(intent, EZConfig.LowPriceAlarmClockDetailCode);
                                    } else {
                                        if (checked.getVisibility() == View.VISIBLE) {
                                            selectViewObjectArrayList.get(finalI).isCheck = false;
                                            checked.setVisibility(View.INVISIBLE);
                                            frame.setVisibility(View.INVISIBLE);
                                        } else {
                                            selectViewObjectArrayList.get(finalI).isCheck = true;
                                            checked.setVisibility(View.VISIBLE);
                                            frame.setVisibility(View.VISIBLE);
                                        }

                                        calSelectCount(selectViewObjectArrayList);
                                    }
                                } else {
                                    Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    } else if (type.equals("P")) {
                        // P items are catalogue products identified by ezpdid. The top area opens
                        // the in-app ProductPage, and no store name is filled in.
                        final String itemPname = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "pname");
                        final String ezpdid = ezFunction.isNullJsonStringForString(this.tmpData.getJSONObject("k" + i), "ezpdid");
                        String priceTmp = ezFunction.isNullJsonStringForNumber(this.tmpData.getJSONObject("k" + i), "price");

                        // This analytics event is sent while the row is being built, once for each
                        // P item every time the list is rebuilt, and again when the row is tapped.
                        ezFunction.sendPageEvent(mActivity, "alert", "pd", ezpdid, null);

                        pname.setText(itemPname);
                        price.setText(ezFunction.toEZPrice(priceTmp));

                        detial.setVisibility(View.VISIBLE);
                        price.setVisibility(View.VISIBLE);
                        final int finalI = i;
                        // In browse mode an in-stock product opens ProductPage with its name and
                        // ezpdid, and the result comes back under ProductPageCode. In select mode
                        // the tap toggles the check.
                        topView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mode == 1) {
                                    if (stock.equals("1")) {
                                        ezFunction.sendPageEvent(mActivity, "alert", "pd", ezpdid, null);

                                        Intent intent = new Intent(mActivity, ProductPage.class);
                                        intent.putExtra("pname", itemPname);
                                        intent.putExtra("getezpdid", ezpdid);
                                        mActivity.startActivityForResult(intent, EZConfig.ProductPageCode);
                                    } else {
                                        Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    if (checked.getVisibility() == View.VISIBLE) {
                                        selectViewObjectArrayList.get(finalI).isCheck = false;
                                        checked.setVisibility(View.INVISIBLE);
                                        frame.setVisibility(View.INVISIBLE);
                                    } else {
                                        selectViewObjectArrayList.get(finalI).isCheck = true;
                                        checked.setVisibility(View.VISIBLE);
                                        frame.setVisibility(View.VISIBLE);
                                    }
                                    calSelectCount(selectViewObjectArrayList);
                                }

                            }
                        });

                        // Same decision tree as the L bottom strip, with two differences. The
                        // editor gets ezpdid as tid, and the fallback opens ProductPage instead of
                        // an outside link.
                        bottomView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (mode == 1) {

                                        String needStock = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "stock");

                                        if (allowzero.equals("1") && needStock.equals("1")) {
                                            int wanted = Integer.parseInt(ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "wanted"));
                                            int price2 = Integer.parseInt(ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "price"));

                                            String snum = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "snum");
                                            String pname = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "pname");
                                            String pprice = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "price");
                                            String lprice = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "wanted");
                                            String shopname = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "merchant");
                                            String imageUrl = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "image");
                                            String url = ezFunction.isNullJsonStringForString(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "url");
                                            String mid = ezFunction.isNullJsonStringForNumber(tmpData.getJSONObject("k" + finalI).getJSONObject("detail"), "merchantId");


                                            if (wanted >= price2) {
                                                if (needStock.equals("1")) {
                                                    ezFunction.sendPageEvent(mActivity, "alert", "linkout_alert", mid, null);

                                                    JSONObject sendJO = new JSONObject();
                                                    try {
                                                        sendJO.put("ezpdid", "0");
                                                        sendJO.put("snum", snum);
                                                        sendJO.put("pname", pname);
                                                        sendJO.put("price", pprice.replace(",", ""));
                                                        sendJO.put("shopname", shopname);
                                                        sendJO.put("imageUrl", imageUrl);
                                                        sendJO.put("url", url);
                                                        sendJO.put("og_url", url);
                                                        sendJO.put("mid", mid);
                                                        sendJO.put("ismylist", "no");

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    ezDetectChrome.detectWeb(mActivity, sendJO, EZConfig.LinkoutPageCode);
                                                } else {
                                                    Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                ezFunction.sendPageEvent(mActivity, "alert", "priceset", "", null);
                                                Intent intent = new Intent(mActivity, EditAlarmClockPrice.class);
                                                intent.putExtra("from", EZConfig.CollectListFragment);
                                                intent.putExtra("tpr", pprice);
                                                intent.putExtra("twa", lprice);
                                                intent.putExtra("tty", type);
                                                // For P items the alert is identified by ezpdid. The
                                                // L branch passes the item's snum here instead.
                                                intent.putExtra("tid", ezpdid);
                                                intent.putExtra("lid", folderId);
                                                mActivity.startActivityForResult(intent, EZConfig.EditAlarmClockPriceCode);
                                            }
                                        } else {
                                            if (stock.equals("1")) {
                                                ezFunction.sendPageEvent(mActivity, "alert", "pd", ezpdid, null);

                                                Intent intent = new Intent(mActivity, ProductPage.class);
                                                intent.putExtra("pname", itemPname);
                                                intent.putExtra("getezpdid", ezpdid);
                                                mActivity.startActivityForResult(intent, EZConfig.ProductPageCode);
                                            } else {
                                                Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        if (checked.getVisibility() == View.VISIBLE) {
                                            selectViewObjectArrayList.get(finalI).isCheck = false;
                                            checked.setVisibility(View.INVISIBLE);
                                            frame.setVisibility(View.INVISIBLE);
                                        } else {
                                            selectViewObjectArrayList.get(finalI).isCheck = true;
                                            checked.setVisibility(View.VISIBLE);
                                            frame.setVisibility(View.VISIBLE);
                                        }

                                        calSelectCount(selectViewObjectArrayList);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        detial.setVisibility(View.VISIBLE);
                        // Same rules as the L detail button, but LowPriceAlarmClockDetail receives
                        // ezpdid as tid.
                        detial.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (stock.equals("1")) {
                                    if (mode == 1) {
                                        ezFunction.sendPageEvent(mActivity, "alert", "checkprice", "", null);
                                        Intent intent = new Intent(mActivity, LowPriceAlarmClockDetail.class);
                                        intent.putExtra("from", EZConfig.AlarmClockFragment);
                                        intent.putExtra("lid", folderId);
                                        intent.putExtra("tid", ezpdid);
                                        intent.putExtra("tty", type);
                                        mActivity.startActivityForResult(intent, EZConfig.LowPriceAlarmClockDetailCode);
                                    } else {
                                        if (checked.getVisibility() == View.VISIBLE) {
                                            selectViewObjectArrayList.get(finalI).isCheck = false;
                                            checked.setVisibility(View.INVISIBLE);
                                            frame.setVisibility(View.INVISIBLE);
                                        } else {
                                            selectViewObjectArrayList.get(finalI).isCheck = true;
                                            checked.setVisibility(View.VISIBLE);
                                            frame.setVisibility(View.VISIBLE);
                                        }

                                        calSelectCount(selectViewObjectArrayList);
                                    }
                                } else {
                                    Toast.makeText(mActivity, "商品已下架或無庫存", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }

                    // Out-of-stock items show the zero-stock marker and hide the price and store.
                    // Their click handlers refuse to navigate and show a toast instead.
                    if (stock.equals("1")) {
                        zero.setVisibility(View.INVISIBLE);
                    } else {
                        zero.setVisibility(View.VISIBLE);
                        price.setVisibility(View.INVISIBLE);
                        store.setVisibility(View.INVISIBLE);
                    }

                    // Final copies let the long-press handlers reach this row's check views and
                    // index after the loop variable has moved on.
                    final ImageView finalChecked = checked;
                    final LinearLayout finalLeft = frame;
                    final int finalI = i;
                    // The top and bottom areas have their own click listeners, so a press on them
                    // is handled by those views rather than by the cell. Each of the three
                    // therefore gets its own long-press handler. Each one enters select mode,
                    // switches the activity's action bar and marks this row as checked, without
                    // toggling it off again.
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            mode = 2;
                            mActivity.setActionBar_AlarmClock_ForDeleteMode();
                            selectViewObjectArrayList.get(finalI).isCheck = true;
                            finalChecked.setVisibility(View.VISIBLE);
                            finalLeft.setVisibility(View.VISIBLE);
                            calSelectCount(selectViewObjectArrayList);

                            return true;
                        }
                    });

                    topView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            mode = 2;
                            mActivity.setActionBar_AlarmClock_ForDeleteMode();
                            selectViewObjectArrayList.get(finalI).isCheck = true;
                            finalChecked.setVisibility(View.VISIBLE);
                            finalLeft.setVisibility(View.VISIBLE);
                            calSelectCount(selectViewObjectArrayList);

                            return true;
                        }
                    });

                    bottomView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            mode = 2;
                            mActivity.setActionBar_AlarmClock_ForDeleteMode();
                            selectViewObjectArrayList.get(finalI).isCheck = true;
                            finalChecked.setVisibility(View.VISIBLE);
                            finalLeft.setVisibility(View.VISIBLE);
                            calSelectCount(selectViewObjectArrayList);

                            return true;
                        }
                    });

                    final ImageView finalImg = pdimage;
                    // While the image loads, the ImageView's background shows a gray placeholder.
                    // It becomes the no-picture drawable if loading fails and turns transparent
                    // once the image is shown or the load is cancelled.
                    ImageLoader.getInstance().displayImage(image, pdimage, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            finalImg.setBackgroundResource(R.color.ezgray216);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            finalImg.setBackgroundResource(R.drawable.nopic);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            finalImg.setBackgroundResource(R.color.eztransparent);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            finalImg.setBackgroundResource(R.color.eztransparent);
                        }
                    });
                    // The cell is added only after every listener is attached. A row whose setup
                    // threw never reaches this line and leaves no half-built cell behind.
                    list.addView(view);

                    LinearLayout spacerLayout2 = new LinearLayout(mActivity);
                    spacerLayout2.setBackgroundColor(getResources().getColor(R.color.ezgray238));
                    LinearLayout.LayoutParams spacerLayout2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (8 * scale));
                    spacerLayout2.setLayoutParams(spacerLayout2Params);
                    list.addView(spacerLayout2);

                } catch (Exception e) {
                    // Logs the failure through EZFunction with a label. Only this item is skipped,
                    // and the loop goes on.
                    ezFunction.getErrorMessage(e, mActivity, "alarmclock initView");
                }
            }
        }
    }

    /**
     * The folder request is started before the overlay is built, and selectList is assigned here.
     * loadList adds cells to selectList, so the folder results must arrive while this overlay is
     * still attached. After removeSelectFolderView, selectList is null.
     */
    private void addSelectFolderView() {
        getCollectListData();

        selectFolderView = mInflater.inflate(R.layout.view_select_filter_folder, null);
        RelativeLayout.LayoutParams selectFolderViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        selectFolderView.setLayoutParams(selectFolderViewParams);

        Button cancel = (Button) selectFolderView.findViewById(R.id.view_select_filter_folder_cancel);
        selectList = (LinearLayout) selectFolderView.findViewById(R.id.view_select_filter_folder_list);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSelectFolderView();
            }
        });

        // The overlay is attached to the activity's mainView, not the fragment's, so it covers the
        // whole activity screen.
        mActivity.mainView.addView(selectFolderView);
    }

    /**
     * Builds one 48dp cell per folder, for example 96 px at density 2. Tapping a cell stores its
     * name and id, starts the matching fetch and closes the overlay.
     */
    public void loadList() {
        for (int i = 0; i < folderData.length(); i++) {
            float scale = getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams selectCellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * scale));

            View cellView = mInflater.inflate(R.layout.cell_select_folder, null);
            cellView.setLayoutParams(selectCellParams);
            TextView name;
            name = (TextView) cellView.findViewById(R.id.cell_select_folder_name);

            try {
                // If a folder item cannot be read, the cell is still added with an empty name, and
                // its click handler hits the same JSONException and does nothing.
                name.setText(ezFunction.isNullJsonStringForString(folderData.getJSONObject("k" + i), "name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            final int finalI = i;
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        folderName = ezFunction.isNullJsonStringForString(folderData.getJSONObject("k" + finalI), "name");
                        folderId = ezFunction.isNullJsonStringForString(folderData.getJSONObject("k" + finalI), "id");
                        // The folder whose name matches the default label gets an unfiltered
                        // fetch. Every other folder is fetched by its id.
                        if (folderName.equals("全部商品")) {
                            getData();
                        } else {
                            getDataSelectFolder(ezFunction.isNullJsonStringForString(folderData.getJSONObject("k" + finalI), "id"));
                        }
                        removeSelectFolderView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            selectList.addView(cellView);
        }
    }

    /**
     * Removes the overlay from the activity and drops both references, so a later loadList has no
     * list to fill.
     */
    public void removeSelectFolderView() {
        mActivity.mainView.removeView(selectFolderView);
        selectFolderView = null;
        selectList = null;
    }

    /**
     * Counts the entries whose isCheck is true, keeps the count in deleteCount and shows it in the
     * activity's action title. The delete button is at full opacity and clickable only for one or
     * more checks. For example, 2 checks give alpha 1 and clickable, while 0 gives alpha 0.5 and
     * not clickable.
     */
    public int calSelectCount(List<SelectViewObject> svol) {
        int countForSelect = 0;
        for (int i = 0; i < svol.size(); i++) {
            if (svol.get(i).isCheck) {
                countForSelect = countForSelect + 1;
            }
        }
        deleteCount = countForSelect;

        mActivity.actionTitleTextView.setText("已選取" + countForSelect + "筆");
        if (countForSelect > 0) {
            mActivity.button_delete.setAlpha(1f);
            mActivity.button_delete.setClickable(true);
        } else {
            mActivity.button_delete.setAlpha(0.5f);
            mActivity.button_delete.setClickable(false);
        }

        return countForSelect;
    }

    /**
     * Asks for confirmation on the UI thread. The positive button uses lBackString as its label
     * and the negative button uses rBackString. Confirming sends every row, checked or not. Each
     * row contributes its ezpdid (P) or snum (L) to tid, its type to tty and its folderId to lid,
     * all comma-joined at matching positions. Two rows, P with ezpdid 11 in folder 3 and L with
     * snum X in folder 4, give tid "11,X", tty "P,L" and lid "3,4".
     */
    public void DeleteAllShowDia(final String msg, final String rBackString, final String lBackString, final String title, final Activity activity) {

        activity.runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder
                        .setMessage(msg)
                        .setCancelable(false)
                        .setTitle(title)
                        .setPositiveButton(lBackString,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        JSONObject sendJO = new JSONObject();
                                        String tiddd = "";
                                        String ttyyy = "";
                                        String tlid = "";
                                        int count = 0;
                                        for (int i = 0; i < selectViewObjectArrayList.size(); i++) {

                                            try {
                                                // count counts the rows already handled, so only the
                                                // first row is written without a leading comma.
                                                if (count == 0) {
                                                    if (selectViewObjectArrayList.get(i).itemData.getString("type").equals("P")) {
                                                        tiddd = tiddd + selectViewObjectArrayList.get(i).itemData.getString("ezpdid");
                                                        ttyyy = ttyyy + selectViewObjectArrayList.get(i).itemData.getString("type");
                                                        tlid = tlid + selectViewObjectArrayList.get(i).itemData.getString("folderId");
                                                    } else if (selectViewObjectArrayList.get(i).itemData.getString("type").equals("L")) {
                                                        tiddd = tiddd + selectViewObjectArrayList.get(i).itemData.getString("snum");
                                                        ttyyy = ttyyy + selectViewObjectArrayList.get(i).itemData.getString("type");
                                                        tlid = tlid + selectViewObjectArrayList.get(i).itemData.getString("folderId");
                                                    }
                                                } else {
                                                    if (selectViewObjectArrayList.get(i).itemData.getString("type").equals("P")) {
                                                        tiddd = tiddd + "," + selectViewObjectArrayList.get(i).itemData.getString("ezpdid");
                                                        ttyyy = ttyyy + "," + selectViewObjectArrayList.get(i).itemData.getString("type");
                                                        tlid = tlid + "," + selectViewObjectArrayList.get(i).itemData.getString("folderId");
                                                    } else if (selectViewObjectArrayList.get(i).itemData.getString("type").equals("L")) {
                                                        tiddd = tiddd + "," + selectViewObjectArrayList.get(i).itemData.getString("snum");
                                                        ttyyy = ttyyy + "," + selectViewObjectArrayList.get(i).itemData.getString("type");
                                                        tlid = tlid + "," + selectViewObjectArrayList.get(i).itemData.getString("folderId");
                                                    }
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            count = count + 1;

                                            // Every row's check is cleared before the request is
                                            // sent, so the on-screen selection is reset whether or
                                            // not the delete succeeds.
                                            selectViewObjectArrayList.get(i).checkImageView.setVisibility(View.INVISIBLE);
                                            selectViewObjectArrayList.get(i).frameLinearLayout.setVisibility(View.INVISIBLE);
                                            selectViewObjectArrayList.get(i).isCheck = false;
                                        }

                                        try {
                                            sendJO.put("tid", tiddd);
                                            sendJO.put("tty", ttyyy);
                                            sendJO.put("lid", tlid);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        ezFunction.sendPageEvent(mActivity, "alert", "deleteall", "", null);

                                        // The three joined strings go to EZAlarmClockConnection as
                                        // the delete request, with the same numeric arguments as
                                        // the single-delete dialog.
                                        new EZAlarmClockConnection(AlarmClockFragment.this, sendJO, EZConfig.AlarmClockFragment, 3, 3, 1).sendRequest();

                                    }
                                })
                        .setNegativeButton(rBackString,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                // The dialog cannot be cancelled, so it closes only through one of its two
                // buttons. The negative button has an empty handler and leaves every check
                // untouched.
                builder.show();
            }
        });

    }

    /**
     * Same dialog and request as DeleteAllShowDia, but only rows with isCheck true go into tid,
     * tty and lid. count grows only for those rows, so unchecked rows never add a comma. All rows
     * are unchecked afterwards.
     */
    public void DeleteShowDia(final String msg, final String rBackString, final String lBackString, final String title, final Activity activity) {

        activity.runOnUiThread(new Runnable() {
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder
                        .setMessage(msg)
                        .setCancelable(false)
                        .setTitle(title)
                        .setPositiveButton(lBackString,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        JSONObject sendJO = new JSONObject();
                                        String tiddd = "";
                                        String ttyyy = "";
                                        String tlid = "";
                                        int count = 0;
                                        for (int i = 0; i < selectViewObjectArrayList.size(); i++) {
                                            if (selectViewObjectArrayList.get(i).isCheck) {

                                                try {
                                                    if (count == 0) {
                                                        if (selectViewObjectArrayList.get(i).itemData.getString("type").equals("P")) {
                                                            tiddd = tiddd + selectViewObjectArrayList.get(i).itemData.getString("ezpdid");
                                                            ttyyy = ttyyy + selectViewObjectArrayList.get(i).itemData.getString("type");
                                                            tlid = tlid + selectViewObjectArrayList.get(i).itemData.getString("folderId");
                                                        } else if (selectViewObjectArrayList.get(i).itemData.getString("type").equals("L")) {
                                                            tiddd = tiddd + selectViewObjectArrayList.get(i).itemData.getString("snum");
                                                            ttyyy = ttyyy + selectViewObjectArrayList.get(i).itemData.getString("type");
                                                            tlid = tlid + selectViewObjectArrayList.get(i).itemData.getString("folderId");
                                                        }
                                                    } else {
                                                        if (selectViewObjectArrayList.get(i).itemData.getString("type").equals("P")) {
                                                            tiddd = tiddd + "," + selectViewObjectArrayList.get(i).itemData.getString("ezpdid");
                                                            ttyyy = ttyyy + "," + selectViewObjectArrayList.get(i).itemData.getString("type");
                                                            tlid = tlid + "," + selectViewObjectArrayList.get(i).itemData.getString("folderId");
                                                        } else if (selectViewObjectArrayList.get(i).itemData.getString("type").equals("L")) {
                                                            tiddd = tiddd + "," + selectViewObjectArrayList.get(i).itemData.getString("snum");
                                                            ttyyy = ttyyy + "," + selectViewObjectArrayList.get(i).itemData.getString("type");
                                                            tlid = tlid + "," + selectViewObjectArrayList.get(i).itemData.getString("folderId");
                                                        }
                                                    }

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                count = count + 1;
                                            }
                                            selectViewObjectArrayList.get(i).checkImageView.setVisibility(View.INVISIBLE);
                                            selectViewObjectArrayList.get(i).frameLinearLayout.setVisibility(View.INVISIBLE);
                                            selectViewObjectArrayList.get(i).isCheck = false;
                                        }

                                        // This event is sent before the request body is filled in,
                                        // while the all-rows dialog sends its own event after
                                        // filling the body.
                                        ezFunction.sendPageEvent(mActivity, "alert", "delete_c", "", null);

                                        try {
                                            sendJO.put("tid", tiddd);
                                            sendJO.put("tty", ttyyy);
                                            sendJO.put("lid", tlid);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        new EZAlarmClockConnection(AlarmClockFragment.this, sendJO, EZConfig.AlarmClockFragment, 3, 3, 1).sendRequest();
                                    }
                                })
                        .setNegativeButton(rBackString,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                builder.show();
            }
        });

    }

    /**
     * Ties one row's check overlay views to its JSON item and its checked flag. Entries are
     * created by reloadList in row order, and the delete dialogs read itemData's "type", "ezpdid",
     * "snum" and "folderId" from them.
     */
    public class SelectViewObject {
        public ImageView checkImageView;
        public LinearLayout frameLinearLayout;
        public JSONObject itemData;
        public Boolean isCheck;

        public SelectViewObject(ImageView iv, LinearLayout ll, JSONObject jo, Boolean b) {
            checkImageView = iv;
            frameLinearLayout = ll;
            itemData = jo;
            isCheck = b;
        }
    }

    /**
     * The folder request is sent only when the network is available. Otherwise the overlay from
     * addSelectFolderView stays empty until it is cancelled.
     */
    public void getCollectListData() {
        if (ezFunction.isNetworkAvailable(mActivity)) {
            new EZCollectConnection(AlarmClockFragment.this, null, EZConfig.AlarmClockFragment, 1, 4, 0).sendRequest();
        }
    }

    /**
     * Forwards the URI to the host only when the host implemented OnFragmentInteractionListener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This is where mActivity gets its real host. Every later method depends on it, so the
        // host activity must be an EZMainActivity or this cast throws.
        mActivity = (EZMainActivity) activity;
        try {
            // A host that does not implement the listener is accepted silently. mListener then
            // stays null and onButtonPressed does nothing.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag belongs to the activity and is consumed here. It is cleared before the bottom
        // view is added, so the message appears only once per time the flag is set.
        if (mActivity.isShowDeleteMessage) {
            mActivity.isShowDeleteMessage = false;
            new EZModifyBottomView(mActivity, null, mainView, "已關閉降價鬧鐘，前往收藏頁查看？", "前往", 2, 0).addToMainView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Optional callback that the host activity can implement to receive URIs from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
