/*
 * Lists the physical-store sellers from the hosting activity's data. Each seller, keyed "k0", "k1"
 * and so on, gets a separator and a cell with its price and logo; tapping a cell opens a store map
 * screen with that store's details. While building rows, it records each row's start offset and
 * price, plus the first price of merchant id "12" as a reference. During scrolling, a floating
 * flag moves along the frame in proportion to scroll progress. The flag is labelled with how far
 * the passed row's price is below or above the reference, and it fades out when scrolling stops.
 * The flag appears only if a reference price exists and the content is taller than the frame.
 */
package ez.ezprice2.productpage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.other.CustomScrollView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListEntity extends Fragment{

    /**
     * Parallel arrays indexed by row: heightData holds i*135 and pricetData holds the price
     * without commas.
     */
    private JSONArray heightData,pricetData;
    private View rootView;
    private JSONObject jObject_localSellers;
    private String TAG;
    private EZFunction ezFunction = new EZFunction();
    /**
     * Each row adds 135, so heightData[i]/all_sum is the fraction of the list before row i. With 4
     * rows, all_sum is 540 and row 2 starts at 270/540 = 0.5.
     */
    float all_sum;
    /**
     * Becomes true on the first touch. The flag is shown and moved only after that.
     */
    Boolean isTouch;
    /**
     * "0" means no reference price was found, which keeps the flag hidden.
     */
    String pchomePrice;

    public int status = 10;

    /**
     * Set in onAttach and cleared in onDetach. The initializer runs before the fragment is
     * attached.
     */
    ProductList getActivity = (ProductList) getActivity();
    public LinearLayout flag;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ezFunction = new EZFunction();

        getActivity();
        rootView = inflater.inflate(R.layout.fragment_productlist_entity, container, false);

        LinearLayout thisLayout = (LinearLayout) rootView.findViewById(R.id.fragment_productlist_entity_content_view);
        flag = (LinearLayout) rootView.findViewById(R.id.entity_flag);

        isTouch = false;

        heightData = new JSONArray();
        pricetData = new JSONArray();
        all_sum = 0;
        pchomePrice = "0";

        // With no physical-store sellers, a no-data view is added over the content area and the
        // loop below adds nothing.
        if (getActivity.entityCount == 0){
            RelativeLayout entityCount = (RelativeLayout) rootView.findViewById(R.id.entity_content_view);
            View nodata = inflater.inflate(R.layout.view_productlist_nodata, container, false);
            ViewGroup.LayoutParams nodataLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            nodata.setLayoutParams(nodataLayoutParams);

            entityCount.addView(nodata);
        }

        for (int i = 0; i < getActivity.entityCount; i++){

            // j==0 adds a separator and j==1 adds the seller cell, so each seller adds two views.
            for (int j = 0; j < 2; j++) {
                if (j == 0){
                    View cell_b = inflater.inflate(R.layout.productlist_cell_separat, null);
                    thisLayout.addView(cell_b);
                }else{
                    // For example, row 3 starts at offset 405.
                    int count = i * 135;
                    try {
                        all_sum += 135;
                        heightData.put(i,count);
                        // Commas are removed so Float.parseFloat can read the price later: "1,299"
                        // becomes "1299".
                        pricetData.put(i,jObject_localSellers.getJSONObject("k" + i).getJSONArray("price").getString(0).replace(",",""));

                        // Only the first seller with merchant_id "12" sets the reference, because
                        // later matches find pchomePrice no longer "0".
                        if (jObject_localSellers.getJSONObject("k" + i).getJSONArray("merchant_id").getString(0).equals("12") && pchomePrice.equals("0")){
                            pchomePrice = jObject_localSellers.getJSONObject("k" + i).getJSONArray("price").getString(0).replace(",","");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    final View cell_b = inflater.inflate(R.layout.productlist_entity_cell, null);
                    // The click handler reads this key back from the tag, so it looks up the
                    // tapped row's seller instead of capturing i.
                    cell_b.setTag(R.id.tag_index,"k" + i);
                    TextView shopprice = (TextView) cell_b.findViewById(R.id.productlist_entity_cell_price);
                    ImageView shopImage = (ImageView) cell_b.findViewById(R.id.productlist_entity_cell_shop_imageview);

                    try {
                        // Only the first row's price is bold.
                        if (i == 0)
                            shopprice.setTypeface(Typeface.DEFAULT_BOLD);
                        shopprice.setText("$" +jObject_localSellers.getJSONObject("k" + i).getJSONArray("price").getString(0));
                        shopImage.setTag(R.id.tag_merchant, jObject_localSellers.getJSONObject("k" + i).getString("merchant"));
                        ImageLoader.getInstance().displayImage(jObject_localSellers.getJSONObject("k" + i).getString("image") + "?t=555", shopImage,new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    cell_b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // If any lookup throws, the remaining extras are skipped, but the map
                            // screen still starts.
                            Intent intent = new Intent(getActivity,EntityShopMap.class);
                            try {
                                ezFunction.sendPageEvent(getActivity,"linkout","fromstore",jObject_localSellers.getJSONObject(v.getTag(R.id.tag_index).toString()).getJSONArray("merchant_id").getString(0),null);
                                intent.putExtra("title",jObject_localSellers.getJSONObject(v.getTag(R.id.tag_index).toString()).getString("merchant"));
                                intent.putExtra("price",jObject_localSellers.getJSONObject(v.getTag(R.id.tag_index).toString()).getJSONArray("price").getString(0));
                                intent.putExtra("image",jObject_localSellers.getJSONObject(v.getTag(R.id.tag_index).toString()).getString("image"));
                                intent.putExtra("address",jObject_localSellers.getJSONObject(v.getTag(R.id.tag_index).toString()).getString("address"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivity(intent);
                        }
                    });
                    thisLayout.addView(cell_b);
                }
            }
        }

        final CustomScrollView scrollView = (CustomScrollView)rootView.findViewById(R.id.fragment_productlist_entity_content_scroll_view);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                isTouch = true;

                // Lifting the finger starts the scroll view's scroller task, which leads to the
                // stop listener below.
                if(event.getAction()== MotionEvent.ACTION_UP)
                    scrollView.startScrollerTask();
                return false;
            }
        });
        scrollView.setOnScrollStoppedListener(new CustomScrollView.OnScrollStoppedListener(){

            public void onScrollStopped(){
                // Despite its name, scrollY holds the frame height here. The fade runs only when
                // the flag's alpha truncates to 1 (fully opaque), a reference exists and the
                // content is taller than the frame.
                int scrollY = scrollView.getHeight();
                int scrollViewHeight = scrollView.getChildAt(0).getHeight();

                if (((int) flag.getAlpha()) == 1 && !pchomePrice.equals("0")){
                    if (scrollViewHeight > scrollY ){
                        AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f    ,   0.0f);
                        fadeAnimation.setDuration(200);
                        fadeAnimation.setFillAfter(true);
                        flag.startAnimation(fadeAnimation);
                    }
                }
            }
        });

        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = scrollView.getScrollY(); // For ScrollView
                int scrollX = scrollView.getScrollX(); // For HorizontalScrollView
                int scrollViewHeight = scrollView.getChildAt(0).getHeight();
                int scrollViewFrameHeight = scrollView.getHeight();
                LinearLayout getFlag = (LinearLayout) rootView.findViewById(R.id.entity_flag);
                TextView flag_pchome = (TextView) rootView.findViewById(R.id.entity_flag_pchome_textview);
                TextView flag_rank = (TextView) rootView.findViewById(R.id.entity_flag_rank_textview);


                // Held animations fix the flag's visible alpha: 1 when a reference exists, the
                // user has touched and the content overflows, otherwise 0.
                if (!pchomePrice.equals("0") && isTouch && scrollViewHeight > scrollViewFrameHeight){

                    AlphaAnimation fadeAnimation = new AlphaAnimation(1    ,    1);
                    fadeAnimation.setFillAfter(true);
                    getFlag.setAnimation(fadeAnimation);

                }else{
                    AlphaAnimation fadeAnimation = new AlphaAnimation(   0f   ,    0f);
                    fadeAnimation.setFillAfter(true);
                    getFlag.setAnimation(fadeAnimation);
                }

                getFlag.bringToFront();

                Rect hitRect = new Rect();
                scrollView.getHitRect(hitRect);

                // Place the flag along the visible frame in proportion to the scroll progress
                final float scale = getActivity.getResources().getDisplayMetrics().density;
                // For example, content of 2000, a frame of 1000 and scrollY 500 give 0.5 and
                // range_pos 500. That is then shifted up by 19dp and clamped between 0 and the
                // frame minus 38dp.
                float score_precent = ((float) scrollY / ((float) scrollViewHeight - (float) scrollViewFrameHeight));
                float range_pos = (score_precent * (float) scrollViewFrameHeight);
                if (range_pos - (19 * scale) < 0){
                    range_pos = 0;
                }else{
                    range_pos -= (19 * scale);
                }

                if (range_pos > ((float) scrollViewFrameHeight - (38 * scale))){
                    range_pos = ((float) scrollViewFrameHeight - (38 * scale));
                }

                // Every row whose start fraction is below the progress overwrites the label, so
                // the last such row wins. With 4 rows at progress 0.6, rows 0, 1 and 2 pass and
                // row 2 is shown.
                for (int i = 0; i < heightData.length(); i++){
                    try {
                        if (score_precent > (((float) heightData.getInt(i)) / all_sum)){
                            SpannableString pchomeText = new SpannableString("比PChome");
                            // The span range 0 to 7 covers all seven characters of the label.
                            pchomeText.setSpan(new AbsoluteSizeSpan(11, true), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            pchomeText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ezwhite)), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            flag_pchome.setText(pchomeText);

                            // The score is the percentage relative to the reference price. For a
                            // reference of 1000, a price of 900 gives -10 (shown as 10 with the
                            // cheap background) and 1100 gives 10. The cast truncates toward zero.
                            float score = Float.parseFloat(pricetData.getString(i)) / Float.parseFloat(pchomePrice) * 100 - 100;

                            flag_rank.setTextSize(14);
                            flag_rank.setTextColor(getResources().getColor(R.color.ezwhite));

                            // An equal price counts as a saving and shows "省 0%".
                            if (Float.parseFloat(pricetData.getString(i)) <= Float.parseFloat(pchomePrice)){
                                flag_rank.setText("省 " + Math.abs((int) score) + "%");
                                getFlag.setBackgroundResource(R.drawable.cheap);
                            }else{
                                flag_rank.setText("貴 " + Math.abs((int) score) + "%");
                                getFlag.setBackgroundResource(R.drawable.expensive);
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }


                // The flag is moved only after a touch. setMargins ignores views without margin
                // layout params.
                if (isTouch)
                    setMargins(getFlag,0, (int) range_pos, 0, 0);

            }

        });

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this fragment, and the JSON it took, across configuration
        // changes. jObject_localSellers stays null when the count is 0.
        setRetainInstance(true);
        TAG = "ProductListEntity";
        ProductList productList = (ProductList) getActivity();

        try {
            if (productList.entityCount > 0) {
                jObject_localSellers = productList.jObject_localSellers.getJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null both when the key is missing and when its value is JSON null, instead of an
     * empty string.
     */
    public static String optString(JSONObject json, String key)
    {
        if (json.isNull(key))
            return null;
        return json.optString(key, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getActivity = (ProductList) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity = null;
    }

    @Override
    public void onDestroyView() {
        // Removes the scroll listener registered in onCreateView before the view hierarchy is torn
        // down.
        rootView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        super.onDestroyView();
    }

    /**
     * Only views whose layout params carry margins are moved; any other view is left as it is.
     */
    public static void setMargins (View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }


}
