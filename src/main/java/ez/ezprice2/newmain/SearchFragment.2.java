package ez.ezprice2.newmain;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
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
import ez.ezprice2.other.ResizeHeightAnimation;
import ez.ezprice2.productpage.ProductPage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment renders search results as rows appended to a LinearLayout inside a
 * CustomScrollView. It loads further pages as the user nears the bottom, hides or shows the header
 * by scroll direction, and gives each row a menu for collecting, alarm clocks and sharing.
 */
public class SearchFragment extends Fragment {
    public LinearLayout listView, headerView;
    private EZMainActivity mActivity = (EZMainActivity) this.getActivity();

    public ImageButton goTopImageButton;
    private LayoutInflater mInflater;

    public CustomScrollView scrollView;
    public LoadListNew loadListNew;
    /**
     * isLoadData must be "N" for a scroll near the bottom to start the next page load.
     */
    public String isLoadData = "N";
    public String setKwNew = "";
    private String setPageNew = "", getUserId, headerViewFlag;
    private JSONObject searchNew = new JSONObject();
    /**
     * Page numbers and the price range are kept as decimal strings and parsed with
     * Integer.parseInt where compared.
     */
    private String totalPage = "0", nowPage = "1", setMax = "0", setMin = "0";

    private int mLastFirstVisibleItem;
    int compareResult;
    public String ezpdidCollectedList = "", snumCollectedList = "";
    public JSONObject collectData = new JSONObject();
    public int collectCount = -1;
    public Boolean isGetCollectList = false;
    public String ezpdidAlarmClockList = "###12345###12345##", snumAlarmClockList = "###0123456789###0123456789##";
    public Boolean isGetAlarmClockList = false;

    private EZDetectChrome ezDetectChrome;
    public JSONObject originalBrandJson;
    public JSONObject originalCategortJson;
    public JSONObject originalStoreJson;
    public String originalMax, originalMin, filterMax, filterMin;
    public int filterCount = 0;


    private EZFunction ezFunction = new EZFunction();
    public int loadCount = 0;
    public Boolean storeErrorFlag = true, brandErrorFlag = true, cateErrorFlag = true;

