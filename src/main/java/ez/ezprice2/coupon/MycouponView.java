/*
 * Shows a user's coupons in three switchable tabs (all, unclaimed, claimed) and lets the user
 * claim a coupon or open its link. On creation a background task posts the user's key, id and a
 * check key to a sync endpoint. It parses the JSON reply into parallel string arrays plus success
 * flags, then builds rows for the three lists on the UI thread. Clicking an unclaimed type "3" row
 * stores that coupon in shared fields and starts a claim task. On success, the claim task replaces
 * this fragment with a fresh instance and opens the getCoupon screen with the returned code.
 */
package ez.ezprice2.coupon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.other.FontManager;
import ez.ezprice2.other.md5;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in fields of this fragment. The inner AsyncTask classes are non-static, so they
 * read and write these fields directly, and the click listeners share the same fields.
 */
public class MycouponView extends Fragment {

    // 購物金變數
    private TextView coupon_bt,coupon_taken_coupon,coupon_all_coupon,coupon_new_coupon,coupon_taken_coupon_line,coupon_all_coupon_line,coupon_new_coupon_line;
    /**
     * showcoupon adds the rows for each tab to these lists, and tab switching toggles the matching
     * ScrollViews declared next.
     */
    private LinearLayout mycoupon_list_all,mycoupon_list_taken,mycoupon_list_new;
    private ScrollView mycoupon_scroll_new,mycoupon_scroll_all,mycoupon_scroll_taken;

    /**
     * These are parallel arrays filled by loadcoupon from COUPONRES, so index i describes the same
     * coupon in all eight. They are assigned only when the whole COUPONRES block parses, and
     * showcoupon reads them only while getcoupon is true.
     */
    private String[] coupon_coupon_id ,coupon_title ,coupon_shopname ,coupon_url ,coupon_etime ,coupon_type ,coupon_status,coupon_content;
    /**
     * These are parallel arrays from RECEIVERES. receive_coupon_id holds each entry's "coupon_id"
     * and receive_id holds its "receive_id". The claimed-button listener matches receive_coupon_id
     * against coupon_coupon_id to find the stored code in receive_coupon.
     */
    private String[] receive_id,receive_title,receive_coupon_id,receive_coupon,receive_shopname,receive_url;
    private String[] listarr;

    private Typeface iconFont;

    private NumberFormat number;
    private View del_view1,del_view2,rootView;

    /**
     * getcoupon and getreceive tell showcoupon which array groups were parsed. getnewcoupon
     * becomes true once any coupon has a status other than "Y", and it makes the unclaimed tab the
     * one shown first.
     */
    private boolean getcoupon,getreceive,getcouponmsg,getnewcoupon,getheck;

    /**
     * These fields carry the selected coupon from a click listener to the claim task and on into
     * the Intent extras. Each click overwrites them.
     */
    private String msgback,var_id,var_title,var_url,var_content,var_coupon,var_shopname;

    /**
     * These are the counts shown in the tab labels. loadcoupon raises count_all and count_taken
     * once per parsed entry, and showcoupon raises count_new once per coupon whose status is not
     * "Y".
     */
    private int viewnum,count_taken,count_all,count_new;

    /**
     * viewarr interleaves the two rows built for each coupon. With three coupons it holds all0,
     * new0, all1, new1, all2, new2, so the all-tab row of coupon i sits at index 2i.
     */
    private View[] viewarr,viewtakenarr,viewnewarr;

    private md5 md5encode = new md5();

    private View var_view;

    private EZFunction ezFunction = new EZFunction();

    /**
     * At field initialisation the fragment is not attached yet, so onAttach assigns the real
     * activity before onCreate uses it.
     */
    private AppCompatActivity mactivity = (AppCompatActivity) getActivity();

    /**
     * A public no-argument constructor lets the framework re-create the fragment. It resets every
     * flag, counter and selection field. The DecimalFormat groups digits in threes, so 1234567
     * formats as "1,234,567".
     */
    public MycouponView() {

        number = new DecimalFormat("#,###,###");
        getcoupon = false;
        getreceive = false;
        getcouponmsg = false;
        getnewcoupon = false;
        getheck = false;
        msgback = "";
        var_id = "";
        var_title = "";
        var_url = "";
        var_content = "";
        var_coupon = "";
        var_shopname = "";
        count_taken = 0;
        count_all = 0;
        count_new = 0;
        ezFunction = new EZFunction();
    }

