/*
 * Builds the scrollable list of seller offers for one product from the hosting ProductList
 * activity's seller JSON, and drives a floating label that compares the price of the row in view
 * with a reference price. onCreateView reads the activity's data object and inflates a separator
 * plus one cell per seller, choosing one of two cell layouts by merchant id. It records each row's
 * height offset and price, then registers touch, scroll-stopped and scroll-changed listeners on
 * the CustomScrollView, which share the heightData, pricetData, all_sum, pchomePrice and isTouch
 * fields filled during the build. Clicking a cell logs tracking events and hands the row's data to
 * EZDetectChrome.detectWeb. The activity reference is set in onAttach and cleared in onDetach, and
 * the scroll-changed listener is removed in onDestroyView.
 */
package ez.ezprice2.productpage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZDetectChrome;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.firebase.TrackFlowStack;
import ez.ezprice2.other.CustomScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListAll extends Fragment {
    /**
     * The "data" object of the activity's seller JSON. Each seller sits under a key "k" plus its
     * index ("k0", "k1", ...), and most of its fields are arrays whose first element is the one
     * read. It is filled in onCreateView only when allCount is above zero.
     */
    private JSONObject jObject_sellers;
    /**
     * Hosting activity, cast to ProductList. onAttach assigns the attached activity here and
     * onDetach sets it back to null, so code that uses it must run while the fragment is attached.
     */
    ProductList getActivity = (ProductList) getActivity();
    public int status = 10;
    /**
     * Floating comparison label (R.id.all_flag). The scroll-stopped listener fades it out, and the
     * scroll-changed listener looks up the same view again to show or hide it and move it.
     */
    public LinearLayout flag;
    private View rootView;
    /**
     * Per-row vertical offsets, 135 times the row index, paired by index with pricetData. Divided
     * by all_sum, they give the scroll fraction at which each row's price takes over the label.
     */
    private JSONArray heightData;
    /**
     * Per-row price strings with commas removed, so "1,299" is stored as "1299" and can be passed
     * to Float.parseFloat.
     */
    private JSONArray pricetData;
    /**
     * Set to true on the first touch of the scroll view and never reset in this class. Until then
     * the label stays hidden and is not repositioned.
     */
    Boolean isTouch;
    /**
     * Sum of the 135-unit row heights, so 135 times the number of rows built. It is the
     * denominator for the thresholds in heightData.
     */
    float all_sum;
    /**
     * Reference price for the label. "0" means no row with merchant id "12" was found, which keeps
     * the label hidden and stops the fade-out from running.
     */
    String pchomePrice;
    private String TAG;
    /**
     * Created anew in each onCreateView. detectChrome runs once with the activity before the rows
     * are built, and the cell click handlers later call detectWeb on the same instance.
     */
    private EZDetectChrome ezDetectChrome;
    /**
     * Kept so onDestroyView can unregister the exact listener object added in onCreateView.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        TAG = "ProductListAll";

        ezDetectChrome = new EZDetectChrome();
        ezDetectChrome.detectChrome(getActivity);

        // Seller data is read only when the activity reports at least one seller. A failed lookup
        // is printed and leaves jObject_sellers unchanged.
        try {
            if(getActivity.allCount > 0){
                jObject_sellers = getActivity.jObject_sellers.getJSONObject("data");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Inflated without attaching, since the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_productlist_all, container,
                false);
        final LinearLayout llayout_listview = (LinearLayout) rootView.findViewById(R.id.fragment_productlist_all_content_view);

        // With no sellers, a full-size empty-state panel is added over the content area, and the
        // row loop below runs zero times.
        if(getActivity.allCount == 0){
            RelativeLayout fragment_all_content_view = (RelativeLayout) rootView.findViewById(R.id.all_content_view);
            View panelView = inflater.inflate(R.layout.view_productlist_nodata, container, false);
            panelView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fragment_all_content_view.addView(panelView);
        }

        // Every per-build field is reset here, so a retained instance that recreates its view does
        // not mix offsets, prices or the reference price from an earlier view.
        flag = (LinearLayout) rootView.findViewById(R.id.all_flag);
        isTouch = false;
        heightData = new JSONArray();
        pricetData = new JSONArray();
        all_sum = 0;
        pchomePrice = "0";
        // Each seller produces two children in order: a separator when i is 0, then its cell when
        // i is 1. The list therefore alternates separator, cell, separator, cell.
        for(int all = 0; all < getActivity.allCount; all++ ) {
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    View linearLayouth = inflater.inflate(R.layout.productlist_cell_separat, null);
                    llayout_listview.addView(linearLayouth);
                } else {
                    //取得el數值
                    int el = 135*all;
                    // all_sum grows before any JSON read, so it counts every row even when the
                    // lookups below throw. heightData and pricetData are written at index all,
                    // which keeps them aligned with the row index.
                    try {
                        all_sum += 135;
                        heightData.put(all, el);
                        pricetData.put(all, jObject_sellers.getJSONObject("k" + all).getJSONArray("price").getString(0).replace(",", ""));
                        // The first row whose merchant id is "12" supplies the reference price,
                        // and later matches are ignored because pchomePrice is no longer "0".
                        // Example: rows with merchant ids 5, 12, 12 and prices "980", "1,050",
                        // "1,020" set it to "1050".
                        if(jObject_sellers.getJSONObject("k" + all).getJSONArray("merchant_id").getString(0).equals("12") && pchomePrice.equals("0")){
                            pchomePrice = jObject_sellers.getJSONObject("k" + all).getJSONArray("price").getString(0).replace(",", "");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any JSONException in this block, such as a seller missing "merchant_id",
                    // drops the cell but leaves in place the separator already added for this row.
                    try {
                        final TextView productlist_linearLayout_tab1_left_textview;
                        final TextView productlist_linearLayout_tab1_shop_textview;
                        final TextView productlist_linearLayout_tab1_right_textview;

                        final LinearLayout produclist_linearlayout_tab1_pay_linearlayout;
                        final LinearLayout produclist_linearlayout_tab1_other_linearlayout;

                        final TextView productlist_linearLayout_tab1_fail_textview;
                        final ImageView productlist_linearLayout_tab1_fail_imageview;

                        // Merchant ids "1", "15", "28" and "140" get the productlist_shop_cell
                        // layout, which also shows the store name. Every other id gets
                        // productlist_mall_cell, which has a fallback display for a failed image
                        // load.
                        if (jObject_sellers.getJSONObject("k" + all).getJSONArray("merchant_id").getString(0).equals("1")
                                || jObject_sellers.getJSONObject("k" + all).getJSONArray("merchant_id").getString(0).equals("15")
                                ||jObject_sellers.getJSONObject("k" + all).getJSONArray("merchant_id").getString(0).equals("28")
                                || jObject_sellers.getJSONObject("k" + all).getJSONArray("merchant_id").getString(0).equals("140") ) {
                            ///==============收到商品層的layout====================
                            View linearlayout = inflater.inflate(R.layout.productlist_shop_cell, null);
                            //產生對應inflate裡的物件
                            productlist_linearLayout_tab1_left_textview = (TextView) linearlayout.findViewById(R.id.productlist_shop_cell_price);
                            productlist_linearLayout_tab1_shop_textview = (TextView) linearlayout.findViewById(R.id.productlist_shop_cell_shop_name);
                            productlist_linearLayout_tab1_right_textview = (TextView) linearlayout.findViewById(R.id.productlist_shop_cell_prodcct_name);
                            final ImageView productlist_linearLayout_tab1_shop_imageview = (ImageView) linearlayout.findViewById(R.id.productlist_shop_cell_shop_imageview);
                            produclist_linearlayout_tab1_other_linearlayout = (LinearLayout) linearlayout.findViewById(R.id.productlist_shop_cell_other_view);
                            produclist_linearlayout_tab1_pay_linearlayout = (LinearLayout) linearlayout.findViewById(R.id.productlist_shop_cell_pay_view);

                            // Only the first row, index 0, gets a bold price.
                            if (all == 0) {
                                productlist_linearLayout_tab1_left_textview.setTypeface(Typeface.DEFAULT_BOLD);
                            }

                            try {
                                // A store value that reads as the text "null" is shown as an empty
                                // name rather than the word itself.
                                if(jObject_sellers.getJSONObject("k" + all).getString("store").equals("null")) {
                                    productlist_linearLayout_tab1_shop_textview.setText("");
                                }else{
                                    productlist_linearLayout_tab1_shop_textview.setText(jObject_sellers.getJSONObject("k" + all).getString("store"));
                                }
                                // Row data is stored as view tags keyed by resource ids, so the
                                // click listener reads it from the clicked view. The price tag has
                                // its commas stripped, while the price shown below keeps the JSON
                                // formatting.
                                linearlayout.setTag(R.id.tag_pid, jObject_sellers.getJSONObject("k" + all).getJSONArray("pid").getString(0));
                                linearlayout.setTag(R.id.tag_snum, jObject_sellers.getJSONObject("k" + all).getJSONArray("snum").getString(0));
                                linearlayout.setTag(R.id.tag_pname, jObject_sellers.getJSONObject("k" + all).getJSONArray("pname").getString(0));
                                linearlayout.setTag(R.id.tag_price, jObject_sellers.getJSONObject("k" + all).getJSONArray("price").getString(0).replace(",", ""));
                                linearlayout.setTag(R.id.tag_merchant, jObject_sellers.getJSONObject("k" + all).getString("merchant"));
                                linearlayout.setTag(R.id.tag_merchant_id, jObject_sellers.getJSONObject("k" + all).getJSONArray("merchant_id").getString(0));
                                linearlayout.setTag(R.id.tag_image, jObject_sellers.getJSONObject("k" + all).getString("image"));
                                linearlayout.setTag(R.id.tag_url, jObject_sellers.getJSONObject("k" + all).getJSONArray("url").getString(0));
                                linearlayout.setTag(R.id.tag_og_url, jObject_sellers.getJSONObject("k" + all).getJSONArray("originalUrl").getString(0));

                                // The shown price is "$" plus the first price string as given,
                                // commas included.
                                productlist_linearLayout_tab1_left_textview.setText("$" + jObject_sellers.getJSONObject("k" + all).getJSONArray("price").getString(0));
                                productlist_linearLayout_tab1_right_textview.setText(jObject_sellers.getJSONObject("k" + all).getJSONArray("pname").getString(0));

                                // Loads the row image into the cell with no loading listener,
                                // unlike the other layout, so nothing here reacts to a failed
                                // load.
                                ImageLoader.getInstance().displayImage(jObject_sellers.getJSONObject("k" + all).getString("image") + "?t=555", productlist_linearLayout_tab1_shop_imageview);

                                //*****************************時間********************************
                                if(!jObject_sellers.getJSONObject("k" + all).getJSONObject("offer").getJSONObject("data").getString("time").equals("null")) {
                                    View time_layout = inflater.inflate(R.layout.productlist_mall_cell_time, null);
                                    TextView product_time = (TextView) time_layout.findViewById(R.id.productlist_mall_cell_time_textview);
                                    product_time.setText(jObject_sellers.getJSONObject("k" + all).getJSONObject("offer").getJSONObject("data").getString("time"));
                                    produclist_linearlayout_tab1_other_linearlayout.addView(time_layout);
                                }
                                //***************以上為時間*************************

                                //*****************************費用********************************
                                if(!jObject_sellers.getJSONObject("k" + all).getJSONObject("offer").getJSONObject("data").getString("fee").equals("null")) {
                                    View fee_layout = inflater.inflate(R.layout.productlist_mall_cell_cost, null);
                                    TextView product_fee = (TextView) fee_layout.findViewById(R.id.productlist_mall_cell_cost_textview);
                                    product_fee.setText(jObject_sellers.getJSONObject("k" + all).getJSONObject("offer").getJSONObject("data").getString("fee"));
                                    produclist_linearlayout_tab1_other_linearlayout.addView(fee_layout);
                                }
                                //***************以上為費用*************************

                                for (int p = 0; p < jObject_sellers.getJSONObject("k" + all).getJSONObject("offer").getJSONObject("data").getJSONArray("payment").length(); p++) {
                                    String payment_text = jObject_sellers.getJSONObject("k" + all).getJSONObject("offer").getJSONObject("data").getJSONArray("payment").getString(p);
                                    // A new ImageView is created for every payment code, but it is
                                    // added to the pay row only for the four recognised codes.
                                    ImageView frist_shop_payment_img = new ImageView(getActivity());
                                    if (payment_text.equals("1")) {
                                        LinearLayout.LayoutParams atm_layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.dp_23), (int) getResources().getDimension(R.dimen.dp_16));
                                        atm_layoutParams.setMargins(5, 0, 5, 0);
                                        atm_layoutParams.gravity = Gravity.CENTER_VERTICAL;
                                        frist_shop_payment_img.setImageResource(R.drawable.atm);
                                        frist_shop_payment_img.setLayoutParams(atm_layoutParams);
                                        produclist_linearlayout_tab1_pay_linearlayout.addView(frist_shop_payment_img);
                                    } else if (payment_text.equals("3")) {
                                        LinearLayout.LayoutParams atm_layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.dp_23), (int) getResources().getDimension(R.dimen.dp_16));
                                        atm_layoutParams.setMargins(5, 0, 5, 0);
                                        atm_layoutParams.gravity = Gravity.CENTER_VERTICAL;
                                        frist_shop_payment_img.setImageResource(R.drawable.creditcard);
                                        frist_shop_payment_img.setLayoutParams(atm_layoutParams);
                                        produclist_linearlayout_tab1_pay_linearlayout.addView(frist_shop_payment_img);
                                    } else if (payment_text.equals("7")) {
                                        LinearLayout.LayoutParams atm_layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.dp_17), (int) getResources().getDimension(R.dimen.dp_16));
                                        atm_layoutParams.setMargins(5, 0, 5, 0);
                                        atm_layoutParams.gravity = Gravity.CENTER_VERTICAL;
                                        frist_shop_payment_img.setImageResource(R.drawable.icon711);
                                        frist_shop_payment_img.setLayoutParams(atm_layoutParams);
                                        produclist_linearlayout_tab1_pay_linearlayout.addView(frist_shop_payment_img);
                                    } else if (payment_text.equals("8")) {
                                        LinearLayout.LayoutParams atm_layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.dp_17), (int) getResources().getDimension(R.dimen.dp_16));
                                        atm_layoutParams.setMargins(5, 0, 5, 0);
                                        atm_layoutParams.gravity = Gravity.CENTER_VERTICAL;
                                        frist_shop_payment_img.setImageResource(R.drawable.familymart);
                                        frist_shop_payment_img.setLayoutParams(atm_layoutParams);
                                        produclist_linearlayout_tab1_pay_linearlayout.addView(frist_shop_payment_img);
                                    }
                                }

                            }catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Each click logs the link-out twice, once on a background thread
                            // through TrackFlowStack and once through EZFunction.sendPageEvent. It
                            // then builds the event payload from the clicked view's tags and
                            // passes it to detectWeb.
                            linearlayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tags are read into final strings on the UI thread before
                                    // the tracking thread starts, so that thread does not read the
                                    // view.
                                    final String mid = ""+v.getTag(R.id.tag_merchant_id);
                                    final String ezpdid = ""+v.getTag(R.id.tag_pid);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The tracking entry carries the merchant id as "sid"
                                            // and the product id as "pid", pushed under the
                                            // ordinal of linkout_from_pd_inner.
                                            TrackFlowStack trackFlowStack = new TrackFlowStack(getActivity, false);
                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("sid", mid);
                                                jsonObject.put("pid", ezpdid);
                                            }catch (JSONException e){}
                                            trackFlowStack.pushAllStack(TrackFlowStack.FLOW.linkout_from_pd_inner.ordinal(), jsonObject);
                                        }
                                    }).start();

                                    EZFunction ezFunction = new EZFunction();
                                    // This layout reports its link-out under "productdetail",
                                    // while the other layout uses "fromall".
                                    ezFunction.sendPageEvent(getActivity, "productdetail", "linkout", ""+v.getTag(R.id.tag_merchant_id),null);
                                    JSONObject eventJSON = new JSONObject();
                                    try {

                                        eventJSON.put("ezpdid", ""+v.getTag(R.id.tag_pid));
                                        eventJSON.put("snum", ""+v.getTag(R.id.tag_snum));
                                        eventJSON.put("pname", ""+v.getTag(R.id.tag_pname));
                                        eventJSON.put("price", ""+v.getTag(R.id.tag_price));
                                        eventJSON.put("shopname", ""+v.getTag(R.id.tag_merchant));
                                        // The image URL comes from the activity's getImage field,
                                        // not from this row's image tag.
                                        eventJSON.put("imageUrl", getActivity.getImage);
                                        eventJSON.put("url", ""+v.getTag(R.id.tag_url));
                                        eventJSON.put("og_url", ""+v.getTag(R.id.tag_og_url));
                                        eventJSON.put("mid", ""+v.getTag(R.id.tag_merchant_id));
                                        eventJSON.put("ismylist", "no");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // getActivity() here is the fragment method, while the
                                    // tracking calls above use the field of the same name. The
                                    // payload is sent with EZConfig.LinkoutPageCode, and ismylist
                                    // is "no" in both layouts.
                                    ezDetectChrome.detectWeb(getActivity(),eventJSON,EZConfig.LinkoutPageCode);
                                }
                            });
                            // The cell is added even if the inner try stopped early, so a partly
                            // filled row can appear in the list.
                            llayout_listview.addView(linearlayout);

                        }else {
                            ///==============收到商品層的layout====================
                            View linearlayout = inflater.inflate(R.layout.productlist_mall_cell, null);
                            // Same fields as the shop layout without the store name, plus a text
                            // view and an image view that are filled only when the row image fails
                            // to load.
                            productlist_linearLayout_tab1_left_textview = (TextView) linearlayout.findViewById(R.id.productlist_mall_cell_price);
                            productlist_linearLayout_tab1_right_textview = (TextView) linearlayout.findViewById(R.id.productlist_mall_cell_prodcct_name);
                            final ImageView productlist_linearLayout_tab1_shop_imageview = (ImageView) linearlayout.findViewById(R.id.productlist_mall_cell_shop_imageview);
                            produclist_linearlayout_tab1_other_linearlayout = (LinearLayout) linearlayout.findViewById(R.id.productlist_mall_cell_other_view);
                            produclist_linearlayout_tab1_pay_linearlayout = (LinearLayout) linearlayout.findViewById(R.id.productlist_mall_cell_pay_view);
                            productlist_linearLayout_tab1_fail_textview = (TextView) linearlayout.findViewById(R.id.productlist_mall_cell_fail_textview);
                            productlist_linearLayout_tab1_fail_imageview = (ImageView) linearlayout.findViewById(R.id.productlist_mall_cell_fail_image);

                            if (all == 0) {
                                productlist_linearLayout_tab1_left_textview.setTypeface(Typeface.DEFAULT_BOLD);
                            }

                            // These are the same tags as in the shop layout. Here the tags, texts,
                            // image, time, fee and payment steps all share one try, so an error in
                            // any of them stops the rest of this row's filling.
                            try {
                                linearlayout.setTag(R.id.tag_pid, jObject_sellers.getJSONObject("k" + all).getJSONArray("pid").getString(0));
                                linearlayout.setTag(R.id.tag_snum, jObject_sellers.getJSONObject("k" + all).getJSONArray("snum").getString(0));
                                linearlayout.setTag(R.id.tag_pname, jObject_sellers.getJSONObject("k" + all).getJSONArray("pname").getString(0));
                                linearlayout.setTag(R.id.tag_price, jObject_sellers.getJSONObject("k" + all).getJSONArray("price").getString(0).replace(",", ""));
                                linearlayout.setTag(R.id.tag_merchant, jObject_sellers.getJSONObject("k" + all).getString("merchant"));
                                linearlayout.setTag(R.id.tag_merchant_id, jObject_sellers.getJSONObject("k" + all).getJSONArray("merchant_id").getString(0));
                                linearlayout.setTag(R.id.tag_image, jObject_sellers.getJSONObject("k" + all).getString("image"));
                                linearlayout.setTag(R.id.tag_url, jObject_sellers.getJSONObject("k" + all).getJSONArray("url").getString(0));
                                linearlayout.setTag(R.id.tag_og_url, jObject_sellers.getJSONObject("k" + all).getJSONArray("originalUrl").getString(0));
                                productlist_linearLayout_tab1_left_textview.setText("$" + jObject_sellers.getJSONObject("k" + all).getJSONArray("price").getString(0));
                                productlist_linearLayout_tab1_right_textview.setText(jObject_sellers.getJSONObject("k" + all).getJSONArray("pname").getString(0));
                                // The merchant name is also tagged on the image view itself,
                                // because the failure callback reads it from the view it is
                                // handed.
                                productlist_linearLayout_tab1_shop_imageview.setTag(R.id.tag_merchant, jObject_sellers.getJSONObject("k" + all).getString("merchant"));

                                // 讀取並顯示線上圖片
                                ImageLoader.getInstance().displayImage(jObject_sellers.getJSONObject("k" + all).getString("image") + "?t=555", productlist_linearLayout_tab1_shop_imageview,new ImageLoadingListener() {

                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                    }

                                    // On a failed load, the image area turns gray and shows the
                                    // merchant name next to the house drawable. The started,
                                    // complete and cancelled callbacks do nothing.
                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                                                FailReason failReason) {
                                        /*
                                         * 下載失敗訊息
                                         */
                                        productlist_linearLayout_tab1_shop_imageview.setBackgroundResource(R.color.ezgray226);
                                        // The text is read from the view passed in, which is the
                                        // image view tagged with the merchant name above.
                                        productlist_linearLayout_tab1_fail_textview.setText(view.getTag(R.id.tag_merchant).toString());
                                        productlist_linearLayout_tab1_fail_imageview.setImageResource(R.drawable.house);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {
                                    }
                                });

                            //*****************************時間********************************
                            if(!jObject_sellers.getJSONObject("k" + all).getJSONObject("offer").getJSONObject("data").getString("time").equals("null")) {
                                View time_layout = inflater.inflate(R.layout.productlist_mall_cell_time, null);
                                TextView product_time = (TextView) time_layout.findViewById(R.id.productlist_mall_cell_time_textview);
                                product_time.setText(jObject_sellers.getJSONObject("k" + all).getJSONObject("offer").getJSONObject("data").getString("time"));
                                produclist_linearlayout_tab1_other_linearlayout.addView(time_layout);
                            }
                            //***************以上為時間*************************

                            //*****************************費用********************************
                            if(!jObject_sellers.getJSONObject("k" + all).getJSONObject("offer").getJSONObject("data").getString("fee").equals("null")) {
                                View fee_layout = inflater.inflate(R.layout.productlist_mall_cell_cost, null);
                                TextView product_fee = (TextView) fee_layout.findViewById(R.id.productlist_mall_cell_cost_textview);
                                product_fee.setText(jObject_sellers.getJSONObject("k" + all).getJSONObject("offer").getJSONObject("data").getString("fee"));
                                produclist_linearlayout_tab1_other_linearlayout.addView(fee_layout);
                            }
                            //***************以上為費用*************************

                            for (int p = 0; p < jObject_sellers.getJSONObject("k" + all).getJSONObject("offer").getJSONObject("data").getJSONArray("payment").length(); p++) {
                                // Same payment-code mapping and icon sizes as in the shop layout.
                                String payment_text = jObject_sellers.getJSONObject("k" + all).getJSONObject("offer").getJSONObject("data").getJSONArray("payment").getString(p);
                                ImageView frist_shop_payment_img = new ImageView(getActivity());
                                if (payment_text.equals("1")) {
                                    LinearLayout.LayoutParams atm_layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.dp_23), (int) getResources().getDimension(R.dimen.dp_16));
                                    atm_layoutParams.setMargins(5, 0, 5, 0);
                                    atm_layoutParams.gravity = Gravity.CENTER_VERTICAL;
                                    frist_shop_payment_img.setImageResource(R.drawable.atm);
                                    frist_shop_payment_img.setLayoutParams(atm_layoutParams);
                                    produclist_linearlayout_tab1_pay_linearlayout.addView(frist_shop_payment_img);
                                } else if (payment_text.equals("3")) {

                                    LinearLayout.LayoutParams creditcard_layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.dp_23), (int) getResources().getDimension(R.dimen.dp_16));
                                    creditcard_layoutParams.setMargins(5, 0, 5, 0);
                                    creditcard_layoutParams.gravity = Gravity.CENTER_VERTICAL;
                                    frist_shop_payment_img.setImageResource(R.drawable.creditcard);
                                    frist_shop_payment_img.setLayoutParams(creditcard_layoutParams);
                                    produclist_linearlayout_tab1_pay_linearlayout.addView(frist_shop_payment_img);
                                } else if (payment_text.equals("7")) {
                                    LinearLayout.LayoutParams icon711_layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.dp_17), (int) getResources().getDimension(R.dimen.dp_16));
                                    icon711_layoutParams.setMargins(5, 0, 5, 0);
                                    icon711_layoutParams.gravity = Gravity.CENTER_VERTICAL;
                                    frist_shop_payment_img.setImageResource(R.drawable.icon711);
                                    frist_shop_payment_img.setLayoutParams(icon711_layoutParams);
                                    produclist_linearlayout_tab1_pay_linearlayout.addView(frist_shop_payment_img);
                                } else if (payment_text.equals("8")) {
                                    LinearLayout.LayoutParams icon711_layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.dp_17), (int) getResources().getDimension(R.dimen.dp_16));
                                    icon711_layoutParams.setMargins(5, 0, 5, 0);
                                    icon711_layoutParams.gravity = Gravity.CENTER_VERTICAL;
                                    frist_shop_payment_img.setImageResource(R.drawable.familymart);
                                    frist_shop_payment_img.setLayoutParams(icon711_layoutParams);
                                    produclist_linearlayout_tab1_pay_linearlayout.addView(frist_shop_payment_img);
                                }
                            }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            linearlayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final String mid = ""+v.getTag(R.id.tag_merchant_id);
                                    final String ezpdid = ""+v.getTag(R.id.tag_pid);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            TrackFlowStack trackFlowStack = new TrackFlowStack(getActivity, false);
                                            JSONObject jsonObject = new JSONObject();
                                            try {
                                                jsonObject.put("sid", mid);
                                                jsonObject.put("pid", ezpdid);
                                            }catch (JSONException e){}
                                            trackFlowStack.pushAllStack(TrackFlowStack.FLOW.linkout_from_pd_inner.ordinal(), jsonObject);
                                        }
                                    }).start();

                                    EZFunction ezFunction = new EZFunction();
                                    // This handler differs from the shop layout's only in the
                                    // "fromall" page label.
                                    ezFunction.sendPageEvent(getActivity, "fromall", "linkout", ""+v.getTag(R.id.tag_merchant_id),null);

                                    JSONObject eventJSON = new JSONObject();
                                    try {

                                        eventJSON.put("ezpdid", ""+v.getTag(R.id.tag_pid));
                                        eventJSON.put("snum", ""+v.getTag(R.id.tag_snum));
                                        eventJSON.put("pname", ""+v.getTag(R.id.tag_pname));
                                        eventJSON.put("price", ""+v.getTag(R.id.tag_price));
                                        eventJSON.put("shopname", ""+v.getTag(R.id.tag_merchant));
                                        eventJSON.put("imageUrl", getActivity.getImage);
                                        eventJSON.put("url", ""+v.getTag(R.id.tag_url));
                                        eventJSON.put("og_url", ""+v.getTag(R.id.tag_og_url));
                                        eventJSON.put("mid", ""+v.getTag(R.id.tag_merchant_id));
                                        eventJSON.put("ismylist", "no");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    ezDetectChrome.detectWeb(getActivity(),eventJSON,EZConfig.LinkoutPageCode);
                                }
                            });
                            llayout_listview.addView(linearlayout);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

         /*=======================捲軸======================*/
        final CustomScrollView scrollView = (CustomScrollView) rootView.findViewById(R.id.fragment_productlist_all_content_scroll_view);

        // Marks that the user has touched the list, and on finger lift calls startScrollerTask.
        // Returning false lets the scroll view still handle the event and scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isTouch = true;
                if(event.getAction() == MotionEvent.ACTION_UP){
                    scrollView.startScrollerTask();
                }
                return false;
            }
        });

        // 捲動停止後淡出比價標籤
        scrollView.setOnScrollStoppedListener(new CustomScrollView.OnScrollStoppedListener() {

            // When scrolling stops, the label fades from opaque to transparent over 200 ms. This
            // happens only if its alpha property is 1, a reference price exists and the content is
            // taller than the viewport. Fill-after keeps it transparent until the scroll-changed
            // listener sets a new animation.
            @Override
            public void onScrollStopped() {

                //scrollview 的高度
                float overAllHeights = scrollView.getChildAt(0).getHeight();
                //手机( scrollview)的高度
                float ScrollViewHeights = scrollView.getHeight();

                // getAlpha returns a float, so the int cast gives 1 only for full opacity; 0.5
                // becomes 0.
                int flag_alpha = (int) flag.getAlpha();
                if(flag_alpha == 1 && !pchomePrice.equals("0") && (overAllHeights > ScrollViewHeights)){
                    AlphaAnimation MyAnimation =new AlphaAnimation(1.0f, 0.0f);//透明度由1至0
                    MyAnimation.setDuration(200);//持續時間：0.2秒
                    MyAnimation.setFillAfter(true); //動畫結束後不返回原狀

                    MyAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    flag.startAnimation(MyAnimation);

                }

            }
        });

        // On every scroll change, the label is shown or hidden and its text is set from the row at
        // the current scroll fraction. It is also moved down the viewport in proportion to that
        // fraction.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(){
                //scrollview的滚动距离
                int getScrollY = scrollView.getScrollY();
                int getScrollX = scrollView.getScrollX();
                //scrollview 的高度
                float overAllHeights = scrollView.getChildAt(0).getHeight();

                //手机( scrollview)的高度
                float ScrollViewHeights = scrollView.getHeight();

                //滑動漂浮廣告的值
                float scroll_el = (float) getScrollY/(overAllHeights - ScrollViewHeights);
                //更新比價標籤拉bar
                final LinearLayout pchomeLayout = (LinearLayout) rootView.findViewById(R.id.all_flag);
                // pchomeLayout is the same view as the flag field, found again by id on each
                // scroll.
                final TextView pchomeText = (TextView) rootView.findViewById(R.id.all_flag_pchome_textview);
                final TextView rankText = (TextView) rootView.findViewById(R.id.all_flag_rank_textview);

                // An animation holding alpha at 1 with fill-after shows the label, which also
                // replaces the fade from the scroll-stopped listener; one holding 0 hides it. The
                // label is shown only after a touch, with a reference price, and when the content
                // is taller than the viewport.
                if((!pchomePrice.equals("0")) && isTouch && (overAllHeights > ScrollViewHeights)){
                    AlphaAnimation MyAnimation =new AlphaAnimation(1.0f, 1.0f);//透明度維持1
                    MyAnimation.setFillAfter(true); //動畫結束後不返回原狀
                    pchomeLayout.setAnimation(MyAnimation);
                }else{
                    AlphaAnimation MyAnimation = new AlphaAnimation(0.0f, 0.0f);
                    MyAnimation.setFillAfter(true);
                    pchomeLayout.setAnimation(MyAnimation);
                }
                // Keeps the label drawn above the sibling content it overlaps.
                pchomeLayout.bringToFront();

                //scrollview在螢幕內的座標
                Rect scroll_bounds = new Rect();
                scrollView.getHitRect(scroll_bounds);

                // Screen density converts the 19 dp offsets used below into pixels.
                float pixel_scale = getActivity.getResources().getDisplayMetrics().density;

                // scroll_el is the scroll offset as a fraction of the scrollable range (content
                // height minus viewport height): 0 at the top and 1 at the bottom. Each row whose
                // threshold heightData[s]/all_sum, which equals s divided by the row count, is
                // below that fraction rewrites the label, so the last such row wins. Example: 4
                // rows give thresholds 0, 0.25, 0.5 and 0.75, and scroll_el 0.6 shows row 2's
                // price. At exactly 0 no row passes, and the label keeps its previous text.
                for(int s=0; s<heightData.length(); s++){
                    try {
                        if (scroll_el > ((heightData.getInt(s)) / all_sum)) {
                            // Both prices are parsed again for every qualifying row. A missing or
                            // unparsable price is printed and that row is skipped, which leaves
                            // the text set by the previous row.
                            float c_price = Float.parseFloat(pricetData.getString(s));
                            float p_price = Float.parseFloat(pchomePrice);
                            // The spans cover all seven characters of the prefix, in white at size
                            // 11; passing true to AbsoluteSizeSpan makes that size
                            // density-independent.
                            SpannableString topLabel1 = new SpannableString("比PChome");
                            topLabel1.setSpan(new AbsoluteSizeSpan(11, true), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            topLabel1.setSpan(new ForegroundColorSpan(getResources()
                                    .getColor(R.color.ezwhite)), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            pchomeText.setText(topLabel1);
                            // The percentage is the row price relative to the reference price,
                            // minus 100, truncated toward zero by the cast. For example, 900
                            // against 1000 gives -10 and shows "省 10%", 1150 gives 15 and shows "貴
                            // 15%", and 1234.5 gives 23.45, which becomes 23.
                            Integer percent = (int) (((c_price / p_price)*100)-100);
                            // setTextSize with a bare number uses sp, the TextView default unit.
                            rankText.setTextSize(14);
                            rankText.setTextColor(getResources().getColor(R.color.ezwhite));
                            // Equal prices count as cheaper and show "省 0%" on the cheap
                            // background. Math.abs drops the sign of percent, because the word in
                            // front already gives the direction.
                            if(c_price <= p_price){
                                rankText.setText("省"+" "+Math.abs(percent)+"%");
                                pchomeLayout.setBackgroundResource(R.drawable.cheap);
                            }else{
                                rankText.setText("貴"+" "+Math.abs(percent)+"%");
                                pchomeLayout.setBackgroundResource(R.drawable.expensive);
                            }

                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                //依捲動比例移動比價標籤
                if(isTouch) {
                    // The label's top margin is scroll_el times the viewport height, raised by 19
                    // dp, then clamped between 0 and the viewport height minus 38 dp. Example: a
                    // 1000 px viewport at density 2 and scroll_el 0.5 gives 500 − 38 = 462 px. At
                    // scroll_el 0 the result is −38, clamped to 0; at scroll_el 1 it is 962,
                    // clamped to 924.
                    float blockW = -19;
                    float all_read_sum = ScrollViewHeights;
                    float pchome_sh = scroll_el * all_read_sum + blockW * pixel_scale;
                    if (pchome_sh < 0) {
                        pchome_sh = 0;
                    }
                    float c = ScrollViewHeights - (19 + 19) * pixel_scale;
                    if (pchome_sh > c) {
                        pchome_sh = c;
                    }

                    // Moving the label by its top margin works only when its layout params are
                    // margin params; otherwise setMargins changes nothing.
                    ProductListAll.setMargins(pchomeLayout, 0, (int) pchome_sh, 0, 0);
                }

            }
        });

        // Every listener above is attached before the view is returned, and each one captures
        // rootView and scrollView from this call.
        return rootView;
    }

    /**
     * Retaining the instance keeps this fragment object and its fields across activity
     * re-creation. onCreateView still rebuilds the view and resets the per-build fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }


    /**
     * Sets all four margins, in pixels, and requests a new layout, but only when the view's layout
     * params are MarginLayoutParams. Any other params leave the view unchanged.
     */
    public static void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Stores the attached activity, cast to ProductList, in the field that onCreateView and the
     * listeners use. An activity of any other type throws ClassCastException here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getActivity = (ProductList) activity;
    }

    /**
     * Clears the activity reference, so the retained fragment does not keep a detached activity
     * between attachments.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        getActivity = null;
    }

    /**
     * Removes the scroll-changed listener through rootView's tree observer before the base
     * teardown runs.
     */
    @Override
    public void onDestroyView() {
        rootView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        super.onDestroyView();
    }

    /**
     * Adds nothing to the base class's stop handling.
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
