/*
 * Shows a product's sellers in three tabs: all sellers, mall sellers and physical stores. It reads
 * a product id and image from the launching intent and shows a progress dialog. If the network is
 * available, it runs an AsyncTask that downloads the product's seller JSON, stores the three
 * seller groups in public fields and counts them. It then posts a what==1 message to mHandler,
 * which builds the pager on the main thread and dismisses the dialog. The pager's fragments read
 * those counts and JSON objects from this activity, so the fields must be filled before initView
 * runs. A reply that is not JSON finishes the activity with a data error result.
 */
package ez.ezprice2.productpage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.firebase.crash.FirebaseCrash;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.ezconfig.EZLinkoutScore;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductList extends AppCompatActivity {

    /**
     * These counts are used for the tab titles and by the fragments as row counts. They stay 0
     * until a fetch succeeds.
     */
    public int entityCount,mallCount,allCount;
    /**
     * Set by the background task. The fragments read each group's "data" object from these.
     */
    public JSONObject jObject_localSellers,jObject_blockMallSellers,jObject_sellers;
    public String getImage;
    private ProductListMall productListMall;
    private ProductListEntity productListEntity;
    private ProductListAll productListAll;
    private String TAG = "ProductList",pid;
    private JSONObject jObject;
    private EZFunction ezFunction = new EZFunction();
    public Activity myActivity = this;
    private ProgressDialog progressDialog;
    private ActionBar actionBar;
    private TextView titleTextView;
    private Button button_back;
    ViewPager viewPager;
    PagerSlidingTabStrip tabs;
    /**
     * The handler is built with the activity, so it is tied to the main thread's looper. That lets
     * initView touch views even though the message is sent from doInBackground.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                initView();
                progressDialog.dismiss();
            }
            super.handleMessage(msg);
        }
    };



    @Override
    protected void onResume() {
        super.onResume();
        ezFunction = new EZFunction();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        ezFunction = new EZFunction();
        // The ImageLoader singleton must be initialised before any fragment calls displayImage.
        // Here it uses the default configuration for this context.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .build();
        ImageLoader.getInstance().init(configuration);
        ezFunction.sendPageView(ProductList.this,"productdetail",null);
        ezFunction.changeStatusBarColor(ProductList.this);

        // The dialog stays up until the what==1 message arrives, or until the reply turns out
        // unusable. Without a network it is dismissed at once, no data is loaded and the pager is
        // never built.
        progressDialog = ezFunction.showProgressDialog(this);

        // The counts are reset before the fetch, so if the data never arrives, nothing reports
        // sellers.
        allCount = 0;
        mallCount = 0;
        entityCount = 0;

        Intent getIntent = getIntent();
        try {
            pid = getIntent.getStringExtra("getezpdid");
            getImage = getIntent.getStringExtra("getimage");
        }catch (Exception e){}
        // Leaves a crash-report breadcrumb with the product id that the request will use.
        FirebaseCrash.log("ProductList pid = " + pid);
        resetActionBar();
        if (ezFunction.isNetworkAvailable(myActivity)) {
            getData();
        }else{
            progressDialog.dismiss();
        }
    }




    /**
     * Always three pages. Each title is built from the current count when the tab strip asks for
     * it, so the counts must be set before setViewPager.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        // Returns total number of pages
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // For example, allCount 5 gives " 全部店家 (5) ".
            if (position == 0)
                return " 全部店家 (" + allCount +") ";
            if (position == 1)
                return " 購物中心 (" + mallCount +") ";

            return " 實體店家 (" + entityCount +") ";
        }
        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it has no fragment for that position
            // yet. The new instance is also kept in the matching field.
            if (position == 0){
                productListAll = new ProductListAll();
                return productListAll;
            }if (position == 1){
                productListMall = new ProductListMall();
                return productListMall;
            }if (position == 2){
                productListEntity = new ProductListEntity();
                return productListEntity;
            }else{
                return null;
            }

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The fragment manager can hand back an existing or restored fragment without calling
            // getItem, so the fields are reassigned here to point at the live fragment of each
            // position.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position){
                case 0:
                    productListAll = (ProductListAll) fragment;
                    break;
                case 1:
                    productListMall = (ProductListMall) fragment;
                    break;
                case 2:
                    productListEntity = (ProductListEntity) fragment;
                    break;
            }

            return fragment;
        }
    }

    private static final int[] pictures ={R.drawable.cancel,R.drawable.actionbar_image,R.drawable.radio_f};
    void initView(){
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        // With three pages, a limit of 2 keeps all three fragments alive whichever tab is shown,
        // so each fragment builds its views only once.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // The strip's first child is the row of tab TextViews. The selected tab is
                // coloured orange and every other tab gray.
                LinearLayout internalLayout = (LinearLayout) ((LinearLayout) tabs.getChildAt(0));
                for (int i = 0; i < internalLayout.getChildCount(); i ++) {
                    TextView tab = (TextView) internalLayout.getChildAt(i);

                    if (i == position){
                        tab.setTextColor(getResources().getColor(R.color.ezorange));
                    }else{
                        tab.setTextColor(getResources().getColor(R.color.ezgray119));
                    }
                }

                // Sends one analytics event per tab: "all", "b2b" or "phystore".
                if (position == 0){
                    ezFunction.sendPageEvent(ProductList.this,"productdetail","all","all",null);
                }if(position == 1){
                    ezFunction.sendPageEvent(ProductList.this,"productdetail","b2b","b2b",null);
                }if(position == 2){
                    ezFunction.sendPageEvent(ProductList.this,"productdetail","phystore","phystore",null);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // setViewPager creates the tab views from getPageTitle, so the strip is styled first and
        // bound after the adapter is set.
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setIndicatorColorResource(R.color.ezorange);
        tabs.setDividerColorResource(R.color.eztransparent);
        tabs.setUnderlineColorResource(R.color.ezgray119);
        tabs.setTextColorResource(R.color.ezgray119);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorHeight(10);
        tabs.setBackgroundResource(R.color.eztransparent);
        tabs.setDrawingCacheBackgroundColor(getResources().getColor(R.color.eztransparent));
        tabs.setViewPager(pager);
        // onPageSelected does not fire for the starting page, so tab 0 is coloured as selected
        // here by hand.
        LinearLayout internalLayout = (LinearLayout) ((LinearLayout) tabs.getChildAt(0));
        for (int i = 0; i < internalLayout.getChildCount(); i ++) {
            TextView tab = (TextView) internalLayout.getChildAt(i);

            if (i == 0){
                tab.setTextColor(getResources().getColor(R.color.ezorange));
            }else{
                tab.setTextColor(getResources().getColor(R.color.ezgray119));
            }
        }
    }

    void getData(){
        new ProductListGetData().execute();
    }


    /**
     * Network and parsing run off the main thread. onPostExecute does nothing; the result reaches
     * the UI through mHandler.
     */
    class ProductListGetData extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog = null;

        @Override
        protected String doInBackground(String... params) {
            // Stays "" if the request throws an IOException. The isJson check below then fails and
            // the activity finishes.
            String getData = "";

            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse getResponse = httpclient.execute(new HttpGet("https://sq.pricecheck.example/app/v1/product/"+ pid + "?layout=productlist"));
                HttpEntity resEntity = getResponse.getEntity();
                // 回傳字串
                getData = EntityUtils.toString(resEntity);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // isJson has side effects: on a parse failure it dismisses the dialog, sets the
            // data-error result and finishes the activity.
            if (isJson(getData)){

                try {

                    jObject = new JSONObject(getData);

                    // Only the code "200" continues. Any other code dismisses the dialog and
                    // leaves the pager unbuilt.
                    String code = jObject.getString("code");
                    if (code.equals("200")) {

                        JSONObject getJobject = new JSONObject(jObject.getString("data"));

                        jObject_localSellers = new JSONObject(getJobject.getString("localSellers"));
                        jObject_sellers = new JSONObject(getJobject.getString("sellers"));

                        // blockMallSellers is counted by its own keys, while the other groups
                        // count the keys of their "data" child. If it is not an object, mallCount
                        // is 0 and jObject_blockMallSellers stays null.
                        if (getJobject.get("blockMallSellers") instanceof JSONObject) {
                            jObject_blockMallSellers = new JSONObject(getJobject.getString("blockMallSellers"));
                            mallCount = jObject_blockMallSellers.length();
                        }else{
                            mallCount = 0;
                        }

                        if (jObject_sellers.get("data") instanceof JSONObject){
                            // For example, sellers.data with 4 keys gives allCount 4, shown as "
                            // 全部店家 (4) ".
                            allCount = jObject_sellers.getJSONObject("data").length();
                        }else{
                            allCount = 0;
                        }

                        if (jObject_localSellers.get("data") instanceof JSONObject){
                            entityCount = jObject_localSellers.getJSONObject("data").length();
                        }else{
                            entityCount = 0;
                        }


                        // The message is delivered to mHandler on the main thread, which builds
                        // the tabs and dismisses the dialog.
                        Message msg = mHandler.obtainMessage();
                        msg.what = 1;
                        msg.sendToTarget();

                    }else{
                        progressDialog.dismiss();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            return null;
        }

        public boolean isJson(String Json) {
            try {
                // This parse only validates the text; the full parse happens again in
                // doInBackground.
                new JSONObject(Json);
            } catch (JSONException e) {
                progressDialog.dismiss();
                myActivity.setResult(EZConfig.DataErrorCode);
                myActivity.finish();
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(String result) {

        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the user comes back from a link opened with the custom-tabs request code, the
        // link-out score check runs for this activity.
        if (requestCode == EZConfig.ChromeCustomTabsCode){
            new EZLinkoutScore().detectLinkoutScore(ProductList.this);
        }
    }


    /**
     * Replaces the default action bar title with a custom layout. Zero padding and insets let the
     * custom view fill the toolbar, and its back button finishes the activity.
     */
    public void resetActionBar (){
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_other);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();

        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0,0);

        titleTextView = (TextView) findViewById(R.id.abar_other_title);
        titleTextView.setText("詳細比價");

        button_back = (Button) findViewById(R.id.other_button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }



}