    /**
     * Loading starts here, before any view exists. The results are drawn later in onPostExecute,
     * which relies on onCreateView having already bound the list and tab fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ezFunction = new EZFunction();
        // The icon font is loaded once and handed to markAsIconContainer for every row's text
        // views, so strings such as R.string.fa_check render as glyphs.
        iconFont = FontManager.getTypeface(mactivity, "fonts/fontawesome-webfont.ttf");
        loadcoupon var_loadcoupon = new loadcoupon();
        var_loadcoupon.execute();
    }

    /**
     * Inflates the layout and binds the three lists, scroll views and tab labels. It then wires
     * the tabs so that each click whitens its own underline, turns the other two orange and makes
     * only its own ScrollView visible. INVISIBLE keeps the hidden panels in the layout, so
     * switching tabs does not re-measure them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        // 定義rootView 讓外部View可呼叫
        rootView = inflater.inflate(R.layout.mycoupon_new, container, false);

        mycoupon_list_all = (LinearLayout)rootView.findViewById(R.id.mycoupon_list_all);
        mycoupon_list_taken = (LinearLayout)rootView.findViewById(R.id.mycoupon_list_taken);
        mycoupon_list_new = (LinearLayout)rootView.findViewById(R.id.mycoupon_list_new);

        mycoupon_scroll_new = (ScrollView)rootView.findViewById(R.id.mycoupon_scroll_new);
        mycoupon_scroll_all = (ScrollView)rootView.findViewById(R.id.mycoupon_scroll_all);
        mycoupon_scroll_taken = (ScrollView)rootView.findViewById(R.id.mycoupon_scroll_taken);

        coupon_new_coupon = (TextView)rootView.findViewById(R.id.coupon_new_coupon);
        coupon_new_coupon_line = (TextView)rootView.findViewById(R.id.coupon_new_coupon_line);
        coupon_taken_coupon = (TextView)rootView.findViewById(R.id.coupon_taken_coupon);
        coupon_taken_coupon_line = (TextView)rootView.findViewById(R.id.coupon_taken_coupon_line);
        coupon_all_coupon = (TextView)rootView.findViewById(R.id.coupon_all_coupon);
        coupon_all_coupon_line = (TextView)rootView.findViewById(R.id.coupon_all_coupon_line);

        // The three tab listeners differ only in which underline is white and which panel is
        // visible. The same pattern is repeated by the default-tab choice at the end of
        // showcoupon.
        coupon_taken_coupon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                coupon_taken_coupon_line.setBackgroundColor(Color.parseColor("#ffffff"));
                coupon_all_coupon_line.setBackgroundColor(Color.parseColor("#ff752b"));
                coupon_new_coupon_line.setBackgroundColor(Color.parseColor("#ff752b"));

                mycoupon_scroll_new.setVisibility(View.INVISIBLE);
                mycoupon_scroll_taken.setVisibility(View.VISIBLE);
                mycoupon_scroll_all.setVisibility(View.INVISIBLE);
            }
        });

        coupon_all_coupon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                coupon_taken_coupon_line.setBackgroundColor(Color.parseColor("#ff752b"));
                coupon_all_coupon_line.setBackgroundColor(Color.parseColor("#ffffff"));
                coupon_new_coupon_line.setBackgroundColor(Color.parseColor("#ff752b"));

                mycoupon_scroll_new.setVisibility(View.INVISIBLE);
                mycoupon_scroll_taken.setVisibility(View.INVISIBLE);
                mycoupon_scroll_all.setVisibility(View.VISIBLE);
            }
        });

        coupon_new_coupon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                coupon_taken_coupon_line.setBackgroundColor(Color.parseColor("#ff752b"));
                coupon_all_coupon_line.setBackgroundColor(Color.parseColor("#ff752b"));
                coupon_new_coupon_line.setBackgroundColor(Color.parseColor("#ffffff"));

                mycoupon_scroll_new.setVisibility(View.VISIBLE);
                mycoupon_scroll_taken.setVisibility(View.INVISIBLE);
                mycoupon_scroll_all.setVisibility(View.INVISIBLE);
            }
        });
        return rootView;
    }

    /**
     * Returns a fresh fragment with the constructor's defaults. The claim task uses it to swap in
     * a new copy that reloads from the server.
     */
    public static MycouponView newInstance() {
        MycouponView fragment = new MycouponView();
        return fragment;
    }

