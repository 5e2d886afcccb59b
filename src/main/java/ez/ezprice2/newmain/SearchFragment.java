package ez.ezprice2.newmain;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ez.ezprice2.R;
import ez.ezprice2.alarmclock.EZAlarmClockConnection;
import ez.ezprice2.collect.EZCollectConnection;
import ez.ezprice2.ezconfig.EZDetectChrome;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.other.CustomScrollView;
import ez.ezprice2.other.DataBaseHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so every instance shares the helper last set in onCreateView.
     */
    public static DataBaseHelper dataBaseHelper;
    private EZDetectChrome ezDetectChrome;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    /**
     * getActivity() returns null while the fragment is being constructed, so this stays null until
     * onAttach assigns the host activity.
     */
    private EZMainActivity mActivity = (EZMainActivity) getActivity();
    public String isLoadData = "N";
    public String setKwNew = "";
    private String setPageNew = "";
    private String setSortNew;
    private String setCIDNew = "";
    private String setBIDNew = "";
    private String setMIDNew = "";
    private String setLowPriceNew = "";
    private String setHighPriceNew = "";
    private JSONObject searchNew = new JSONObject();
    private String totalPage = "0";
    private String nowPage = "1";
    private String setMax = "0";
    private String setMin = "0";
    int compareResult;
    public String ezpdidCollectedList = "";
    public String snumCollectedList = "";
    public JSONObject collectData = new JSONObject();
    public int collectCount = -1;
    public Boolean isGetCollectList = false;
    public String ezpdidAlarmClockList = "###12345###12345##";
    public String snumAlarmClockList = "###0123456789###0123456789##";
    public JSONObject alarmClockData = new JSONObject();
    public int alarmClockCount = -1;
    public Boolean isGetAlarmClockList = false;

    private String getUserId;
    private String TAG = "SearchFragment";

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
    private View progressBarCell;
    private LinearLayout progressBarCellEmptyView;
    private LayoutInflater mInflater;

    private Boolean errorFlag = true;
    public Boolean firstErrorFlag = false;
    //lazy loading
    private int mLastFirstVisibleItem;
    private String headerViewFlag;
    public LoadListNew loadListNew;
    private EZFunction ezFunction = new EZFunction();

    //////////////////設定過濾頁面//////////////////////////////////////////////
    public String originalMin;
    public String originalMax;
    public String filterMin;
    public String filterMax;
    private String filterPst;
    private String filterPed;
    private String filterCategort;
    private String filterBrand;
    private String filterStore;
    public String filterViewFlag = "NO";
    public int loadCount = 0;
    public JSONObject originalStoreJson;
    public JSONObject originalBrandJson;
    public JSONObject originalCategortJson;
    private View filterView;
    private View filterStoreView;
    private View filterBrandView;
    private View filterCateView;
    private EditText lpEditText;
    private EditText hpEditText;
    private Button resetButton;
    private TextView storeList;
    private TextView cateList;
    private TextView brandList;
    private String filterStoreViewFlag = "N";
    public Boolean storeErrorFlag = true;
    private String filterBrandViewFlag = "N";
    public Boolean brandErrorFlag = true;
    private String filterCateViewFlag = "N";
    public Boolean cateErrorFlag = true;
    private String resetFlag = "N";

    private String shoplist = "nolist";//使用者設定自得秘書的商店拉表
    private boolean shopstatus = false;//使用者設定自得秘書的商店開關

    /**
     * Creates a new instance of this fragment with the given search parameters.
     */
    public static SearchFragment newInstance(String pName, String pId, String sort, String store, String categort, String brand, String pst, String ped, String getuserid, JSONObject midList, JSONObject bidlist,
                                             JSONObject catdList, int loadCount) {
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
        // Null lists are left out of the bundle. onCreate reads them with a "" default, so absent
        // keys are skipped rather than parsed.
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
        ezFunction = new EZFunction();
        ezDetectChrome = new EZDetectChrome();
        ezDetectChrome.detectChrome(mActivity);
        if (getArguments() != null) {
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
            filterPst = setLowPriceNew;

            loadCount = getArguments().getInt("loadCount", 0);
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
        headerViewFlag = "SHOW";
        mLastFirstVisibleItem = 0;
    }

    public void getCollectListNew() {
        try {
            // Only a numeric id above zero triggers the request. A null or non-numeric id throws
            // NumberFormatException, which is swallowed here.
            if (Integer.parseInt(getUserId) > 0) {
                new EZCollectConnection(this, null, 5002, 2, 5).sendRequest();
            }
        } catch (Exception e) {
        }
    }

    public void getAlarmClockListNew() {
        try {
            // Same rule as getCollectListNew: only a positive numeric user id sends the request.
            if (Integer.parseInt(getUserId) > 0) {
                new EZAlarmClockConnection(this, null, 5002, 2, 5).sendRequest();
            }
        } catch (Exception e) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These run on every onCreateView, even when rootView is reused below, so the lists are
        // refetched each time the view is recreated.
        getCollectListNew();
        getAlarmClockListNew();
        ezFunction.sendPageView(mActivity, "srchpage", null);
        try {
            dataBaseHelper = ezFunction.initDataBase(mActivity);
            // If the database call fails, shoplist keeps "nolist" and shopstatus keeps false.
            shoplist = dataBaseHelper.getshopset();
            shopstatus = dataBaseHelper.ckshopstatus();
        } catch (Exception e) {
        }

        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
            mfragment_search = (RelativeLayout) rootView.findViewById(R.id.fragment_search);
            Button noView = (Button) rootView.findViewById(R.id.searchpage_no_data_view);
            noView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry is ignored once isFirstError has set firstErrorFlag, which happens for
                    // a no-result search with no filters (loadCount 0).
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
            htolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel any load still in flight before clearing the list, so its results do
                    // not land in the list for the new sort.
                    if (loadListNew != null && !loadListNew.isCancelled()) {
                        loadListNew.cancel(true);
                    }
                    // Tapping the sort that is already active does nothing. "2" is high-to-low,
                    // "1" low-to-high and "4" relevance.
                    if (!setSortNew.equals("2")) {
                        errorMessage();
                        setSortNew = "2";
                        ezFunction.sendPageEvent(mActivity, "srchpage", "descend", "descend", null);
                        setSortButtonTextColor(setSortNew);
                        //需要清空節果
                        totalPage = "0";
                        nowPage = "1";
                        setPageNew = nowPage;
                        // removeAllViews also detaches the shared progressBarCell, so
                        // addProgressBarCell can add it again without it already having a parent.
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
            ltohButton.setBackgroundColor(getResources().getColor(R.color.ezwhite));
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
            // One progress cell is reused for every load. It is inflated without a parent and must
            // be removed before it is added again, or addView throws IllegalStateException.
            progressBarCell = mInflater.inflate(R.layout.cell_progressbar, null);
            progressBarCellEmptyView = (LinearLayout) progressBarCell.findViewById(R.id.cell_progressbar_empty_view);
            listView = (LinearLayout) rootView.findViewById(R.id.fragment_search_page_list_view);
            scrollView = (CustomScrollView) rootView.findViewById(R.id.fragment_search_page_list_scroll);
            scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            //這邊讀取資訊
            if (ezFunction.isNetworkAvailable(mActivity) && getArguments() != null) {
                // The first load always requests page 1.
                setPageNew = nowPage;
                addProgressBarCell(listView, true);
                loadListNew = new LoadListNew();
                loadListNew.execute();
            }

        }

        return rootView;
    }

    private void errorMessage() {
        if (errorFlag) {
            Toast.makeText(mActivity, "沒有過濾選項", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A new keyword drops every filter, resets loadCount to 0 and falls back to relevance sort
     * ("4") before loading page 1.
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
        htolButton.setTextColor(getResources().getColor(R.color.ezgray74));
        ltohButton.setTextColor(getResources().getColor(R.color.ezgray74));
        relatButton.setTextColor(getResources().getColor(R.color.ezgray74));

        htolButtonLine.setBackgroundColor(getResources().getColor(R.color.eztransparent));
        ltohButtonLine.setBackgroundColor(getResources().getColor(R.color.eztransparent));
        relatButtonLine.setBackgroundColor(getResources().getColor(R.color.eztransparent));

        // The active sort gets orange text and an orange underline.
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

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Assigned before anything else because onCreate passes mActivity to detectChrome, and
        // onAttach always runs before onCreate.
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The filter panel and any open store, brand or category sub-panel are removed, and their
        // flags reset, so a recreated view does not show stale panels. Sub-panels are looked up
        // through the activity's fragment_search layout.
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
        // style true shows the spacer inside the progress cell; false hides it.
        if (style) {
            progressBarCellEmptyView.setVisibility(View.VISIBLE);
        } else {
            progressBarCellEmptyView.setVisibility(View.GONE);
        }
        layout.addView(progressBarCell);
    }

    //更新list view remove progress bar
    private void removeProgressBarCell(LinearLayout layout) {
        layout.removeView(progressBarCell);
    }

    //關閉錯誤訊息
    private void noError() {
        Button no = (Button) rootView.findViewById(R.id.searchpage_no_data_view);
        no.setVisibility(View.GONE);
        // setElevation exists only from API 21. Keeping the no-data button 0.1 below the filter
        // panel keeps the panel drawn on top of it.
        if (Build.VERSION.SDK_INT >= 21 && filterView != null) {
            no.setElevation(filterView.getElevation() - 0.1f);
        }
    }

    //設定第一次讀取錯誤
    private void isFirstError() {
        // Only while attached, because getString and the view lookups need a host. The load can
        // finish after the fragment has been removed.
        if (isAdded()) {
            Button no = (Button) rootView.findViewById(R.id.searchpage_no_data_view);
            no.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= 21 && filterView != null) {
                no.setElevation(filterView.getElevation() - 0.1f);
            }
            // loadCount 0 means an unfiltered search. It logs a "noresult" event with the keyword
            // and disables the retry tap. A filtered search only shows the filter-specific
            // message.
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

}
