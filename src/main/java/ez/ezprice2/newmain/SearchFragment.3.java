package ez.ezprice2.newmain;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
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
import ez.ezprice2.productpage.ProductPage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search result list. Each page's results arrive in searchNew under "RES" and are inflated into
 * rows inside listView. The popup menus read the collected and alarm lists and the isGet flags
 * held here.
 */
public class SearchFragment extends Fragment {
    private EZMainActivity mActivity = (EZMainActivity) getActivity();
    /**
     * Search keyword included in tracking events and passed to the login dialogs.
     */
    public   String      setKwNew       = "";
    private  JSONObject  searchNew      = new JSONObject();
    /**
     * Kept as strings and parsed on every call, so both must hold plain integers.
     */
    private String totalPage    = "0", nowPage = "1";
    private LayoutInflater          mInflater;
    private String            getUserId;
    private           EZFunction        ezFunction           = new EZFunction();
    private EZDetectChrome            ezDetectChrome;
    public LinearLayout listView;
    /**
     * Written each time a row's popup opens, then read by that popup's item handler.
     */
    int compareResult;


    /**
     * Passed with the alarm list to compareCollectAndAlarmClock to classify P rows by ezpdid.
     */
    public String ezpdidCollectedList = "";
    /**
     * Same role as the ezpdid list, but for L rows, matched on their id.
     */
    public String snumCollectedList = "";
    /**
     * Entries keyed "k0".. with type, ezpdid, snum and folderId fields. They are searched when a
     * collected item is removed.
     */
    public JSONObject collectData = new JSONObject();
    public int collectCount = -1;
    /**
     * Collect actions run only when both this flag and isGetAlarmClockList are true. Otherwise a
     * loading toast is shown.
     */
    public Boolean isGetCollectList = false;