    /**
     * 顯示好康
     */
    private void showcoupon(final Context context){
        // Builds every row from the parsed arrays, fills in the three tab labels from the counters
        // and picks the starting tab. It must run on the UI thread after loadcoupon has set the
        // flags and arrays, because it adds views and reads getResources.
        LayoutInflater adb = LayoutInflater.from(context);
        final List<View> viewlist=new ArrayList<>();
        final List<View> viewlist_new=new ArrayList<>();

        // Clearing the lists first keeps a repeated call from stacking duplicate rows in the all
        // and unclaimed tabs.
        mycoupon_list_all.removeAllViews();
        mycoupon_list_new.removeAllViews();
        mycoupon_list_new.removeAllViews();


        if (getcoupon){
            for (int i = 0; i < coupon_coupon_id.length; i++) {

                final View listview_all;
                final View listview_new;

                // Each coupon gets two separate inflated rows, one for the all tab and one for the
                // unclaimed tab, because an Android View can have only one parent.
                listview_all = adb.inflate(R.layout.mycoupon_item, null);
                listview_new = adb.inflate(R.layout.mycoupon_item, null);

                TextView my_mycoupon_title = (TextView) listview_all.findViewById(R.id.mycoupon_title);
                TextView my_mycoupon_bt = (TextView) listview_all.findViewById(R.id.mycoupon_bt);
                TextView my_mycoupon_etime = (TextView) listview_all.findViewById(R.id.mycoupon_etime);

                FontManager.markAsIconContainer(my_mycoupon_title, iconFont);
                FontManager.markAsIconContainer(my_mycoupon_bt, iconFont);
                FontManager.markAsIconContainer(my_mycoupon_etime, iconFont);

                TextView my_mycoupon_title2 = (TextView) listview_new.findViewById(R.id.mycoupon_title);
                TextView my_mycoupon_bt2 = (TextView) listview_new.findViewById(R.id.mycoupon_bt);
                TextView my_mycoupon_etime2 = (TextView) listview_new.findViewById(R.id.mycoupon_etime);

                FontManager.markAsIconContainer(my_mycoupon_title2, iconFont);
                FontManager.markAsIconContainer(my_mycoupon_bt2, iconFont);
                FontManager.markAsIconContainer(my_mycoupon_etime2, iconFont);

                my_mycoupon_title.setText(coupon_title[i]);

                my_mycoupon_title2.setText(coupon_title[i]);

                // Type "3" coupons are labelled as claimable, and any other type is labelled as a
                // link to follow. For a claimed coupon, the check-icon text below overwrites this
                // label.
                if (coupon_type[i].equals("3")) {
                    my_mycoupon_bt.setText("領取");
                    my_mycoupon_bt2.setText("領取");
                } else {
                    my_mycoupon_bt.setText("前往");
                    my_mycoupon_bt2.setText("前往");
                }

                // Status "Y" marks a claimed coupon, shown as a white check on the filled style.
                // Only the all-tab button gets a listener in this branch, because claimed rows are
                // never added to the unclaimed list.
                if (coupon_status[i].equals("Y")) {
                    my_mycoupon_bt.setBackgroundResource(R.drawable.toggle_filter_style2);
                    my_mycoupon_bt.setText(getResources().getString(R.string.fa_check));
                    my_mycoupon_bt.setTextColor(Color.parseColor("#ffffff"));

                    my_mycoupon_bt2.setBackgroundResource(R.drawable.toggle_filter_style2);
                    my_mycoupon_bt2.setText(getResources().getString(R.string.fa_check));
                    my_mycoupon_bt2.setTextColor(Color.parseColor("#ffffff"));

                    final int i_listener = i;
                    my_mycoupon_bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            var_title = coupon_title[i_listener];
                            var_url = coupon_url[i_listener];
                            var_id = coupon_coupon_id[i_listener];
                            ezFunction.sendPageEvent(mactivity,"coupon","btn_ receive",var_title,null);
                            // Only type "3" does anything here. The loop scans every claimed entry
                            // and the last one whose coupon id matches wins. If none matches,
                            // var_coupon keeps whatever value an earlier click or claim left in
                            // it.
                            if (coupon_type[i_listener].equals("3")) {
                                if (getreceive) {
                                    for (int iii = 0; iii < receive_coupon_id.length; iii++) {
                                        if (receive_coupon_id[iii].equals(coupon_coupon_id[i_listener])) {
                                            var_coupon = receive_coupon[iii];
                                        }
                                    }
                                }
                                Intent intent = new Intent(rootView.getContext(), getCoupon.class);
                                intent.putExtra("shopname", coupon_shopname[i_listener]);
                                intent.putExtra("coupon", var_coupon);
                                intent.putExtra("title", coupon_title[i_listener]);
                                intent.putExtra("linkurl", coupon_url[i_listener]);
                                intent.putExtra("content", coupon_content[i_listener]);
                                startActivity(intent);
                            }
                        }
                    });
                } else {
                    my_mycoupon_bt.setBackgroundResource(R.drawable.toggle_filter_style4);
                    my_mycoupon_bt.setTextColor(Color.parseColor("#ff752b"));

                    my_mycoupon_bt2.setBackgroundResource(R.drawable.toggle_filter_style4);
                    my_mycoupon_bt2.setTextColor(Color.parseColor("#ff752b"));

                    final int i_listener = i;
                    my_mycoupon_bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            var_title = coupon_title[i_listener];
                            var_url = coupon_url[i_listener];
                            var_id = coupon_coupon_id[i_listener];
                            var_shopname = coupon_shopname[i_listener];
                            ezFunction.sendPageEvent(mactivity,"coupon","btn_ receive",var_title,null);
                            if (coupon_type[i_listener].equals("3")) {
                                // The clicked coupon's two rows are remembered, so they can be
                                // hidden through delgetview once the claim task has finished.
                                del_view1 = listview_all;
                                del_view2 = listview_new;
                                new getcoupon().execute();
                            } else {
                                // A VIEW intent with the coupon URL hands the link to whichever
                                // installed app handles it, typically a browser.
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(var_url));
                                startActivity(intent);
                            }
                        }
                    });

                    my_mycoupon_bt2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            var_title = coupon_title[i_listener];
                            var_url = coupon_url[i_listener];
                            var_id = coupon_coupon_id[i_listener];
                            var_shopname = coupon_shopname[i_listener];
                            if (coupon_type[i_listener].equals("3")) {
                                del_view1 = listview_all;
                                del_view2 = listview_new;
                                new getcoupon().execute();
                            } else {
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(var_url));
                                startActivity(intent);

                            }
                        }
                    });
                    // count_new counts every coupon whose status is not "Y". The unclaimed list
                    // itself only receives rows whose status is exactly "N".
                    count_new++;
                    getnewcoupon = true;
                }
                my_mycoupon_etime.setText("截止日期 " + coupon_etime[i]);

                my_mycoupon_etime2.setText("截止日期 " + coupon_etime[i]);

                // Both rows are recorded in order, which produces the interleaved layout of
                // viewarr.
                viewlist.add(listview_all);
                viewlist.add(listview_new);
                mycoupon_list_all.addView(listview_all);

                if (coupon_status[i].equals("N")) {
                    mycoupon_list_new.addView(listview_new);
                }
            }

            viewarr = viewlist.toArray(new View[viewlist.size()]);
            viewnewarr = viewlist_new.toArray(new View[viewlist_new.size()]);

        }

        // Claimed rows come only from the RECEIVERES arrays. They always show the check icon, and
        // the date line carries the shop name. The whole row, not just the button, opens the code
        // screen.
        if (getreceive){
            for (int i = 0; i < receive_id.length; i++) {
                final View listview_taken = adb.inflate(R.layout.mycoupon_item, null);
                TextView my_mycoupon_title = (TextView) listview_taken.findViewById(R.id.mycoupon_title);
                TextView my_mycoupon_bt = (TextView) listview_taken.findViewById(R.id.mycoupon_bt);
                TextView my_mycoupon_etime = (TextView) listview_taken.findViewById(R.id.mycoupon_etime);

                FontManager.markAsIconContainer(my_mycoupon_title, iconFont);
                FontManager.markAsIconContainer(my_mycoupon_bt, iconFont);
                FontManager.markAsIconContainer(my_mycoupon_etime, iconFont);

                my_mycoupon_title.setText(receive_title[i]);

                my_mycoupon_bt.setBackgroundResource(R.drawable.toggle_filter_style2);
                my_mycoupon_bt.setText(getResources().getString(R.string.fa_check));
                my_mycoupon_bt.setTextColor(Color.parseColor("#ffffff"));


                my_mycoupon_etime.setText(receive_shopname[i]);

                final int i_listener = i;
                listview_taken.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(rootView.getContext(),getCoupon.class);
                        intent.putExtra("shopname",receive_shopname[i_listener]);
                        intent.putExtra("coupon",receive_coupon[i_listener]);
                        intent.putExtra("title",receive_title[i_listener]);
                        intent.putExtra("linkurl",receive_url[i_listener]);
                        intent.putExtra("shopname",receive_shopname[i_listener]);
                        startActivity(intent);
                    }
                });
                mycoupon_list_taken.addView(listview_taken);
            }

        }

        // The label reads "所有好康 (3)" when three coupons were parsed. A zero or negative count
        // falls to the literal "(0)" label.
        if (count_all > 0){
            coupon_all_coupon.setText("所有好康 ("+String.valueOf(count_all)+")");
        } else {
            coupon_all_coupon.setText("所有好康 (0)");
        }

        if (count_new > 0){
            coupon_new_coupon.setText("未領取 ("+String.valueOf(count_new)+")");
        } else {
            coupon_new_coupon.setText("未領取 (0)");
        }

        if (count_taken > 0){
            coupon_taken_coupon.setText("已領取 ("+String.valueOf(count_taken)+")");
        } else {
            coupon_taken_coupon.setText("已領取 (0)");
        }

        // The unclaimed tab opens first when at least one coupon is not "Y". Otherwise the all tab
        // is shown, even when it is empty.
        if (getnewcoupon){
            coupon_taken_coupon_line.setBackgroundColor(Color.parseColor("#ff752b"));
            coupon_all_coupon_line.setBackgroundColor(Color.parseColor("#ff752b"));
            coupon_new_coupon_line.setBackgroundColor(Color.parseColor("#ffffff"));

            mycoupon_scroll_new.setVisibility(View.VISIBLE);
            mycoupon_scroll_taken.setVisibility(View.INVISIBLE);
            mycoupon_scroll_all.setVisibility(View.INVISIBLE);
        } else {
            coupon_taken_coupon_line.setBackgroundColor(Color.parseColor("#ff752b"));
            coupon_all_coupon_line.setBackgroundColor(Color.parseColor("#ffffff"));
            coupon_new_coupon_line.setBackgroundColor(Color.parseColor("#ff752b"));

            mycoupon_scroll_new.setVisibility(View.INVISIBLE);
            mycoupon_scroll_taken.setVisibility(View.INVISIBLE);
            mycoupon_scroll_all.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Appends one blank item row to the claimed list. The list is looked up again through rootView
     * into a local variable that shadows the field of the same name.
     */
    private void addgetview (){
        LayoutInflater adb = LayoutInflater.from(rootView.getContext());
        final View listview0;
        final LinearLayout mycoupon_list_taken = (LinearLayout)rootView.findViewById(R.id.mycoupon_list_taken);
        listview0 = adb.inflate(R.layout.mycoupon_item, null);
        mycoupon_list_taken.addView(listview0);
    }

    /**
     * Sets each view to INVISIBLE and then GONE, so it ends up taking no space in its list. Each
     * view has its own try, so a null first view does not stop the second from being hidden, and
     * any exception is swallowed.
     */
    private void delgetview (View view1, View view2){
        try {
            view1.setVisibility(View.INVISIBLE);
            view1.setVisibility(View.GONE);
        } catch (Exception e) {

        }

        try {
            view2.setVisibility(View.INVISIBLE);
            view2.setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    /**
     * Returns true only when the text parses as a JSON object. A JSON array or plain text returns
     * false, and so does any other JSONException.
     */
    private boolean isJson(String response){
        try {
            new JSONObject(response);
            return true;
        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * The fragment lifecycle calls this before onCreate, so mactivity is set before the load
     * task's Toast and its user-data reads.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mactivity = (AppCompatActivity) activity;
    }

    /* 好康讀取 */
    class loadcoupon extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;
        private boolean loadover = false;

        /**
         * Runs on the UI thread before the background work starts, which makes it a valid place to
         * show the loading Toast.
         */
        @Override
        protected void onPreExecute() {
            Toast.makeText(mactivity, "購物金讀取中", Toast.LENGTH_SHORT).show();
        }

        /**
         * Posts the user's key, user id and check key as a UTF-8 form to the sync endpoint. It
         * then parses the reply into the coupon and claimed arrays and sets their flags. Network
         * errors are logged and leave result null, so parsing is skipped and both flags keep their
         * earlier values.
         */
        @Override
        protected String doInBackground(String... params) {
            String result = null;
            MycouponActivity cpa = (MycouponActivity)getActivity();

            // If reading the user data throws JSONException, it is logged and the request still
            // goes out with whatever fields were already added.
            List<NameValuePair> transfer_data = new ArrayList<NameValuePair>(1);
            try {
                transfer_data.add(new BasicNameValuePair("c", ezFunction.getUserData(mactivity).getString("EZuseKey")));
                transfer_data.add(new BasicNameValuePair("u", ezFunction.getUserData(mactivity).getString("userid")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The check key is md5encode.getMD5 applied to the use key, a fixed separator and
                // the user id, joined in that order. It is sent as "ck", and any failure simply
                // omits that field.
                String check_key = md5encode.getMD5(ezFunction.getUserData(mactivity).getString("EZuseKey") + ":CHECK_SALT:" + ezFunction.getUserData(mactivity).getString("userid"));
                transfer_data.add(new BasicNameValuePair("ck", check_key));
            } catch (Exception e) {

            }
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://api.coupon-deals.example/"+"ezapp/ezapp_coupon_sync_2016.php");
                // Every request in this file sends the same fixed desktop browser User-Agent.
                httppost.addHeader( "User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0" );
                if (transfer_data != null) {
                    httppost.setEntity(new UrlEncodedFormEntity(transfer_data, HTTP.UTF_8));
                }

                HttpClient httpclient2 = new DefaultHttpClient();
                try {
                    HttpResponse response = httpclient2.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    result = EntityUtils.toString(entity);
                    httpclient2.getConnectionManager().shutdown();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e){

            }

            try {
                if (isJson(result)){
                    JSONObject jsonobject = new JSONObject(result);
                    // ERR arrives as a string and is parsed to an int, and only 0 counts as
                    // success. A non-numeric ERR throws, and the outer catch then skips all
                    // parsing.
                    int error = Integer.parseInt(jsonobject.getString("ERR"));
                    if (error == 0) {
                        try {
                            // 各筆好康以 k0, k1, ... 為鍵
                            JSONObject coupon = new JSONObject(jsonobject.getString("COUPONRES"));
                            // length() counts the top-level keys, and the loop then expects
                            // exactly k0 through k(n-1). For example, three keys give k0, k1 and
                            // k2. A missing key such as k1 throws, which sets getcoupon to false.
                            int coupon_res_len = coupon.length();
                            List<String> coupon_id_a = new ArrayList<String>();
                            List<String> shopname_a = new ArrayList<String>();
                            List<String> title_a = new ArrayList<String>();
                            List<String> url_a = new ArrayList<String>();
                            List<String> etime_a = new ArrayList<String>();
                            List<String> type_a = new ArrayList<String>();
                            List<String> status_a = new ArrayList<String>();
                            List<String> content_a = new ArrayList<String>();
                            for (int i = 0; i < coupon_res_len; i++) {
                                String k = "k" + i;
                                JSONObject myjobject = new JSONObject(coupon.getString(k));
                                coupon_id_a.add(myjobject.getString("coupon_id"));
                                title_a.add(myjobject.getString("title"));
                                shopname_a.add(myjobject.getString("shopname"));
                                url_a.add(myjobject.getString("url"));
                                etime_a.add(myjobject.getString("etime"));
                                type_a.add(myjobject.getString("type"));
                                status_a.add(myjobject.getString("status"));
                                content_a.add(myjobject.getString("content"));
                                // count_all rises as each entry is read. If a later entry fails,
                                // the earlier increments stay even though getcoupon ends up false.
                                count_all++;
                            }
                            coupon_coupon_id = coupon_id_a.toArray(new String[coupon_id_a.size()]);
                            coupon_title = title_a.toArray(new String[title_a.size()]);
                            coupon_shopname = shopname_a.toArray(new String[shopname_a.size()]);
                            coupon_url = url_a.toArray(new String[url_a.size()]);
                            coupon_etime = etime_a.toArray(new String[etime_a.size()]);
                            coupon_type = type_a.toArray(new String[type_a.size()]);
                            coupon_status = status_a.toArray(new String[status_a.size()]);
                            coupon_content = content_a.toArray(new String[content_a.size()]);
                            // The flag is set only after all eight arrays are assigned, so a true
                            // flag means the arrays share one length.
                            getcoupon = true;
                        } catch (Exception e){
                            getcoupon = false;
                        }

                        // The claimed block is parsed in its own try. A failure in the coupon
                        // block does not stop it, and a failure here does not undo the coupon
                        // block.
                        try {
                            JSONObject receive = new JSONObject(jsonobject.getString("RECEIVERES"));
                            int receive_res_len = receive.length();
                            List<String> receive_id_a = new ArrayList<String>();
                            List<String> receive_shop_a = new ArrayList<String>();
                            List<String> receive_title_a = new ArrayList<String>();
                            List<String> coupon_a = new ArrayList<String>();
                            List<String> receive_shopname_a = new ArrayList<String>();
                            List<String> receive_url_a = new ArrayList<String>();
                            for (int i = 0; i < receive_res_len; i++) {
                                String k = "k" + i;
                                JSONObject myjobject = new JSONObject(receive.getString(k));
                                // Note the cross-over: the JSON "coupon_id" goes into
                                // receive_id_a, which becomes receive_coupon_id, while
                                // "receive_id" goes into receive_shop_a, which becomes receive_id.
                                receive_id_a.add(myjobject.getString("coupon_id")) ;
                                receive_shop_a.add(myjobject.getString("receive_id")) ;
                                receive_title_a.add(myjobject.getString("title")) ;
                                coupon_a.add(myjobject.getString("coupon")) ;
                                receive_shopname_a.add(myjobject.getString("shopname")) ;
                                receive_url_a.add(myjobject.getString("url")) ;
                                count_taken++;
                            }
                            receive_coupon_id = receive_id_a.toArray(new String[receive_id_a.size()]);
                            receive_id = receive_shop_a.toArray(new String[receive_shop_a.size()]);
                            receive_title = receive_title_a.toArray(new String[receive_title_a.size()]);
                            receive_coupon = coupon_a.toArray(new String[coupon_a.size()]);
                            receive_shopname = receive_shopname_a.toArray(new String[receive_shopname_a.size()]);
                            receive_url = receive_url_a.toArray(new String[receive_url_a.size()]);
                            getreceive = true;
                        } catch (Exception ez){
                            getreceive = false;
                        }
                    }  else{
                        // A non-zero ERR clears both flags, so showcoupon builds no rows but still
                        // writes the tab labels from the counters.
                        getcoupon = false;
                        getreceive = false;
                    }
                }
            } catch(Exception ez){
            }

            // onPostExecute reads the fields filled above, not this returned string.
            return  result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {

                if (MycouponActivity.active)
                    showcoupon(mactivity);
            } catch (Exception e){

            }
        }
    }

    /* 領取好康並顯示 */
    class getcoupon extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;
        /**
         * The context is captured on the UI thread in onPreExecute and is later used to start the
         * code screen.
         */
        private Context context = null;

        @Override
        protected void onPreExecute() {
            context = rootView.getContext();
        }
        /**
         * Posts the user key, the user id, the selected coupon id from var_id as "cp", and the
         * check key to the claim endpoint. When ERR is 0, it copies the RES fields into the var_
         * fields and schedules the UI work. Any failure, including a non-JSON reply, ends silently
         * with no visible change.
         */
        @Override
        protected String doInBackground(String... params) {
            String result = null;

            List<NameValuePair> transfer_data = new ArrayList<NameValuePair>(1);
            try {
                transfer_data.add(new BasicNameValuePair("c", ezFunction.getUserData(mactivity).getString("EZuseKey")));
                transfer_data.add(new BasicNameValuePair("u",ezFunction.getUserData(mactivity).getString("userid")));
                transfer_data.add(new BasicNameValuePair("cp", var_id));
            } catch (Exception e) {

            }
            try {
                String check_key = md5encode.getMD5(ezFunction.getUserData(mactivity).getString("EZuseKey") + ":CHECK_SALT:" + ezFunction.getUserData(mactivity).getString("userid"));
                transfer_data.add(new BasicNameValuePair("ck", check_key));

            } catch (Exception e) {

            }
            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://api.coupon-deals.example/" + "ezapp/ezapp_coupon_get.php");
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if (transfer_data != null) {
                    httppost.setEntity(new UrlEncodedFormEntity(transfer_data, HTTP.UTF_8));
                }

                HttpClient httpclient2 = new DefaultHttpClient();
                try {
                    HttpResponse response = httpclient2.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    result = EntityUtils.toString(entity);
                    httpclient2.getConnectionManager().shutdown();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {

            }

            try {


                if (isJson(result)) {
                    JSONObject jsonobject = new JSONObject(result);
                    int error = Integer.parseInt(jsonobject.getString("ERR"));
                    if (error == 0) {
                        // The var_ fields are assigned before the Runnable is posted, so the
                        // Runnable reads the claimed coupon's values. Another click before it runs
                        // would overwrite them.
                        JSONObject msg = new JSONObject(jsonobject.getString("RES"));
                        String msg_coupon = msg.getString("coupon");
                        String msg_url = msg.getString("url");
                        String msg_title = msg.getString("title");
                        String msg_content = msg.getString("content");
                        String msg_shopname = msg.getString("shopname");
                        var_title = msg_title;
                        var_url = msg_url;
                        var_content = msg_content;
                        var_shopname = msg_shopname;
                        var_coupon = msg_coupon;
                        // A new fragment replaces this one in container_mylist so the lists reload
                        // with the claimed status, and then the code screen opens, on the UI thread.
                        mactivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mactivity.getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.container_mylist, MycouponView.newInstance()).commit();
                                // Unlike the claimed-row listener, this intent includes the coupon
                                // content.
                                Intent intent = new Intent(context,getCoupon.class);
                                intent.putExtra("shopname",var_shopname);
                                intent.putExtra("coupon",var_coupon);
                                intent.putExtra("title",var_title);
                                intent.putExtra("linkurl",var_url);
                                intent.putExtra("content",var_content);
                                ezFunction.sendPageEvent(mactivity,"coupon","btn_receive_success",var_title,null);
                                context.startActivity(intent);
                            }
                        });
                    }
                }
            } catch (Exception ez) {
            }

            // The task always returns null, because every UI effect is delivered through
            // runOnUiThread from inside doInBackground.
            return null;
        }
    }

    /* 刪除好康 */
    class delcoupon extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        @Override
        protected void onPreExecute() {
        }
        /**
         * Posts the user key, the user id, var_id as "id" and the check key to the delete
         * endpoint. The reply is read into result but never parsed, the task returns null, and no
         * list or counter in the fragment changes.
         */
        @Override
        protected String doInBackground(String... params) {
            String result = null;
            List<NameValuePair> transfer_data = new ArrayList<NameValuePair>(1);
            try {
                transfer_data.add(new BasicNameValuePair("c", ezFunction.getUserData(mactivity).getString("EZuseKey")));
                transfer_data.add(new BasicNameValuePair("u", ezFunction.getUserData(mactivity).getString("userid")));
                transfer_data.add(new BasicNameValuePair("id", var_id));
            } catch (Exception e) {

            }

            try {
                String check_key = md5encode.getMD5(ezFunction.getUserData(mactivity).getString("EZuseKey") + ":CHECK_SALT:" + ezFunction.getUserData(mactivity).getString("userid"));
                transfer_data.add(new BasicNameValuePair("ck", check_key));

            } catch (Exception e) {

            }

            try {
                DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://api.coupon-deals.example/" + "ezapp/ezapp_coupon_delete.php");
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if (transfer_data != null) {
                    httppost.setEntity(new UrlEncodedFormEntity(transfer_data, HTTP.UTF_8));
                }

                HttpClient httpclient2 = new DefaultHttpClient();
                try {
                    HttpResponse response = httpclient2.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    result = EntityUtils.toString(entity);
                    httpclient2.getConnectionManager().shutdown();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {

            }

            return null;
        }
    }
}
