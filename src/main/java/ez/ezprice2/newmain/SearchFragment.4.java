package ez.ezprice2.newmain;
import android.graphics.PorterDuff;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.other.ResizeHeightAnimation;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search results page with a slide-out filter for category, brand, store and price range. Choices
 * are staged in the JSON lists and price boxes, and are copied into the set*New search parameters
 * only on confirm.
 */
public class SearchFragment extends Fragment{
    //Activity
    private EZMainActivity mActivity = (EZMainActivity)getActivity();//所屬的Activity
    /**
     * Also sent as the label of the filter page event.
     */
    public String setKwNew = "";
    private String setPageNew = "";
    private String setCIDNew = "";
    private String setBIDNew = "";
    private String setMIDNew = "";
    private String setLowPriceNew = "";
    private String setHighPriceNew = "";
    /**
     * Kept as strings. A confirmed filter sets them back to "0" and "1" before reloading.
     */
    private String totalPage = "0";//總頁數
    private String nowPage = "1";//當前頁數

    //布局物件
    public LinearLayout listView;//供分類頁、品牌頁的各Cell增加使用
    public RelativeLayout mfragment_search;//主頁面的容器，供加入過濾頁面
    //過濾滑出清單
    private View filterView;
    public String filterViewFlag = "NO";//filter清單的filterViewFlag
    /**
     * Each list is read or written only while its flag is false and its JSON is non-null. While a
     * flag stays true, that list is ignored by cancel, confirm and reset.
     */
    public Boolean storeErrorFlag = true;//商店Cell錯誤時為true
    public Boolean brandErrorFlag = true;//品牌Cell錯誤時為true
    public Boolean cateErrorFlag = true;//分類Cell錯誤時為true
    private String resetFlag = "N";//重置的filterViewFlag
    public String originalMin;//最低價(原始)
    public String originalMax;//最高價(原始)
    private EditText hpEditText, lpEditText;//最高價、最低價的輸入框
    private TextView cateList, brandList, storeList;//分類、品牌、商店已選項目的文字顯示清單
    private Button resetButton;//重置紐
    private String filterBrand;//品牌過濾字（尚未按確定前)
    private String filterCategort;//分類過濾字（尚未按確定前)
    private String filterStore;//商店過濾字（尚未按確定前)
    public String filterMin;//最低價過濾字（尚未按確定前)
    public String filterMax;//最高價過濾字（尚未按確定前)
    private String filterPst;//最低價過濾字（尚未按確定前)
    private String filterPed;//最高價過濾字（尚未按確定前)
    //JSONObject：分類、品牌、商店勾選狀態追蹤使用
    public JSONObject originalBrandJson;
    public JSONObject originalCategortJson;
    public JSONObject originalStoreJson;