    /**
     * This method attaches scroll listeners, then appends a spacer, a result count row, and one
     * row per "P" or "L" item from searchNew. On the first call only, it also snapshots filter
     * data. Each call adds another scroll-changed listener to the view tree observer.
     */
    public void addListNew() {
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves touch handling to the scroll view itself, so scrolling
                // still works.
                return false;
            }
        });
        // listen to when the scrollView stops scrolling
        scrollView.setOnScrollStoppedListener(new CustomScrollView.OnScrollStoppedListener() {

            @Override
            public void onScrollStopped() {

            }
        });
        // listen to when the scrollView is scrolled
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY(); // For ScrollView
                scrollView.getScrollX(); // For HorizontalScrollView
                final float scale = mActivity.getResources().getDisplayMetrics().density;
                // load the next page once the scroll position is near the bottom of the content
                float scrollViewHeight = scrollView.getChildAt(0).getHeight() - 2220 * scale;

                if (scrollY > scrollViewHeight) {

                    // A new page loads only while isLoadData is "N" and more pages remain. Both
                    // page values are decimal strings, and parseInt throws on anything else.
                    // nowPage is advanced before the task starts, so "2" with totalPage "5"
                    // becomes "3". With totalPage "0", nothing ever loads.
                    if (isLoadData.equals("N") && Integer.parseInt(nowPage) < Integer.parseInt(totalPage)) {
                        nowPage = "" + (Integer.parseInt(nowPage) + 1);
                        setPageNew = nowPage;
                        loadListNew = new LoadListNew();
                        loadListNew.execute();
                    }
                }

                // Near the top, the header is forced to its full 44dp height directly, with no
                // animation and no change to headerViewFlag. scrollY is in raw pixels while the
                // height is scaled. At density 2 that gives 88px.
                if (scrollY < 44) {
                    headerView.getLayoutParams().height = (int) (44 * scale);
                } else if (mLastFirstVisibleItem < scrollY && headerViewFlag.equals("SHOW")) {
                    YoYo.with(Techniques.ZoomOut).duration(300).playOn(goTopImageButton);
                    ResizeHeightAnimation resize = new ResizeHeightAnimation(headerView, 0, (int) (scale * 44));
                    resize.setDuration(100);
                    resize.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Locking at animation start keeps repeated scroll events from
                            // stacking resize animations on the header.
                            headerViewFlag = "LOCK";
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // "HIDE" is the only state from which the expand branch below can run.
                            headerViewFlag = "HIDE";
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    headerView.startAnimation(resize);
                } else if ((mLastFirstVisibleItem > scrollY) && headerViewFlag.equals("HIDE")) {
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
                            // "SHOW" re-arms the collapse branch above.
                            headerViewFlag = "SHOW";
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    headerView.startAnimation(resize);
                }
                // The field keeps this event's scrollY, so the next event can tell scroll
                // direction by comparison.
                mLastFirstVisibleItem = scrollY;
            }
        });
        try {
            JSONObject resultList = null;
            JSONObject categoryList = null;
            JSONObject brandList = null;
            JSONObject storeList = null;

            // Each section is parsed only when its string is JSON. Otherwise the local list stays
            // null. getString throws JSONException when a key is missing, which aborts the whole
            // call.
            if (ezFunction.isJson(searchNew.getString("RES")))
                resultList = searchNew.getJSONObject("RES");
            if (ezFunction.isJson(searchNew.getString("CIDRES")))
                categoryList = searchNew.getJSONObject("CIDRES");
            if (ezFunction.isJson(searchNew.getString("MIDRES")))
                storeList = searchNew.getJSONObject("MIDRES");
            if (ezFunction.isJson(searchNew.getString("BIDRES")))
                brandList = searchNew.getJSONObject("BIDRES");
            // The SYSCONF price range "to" and "from" values become setMax and setMin, which
            // remain strings.
            if (ezFunction.isJson(searchNew.getString("SYSCONF"))) {
                setMax = searchNew.getJSONObject("SYSCONF").getJSONObject("priceRange").getString("to");
                setMin = searchNew.getJSONObject("SYSCONF").getJSONObject("priceRange").getString("from");
            }
            // Every call appends its own spacer and count row before its items, so each loaded
            // page adds both again.
            View emptyView = mInflater.inflate(R.layout.cell_empty, null);
            listView.addView(emptyView);

            View view1 = mInflater.inflate(R.layout.cell_searchpage_count, null);
            TextView countTextView = (TextView) view1.findViewById(R.id.countTextView);
            // With no filters, only the total is shown. With filters, the count is included. For
            // example, filterCount 2 and TOTALCOUNT "350" give "已應用2個篩選條件，共350筆搜尋結果".
            if (filterCount == 0)
                countTextView.setText("共" + searchNew.getString("TOTALCOUNT") + "筆搜尋結果");
            else
                countTextView.setText("已應用" + filterCount + "個篩選條件，共" + searchNew.getString("TOTALCOUNT") + "筆搜尋結果");
            countTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.ezgray74));
            countTextView.setTextSize(14);
            countTextView.setTypeface(null, Typeface.BOLD);
            listView.addView(view1);

            // Result items are keyed "k0" through "k{length-1}". A gap in the numbering throws
            // JSONException, which stops rendering the rest of this page. Rows already added stay
            // in the list.
            if (ezFunction.isJson(searchNew.getString("RES"))) {
                for (int j = 0; j < resultList.length(); j++) {

                    // Only datatypes "P" and "L" produce a row. Items of any other type are
                    // skipped without a placeholder.
                    String resultType = resultList.getJSONObject("k" + j).getString("datatype");
                    if (resultType.equals("P")) {

                        View view = mInflater.inflate(R.layout.cell_searchpage_linkout, null);

                        ImageView imageView = (ImageView) view.findViewById(R.id.cell_searchpage_linkout_imageview);
                        Button button = (Button) view.findViewById(R.id.cell_searchpage_linkout_pd_button);
                        TextView textView1 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_pname);
                        TextView textView2 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_price);
                        TextView textView3 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_fee);
                        TextView textView4 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_store);
                        ImageView fastImageView = (ImageView) view.findViewById(R.id.cell_searchpage_linkout_fast);

                        // P rows take their identifier from "ezpdid" and keep the separate "id"
                        // value as snum.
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
                                PopupMenu popup = new PopupMenu(mActivity, v);
                                try {
                                    // Reflection forces icons to show in the popup. It looks for
                                    // the private field "mPopup", then calls
                                    // setForceShowIcon(true) on the helper object it holds. If the
                                    // field or method is absent or inaccessible, the exception is
                                    // only printed and the menu opens without icons.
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
                                // compareResult picks the menu variant. 3 inflates the "both"
                                // menu, 2 the alarm-clock menu, 1 the collect menu, and anything
                                // else the plain menu. The handlers below treat 1 and 3 as already
                                // collected, and 2 and 3 as having an alarm clock. The field is
                                // shared by all cells, so the click handler reads the value from
                                // the most recently opened menu. P rows compare against the ezpdid
                                // lists.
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
                                        switch (item.getItemId()) {
                                            case R.id.menu1:
                                                // getUserId must hold a decimal integer string.
                                                // Values above 0 count as logged in, and anything
                                                // else leads to the login prompt.
                                                if (Integer.parseInt(getUserId) > 0) {
                                                    {
                                                        // The tracking event is pushed on a separate thread,
                                                        // off the UI thread that handles the menu click.
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                                                JSONObject params = new JSONObject();
                                                                trackFlowStack.pushAllStack(TrackFlowStack.FLOW.addfavortie_begin.ordinal(), params);
                                                            }
                                                        }).start();
                                                        // Both the collect list and the alarm-clock list
                                                        // must be loaded before any change. Otherwise only a
                                                        // toast is shown.
                                                        if (isGetCollectList && isGetAlarmClockList) {
                                                            // A result of 0 or 2 means not yet collected, so
                                                            // this menu item adds the product.
                                                            if (compareResult != 1 && compareResult != 3) {
                                                                try {
                                                                    JSONObject lastCollectedData = ezFunction.getLastCollectedData(mActivity);
                                                                    // This is the time window check, in milliseconds. If
                                                                    // TIME_KEY plus EZCollectedTime is already in the
                                                                    // past, the user picks a folder in
                                                                    // SelectCollectGroup (request 500). Otherwise the
                                                                    // item goes straight into the last used folder
                                                                    // (LIN_KEY and LID_KEY). For example, with TIME_KEY
                                                                    // 1,000,000 and a 60,000 window, direct adds happen
                                                                    // until the clock passes 1,060,000. A missing key
                                                                    // throws JSONException and the add is skipped.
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
                                                                            mActivity.startActivityForResult(intent, 500);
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
                                                                            new EZCollectConnection(SearchFragment.this, o, 5002, 2, 1, collectCount, isGetCollectList).sendRequest();
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else if (compareResult == 3) {
                                                                // The product is both collected and has an alarm
                                                                // clock. Removal from the collection needs
                                                                // confirmation in a dialog that cannot be cancelled
                                                                // by tapping outside it.
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                                builder.setMessage(getResources().getString(R.string.delete_collect_with_alarm_clock_message))
                                                                        .setCancelable(false)
                                                                        .setTitle(getResources().getString(R.string.delete_collect_with_alarm_clock_title))
                                                                        .setPositiveButton(getResources().getString(R.string.delete_collect_with_alarm_clock_confirm), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                try {
                                                                                    // This finds the first collected entry of type "P"
                                                                                    // with the same ezpdid and deletes it from that
                                                                                    // entry's folderId. If nothing matches, no request
                                                                                    // is sent and no event is logged.
                                                                                    for (int i = 0; i < collectData.length(); i++)
                                                                                        if ((collectData.getJSONObject("k" + i).getString("type").equals("P")) && (collectData.getJSONObject("k" + i).getString("ezpdid").equals(ezpdid))) {
                                                                                            ezFunction.sendPageEvent(getActivity(), "srchpage", "delete_f", ezpdid, null);

                                                                                            JSONObject o = new JSONObject();
                                                                                            o.put("tid", ezpdid);
                                                                                            o.put("tty", "P");
                                                                                            o.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                                            new EZCollectConnection(SearchFragment.this, o, 5002, 2, 2).sendRequest();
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
                                                                try {
                                                                    // Collected without an alarm clock, so the item is
                                                                    // deleted at once without a dialog. The first
                                                                    // matching entry wins, as above.
                                                                    for (int i = 0; i < collectData.length(); i++)
                                                                        if ((collectData.getJSONObject("k" + i).getString("type").equals("P")) && (collectData.getJSONObject("k" + i).getString("ezpdid").equals(ezpdid))) {
                                                                            ezFunction.sendPageEvent(getActivity(), "srchpage", "delete_f", ezpdid, null);

                                                                            JSONObject o = new JSONObject();
                                                                            o.put("tid", ezpdid);
                                                                            o.put("tty", "P");
                                                                            o.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                            new EZCollectConnection(SearchFragment.this, o, 5002, 2, 2).sendRequest();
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
                                                            // An alarm clock already exists, so this item
                                                            // deletes it, using the folder found by getFolderId
                                                            // and tio "0".
                                                            if (compareResult == 2 || compareResult == 3) {
                                                                ezFunction.sendPageEvent(mActivity, "srchpage", "delete_c", ezpdid, null);

                                                                JSONObject o = new JSONObject();
                                                                try {
                                                                    o.put("lid", getFolderId("P", ezpdid));
                                                                    o.put("tio", "0");
                                                                    o.put("tty", "P");
                                                                    o.put("tid", ezpdid);
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                new EZAlarmClockConnection(SearchFragment.this, o, 5002, 3, 3).sendRequest();
                                                            } else {
                                                                ezFunction.sendPageEvent(mActivity, "srchpage", "addalert1", ezpdid, null);
                                                                // Collected without an alarm clock opens the price
                                                                // editor with the item's folder (request 504).
                                                                // Neither collected nor alarmed opens AddAlarmClock
                                                                // (request 610).
                                                                if (compareResult == 1) {
                                                                    Intent intent = new Intent(mActivity, EditAlarmClockPrice.class);
                                                                    intent.putExtra("from", 5002);
                                                                    intent.putExtra("tpr", price);
                                                                    // The suggested alarm price is one below the current
                                                                    // price, so "1999" becomes "1998". price must be
                                                                    // plain digits here, because a value such as "1,999"
                                                                    // makes parseInt throw NumberFormatException.
                                                                    intent.putExtra("twa", "" + (Integer.parseInt(price) - 1));
                                                                    intent.putExtra("tty", "P");
                                                                    intent.putExtra("tna", pname);
                                                                    intent.putExtra("tim", image);
                                                                    intent.putExtra("tid", ezpdid);
                                                                    intent.putExtra("lid", getFolderId("P", ezpdid));
                                                                    mActivity.startActivityForResult(intent, 504);
                                                                } else {
                                                                    Intent intent = new Intent(getActivity(), AddAlarmClock.class);
                                                                    intent.putExtra("tid", ezpdid);
                                                                    intent.putExtra("tpr", price);
                                                                    intent.putExtra("twa", "" + (Integer.parseInt(price) - 1));
                                                                    intent.putExtra("tty", "P");
                                                                    intent.putExtra("tna", pname);
                                                                    intent.putExtra("tim", image);
                                                                    intent.putExtra("isEdit", false);
                                                                    intent.putExtra("tst", "");
                                                                    intent.putExtra("count", collectCount);
                                                                    intent.putExtra("isGetAlarmClockList", isGetAlarmClockList);
                                                                    mActivity.startActivityForResult(intent, 610);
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
                                                // The product name and its url are shared as plain
                                                // text through the system chooser.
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
                                        // Every menu click is reported as handled, including ids
                                        // not listed above.
                                        return true;
                                    }
                                });
                                popup.show();
                            }
                        });
                        // Only "F" hides the fast icon. Any other value, including an empty one,
                        // shows it.
                        if (time.equals("F"))
                            fastImageView.setVisibility(View.GONE);
                        else
                            fastImageView.setVisibility(View.VISIBLE);
                        textView1.setText(pname);
                        textView2.setText(ezFunction.toEZPrice(price));
                        // "N" stands for no merchant and shows an empty label.
                        if (merchant.equals("N")) {
                            textView4.setText("");
                        } else {
                            textView4.setText(merchant);
                        }
                        // "N" shows nothing, "免運" is shown unchanged, and any other fee gets the
                        // "運費" prefix, so "60" becomes "運費60".
                        if (fee.equals("N")) {
                            textView3.setText("");
                        } else if (fee.equals("免運")) {
                            textView3.setText(fee);
                        } else {
                            textView3.setText("運費" + fee);
                        }

                        // The product-detail button always opens ProductPage (request 100),
                        // whatever linkurl holds.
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
                                mActivity.startActivityForResult(intent, 100);
                            }
                        });
                        view.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // linkurl "N" means there is no outbound link. Tapping the row
                                // then opens ProductPage exactly like the button. Otherwise the
                                // row links out through ezDetectChrome with request 506.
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
                                    mActivity.startActivityForResult(intent, 100);
                                } else {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            TrackFlowStack trackFlowStack = new TrackFlowStack(mActivity, false);
                                            JSONObject params = new JSONObject();
                                            try {
                                                params.put("search_term", setKwNew);
                                                params.put("pid", snum);
                                                // sid is snum with its last 8 characters removed.
                                                // For example, "12312345678" becomes "123". A snum
                                                // shorter than 8 characters makes substring throw
                                                // StringIndexOutOfBoundsException. That is not a
                                                // JSONException, so this catch does not stop it.
                                                params.put("sid", snum.substring(0, snum.length() - 8));
                                            } catch (JSONException e) {
                                            }
                                            trackFlowStack.pushAllStack(TrackFlowStack.FLOW.linkout_from_srchpage.ordinal(), params);
                                        }
                                    }).start();
                                    ezFunction.sendPageEvent(mActivity, "srchpage", "linkout", merchant_id, null);
                                    JSONObject params = new JSONObject();
                                    try {
                                        // For P link-outs the "ezpdid" key carries the row's pid,
                                        // not its ezpdid. The price is sent with commas stripped,
                                        // and og_url repeats linkurl.
                                        params.put("ezpdid", pid);
                                        params.put("snum", snum);
                                        params.put("pname", pname);
                                        params.put("price", price.replace(",", ""));
                                        params.put("shopname", merchant);
                                        params.put("imageUrl", image);
                                        params.put("url", linkurl);
                                        params.put("og_url", linkurl);
                                        // The same 8-character trim as above, but on the UI
                                        // thread. A short snum throws past the JSONException catch
                                        // here too.
                                        params.put("mid", snum.substring(0, snum.length() - 8));
                                        params.put("ismylist", "no");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    ezDetectChrome.detectWeb(mActivity, params, 506);
                                }
                            }
                        });

                        final ImageView pdImageView = imageView;
                        // While loading, the image background is gray. On failure it shows the
                        // no-picture drawable, and on completion or cancel it becomes transparent.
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

                        // Rows are 148dp tall, converted to pixels, so density 2.75 gives 407px.
                        // The width is the list's current width in pixels.
                        float scale = mActivity.getResources().getDisplayMetrics().density;
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(listView.getWidth(), (int) (148 * scale));
                        view.setLayoutParams(layoutParams);
                        listView.addView(view);
                    } else if (resultType.equals("L")) {
                        View view = mInflater.inflate(R.layout.cell_searchpage_linkout, null);

                        ImageView imageView = (ImageView) view.findViewById(R.id.cell_searchpage_linkout_imageview);
                        Button button = (Button) view.findViewById(R.id.cell_searchpage_linkout_pd_button);
                        TextView textView1 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_pname);
                        TextView textView2 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_price);
                        TextView textView3 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_fee);
                        TextView textView4 = (TextView) view.findViewById(R.id.cell_searchpage_linkout_store);
                        ImageView fastImageView = (ImageView) view.findViewById(R.id.cell_searchpage_linkout_fast);
                        ImageButton moreButton = (ImageButton) view.findViewById(R.id.cell_searchpage_linkout_moreButton);

                        // L rows use "id" both as their identifier for collecting and alarms and
                        // as snum.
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
                                    // This is the same reflective icon forcing as for P rows.
                                    // Failure only loses the icons.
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
                                // L rows compare against the snum lists, using the row's "id"
                                // value, not the ezpdid lists used by P rows.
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
                                                            if (compareResult != 1 && compareResult != 3) {
                                                                try {
                                                                    JSONObject lastCollectedData = ezFunction.getLastCollectedData(mActivity);
                                                                    // This is the same time window rule as for P rows.
                                                                    // Here any exception, including a missing TIME_KEY,
                                                                    // is swallowed silently by the catch below.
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
                                                                            mActivity.startActivityForResult(intent, 500);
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
                                                                            new EZCollectConnection(SearchFragment.this, o, 5002, 2, 1, collectCount, isGetCollectList).sendRequest();
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                } catch (Exception e) {
                                                                }
                                                            } else if (compareResult == 3) {
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                                builder.setMessage(getResources().getString(R.string.delete_collect_with_alarm_clock_message))
                                                                        .setCancelable(false)
                                                                        .setTitle(getResources().getString(R.string.delete_collect_with_alarm_clock_title))
                                                                        .setPositiveButton(getResources().getString(R.string.delete_collect_with_alarm_clock_confirm), new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                try {
                                                                                    // Unlike P rows, the delete event is logged before
                                                                                    // the search, so it is sent even when no collected
                                                                                    // entry matches.
                                                                                    ezFunction.sendPageEvent(mActivity, "srchpage", "delete_f", ezpdid, null);

                                                                                    for (int i = 0; i < collectData.length(); i++)
                                                                                        if ((collectData.getJSONObject("k" + i).getString("type").equals("L")) && (collectData.getJSONObject("k" + i).getString("snum").equals(ezpdid))) {
                                                                                            JSONObject o = new JSONObject();
                                                                                            o.put("tid", ezpdid);
                                                                                            o.put("tty", "L");
                                                                                            o.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                                            new EZCollectConnection(SearchFragment.this, o, 5002, 2, 2).sendRequest();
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
                                                                try {
                                                                    ezFunction.sendPageEvent(mActivity, "srchpage", "delete_f", ezpdid, null);

                                                                    // This is the same match by "snum" as in the dialog
                                                                    // path, without confirmation.
                                                                    for (int i = 0; i < collectData.length(); i++)
                                                                        if ((collectData.getJSONObject("k" + i).getString("type").equals("L")) && (collectData.getJSONObject("k" + i).getString("snum").equals(ezpdid))) {
                                                                            JSONObject o = new JSONObject();
                                                                            o.put("tid", ezpdid);
                                                                            o.put("tty", "L");
                                                                            o.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                            new EZCollectConnection(SearchFragment.this, o, 5002, 2, 2).sendRequest();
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
                                                            // An existing alarm clock is deleted, with the
                                                            // folder looked up by type "L".
                                                            if (compareResult == 2 || compareResult == 3) {
                                                                ezFunction.sendPageEvent(mActivity, "srchpage", "delete_c", ezpdid, null);

                                                                JSONObject o = new JSONObject();
                                                                try {
                                                                    o.put("lid", getFolderId("L", ezpdid));
                                                                    o.put("tio", "0");
                                                                    o.put("tty", "L");
                                                                    o.put("tid", ezpdid);
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                new EZAlarmClockConnection(SearchFragment.this, o, 5002, 3, 3).sendRequest();
                                                            } else {
                                                                ezFunction.sendPageEvent(mActivity, "srchpage", "addalert1", ezpdid, null);
                                                                // This is the same routing as for P rows:
                                                                // EditAlarmClockPrice when collected, AddAlarmClock
                                                                // otherwise. The merchant is passed as "tst".
                                                                if (compareResult == 1) {
                                                                    Intent intent = new Intent(mActivity, EditAlarmClockPrice.class);
                                                                    intent.putExtra("from", 5002);
                                                                    intent.putExtra("tpr", price);
                                                                    // This uses the same price minus one rule, with the
                                                                    // same plain-digits requirement on price.
                                                                    intent.putExtra("twa", "" + (Integer.parseInt(price) - 1));
                                                                    intent.putExtra("tty", "L");
                                                                    intent.putExtra("tna", pname);
                                                                    intent.putExtra("tim", image);
                                                                    intent.putExtra("tid", ezpdid);
                                                                    intent.putExtra("lid", getFolderId("L", ezpdid));
                                                                    mActivity.startActivityForResult(intent, 504);
                                                                } else {
                                                                    Intent intent = new Intent(getActivity(), AddAlarmClock.class);
                                                                    intent.putExtra("tid", ezpdid);
                                                                    intent.putExtra("tpr", price);
                                                                    intent.putExtra("twa", "" + (Integer.parseInt(price) - 1));
                                                                    intent.putExtra("tty", "L");
                                                                    intent.putExtra("tna", pname);
                                                                    intent.putExtra("tim", image);
                                                                    intent.putExtra("isEdit", false);
                                                                    intent.putExtra("count", collectCount);
                                                                    intent.putExtra("tst", merchant);
                                                                    intent.putExtra("isGetAlarmClockList", isGetAlarmClockList);
                                                                    mActivity.startActivityForResult(intent, 610);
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
                        // The merchant is shown unconditionally here. An "N" value is displayed as
                        // is, unlike on P rows.
                        textView4.setText(merchant);
                        if (time.equals("F"))
                            fastImageView.setVisibility(View.GONE);
                        else
                            fastImageView.setVisibility(View.VISIBLE);
                        textView1.setText(pname);
                        textView2.setText(ezFunction.toEZPrice(price));
                        // This is the same fee rule as for P rows, with the checks in a different
                        // order and the same results.
                        if (fee.equals("免運")) {
                            textView3.setText(fee);
                        } else if (fee.equals("N")) {
                            textView3.setText("");
                        } else {
                            textView3.setText("運費" + fee);
                        }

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
                                    // For L link-outs, "ezpdid" carries the row's id. The price is
                                    // passed as received, commas included, and og_url is the row's
                                    // url rather than linkurl.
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

                                ezDetectChrome.detectWeb(mActivity, params, 506);
                            }
                        });

                        // This uses the same 148dp row height and current list width as P rows.
                        float scale = mActivity.getResources().getDisplayMetrics().density;
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(listView.getWidth(), (int) (148 * scale));
                        view.setLayoutParams(layoutParams);
                        listView.addView(view);
                    }
                }

            }
            // This block runs only on the first call, while loadCount is 0. It records the price
            // range as both original and current filter values and marks every store, category and
            // brand entry unchecked through three flags. Later pages never touch the filter data.
            if (loadCount == 0) {
                loadCount++;
                originalMax = setMax;
                originalMin = setMin;
                filterMax = setMax;
                filterMin = setMin;
                // The error flag stays true when a section is not JSON. In that case the matching
                // list is null and its loop is skipped.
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
                // The original*Json fields keep the first non-null assignment. They receive the
                // same JSONObject instances that were just marked unchecked, not copies. A section
                // that was not JSON leaves its field null, to be filled on a later first call.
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
}
