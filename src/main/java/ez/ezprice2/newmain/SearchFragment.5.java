package ez.ezprice2.newmain;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.other.ResizeHeightAnimation;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen fragment that lays full-size filter panels for store and brand over
 * mfragment_search. Each entry in the store and brand JSON keeps two marks: "ischeck" is the
 * pending choice the user is editing, and "ischecked" is the committed choice. Only the confirm
 * button copies pending into committed.
 */
public class SearchFragment extends Fragment{
    public RelativeLayout mfragment_search;
    private LayoutInflater mInflater;
    private EZMainActivity mActivity = ((EZMainActivity)this.getActivity());
    /**
     * When above zero, collapsing the filter panel shows the "tuned" icon instead of "tune".
     */
    public int filterCount = 0;
    private EZFunction ezFunction = new EZFunction();

    /**
     * Takes "NO", "YES" or "LOCK". "LOCK" is set while the collapse animation runs, so further
     * calls to removeFilterView skip the main panel until onAnimationEnd sets it back to "NO".
     */
    public String filterViewFlag = "NO";

    private View filterStoreView;
    /**
     * "Y" while the store panel is attached, so removeFilterView knows to detach it. Confirm and
     * cancel set it back to "N".
     */
    private String filterStoreViewFlag = "N";
    public JSONObject originalStoreJson;
    public Boolean storeErrorFlag = true;

    private View filterBrandView;
    private String filterBrandViewFlag = "N";
    public JSONObject originalBrandJson;
    public Boolean brandErrorFlag = true;

    private View filterCateView;
    private String filterCateViewFlag = "N";

    private String resetFlag = "N";
    /**
     * Closes every open filter layer: the keyboard first, then any store, brand or category sub
     * panel, then the main panel with a 300 ms height animation. Calling it with a null view still
     * closes the sub panels.
     */
    private void removeFilterView(final View view)
    {
        //先收鍵盤
        View view11 = this.mActivity.getCurrentFocus();
        // Hide the keyboard before removing views, since the focused field may sit in a panel
        // about to be detached.
        if (view11 != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view11.getWindowToken(), 0);
        }