    public String ezpdidAlarmClockList = "###12345###12345##";
    public String snumAlarmClockList = "###0123456789###0123456789##";
    /**
     * Alarm actions run only when both this flag and isGetCollectList are true.
     */
    public Boolean isGetAlarmClockList = false;
    /**
     * Appends the current page in searchNew to listView, one row per entry of its RES object. Only
     * datatype "P" and "L" entries produce rows. Nothing runs when nowPage exceeds totalPage. Both
     * strings must parse as ints, otherwise NumberFormatException escapes, since only
     * JSONException is caught.
     */
    public void addNextPageNew() {
        if (Integer.parseInt(totalPage) >= Integer.parseInt(nowPage)) {
            try {
                JSONObject RES = null;
                // isJson is checked on the string form of RES before it is read as an object. When
                // the check fails, RES stays null. A missing "RES" key throws JSONException, and
                // the whole page is skipped.
                if (ezFunction.isJson(searchNew.getString("RES"))) {
                    RES = searchNew.getJSONObject("RES");
                }


                // The same isJson check guards the loop, so RES is never dereferenced while null.
                if (ezFunction.isJson(searchNew.getString("RES"))) {
                    // Rows are read by the keys "k0", "k1", ... up to RES.length() - 1, so the
                    // keys must run from k0 with no gaps. A missing key throws JSONException,
                    // which skips the rest of the page. Rows already appended stay in listView.
                    for (int i = 0; i < RES.length(); i++) {

                        // datatype "P" builds a product row and "L" builds a listing row. Any
                        // other value is skipped without a row.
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
                            // Every field is read with getString, so an entry missing any of them
                            // throws. That ends the page at this row.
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
                      ImageButton searchpage_linkout_moreButton = (ImageButton) layout.findViewById(R.id.cell_searchpage_linkout_moreButton);
                      searchpage_linkout_moreButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final PopupMenu popup = new PopupMenu(mActivity, v);
                                    try {
                                  // Reflection reaches the PopupMenu's private mPopup helper and
                                  // calls its setForceShowIcon(true), so menu icons are drawn. Any
                                  // failure (field renamed, method missing, or not public) is only
                                  // printed. The menu still opens, just without icons.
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

                                    // The result is kept in the shared compareResult field, not a
                                    // local. The menu handler below reads that field when an item
                                    // is tapped, so it sees the value from the most recent popup
                                    // opened on any row. Codes as the branches use them: 3 means
                                    // the item is collected and has an alarm, 2 means alarm only,
                                    // 1 means collected only, and anything else means neither.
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
                                                 // A positive user id counts as logged in. Zero or
                                                 // negative leads to the login prompt instead of the
                                                 // action.
                                                 if (Integer.parseInt(getUserId) > 0) {


                                                     // Tracking runs on its own thread so the tap is not
                                                     // delayed. It is sent before, and regardless of,
                                                     // whether the action below goes ahead.
                                                     new Thread(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                                TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);

                                                                JSONObject data = new JSONObject();
                                                                mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.addfavortie_begin.ordinal(), data);

                                                          }
                                                    }).start();

                                                     // Both lists must be loaded, because compareResult
                                                     // is only meaningful against complete lists.
                                                     if (isGetCollectList && isGetAlarmClockList) {
                                         // Adding happens only when the item is not yet collected
                                         // (codes 1 and 3 mean collected).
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

                                                                 // Started from the activity, so the result is
                                                                 // delivered to the activity's onActivityResult under
                                                                 // request code 500, not to this fragment.
                                                                 mActivity.startActivityForResult(intent, 500);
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
                                                                     // The folder name and id come from the last collect,
                                                                     // so the item lands in the same group without
                                                                     // asking.
                                                                     data.put("lin", lastData.getString("LIN_KEY"));
                                                                     data.put("lid", lastData.getString("LID_KEY"));
                                                                     // The last two arguments pass the current collect
                                                                     // count and load flag along with the request.
                                                                     new EZCollectConnection(SearchFragment.this, data, 5002, 2, 1, collectCount, isGetCollectList).sendRequest();
                                                                 } catch (JSONException e) {
                                                                     e.printStackTrace();
                                                                 }
                                                             }
                                                         } catch (Exception e) {
                                                         }
                                                     }
                                                     // The add branch above and these delete branches
                                                     // exclude each other: adding needs a code other than
                                                     // 1 or 3, and deleting needs 1 or 3.
                                                     if (compareResult == 3) {
                                                         AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                         // An item that also has an alarm asks for
                                                         // confirmation before its collect entry is removed.
                                                         // Cancelling does nothing.
                                                         builder.setMessage(getResources().getString(R.string.delete_collect_with_alarm_clock_message))
                                                                 .setCancelable(false)
                                                                 .setTitle(getResources().getString(R.string.delete_collect_with_alarm_clock_title))
                                                                 .setPositiveButton(getResources().getString(R.string.delete_collect_with_alarm_clock_confirm), new DialogInterface.OnClickListener() {
                                                                     public void onClick(DialogInterface dialog, int which) {
                                                                         try {
                                                                             ezFunction.sendPageEvent(mActivity, "srchpage", "delete_f", getezpdid, null);
                                                                             // collectData is scanned by "k0".. keys for a P
                                                                             // entry whose ezpdid matches. Only the first match
                                                                             // is deleted, and its folderId picks the folder.
                                                                             // With no match, no request is sent.
                                                                             for (int i = 0; i < collectData.length(); i++) {
                                                                                 if (collectData.getJSONObject("k" + i).getString("type").equals("P") && collectData.getJSONObject("k" + i).getString("ezpdid").equals(getezpdid)) {
                                                                                     JSONObject data = new JSONObject();
                                                                                     data.put("tid", getezpdid);

                                                                                     data.put("tty", "P");
                                                                                     data.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                                     new EZCollectConnection(SearchFragment.this, data, 5002, 2, 2).sendRequest();
                                                                                     break;
                                                                                 }
                                                                             }
                                                                         } catch (JSONException e) {
                                                                             e.printStackTrace();
                                                                         }
                                                                     }
                                                                 });
                                                         // The cancel button has no action. Because
                                                         // setCancelable(false) is set, only the two buttons
                                                         // can close the dialog.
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
                                                                 if (collectData.getJSONObject("k" + i).getString("type").equals("P") && collectData.getJSONObject("k" + i).getString("ezpdid").equals(getezpdid)) {
                                                                     JSONObject data = new JSONObject();
                                                                     data.put("tid", getezpdid);

                                                                     data.put("tty", "P");
                                                                     data.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                     new EZCollectConnection(SearchFragment.this, data, 5002, 2, 2).sendRequest();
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

                                            // The same two load flags gate alarm actions as
                                            // collect actions.
                                            if (isGetAlarmClockList && isGetCollectList) {
                                                // An alarm is added only when none exists (codes 2
                                                // and 3 mean an alarm is set).
                                                if (compareResult != 2 && compareResult != 3) {
                                                                ezFunction.sendPageEvent(mActivity, "srchpage", "addalert1", getezpdid, null);
                                                    // Collected but no alarm: the alarm price is edited
                                                    // on the existing collect entry, identified by its
                                                    // folder, and the result comes back under 504.
                                                    // Otherwise AddAlarmClock opens under 610.
                                                    if (compareResult == 1) {
                                                        Intent intent = new Intent(mActivity, EditAlarmClockPrice.class);
                                                        intent.putExtra("from", 5002);
                                                        intent.putExtra("tpr", p_pr);
                                                        // The suggested alarm price is one below the current
                                                        // price, e.g. "1299" gives "1298". p_pr must parse
                                                        // as a plain int: a value like "1,299" throws
                                                        // NumberFormatException, which nothing here catches.
                                                        intent.putExtra("twa", String.valueOf(Integer.parseInt(p_pr) - 1));
                                                        intent.putExtra("tty", "P");
                                                        intent.putExtra("tna", p_name);
                                                        intent.putExtra("tim", p_img);
                                                        intent.putExtra("tid", getezpdid);
                                                        intent.putExtra("lid", getFolderId("P", getezpdid));

                                                        mActivity.startActivityForResult(intent, 504);
                                                    } else {
                                                        Intent intent = new Intent(getActivity(), AddAlarmClock.class);
                                                        intent.putExtra("tid", getezpdid);
                                                        intent.putExtra("tpr", p_pr);
                                                        intent.putExtra("twa", String.valueOf(Integer.parseInt(p_pr) - 1));
                                                        intent.putExtra("tty", "P");
                                                        intent.putExtra("tna", p_name);
                                                        intent.putExtra("tim", p_img);
                                                        intent.putExtra("tst", "");
                                                        intent.putExtra("isEdit", false);
                                                        // The collect count is sent here too, although this
                                                        // screen adds an alarm.
                                                        intent.putExtra("count", collectCount);
                                                        intent.putExtra("isGetAlarmClockList", isGetAlarmClockList);
                                                        mActivity.startActivityForResult(intent, 610);

                                                    }
                                                } else {
                                                                // Code 2 or 3: the alarm is removed directly, with
                                                                // no confirmation dialog.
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
                                                    // If filling data threw, the request is still sent
                                                    // with whatever fields were set before the failure.
                                                    new EZAlarmClockConnection(SearchFragment.this, data, 5002, 3, 3).sendRequest();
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

                                             // Shares the item name as subject and its url field
                                             // as text through the system chooser.
                                             Intent intent2 = new Intent(android.content.Intent.ACTION_SEND);
                                             intent2.setType("text/plain");
                                             // The shared-to activity is cleared from this task
                                             // when the task is reset from the launcher.
                                             intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                             intent2.putExtra(Intent.EXTRA_SUBJECT, p_name);
                                             intent2.putExtra(Intent.EXTRA_TEXT, p_ogurl);
                                            startActivity(Intent.createChooser(intent2, "分享連結"));
                                             break;

                                     }
                // Every menu tap is reported as handled, including ids that match no case.
                return true;
            }
        });