    //EZClass
    private EZFunction ezFunction = new EZFunction();
    public LoadListNew loadListNew;//重新搜尋
    /****************************************************************************************************
     * addFilterView：過濾器
     ****************************************************************************************************/
    public void addFilterView(){
        if(ezFunction.isNetworkAvailable(mActivity) == true){
            // "NO" means the panel is closed. Any other value ("LOCK" while opening, "YES" once
            // open) sends a call down the close-and-cancel path below, so a second tap during the
            // opening animation also closes the panel.
            if(filterViewFlag.equals("NO")){
                ezFunction.sendPageEvent(mActivity, "srchpage", "filter", setKwNew, null);
                filterView = LayoutInflater.from(mActivity).inflate(R.layout.view_filter, null);
                // Taps on the panel's own background act as cancel. Child views with their own
                // listeners take their taps before this one.
                filterView.setOnClickListener(new View.OnClickListener() {//滑出頁面
                    @Override
                    public void onClick(View v) {
                        // Each list holds entries keyed "k0" up to "k" + (length - 1), each with
                        // three flags. ischeck_original is the confirmed state, ischecked is the
                        // pending state inside the panel, and ischeck is reset alongside
                        // ischecked. Cancelling copies the confirmed state back over both. A
                        // missing key throws JSONException, which is only logged, so that entry is
                        // skipped.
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
                        // above have already undone the reset's "N" marks.
                        resetFlag = "N";//若為重置清單，且頁面沒有確定之前，則回復原始設定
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
                // The boxes are filled before their watchers are attached, so this prefill does
                // not touch filterPst, filterPed, filterMin, filterMax or resetFlag. If the
                // watchers are added first, the prefill counts as an edit and clears a pending
                // reset.
                hpEditText.setText(setHighPriceNew);//將主頁面設定之最高價帶入最高價輸入框
                lpEditText.setText(setLowPriceNew);//將主頁面設定之最低價帶入最低價輸入框
                // mutate() gives each box its own background drawable, so the orange tint does not
                // spread to other views sharing the same drawable.
                hpEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.ezorange), PorterDuff.Mode.SRC_ATOP);
                lpEditText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.ezorange), PorterDuff.Mode.SRC_ATOP);
                hpEditText.addTextChangedListener(new TextWatcher() {//最高價文字改變監聽器
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Any edit to either price box drops a pending reset, so typing after
                        // pressing reset turns confirm into a normal filtered search.
                        resetFlag = "N";
                        filterPed = hpEditText.getText().toString();
                        // filterPed and filterMax both track the high-price box. filterMax is
                        // public, and a confirmed reset sets it back to originalMax.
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
                lpEditText.addTextChangedListener(new TextWatcher() {//最低價文字改變監聽器
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        resetFlag = "N";
                        filterPst = lpEditText.getText().toString();
                        // filterPst and filterMin both track the low-price box. A confirmed reset
                        // sets filterMin back to originalMin.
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
                resetFilterList();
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
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Boolean brandCheckFlog = false;
                        Boolean storeCheckFlog = false;
                        Boolean cateCheckFlog = false;
                        Boolean rangeBarFlog = false;
                        if(brandErrorFlag == false&&originalBrandJson!=null) {
                            for(int i=0; i<originalBrandJson.length(); i++){
                                try {//檢查品牌Cell是否有改變
                                    // A list counts as changed if any item's pending ischecked
                                    // differs from its confirmed ischeck_original.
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
                        // filterPst stays null until the low-price box is edited. A null filterPst
                        // with an empty saved low price counts as unchanged; any other pairing
                        // here marks the price range as changed.
                        if(setLowPriceNew != filterPst){//最低價是否有改變
                            if(filterPst != null || !setLowPriceNew.equals("")) {
                                rangeBarFlog = true;
                            }
                        }

                        // Same rule as the low price: a null filterPed with an empty saved high
                        // price counts as unchanged.
                        if(setHighPriceNew != filterPed){//最高價是否有改變
                            if(filterPed != null || !setHighPriceNew.equals("")) {
                                rangeBarFlog = true;
                            }
                        }

                        // A new search runs only if some list, a price bound, or a pending reset
                        // differs from the confirmed state. Otherwise the panel just closes.
                        if (brandCheckFlog == true || storeCheckFlog == true || cateCheckFlog == true || rangeBarFlog == true||resetFlag.equals("Y")) {//若品牌、商店、分類、最高價最低價任何一個發生改變或選之重置的話，進行重新搜尋
                            ezFunction.sendPageEvent(mActivity, "filter", "ok", "ok", null);
                            if(brandErrorFlag == false&&originalBrandJson!=null) {
                                for(int i=0; i<originalBrandJson.length(); i++){
                                    try {//收集已勾選的品牌
                                        if(originalBrandJson.getJSONObject("k" + i).getString("ischecked").equals("Y")) {
                                            // Checked items become the confirmed baseline that a
                                            // later cancel restores to.
                                            originalBrandJson.getJSONObject("k" + i).put("ischeck_original", "Y");
                                            // IDs are joined in key order, so checked items with
                                            // brand_id 12 and 34 give "12,34".
                                            if (filterBrand != null) {//品牌過濾字有值的話，加入逗號隔開
                                                filterBrand = filterBrand + "," + originalBrandJson.getJSONObject("k" + i).getString("brand_id");
                                            } else {//品牌過濾字無值的話，則直接使用
                                                filterBrand = originalBrandJson.getJSONObject("k" + i).getString("brand_id");
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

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
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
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
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            //將過濾字存入搜尋參數
                            if(filterStore != null){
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

                            // filterPst and filterPed are not cleared here, so they keep the last
                            // typed text into the next time the panel opens.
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
                                if(Integer.parseInt(setLowPriceNew)>Integer.parseInt(setHighPriceNew)){
                                    String tmp = setLowPriceNew;
                                    setLowPriceNew = setHighPriceNew;
                                    setHighPriceNew = tmp;
                                }
                            }
                            // This runs after the lists have been gathered into the search
                            // parameters, so a pending reset overrides everything collected above.
                            // It also sets ischeck_original to "N" on every item, so a later
                            // cancel restores an empty selection.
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
                            removeFilterView(filterView);//滑出頁面收回
                            changeOriginalColor();//已選項目的文字色改為原本的顏色
                            // Paging restarts at page 1. totalPage stays "0" until the new load
                            // reports a total.
                            totalPage = "0";
                            nowPage = "1";
                            setPageNew = nowPage;
                            // Old results are cleared before the progress cell is added, so the
                            // progress cell is the only row shown while loading.
                            listView.removeAllViews();
                            // The network is checked again because it may have dropped while the
                            // panel was open. If offline, the list stays empty with no progress
                            // cell.
                            if (ezFunction.isNetworkAvailable(mActivity) == true) {
                                addProgressBarCell(listView, true);
                                loadListNew = new LoadListNew();
                                loadListNew.execute();
                            }

                        }else{
                            // No change was made, so the panel closes without a reload. Pending
                            // ischecked values already equal the confirmed ones here.
                            resetFlag = "N";
                            removeFilterView(filterView);//滑出頁面收回
                            changeOriginalColor();//已選項目的文字色改為原本的顏色
                        }
                    }
                });
                // The reset button's colour is set once on opening to match the current state.
                // After that, each price edit updates it.
                changeResetButtonColor();
                resetButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ezFunction.sendPageEvent(mActivity, "filter", "reset", "reset", null);
                        hpEditText.setText("");
                        lpEditText.setText("");
                        // This must come after the two setText calls above: clearing the boxes
                        // fires their watchers, which set resetFlag to "N", so setting "Y" first
                        // would be undone at once.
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
                        // After a reset, the button is shown in grey.
                        resetButton.setTextColor(getResources().getColor(R.color.ezgray193));
                    }
                });

                // The panel fills the whole search container as an overlay on top of the results.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                // The panel is invisible until the height animation starts, so it is not seen at
                // full size first.
                filterView.setAlpha(0);
                mfragment_search.addView(filterView, layoutParams);
                final ScrollView scrollView = (ScrollView) filterView.findViewById(R.id.view_filter_scroll_view);
                scrollView.setScrollbarFadingEnabled(true);
                //自適應高度
                float maxHeight = mActivity.getResources().getDisplayMetrics().density;
                ResizeHeightAnimation anim = new ResizeHeightAnimation(scrollView, (int)(444 * maxHeight), 0);
                anim.setDuration(300);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation){
                        filterView.setAlpha(1);
                        // "LOCK" holds from the start of the opening animation until it ends.
                        // During that time, addFilterView treats the panel as open.
                        filterViewFlag = "LOCK";
                        if(filterViewFlag.equals("NO")){
                            YoYo.with(Techniques.FadeIn).duration(300).playOn(mActivity.filterImageButton);
                            mActivity.filterImageButton.setBackgroundResource(R.drawable.tune);
                            mActivity.goEnterWordTextView.setEnabled(true);
                            mActivity.back.setEnabled(true);
                            mActivity.goEnterWordImageButton.setEnabled(true);
                        }else{
                            // While the panel shows, the keyword entry, its button and back are
                            // disabled, and the filter button changes its background.
                            YoYo.with(Techniques.FadeIn).duration(300).playOn(mActivity.filterImageButton);
                            mActivity.filterImageButton.setBackgroundResource(R.drawable.shape);
                            mActivity.goEnterWordTextView.setEnabled(false);
                            mActivity.back.setEnabled(false);
                            mActivity.goEnterWordImageButton.setEnabled(false);
                        }
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // "YES" is set only after the height animation finishes.
                        filterViewFlag = "YES";}//目前為展開狀態
                    @Override
                    public void onAnimationRepeat(Animation animation) {}});
                scrollView.startAnimation(anim);
                changeDeepColor();
            }else{
                // Same as tapping the panel background: restore every list to its confirmed state,
                // drop a pending reset, and close.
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
                removeFilterView(filterView);//取消則將頁面收起
                changeOriginalColor();//清單選擇項目的文字改為原本的顏色
            }
        }
        // This runs on every call, whether the panel opens, closes, or the network is unavailable.
        errorMessage();//錯誤訊息
    }
}