        //SUB 調整, StoreSUB/BrandSub... etc
        if(this.filterStoreViewFlag.equals("Y"))
        {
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
            if (view != null) {
                ScrollView filterChildView = (ScrollView) view.findViewById(R.id.view_filter_scroll_view);
                float lScale = this.mActivity.getResources().getDisplayMetrics().density;
                // 444 dp turned into pixels, e.g. 888 px at density 2.0.
                ResizeHeightAnimation anim = new ResizeHeightAnimation(filterChildView, 0, (int) (444 * lScale));
                anim.setDuration(300);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Marks the panel busy before anything else, so a second call during the
                        // animation does nothing.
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
                        // The host view is detached only after the animation ends, so the collapse
                        // stays visible until it finishes.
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
     * True when Double.parseDouble accepts the text. That includes forms such as "1e5", "NaN",
     * "Infinity" and text with leading or trailing spaces. A null argument throws
     * NullPointerException rather than returning false, because only NumberFormatException is
     * caught.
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
     * Fades the top bar and search text to their dimmed colours over 400 ms and swaps in the grey
     * icons. changeOriginalColor runs the same steps in reverse.
     */
    private void changeDeepColor()
    {
        int colorFrom = this.getResources().getColor(R.color.ezorange);
        int colorTo = this.getResources().getColor(R.color.ezorangedisable_action);
        // ArgbEvaluator blends each colour channel on its own, so the bar passes through
        // in-between shades instead of jumping.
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
     * Undoes changeDeepColor. Keep the colour pairs and durations matched with it so both
     * directions look the same.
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
     * Builds the store filter panel from originalStoreJson and attaches it over the whole
     * fragment. Entries are read as keys "k0" up to "k(n-1)", where n is the number of keys.
     */
    private void addStoreView()
    {
        this.filterStoreViewFlag = "Y";
        this.filterStoreView = mInflater.inflate(R.layout.view_filter_store, null);
        // Explicit parameters are needed because inflating with a null root drops the layout
        // parameters of the XML root.
        RelativeLayout.LayoutParams preLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

        LinearLayout store_list = (LinearLayout) filterStoreView.findViewById(R.id.store_list);
        final Button store_confirm = (Button) filterStoreView.findViewById(R.id.store_confirm);
        Button store_cancel = (Button) filterStoreView.findViewById(R.id.store_cancel);
        Button store_clean = (Button) filterStoreView.findViewById(R.id.store_clean);

        final ArrayList<CheckBox> checkBoxs = new ArrayList<>();

        // Without loaded data, or after a load error, the panel shows the no-data text and has no
        // rows.
        if(!this.storeErrorFlag && this.originalStoreJson !=null) {
            for (int i = 0; i < this.originalStoreJson.length(); i++) {
                View item = mInflater.inflate(R.layout.filter_mid, null);
                final TextView mid_k_name = (TextView) item.findViewById(R.id.filter_mid_name);
                final CheckBox mid_k_check = (CheckBox) item.findViewById(R.id.filter_mid_check);

                final int index = i;

                // The checkbox is added before parsing, so position i in checkBoxs always matches
                // key "k"+i, even when an entry fails to parse.
                checkBoxs.add(mid_k_check);

                try {
                    // If an entry lacks "shopname", "pdcount" or "ischecked", the exception is
                    // caught. The row is still added, with no listeners attached.
                    mid_k_name.setText(this.originalStoreJson.getJSONObject("k"+i).getString("shopname") + "(" + this.originalStoreJson.getJSONObject("k"+i).getInt("pdcount") + ")");
                    if(this.originalStoreJson.getJSONObject("k"+i).getString("ischecked").equals("Y")) {
                        mid_k_check.setChecked(true);
                    }else {
                        mid_k_check.setChecked(false);
                    }

                    // A tick only changes the pending "ischeck" mark. The committed "ischecked" is
                    // left alone until confirm.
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

                    // Tapping anywhere on the row toggles the box. setChecked also fires the
                    // listener above, which writes the same value again.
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
            TextView store_nodata = (TextView) filterStoreView.findViewById(R.id.store_nodata);
            store_nodata.setVisibility(View.VISIBLE);
        }
        // Listeners are attached after the panel is added, and use the same originalStoreJson
        // entries as the rows.
        this.mfragment_search.addView(filterStoreView,preLp);
        //Action
        store_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits the pending marks. An entry with no "ischeck" key throws and keeps its
                // previous "ischecked" value.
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
                    // Called only when data exists. The panel closes and resetFilterList runs
                    // either way.
                    changeResetButtonColor();
                }
                filterStoreViewFlag = "N";
                mfragment_search.removeView(filterStoreView);
                resetFilterList();
            }
        });

        // Cancel leaves the JSON as it is, so pending "ischeck" marks from this visit stay in
        // place.
        store_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterStoreViewFlag = "N";
                mfragment_search.removeView(filterStoreView);

            }
        });

        store_clean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the boxes and the pending marks only. The committed selection changes
                // after a later confirm.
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
     * Brand version of addStoreView. It reads "brand" instead of "shopname" and uses
     * originalBrandJson and the brand layouts.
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

                // Added before parsing so checkBoxs indices stay aligned with "k"+i for the clean
                // button.
                checkBoxs.add(bid_b_check);

                try {
                    bid_b_name.setText(this.originalBrandJson.getJSONObject("k"+i).getString("brand") + "(" + this.originalBrandJson.getJSONObject("k"+i).getInt("pdcount") + ")");
                    if(this.originalBrandJson.getJSONObject("k"+i).getString("ischecked").equals("Y")) {
                        bid_b_check.setChecked(true);
                    }else {
                        bid_b_check.setChecked(false);
                    }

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
                    // Here the JSON is written before setChecked, the reverse of the store row.
                    // The checked listener writes the same value, so the order does not change the
                    // result.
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
                // Same commit rule as the store confirm. An entry without "ischeck" keeps its old
                // "ischecked".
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

        // Closes without copying pending marks into "ischecked".
        brand_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterBrandViewFlag = "N";
                mfragment_search.removeView(filterBrandView);

            }
        });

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
}