            popup.show();   //showing popup menu
        }

    });
                            // Only the exact value "F" hides the fast-delivery icon. Any other
                            // value, including an empty string, shows it.
                            if (haveTime.equals("F")) {
                                searchpage_linkout_fast.setVisibility(View.GONE);
                            } else {
                                searchpage_linkout_fast.setVisibility(View.VISIBLE);
                            }
                            searchpage_linkout_pname.setText(p_name);
                            searchpage_linkout_price.setText(ezFunction.toEZPrice(p_pr));
                            // "N" marks a missing merchant for P rows and is shown as blank. L
                            // rows show the merchant text unchanged.
                            searchpage_linkout_store.setText(shopname.equals("N") ? "" : shopname);
                            // The fee text has three cases: "免運" is shown as is, "N" is blanked,
                            // and any other value gets the "運費" prefix, e.g. "60" shows as "運費60".
                            if (shopfree.equals("免運")) {
                                searchpage_linkout_fee.setText(shopfree);
                            } else if (shopfree.equals("N")) {
                                searchpage_linkout_fee.setText("");
                            } else {
                                searchpage_linkout_fee.setText("運費" + shopfree);
                            }
                            // The product-page button exists only on P rows; L rows hide it. It
                            // opens ProductPage by ezpdid with request code 100.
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

                                    mActivity.startActivityForResult(intent, 100);
                                }
                            });
                                // For P rows, linkurl "N" means there is no outbound link, so a
                                // row tap opens the product page instead of linking out.
                                layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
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
                                            mActivity.startActivityForResult(intent, 100);

                                        } else {
                                            // Link-out path: tracking uses the id as pid and its
                                            // 8-character-shorter prefix as sid.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    TrackFlowStack mTrackFlowStack = new TrackFlowStack(mActivity, false);
                                                    JSONObject mJSONObject = new JSONObject();
                                                    try {
                                                        mJSONObject.put("search_term", setKwNew);
                                                        mJSONObject.put("pid", p_snum);
                                                        // sid is the id with its last 8 characters dropped,
                                                        // e.g. "123456789012" gives "1234". The id must have
                                                        // at least 8 characters, otherwise substring throws
                                                        // StringIndexOutOfBoundsException. Only
                                                        // JSONException is caught here.
                                                        mJSONObject.put("sid", p_snum.substring(0, p_snum.length() - 8));
                                                    } catch (JSONException e) {
                                                    }
                                                    mTrackFlowStack.pushAllStack(TrackFlowStack.FLOW.linkout_from_srchpage.ordinal(), mJSONObject);

                                                }
                                            }).start();
                                            // The page event for a link-out carries merchant_id,
                                            // not the product id.
                                            ezFunction.sendPageEvent(mActivity, "srchpage", "linkout", mid, null);
                                            JSONObject data = new JSONObject();
                                            try {
                                                // For P rows the "ezpdid" key sent to detectWeb
                                                // carries the row's pid field, not its ezpdid.
                                                data.put("ezpdid", getpid);
                                                data.put("snum", p_snum);
                                                data.put("pname", p_name);
                                                // Thousands separators are stripped before the price
                                                // is handed on, e.g. "1,299" becomes "1299".
                                                data.put("price", p_pr.replace(",", ""));
                                                data.put("shopname", shopname);
                                                data.put("imageUrl", p_img);
                                                data.put("url", p_url);
                                                data.put("og_url", p_ogurl);
                                                // mid uses the same rule as the tracking sid: the id
                                                // without its last 8 characters. This runs on the UI
                                                // thread inside the click handler, and only
                                                // JSONException is caught.
                                                data.put("mid", p_snum.substring(0, p_snum.length() - 8));
                                                data.put("ismylist", "no");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // Result code 506 is returned to mActivity.
                                            ezDetectChrome.detectWeb(mActivity, data, 506);
                                        }
                                    }
                                });
                                // Background states: gray while loading, the no-picture drawable
                                // on failure, and transparent once the load completes or is
                                // cancelled, so a finished image is not tinted.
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
                            // The row height is a fixed 148dp converted to pixels, e.g. 296px at
                            // density 2.0 or 444px at density 3.0. The width is read from listView
                            // when the row is added, so it is 0 if listView has not been laid out
                            // yet.
                            float scale = mActivity.getResources().getDisplayMetrics().density;
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                    listView.getWidth(), (int) (148 * scale)
                            );
                            layout.setLayoutParams(layoutParams);
                            // Rows are appended to listView. Nothing in this method clears it, so
                            // calling it again with the same searchNew adds the same rows a second
                            // time.
                            listView.addView(layout);
                        } else if (RES.getJSONObject("k" + i).getString("datatype").equals("L")) {
                            View layout;
                            layout = mInflater.inflate(R.layout.cell_searchpage_linkout, null);
                            ImageView searchpage_linkout_imageview = (ImageView) layout.findViewById(R.id.cell_searchpage_linkout_imageview);
                            Button searchpage_linkout_pd_button = (Button) layout.findViewById(R.id.cell_searchpage_linkout_pd_button);
                            TextView searchpage_linkout_pname = (TextView) layout.findViewById(R.id.cell_searchpage_linkout_pname);
                            TextView searchpage_linkout_price = (TextView) layout.findViewById(R.id.cell_searchpage_linkout_price);
                            TextView searchpage_linkout_fee = (TextView) layout.findViewById(R.id.cell_searchpage_linkout_fee);
                            TextView searchpage_linkout_store = (TextView) layout.findViewById(R.id.cell_searchpage_linkout_store);
                            ImageView searchpage_linkout_fast = (ImageView) layout.findViewById(R.id.cell_searchpage_linkout_fast);
                            // For L rows both getezpdid and p_snum come from the "id" field.
                            // Collect, alarm and delete actions for these rows are therefore keyed
                            // by that id.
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

                                    // L rows are looked up in the snum lists. P rows use the
                                    // ezpdid lists.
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
                                                                     // L rows are collected with type "L" and their
                                                                     // merchant as tst. P rows send an empty tst.
                                                                     intent.putExtra("tty", "L");
                                                                     intent.putExtra("tna", p_name);
                                                                     intent.putExtra("tim", p_img);
                                                                     intent.putExtra("tst", shopname);
                                                                     intent.putExtra("turl", p_ogurl);
                                                                     intent.putExtra("isMove", false);
                                                                     intent.putExtra("count", collectCount);
                                                                     intent.putExtra("isGetCollectList", isGetCollectList);

                                                                     mActivity.startActivityForResult(intent, 500);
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
                                                                         new EZCollectConnection(SearchFragment.this, data, 5002, 2, 1, collectCount, isGetCollectList).sendRequest();
                                                                     } catch (JSONException e) {
                                                                         e.printStackTrace();
                                                                     }
                                                                 }
                                                             } catch (Exception e) {
                                                             }
                                                         }
                                                             // Same delete flow as for P rows, but matched by
                                                             // type "L" and snum.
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
                                                                                     // L entries are matched on their "snum" field,
                                                                                     // because for L rows getezpdid holds the row's id,
                                                                                     // not an ezpdid.
                                                                                     if (collectData.getJSONObject("k" + i).getString("type").equals("L") && collectData.getJSONObject("k" + i).getString("snum").equals(getezpdid)) {
                                                                                         JSONObject data = new JSONObject();
                                                                                         data.put("tid", getezpdid);

                                                                                         data.put("tty", "L");
                                                                                         data.put("lid", collectData.getJSONObject("k" + i).getString("folderId"));
                                                                                         new EZCollectConnection(SearchFragment.this, data, 5002, 2, 2).sendRequest();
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
                                                                         new EZCollectConnection(SearchFragment.this, data, 5002, 2, 2).sendRequest();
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
                                                         if (compareResult != 2 && compareResult != 3) {
                                                             ezFunction.sendPageEvent(mActivity,"srchpage","addalert1",getezpdid,null);
                                                             if (compareResult == 1) {
                                                                 Intent intent = new Intent(mActivity, EditAlarmClockPrice.class);
                                                                 intent.putExtra("from", 5002);
                                                                 intent.putExtra("tpr", p_pr);
                                                                 intent.putExtra("twa", String.valueOf(Integer.parseInt(p_pr) - 1));
                                                                 intent.putExtra("tty", "L");
                                                                 intent.putExtra("tna", p_name);
                                                                 intent.putExtra("tim", p_img);
                                                                 intent.putExtra("tid", getezpdid);
                                                                 // The folder id is looked up by type "L" and the
                                                                 // row's id.
                                                                 intent.putExtra("lid", getFolderId("L", getezpdid));

                                                                 mActivity.startActivityForResult(intent, 504);
                                                             } else {
                                                                 Intent intent = new Intent(getActivity(), AddAlarmClock.class);
                                                                 intent.putExtra("tid", getezpdid);
                                                                 intent.putExtra("tpr", p_pr);
                                                                 intent.putExtra("twa", String.valueOf(Integer.parseInt(p_pr) - 1));
                                                                 intent.putExtra("tty", "L");
                                                                 intent.putExtra("tna", p_name);
                                                                 intent.putExtra("tim", p_img);
                                                                 intent.putExtra("isEdit", false);
                                                                 intent.putExtra("tst", shopname);
                                                                 intent.putExtra("count", collectCount);
                                                                 intent.putExtra("isGetAlarmClockList", isGetAlarmClockList);
                                                                 mActivity.startActivityForResult(intent, 610);

                                                             }
                                                         } else {
                                                             ezFunction.sendPageEvent(mActivity,"srchpage","delete_c",getezpdid,null);
                                                             JSONObject data = new JSONObject();
                                                             try {
                                                                 data.put("lid", getFolderId("L", getezpdid));
                                                                 data.put("tio", "0");
                                                                 data.put("tty", "L");
                                                                 data.put("tid", getezpdid);
                                                             } catch (JSONException e) {
                                                                 e.printStackTrace();
                                                             }
                                                             // Same alarm removal as for P rows, sent with type
                                                             // "L".
                                                             new EZAlarmClockConnection(SearchFragment.this, data, 5002, 3, 3).sendRequest();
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
                            // L rows have no product page, so the product button is hidden.
                            searchpage_linkout_pd_button
                                    .setVisibility(View.GONE);
                            // The merchant text is shown unchanged here. "N" is not blanked as it
                            // is for P rows.
                            searchpage_linkout_store.setText(shopname);
                            // L rows always link out on tap. There is no product-page fallback.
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
                                        // For L rows the ezpdid key carries the row's id, the same
                                        // value as snum.
                                        data.put("ezpdid", getezpdid);
                                        data.put("snum", p_snum);
                                        data.put("pname", p_name);
                                        // L rows pass the price exactly as received, with commas
                                        // kept.
                                        data.put("price", p_pr);
                                        data.put("shopname", shopname);
                                        data.put("imageUrl", p_img);
                                        data.put("url", p_url);
                                        data.put("og_url", p_ogurl);
                                        // Same rule as sid: the id must have at least 8
                                        // characters, or substring throws on the UI thread.
                                        data.put("mid", p_snum.substring(0, p_snum.length() - 8));
                                        data.put("ismylist", "no");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    ezDetectChrome.detectWeb(mActivity, data, 506);
                                }
                            });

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
                // A JSON error at any row stops the page there. Rows already added remain in
                // listView.
                e.printStackTrace();
            }
        }
    }

}
