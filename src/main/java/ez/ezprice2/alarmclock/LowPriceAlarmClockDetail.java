/*
 * Shows the price-trend screen for one alarm-clock entry, starting from the lid, tid and tty
 * intent extras that getData posts through EZAlarmClockConnection. initView then turns detailData,
 * which must already hold the reply, into views. It fills the product header, the store-alarm
 * switch panel and a line chart whose window (the last 7, 30 or 90 history keys) follows timeMode.
 * The period buttons redraw through reloadChart, and both chart paths share addChartData. A
 * background LoadListNew search by product name adds up to three offer rows, and editor results
 * come back through onActivityResult, where isNeedReload makes finish hand ReloadCode to the
 * caller.
 */
package ez.ezprice2.alarmclock;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZDetectChrome;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.ezconfig.EZLinkoutScore;
import ez.ezprice2.productpage.ProductPage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose views are bound only after the detail reply arrives; most view fields below stay
 * null until initView has run, and every listener it attaches assumes that binding already
 * happened.
 */
public class LowPriceAlarmClockDetail extends AppCompatActivity {

    private ActionBar actionBar;
    private Button button_back;
    private Button button_save;
    private TextView titleTextView;

    private LineChart chart;
    private TextView priceTV;
    private TextView pnameTV;
    private ImageView pdImageView;
    private TextView storeTV;
    private TextView chart_current_price;
    private TextView chart_expect_price;
    private TextView chart_added_price;
    private TextView addedTime;

    /**
     * The switch shows or hides setView and resizes setMainView between a 56dp collapsed and a
     * 205dp expanded height.
     */
    private SwitchButton switchButton;
    private RelativeLayout setView;
    private LinearLayout setMainView;
    private LinearLayout separate1;

    /**
     * Legend rows above the chart; initView shows a different subset for each of the four
     * statuses.
     */
    private LinearLayout chart_current_view;
    private LinearLayout chart_expect_view;
    private LinearLayout chart_added_view;
    private LinearLayout bottomView;
    private LinearLayout topView;

    /**
     * Period buttons; the selected one is painted orange with white text and the other two grey.
     */
    private Button aWeekButton;
    private Button aMonthButton;
    private Button threeMonthButton;
    /**
     * Chart window selector: "AW" keeps the last 7 history keys, "AM" the last 30 and "TM" the
     * last 90; initView resets it to "AW" on every pass.
     */
    private String timeMode;

    private TextView lowPriceStore;
    private TextView lowPricePrice;
    private TextView setAlarmClockTopViewTitle;

    private RelativeLayout lowPriceView;

    private TextView expectPriceTV;
    private TextView addedPriceTV;
    private TextView gapPriceTV;
    private ImageButton set_expect_price_button;
    private RelativeLayout set_expect_price_view;

    private LinearLayout cheaperView;
    private TextView cheaperTitle;
    /**
     * Parsed reply of the similar-product search, written in LoadListNew.doInBackground and read
     * in its onPostExecute.
     */
    private JSONObject cheaperData;

    /**
     * Inflater for the offer rows, taken from the system service in onCreate.
     */
    private LayoutInflater inflate;

    /**
     * Intent extras sent with every detail, edit and delete request; nothing in this class changes
     * them after onCreate.
     */
    private String getlid;
    private String gettid;
    private String gettty;
    /**
     * Forwarded as the ttr extra to EditAlarmClockPrice; holds "1" until initView replaces it with
     * the product's track value.
     */
    private String getttr = "1";

    private String TAG = "LowPriceAlarmClockDetail";
    /**
     * Detail reply read by initView and reloadChart; it must hold the "product" and "history"
     * objects before either runs, or they fail into their catch blocks.
     */
    public JSONObject detailData;
    /**
     * Set once a result of ReloadCode arrives; finish then passes ReloadCode back so the caller
     * refreshes too.
     */
    public Boolean isNeedReload = false;
    /**
     * Gate for the switch listener: when false, the next listener run only resizes the panel,
     * skips the edit and delete actions and sets the flag back to true.
     */
    private Boolean isNeedChecked = true;
    private String lastLockPriceString = "";
    private String lastUnlockPriceString = "";

    /**
     * Caller code from the "from" extra, 0 when absent; when it equals
     * EZConfig.AlarmClockFragment, turning the switch off asks for confirmation first, and it is
     * always sent in the delete request.
     */
    private int from;

    /**
     * Created in onResume, which runs before the user can tap any link-out row, so the click
     * handlers can call it.
     */
    private EZDetectChrome ezDetectChrome;
    private EZFunction ezFunction = new EZFunction();
    /** 初始化 **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_low_price_alarm_clock_detail);
        //開始google Analytics 頁面追蹤
        ezFunction = new EZFunction();
        // The page view is logged before the extras are read, so push launches log it too.
        ezFunction.sendPageView(this, "pricechart", null);
        inflate = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);

        getlid = getIntent().getStringExtra("lid");
        gettid = getIntent().getStringExtra("tid");
        gettty = getIntent().getStringExtra("tty");
        from = getIntent().getIntExtra("from", 0);
        //判斷是否為push notification
        Boolean ispush = getIntent().getBooleanExtra("ispush", false);
        // Push launches log one extra event on top of the page view above.
        if (ispush) {
            ezFunction.sendPageEvent(this, "pushNotification", "checkprice", "", null);
        }
        ezFunction.changeStatusBarColor(LowPriceAlarmClockDetail.this);
        // Create configuration for ImageLoader (all options are optional)
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        // Initialize ImageLoader with created configuration
        ImageLoader.getInstance().init(config);

        // The custom title bar does not depend on detailData, so it is built before the request
        // goes out.
        this.resetActionBar();
        //初始化下載資料
        this.getData();
    }

    /* 送出取得明細資料的請求 */
    public void getData(){
            // Request body for the detail query; a missing extra comes back as null, and
            // JSONObject.put with a null value leaves that key out instead of storing null.
            JSONObject tmpdata = new JSONObject();
            // Any exception from put is swallowed, so the request is still sent with whatever keys
            // went in.
            try {
                tmpdata.put("lid",getlid);
                tmpdata.put("tid",gettid);
                tmpdata.put("tty",gettty);
            }catch (Exception e) {
            }

            // The connection gets this activity, the body, this screen's code and two numbers that
            // are passed exactly as written; the delete requests below pass 3,3 instead.
            EZAlarmClockConnection tmpConnection = new EZAlarmClockConnection(this,tmpdata,EZConfig.LowPriceAlarmClockDetail,3,4);
            tmpConnection.sendRequest();
    }

    /* 處理取回後的資料 */
    public Boolean initView(){
        // Returns true when some step threw and the rest of the binding was skipped, false when
        // everything finished; every exception, including NumberFormatException from the parseInt
        // calls, lands in the single catch at the end.
        try{
            // Every pass starts in the one-week window, the same mode the week button selects,
            // whichever period was chosen before.
            timeMode = "AW";

            topView = (LinearLayout) this.findViewById(R.id.low_price_alarm_clock_detail_top_view);

            bottomView = (LinearLayout) this.findViewById(R.id.low_price_alarm_clock_detail_set_alarm_clock_bottom_view);
            aMonthButton = (Button) this.findViewById(R.id.low_price_alarm_clock_detail_a_month_button);
            threeMonthButton = (Button) this.findViewById(R.id.low_price_alarm_clock_detail_three_month_button);
            aWeekButton = (Button) this.findViewById(R.id.low_price_alarm_clock_detail_a_week_button);

            expectPriceTV = (TextView)this.findViewById(R.id.expect_price);
            addedPriceTV = (TextView)this.findViewById(R.id.added_price);
            gapPriceTV = (TextView)this.findViewById(R.id.reach_price);
            set_expect_price_button = (ImageButton)this.findViewById(R.id.set_expect_price_button);
            set_expect_price_view = (RelativeLayout)this.findViewById(R.id.set_expect_price_view);

            priceTV = (TextView) this.findViewById(R.id.low_price_alarm_clock_detail_price);
            chart = (LineChart) this.findViewById(R.id.low_price_alarm_clock_detail_chart);
            pnameTV = (TextView) this.findViewById(R.id.low_price_alarm_clock_detail_panme);
            pdImageView = (ImageView) this.findViewById(R.id.low_price_alarm_clock_detail_pdimage);
            storeTV = (TextView) this.findViewById(R.id.low_price_alarm_clock_detail_store);


            chart_current_view = (LinearLayout) this.findViewById(R.id.chart_current_low_price_view);
            chart_expect_view = (LinearLayout) this.findViewById(R.id.chart_expect_price_view);
            chart_added_view = (LinearLayout) this.findViewById(R.id.chart_added_price_view);

            chart_current_price = (TextView) this.findViewById(R.id.chart_current_low_price);
            chart_expect_price = (TextView) this.findViewById(R.id.chart_expect_price);
            chart_added_price = (TextView) this.findViewById(R.id.chart_added_price);

            addedTime = (TextView) this.findViewById(R.id.low_price_alarm_clock_detail_added_time);
            switchButton = (SwitchButton) this.findViewById(R.id.low_price_alarm_clock_detail_set_alarm_clock_switch);
            setView = (RelativeLayout) this.findViewById(R.id.low_price_alarm_clock_detail_set_alarm_clock_main_view);
            setMainView = (LinearLayout) this.findViewById(R.id.low_price_alarm_clock_detail_set_alarm_clock_view);
            separate1 = (LinearLayout) this.findViewById(R.id.low_price_alarm_clock_detail_separate_view_1);
            lowPriceStore = (TextView) this.findViewById(R.id.low_price_alarm_clock_detail_set_alarm_clock_top_view_store);
            lowPricePrice = (TextView) this.findViewById(R.id.low_price_alarm_clock_detail_set_alarm_clock_top_view_price);
            lowPriceView = (RelativeLayout) this.findViewById(R.id.low_price_alarm_clock_detail_set_alarm_clock_top_view);

            cheaperView = (LinearLayout) this.findViewById(R.id.low_price_alarm_clock_detail_cheap);
            cheaperTitle = (TextView) this.findViewById(R.id.low_price_alarm_clock_detail_cheap_title);
            setAlarmClockTopViewTitle = (TextView) this.findViewById(R.id.low_price_alarm_clock_detail_set_alarm_clock_top_view_title);


            // The offer list stays hidden until LoadListNew adds at least one row; that task's
            // onPreExecute removes any earlier rows.
            cheaperView.setVisibility(View.GONE);
            cheaperTitle.setVisibility(View.GONE);

            // 取得必要資料
            String wiString = ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"),"wanted");
            // wiString (the wanted value) is later given to Integer.parseInt, so a non-numeric
            // wanted value throws and ends the binding here.
            String pcString = ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product"),"price");
            String pawiString = ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"),"originalPrice");
            String pnameString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product"),"pname");
            String pimageString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product"),"image");
            String ioString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product"),"io");
            String ttyString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product"),"time");

            priceTV.setText(ezFunction.toEZPrice(pcString));
            pnameTV.setText(pnameString);
            // track is read here so the editor receives it as ttr from both the switch and the
            // price button.
            getttr = ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product"), "track");

            //送查相似語，以便顯示同商品
            LoadListNew tmploadNew = new LoadListNew();
            // The search runs on a worker thread with the product name; its rows arrive whenever
            // the reply does, independent of the rest of this method.
            tmploadNew.execute(pnameString);

            // time is in seconds while getTime is given milliseconds: a value of 60 becomes 60000;
            // a non-numeric value throws here and ends the binding.
            addedTime.setText(ezFunction.getTime(Long.parseLong(ttyString)*1000) + "加入");

            // 沒有價格時 PC 設成 0
            if (pcString.equals("N")){  pcString = "0";}
            // 判斷螢幕size 拉伸背板設計
            DisplayMetrics tmpMetrics = getResources().getDisplayMetrics();
            // Density converts dp to pixels for the panel heights below: at density 2.0, 56dp
            // becomes 112px and 205dp becomes 410px.
            float tmpd = tmpMetrics.density;
            // 判斷是否有收藏店家的 switch button 該顯示及位置
            switchButton.setChecked(!ioString.equals("0"));

            // Switch and panel start in agreement, with any io other than "0" counting as on; the
            // switch is set before its change listener is attached below, so this first state
            // opens no editor and sends no delete.
            setView.setVisibility(ioString.equals("0") ? View.GONE : View.VISIBLE);
            /*setMainView*/
            if (ioString.equals("0")){
                // The collapsed height leaves room for the switch row only; the panel is pinned
                // below separate1 in both states.
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(56.0F * tmpd));
                param.addRule(RelativeLayout.BELOW,separate1.getId());
                setMainView.setLayoutParams(param);
            }else{

                // This branch reads from product.detail, while the header and the chart read the
                // top-level product fields.
                String merchantString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product").getJSONObject("detail"),"merchant");
                String priceString = ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"),"price");
                String snumString = ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"),"snum");
                String pnmString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product").getJSONObject("detail"),"pname");
                String imageString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product").getJSONObject("detail"),"image");
                String merchantid = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product").getJSONObject("detail"),"merchantId");
                String linkString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product").getJSONObject("detail"),"url");
                String trackString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product").getJSONObject("detail"),"track");
                String stockString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product").getJSONObject("detail"),"stock");
                //計算差距
                if (Integer.parseInt(wiString) >= Integer.parseInt(priceString)){
                    // Shown when the wanted value is at or above the detail price, e.g. wanted
                    // 1000 against price 950.
                    gapPriceTV.setText("已到價");
                }else{
                    // Only reached when price is above wanted, so the difference is positive:
                    // wanted 900 and price 1000 give "還差" followed by toEZPrice("100").
                    String gapString = "還差" + ezFunction.toEZPrice(""+(Math.abs(Integer.parseInt(wiString) - Integer.parseInt(priceString))));
                    SpannableString ss = new SpannableString(gapString);
                    // The whole text is first made 20sp and orange; the later 12sp span over the
                    // first two characters shrinks only the "還差" prefix, leaving the amount large.
                    ss.setSpan(new AbsoluteSizeSpan(20,true),0,gapString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ezorange)),0,gapString.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new AbsoluteSizeSpan(12,true),0,2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    gapPriceTV.setText(ss);
                }

                // track "1" titles the row as the lowest price for the same product; any other
                // value titles it as the saved store's lowest price.
                if (trackString.equals("1")) {
                    //如果是其他商品最低價
                    setAlarmClockTopViewTitle.setText("目前同商品最低價");
                } else {
                    //如果是收藏商品最低
                    setAlarmClockTopViewTitle.setText("收藏店家最低價");
                }



                expectPriceTV.setText(ezFunction.toEZPrice(wiString));
                addedPriceTV.setText(ezFunction.toEZPrice(pawiString));

                // With stock "1" the row shows the detail price and store and links out on tap;
                // otherwise it shows a not-found note and a tap only repeats that note as a toast.
                if (stockString.equals("1")) {

                    lowPricePrice.setText(ezFunction.toEZPrice(priceString));
                    lowPriceStore.setText(merchantString);
                    lowPriceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ezFunction.sendPageEvent(LowPriceAlarmClockDetail.this,"pricechart-mid","linkout",merchantid,null);
                            // Link-out payload: ezpdid is "0", url and og_url carry the same link,
                            // and merchantId goes in unchanged as mid.
                            JSONObject sendDate = new JSONObject();
                            try {
                                sendDate.put("ezpdid","0");
                                sendDate.put("snum",snumString);
                                sendDate.put("pname",pnmString);
                                sendDate.put("price",priceString);
                                sendDate.put("shopname",merchantString);
                                sendDate.put("imageUrl",imageString);
                                sendDate.put("url",linkString);
                                sendDate.put("og_url",linkString);
                                sendDate.put("mid",merchantid);
                                sendDate.put("ismylist", "no");
                            }catch (JSONException e){
                                e.printStackTrace();
                            }
                            // Opens the store page through the detector created in onResume, with
                            // LinkoutPageCode as the request code.
                            ezDetectChrome.detectWeb(LowPriceAlarmClockDetail.this,sendDate,EZConfig.LinkoutPageCode);

                        }
                    });
                } else {

                    lowPriceStore.setText("目前沒有找到相同商品");

                    lowPriceView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(LowPriceAlarmClockDetail.this,"目前沒有找到相同商品",Toast.LENGTH_SHORT).show();
                        }
                    });

                }


                // Expanded height used whenever io is not "0"; the switch listener uses the same
                // two heights, so both paths give the same layout.
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(205.0F * tmpd));
                param.addRule(RelativeLayout.BELOW,separate1.getId());
                setMainView.setLayoutParams(param);
            }

            // Captured as finals for the listeners below; copyPrice already holds "0" if the price
            // was "N".
            final float density = tmpd;
            final String copyPrice = pcString;

            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Visibility and height follow every change, even when isNeedChecked
                    // suppresses the actions below, so the panel always matches the switch.
                    setView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    if (!isChecked){
                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(56.0F * density));
                        param.addRule(RelativeLayout.BELOW,separate1.getId());
                        setMainView.setLayoutParams(param);
                    }else{

                        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)(205.0F * density));
                        param.addRule(RelativeLayout.BELOW,separate1.getId());
                        setMainView.setLayoutParams(param);
                    }

                    // A false flag marks a change made by code, from the dialog's cancel button or
                    // an editor result, which must not start a new edit or delete.
                    if (isNeedChecked) {
                        if (isChecked) {
                            ezFunction.sendPageEvent(LowPriceAlarmClockDetail.this,"pricechart-top","priceset","",null);
                            // Turning the switch on opens the editor in create mode (isEdit false)
                            // with the same extras the price button sends.
                            Intent goIntent = new Intent(LowPriceAlarmClockDetail.this, EditAlarmClockPrice.class);
                            goIntent.putExtra("from", EZConfig.LowPriceAlarmClockDetail);
                            goIntent.putExtra("tpr",copyPrice);
                            goIntent.putExtra("twa",wiString);
                            goIntent.putExtra("tty",gettty);
                            goIntent.putExtra("tid",gettid);
                            goIntent.putExtra("lid",getlid);
                            goIntent.putExtra("ttr",getttr);
                            goIntent.putExtra("isEdit",false);
                            // The editor's result comes back through onActivityResult: ReloadCode
                            // sends the detail request again, NotSetAlarmClockNotEdit turns the
                            // switch back off.
                            startActivityForResult(goIntent, EZConfig.EditAlarmClockPriceCode);
                        } else {
                            //從 5003 進來時先確認是否關閉
                            if (from == EZConfig.AlarmClockFragment) {

                                // Only callers from AlarmClockFragment get this confirmation; from
                                // anywhere else the delete request goes out at once.
                                AlertDialog.Builder builder = new AlertDialog.Builder(LowPriceAlarmClockDetail.this);
                                // Not cancelable, so the dialog closes only through one of its two
                                // buttons and the switch state is always settled by one of them.
                                builder.setMessage(getResources().getString(R.string.turn_off_alarm_clock_message))
                                        .setCancelable(false)
                                        .setTitle(getResources().getString(R.string.turn_off_alarm_clock_title))
                                        .setPositiveButton(getResources().getString(R.string.turn_off_alarm_clock_confirm), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                ezFunction.sendPageEvent(LowPriceAlarmClockDetail.this,"pricechart-top","delete_c","",null);
                                                // Delete request body: from plus the three ids, with
                                                // tio "0"; it goes through the same connection class
                                                // as the detail query.
                                                JSONObject tsetdata = new JSONObject();
                                                try {
                                                    tsetdata.put("from", from);
                                                    tsetdata.put("tty", gettty);
                                                    tsetdata.put("tid", gettid);
                                                    tsetdata.put("lid", getlid);
                                                    tsetdata.put("tio","0");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                EZAlarmClockConnection tmpManager = new EZAlarmClockConnection(LowPriceAlarmClockDetail.this,tsetdata,EZConfig.LowPriceAlarmClockDetail,3,3);
                                                tmpManager.sendRequest();
                                            }
                                        });
                                builder.setNegativeButton(getResources().getString(R.string.turn_off_alarm_clock_cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Restoring the switch fires the listener again; clearing
                                        // the flag first makes that run only resize the panel and
                                        // reset the flag, with no new editor.
                                        isNeedChecked = false;
                                        switchButton.setChecked(true);
                                    }
                                });
                                builder.show();
                            } else {
                                // Same payload and request as the confirmed path, sent without
                                // asking.
                                ezFunction.sendPageEvent(LowPriceAlarmClockDetail.this,"pricechart-top","delete_c","",null);
                                JSONObject tsetdata = new JSONObject();
                                try {
                                    tsetdata.put("from", from);
                                    tsetdata.put("tty", gettty);
                                    tsetdata.put("tid", gettid);
                                    tsetdata.put("lid", getlid);
                                    tsetdata.put("tio","0");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                EZAlarmClockConnection tmpManager = new EZAlarmClockConnection(LowPriceAlarmClockDetail.this,tsetdata,EZConfig.LowPriceAlarmClockDetail,3,3);
                                tmpManager.sendRequest();
                            }
                        }
                    } else {
                        // Consumes the one-shot flag so the next change by the user acts normally.
                        isNeedChecked = true;
                    }

                }
            });

            // Shared by the price row and its button; it opens the editor in edit mode (isEdit
            // true), unlike the switch, which uses create mode.
            View.OnClickListener priceListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ezFunction.sendPageEvent(LowPriceAlarmClockDetail.this,"pricechart-mid","priceset","",null);
                    Intent tmpIntent = new Intent(LowPriceAlarmClockDetail.this, EditAlarmClockPrice.class);
                    tmpIntent.putExtra("from", EZConfig.LowPriceAlarmClockDetail);
                    tmpIntent.putExtra("tpr",copyPrice);
                    tmpIntent.putExtra("twa",wiString);
                    tmpIntent.putExtra("tty",gettty);
                    tmpIntent.putExtra("tid",gettid);
                    tmpIntent.putExtra("lid",getlid);
                    tmpIntent.putExtra("ttr",getttr);
                    tmpIntent.putExtra("isEdit",true);
                    startActivityForResult(tmpIntent,EZConfig.EditAlarmClockPriceCode);
                }
            };

            set_expect_price_view.setOnClickListener(priceListener);
            set_expect_price_button.setOnClickListener(priceListener);


            // type picks the header's behaviour: "L" shows the store name and links out, "P" hides
            // the store and opens ProductPage, and for any other value a tap on the header does
            // nothing.
            String pnmtyString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product"),"type");

            // These stay empty for type "P", where only ezpdid is read.
            String merchant = "";
            String linkoutMerchantId = "";
            String snum = "";
            String url = "";
            String ezpdid = "";
            if (pnmtyString.equals("L")){
                merchant = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product"),"merchant");
                linkoutMerchantId = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product"),"merchantId");

                storeTV.setText(merchant);
                snum = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product"),"snum");
                url = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product"),"url");

            }else if(pnmtyString.equals("P")){

                ezpdid = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product"),"ezpdid");
                storeTV.setVisibility(View.GONE);
            }

            final String finalMerchant = merchant;
            final String finalMerchantId = linkoutMerchantId;
            final String finalSnum = snum;
            final String finalUrl = url;
            final String finalEzpdid = ezpdid;

            topView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pnmtyString.equals("L")){
                        ezFunction.sendPageEvent(LowPriceAlarmClockDetail.this,"pricechart-top","linkout",finalMerchantId,null);

                        JSONObject sendDate = new JSONObject();
                        try {
                            sendDate.put("ezpdid","0");
                            sendDate.put("snum",finalSnum);
                            sendDate.put("pname",pnameString);
                            sendDate.put("price",copyPrice);
                            sendDate.put("shopname",finalMerchant);
                            sendDate.put("imageUrl",pimageString);
                            sendDate.put("url",finalUrl);
                            sendDate.put("og_url",finalUrl);
                            // mid is snum with its last eight characters removed, so a
                            // 12-character snum yields its first 4; the lower panel's link uses
                            // merchantId as mid instead.
                            sendDate.put("mid",finalSnum.substring(0,finalSnum.length() - 8));
                            sendDate.put("ismylist", "no");
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        ezDetectChrome.detectWeb(LowPriceAlarmClockDetail.this,sendDate,EZConfig.LinkoutPageCode);
                    }else if(pnmtyString.equals("P")){

                        ezFunction.sendPageEvent(LowPriceAlarmClockDetail.this,"pricechart-top","pd","",null);
                        // ProductPage gets the product name and ezpdid; its result is handled only
                        // through the shared resultCode checks in onActivityResult.
                        Intent intent = new Intent();
                        intent.putExtra("pname",pnameString);
                        intent.putExtra("getezpdid",finalEzpdid);
                        intent.setClass(LowPriceAlarmClockDetail.this,ProductPage.class);
                        startActivityForResult(intent,EZConfig.ProductPageCode);
                    }
                }
            });

            // Each period button paints itself orange, greys the other two, sets timeMode and
            // redraws from the stored detailData; no new request is sent.
            aWeekButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aWeekButton.setBackground(getResources().getDrawable(R.drawable.all_radius_orange_full));
                    aWeekButton.setTextColor(getResources().getColor(R.color.ezwhite));
                    aMonthButton.setBackground(getResources().getDrawable(R.drawable.all_radius_gray));
                    aMonthButton.setTextColor(getResources().getColor(R.color.ezgray119));
                    threeMonthButton.setBackground(getResources().getDrawable(R.drawable.all_radius_gray));
                    threeMonthButton.setTextColor(getResources().getColor(R.color.ezgray119));
                    timeMode = "AW";
                    reloadChart();
                }
            });

            // Same pattern for the 30-key window.
            aMonthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aWeekButton.setBackground(getResources().getDrawable(R.drawable.all_radius_gray));
                    aWeekButton.setTextColor(getResources().getColor(R.color.ezgray119));
                    aMonthButton.setBackground(getResources().getDrawable(R.drawable.all_radius_orange_full));
                    aMonthButton.setTextColor(getResources().getColor(R.color.ezwhite));
                    threeMonthButton.setBackground(getResources().getDrawable(R.drawable.all_radius_gray));
                    threeMonthButton.setTextColor(getResources().getColor(R.color.ezgray119));
                    timeMode = "AM";
                    reloadChart();
                }
            });

            // Same pattern for the 90-key window.
            threeMonthButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aWeekButton.setBackground(getResources().getDrawable(R.drawable.all_radius_gray));
                    aWeekButton.setTextColor(getResources().getColor(R.color.ezgray119));
                    aMonthButton.setBackground(getResources().getDrawable(R.drawable.all_radius_gray));
                    aMonthButton.setTextColor(getResources().getColor(R.color.ezgray119));
                    threeMonthButton.setBackground(getResources().getDrawable(R.drawable.all_radius_orange_full));
                    threeMonthButton.setTextColor(getResources().getColor(R.color.ezwhite));
                    timeMode = "TM";
                    reloadChart();
                }
            });

            // The background is grey while loading, the nopic drawable on failure, and transparent
            // once the load completes or is cancelled.
            ImageLoader.getInstance().displayImage(pimageString, pdImageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    pdImageView.setBackgroundResource(R.color.ezgray216);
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

            //設定書面主要資料
            //設定chart的資料
            if (detailData.getJSONObject("history").getString("unlock").equals("N")
                    && detailData.getJSONObject("history").getString("lock").equals("N")
                    || !ezFunction.isJson(detailData.getString("history"))) {
                // Because && binds tighter than ||, either condition alone hides the chart area:
                // both histories equal to "N", or history not being valid JSON.
                bottomView.setVisibility(View.GONE);
            } else {
                // The three entry lists become the three datasets; which of them get points
                // depends on the status chosen next.
                ArrayList<Entry> cyanLine = new ArrayList<Entry>();
                ArrayList<Entry> blackLine = new ArrayList<Entry>();
                ArrayList<Entry> orangeLine = new ArrayList<Entry>();
                JSONObject historyLock = new JSONObject();
                JSONObject historyUnlock = new JSONObject();
                JSONObject history = new JSONObject();

                /*  1:L 且 io 為 1  2:L  3:P 且 io 為 1  4:P   */
                int status = 0;

                // In status 1 the black line and the window length come from "unlock" and the cyan
                // line from "lock"; each chart label shows the price under the newest key of its
                // source.
                if (pnmtyString.equals("L") && ioString.equals("1")){
                    status = 1;
                    historyLock = detailData.getJSONObject("history").getJSONObject("unlock");
                    historyUnlock = detailData.getJSONObject("history").getJSONObject("lock");
                    history = detailData.getJSONObject("history").getJSONObject("unlock");

                    chart_added_view.setVisibility(View.VISIBLE);
                    chart_expect_view.setVisibility(View.VISIBLE);
                    chart_current_view.setVisibility(View.VISIBLE);


                    // Keys run k0 to k(n-1), so length()-1 addresses the newest entry: with 5 keys
                    // this reads k4.
                    chart_added_price.setText(historyUnlock.getJSONObject("k" + (historyUnlock.length() - 1)).getString("price"));
                    chart_expect_price.setText(wiString);
                    chart_current_price.setText(historyLock.getJSONObject("k" + (historyLock.length() - 1)).getString("price"));
                }else if(pnmtyString.equals("L")){
                    // Status 2 draws only the cyan "lock" line, so only the added-price label
                    // stays visible.
                    status = 2;
                    historyUnlock = detailData.getJSONObject("history").getJSONObject("lock");
                    history = detailData.getJSONObject("history").getJSONObject("lock");
                    chart_added_view.setVisibility(View.VISIBLE);
                    chart_expect_view.setVisibility(View.GONE);
                    chart_current_view.setVisibility(View.GONE);

                    chart_added_price.setText(historyUnlock.getJSONObject("k" + (historyUnlock.length() - 1)).getString("price"));

                }else if(pnmtyString.equals("P") && ioString.equals("1")){
                    // Status 3 draws the "unlock" history together with the wanted line and shows
                    // the expect and current labels.
                    status = 3;
                    historyLock = detailData.getJSONObject("history").getJSONObject("unlock");
                    history = detailData.getJSONObject("history").getJSONObject("unlock");
                    chart_added_view.setVisibility(View.GONE);
                    chart_expect_view.setVisibility(View.VISIBLE);
                    chart_current_view.setVisibility(View.VISIBLE);

                    chart_expect_price.setText(wiString);
                    chart_current_price.setText(historyLock.getJSONObject("k" + (historyLock.length() - 1)).getString("price"));

                }else if(pnmtyString.equals("P")){
                    // Status 4 draws only the "unlock" history with its current-price label.
                    status = 4;
                    historyLock = detailData.getJSONObject("history").getJSONObject("unlock");
                    history = detailData.getJSONObject("history").getJSONObject("unlock");
                    chart_added_view.setVisibility(View.GONE);
                    chart_expect_view.setVisibility(View.GONE);
                    chart_current_view.setVisibility(View.VISIBLE);

                    chart_current_price.setText(historyLock.getJSONObject("k" + (historyLock.length() - 1)).getString("price"));

                }

                // xVals gets one date per drawn point, so its size equals tNum after the loop.
                ArrayList<String> xVals = new ArrayList<>();
                // Starting extremes: the first drawn point below 10,000,000 replaces the low, and
                // any positive price replaces the high of 0.
                float lowprice = 10000000F;
                float highprice = 0F;
                int tNum = 0;
                // i walks every key so the window can be counted from the end. tNum counts only
                // the points actually drawn, so x positions start at 0. With more than 7 entries
                // in "AW", only the last 7 indices are drawn: 10 entries draw k3..k9.
                for (int i = 0; i < history.length();i++){
                    //顯示的chart資料
                    if (timeMode.equals("AW")) {
                        // Short histories are drawn whole: 5 keys in week mode draw k0 to k4 at x
                        // 0 to 4.
                        if (history.length() <= 7) {
                            LowAndHighPrice returnprice = addChartData(blackLine,cyanLine,orangeLine,wiString,i,xVals,highprice,lowprice,tNum,status,history,historyUnlock,historyLock);
                            highprice = returnprice.highPrice;
                            lowprice = returnprice.lowPrice;
                            tNum++;
                        } else {
                            if (i >= history.length() - 7) {
                                LowAndHighPrice returnprice = addChartData(blackLine,cyanLine,orangeLine,wiString,i,xVals,highprice,lowprice,tNum,status,history,historyUnlock,historyLock);
                                highprice = returnprice.highPrice;
                                lowprice = returnprice.lowPrice;
                                tNum++;
                            }
                        }
                    }else if(timeMode.equals("AM")){
                        // Month window: with 45 keys only k15 to k44 are drawn, at x 0 to 29.
                        if (history.length() <= 30) {
                            LowAndHighPrice returnprice = addChartData(blackLine,cyanLine,orangeLine,wiString,i,xVals,highprice,lowprice,tNum,status,history,historyUnlock,historyLock);
                            highprice = returnprice.highPrice;
                            lowprice = returnprice.lowPrice;
                            tNum++;
                        } else {
                            if (i >= history.length() - 30) {
                                LowAndHighPrice returnprice = addChartData(blackLine,cyanLine,orangeLine,wiString,i,xVals,highprice,lowprice,tNum,status,history,historyUnlock,historyLock);
                                highprice = returnprice.highPrice;
                                lowprice = returnprice.lowPrice;
                                tNum++;
                            }
                        }
                    }else if(timeMode.equals("TM")){
                        // Three-month window works the same way with 90: 100 keys draw k10 to k99.
                        if (history.length() <= 90) {
                            LowAndHighPrice returnprice = addChartData(blackLine,cyanLine,orangeLine,wiString,i,xVals,highprice,lowprice,tNum,status,history,historyUnlock,historyLock);
                            highprice = returnprice.highPrice;
                            lowprice = returnprice.lowPrice;
                            tNum++;
                        } else {
                            if (i >= history.length() - 90) {
                                LowAndHighPrice returnprice = addChartData(blackLine,cyanLine,orangeLine,wiString,i,xVals,highprice,lowprice,tNum,status,history,historyUnlock,historyLock);
                                highprice = returnprice.highPrice;
                                lowprice = returnprice.lowPrice;
                                tNum++;
                            }
                        }
                    }
                }

                // A period button becomes INVISIBLE, keeping its space, when its window would show
                // no more than the shorter one: 7 or fewer keys hide the month button, 30 or fewer
                // hide the three-month button.
                if (history.length() <= 7) {
                    aMonthButton.setVisibility(View.INVISIBLE);
                }
                if (history.length() <= 30) {
                    threeMonthButton.setVisibility(View.INVISIBLE);
                }

                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                //SET CHART WIDTH!!

                int windowWidth = metrics.widthPixels;
                // Each point gets 50dp: 7 points at density 3 make 1050px, and a result narrower
                // than the window is widened to the window width.
                int chartWidth = (int) (50 * tNum * density);
                if (chartWidth < windowWidth) {
                    chart.setLayoutParams(new LinearLayout.LayoutParams(windowWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                } else {
                    chart.setLayoutParams(new LinearLayout.LayoutParams(chartWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                }



                // With io "1" the wanted line is drawn, so the y-range is stretched to include it:
                // prices 900 to 1200 with wanted 800 lower the minimum to 800.
                if (ioString.equals("1")){
                    if (highprice < Integer.parseInt(ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"),"wanted"))){
                        highprice = Integer.parseInt(ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"),"wanted"));
                    }
                    if (lowprice > Integer.parseInt(ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"),"wanted"))){
                        lowprice = Integer.parseInt(ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"),"wanted"));
                    }
                }

                // Colors follow the dataset, not the list name: the orange list is drawn yellow,
                // the cyan list blue and the black list orange.
                LineDataSet set0 = new LineDataSet(orangeLine, "期望價格"); // add entries to dataset
                set0.setLineWidth(1.0f);
                set0.setCircleSize(3f);
                set0.setValueTextSize(0);
                set0.setCircleColor(ContextCompat.getColor(this, R.color.ezyellow));
                set0.setColor(ContextCompat.getColor(this, R.color.ezyellow));
                set0.setCircleColorHole(ContextCompat.getColor(this, R.color.ezyellow));

                LineDataSet set1 = new LineDataSet(cyanLine, "您收藏的店家"); // add entries to dataset
                set1.setLineWidth(1.0f);
                set1.setCircleSize(3f);
                set1.setValueTextSize(0);
                set1.setCircleColor(ContextCompat.getColor(this, R.color.ezblue));
                set1.setColor(ContextCompat.getColor(this, R.color.ezblue));
                set1.setCircleColorHole(ContextCompat.getColor(this, R.color.ezblue));

                LineDataSet set2 = new LineDataSet(blackLine, "今日最低價"); // add entries to dataset
                set2.setLineWidth(1.0f);
                set2.setCircleSize(3f);
                set2.setValueTextSize(0);
                set2.setCircleColor(ContextCompat.getColor(this, R.color.ezorange));
                set2.setColor(ContextCompat.getColor(this, R.color.ezorange));
                set2.setCircleColorHole(ContextCompat.getColor(this, R.color.ezorange));

                // All three sets are added here; lists the current status does not fill stay
                // empty.
                List<LineDataSet> dataSets = new ArrayList<LineDataSet>();

                dataSets.add(set1); // add the datasets
                dataSets.add(set0);
                dataSets.add(set2);

                // create a data object with the datasets
                LineData data = new LineData(xVals, dataSets);



                chart.getAxisRight().setEnabled(false);
                YAxis leftAxis = chart.getAxisLeft();
                leftAxis.setDrawGridLines(true);
                leftAxis.setGridColor(ContextCompat.getColor(this, R.color.ezgray155));
                leftAxis.setTextColor(ContextCompat.getColor(this, R.color.ezgray155));
                leftAxis.setStartAtZero(false);
                // Ten percent of each bound is added outside the range: a range of 800 to 1200
                // gives an axis from 720 to 1320.
                leftAxis.setAxisMaxValue(highprice + highprice / 10);
                leftAxis.setAxisMinValue(lowprice - lowprice / 10);

                XAxis rightAxis = chart.getXAxis();
                rightAxis.setDrawGridLines(false);
                rightAxis.setTextColor(ContextCompat.getColor(this, R.color.ezgray155));


                chart.setBackgroundColor(ContextCompat.getColor(this, R.color.eztransparent)); // set the background color
                chart.setDrawGridBackground(false);
                chart.setDoubleTapToZoomEnabled(false); // disable double-tap zooming

                chart.setDescription(""); // set the description

                chart.setTouchEnabled(true); // enable touch
                chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

                chart.setHighlightEnabled(true);

                // Data is set after the axis and style settings, and invalidate then redraws with
                // all of them.
                chart.setData(data);
                chart.invalidate(); // refresh


                chart.setVisibility(View.VISIBLE);

                bottomView.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){

            // The remaining views keep their earlier state, and listeners later in the method may
            // not be attached.
            return true;
        }

        return false;
    }

    /**
     * Rebuilds only the chart for the current timeMode from the stored detailData, repeating
     * initView's status choice, windowing and axis setup without touching labels or other views;
     * exceptions are swallowed, so a failure before setData leaves the previous chart on screen.
     */
    private void reloadChart(){

        try {
            String wanted = "";
            wanted = ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"), "wanted");
            ArrayList<Entry> cyanLine = new ArrayList<Entry>();
            ArrayList<Entry> blackLine = new ArrayList<Entry>();
            ArrayList<Entry> orangeLine = new ArrayList<Entry>();

            // type and io are read again from the same reply, so the status here matches the one
            // initView chose.
            String pnmtyString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product"), "type");
            String pnmioString = ezFunction.isNullJsonStringForString(detailData.getJSONObject("product"), "io");
            JSONObject historyLock = new JSONObject();
            JSONObject historyUnlock = new JSONObject();
            JSONObject history = new JSONObject();

            int status = 0;

            // Same status mapping as initView: status 1 reads black points from "unlock" and cyan
            // points from "lock".
            if (pnmtyString.equals("L") && pnmioString.equals("1")){
                status = 1;
                historyLock = detailData.getJSONObject("history").getJSONObject("unlock");
                historyUnlock = detailData.getJSONObject("history").getJSONObject("lock");
                history = detailData.getJSONObject("history").getJSONObject("unlock");
            }else if(pnmtyString.equals("L")){
                status = 2;
                historyUnlock = detailData.getJSONObject("history").getJSONObject("lock");
                history = detailData.getJSONObject("history").getJSONObject("lock");
            }else if(pnmtyString.equals("P") && pnmioString.equals("1")){
                status = 3;
                historyLock = detailData.getJSONObject("history").getJSONObject("unlock");
                history = detailData.getJSONObject("history").getJSONObject("unlock");
            }else if(pnmtyString.equals("P")){
                status = 4;
                historyLock = detailData.getJSONObject("history").getJSONObject("unlock");
                history = detailData.getJSONObject("history").getJSONObject("unlock");
            }

            ArrayList<String> xVals = new ArrayList<>();


            float lowprice = 10000000F;
            float highprice = 0F;
            int tNum = 0;
            // Same windowing as initView: only the last 7, 30 or 90 keys are passed on, with tNum
            // starting again at 0.
            for (int i = 0; i < history.length();i++){
                //顯示的chart資料
                if (timeMode.equals("AW")) {
                    if (history.length() <= 7) {
                        LowAndHighPrice returnprice = addChartData(blackLine,cyanLine,orangeLine,wanted,i,xVals,highprice,lowprice,tNum,status,history,historyUnlock,historyLock);
                        highprice = returnprice.highPrice;
                        lowprice = returnprice.lowPrice;
                        tNum++;
                    } else {
                        if (i >= history.length() - 7) {
                            LowAndHighPrice returnprice = addChartData(blackLine,cyanLine,orangeLine,wanted,i,xVals,highprice,lowprice,tNum,status,history,historyUnlock,historyLock);
                            highprice = returnprice.highPrice;
                            lowprice = returnprice.lowPrice;
                            tNum++;
                        }
                    }
                }else if(timeMode.equals("AM")){
                    if (history.length() <= 30) {
                        LowAndHighPrice returnprice = addChartData(blackLine,cyanLine,orangeLine,wanted,i,xVals,highprice,lowprice,tNum,status,history,historyUnlock,historyLock);
                        highprice = returnprice.highPrice;
                        lowprice = returnprice.lowPrice;
                        tNum++;
                    } else {
                        if (i >= history.length() - 30) {
                            LowAndHighPrice returnprice = addChartData(blackLine,cyanLine,orangeLine,wanted,i,xVals,highprice,lowprice,tNum,status,history,historyUnlock,historyLock);
                            highprice = returnprice.highPrice;
                            lowprice = returnprice.lowPrice;
                            tNum++;
                        }
                    }
                }else if(timeMode.equals("TM")){
                    if (history.length() <= 90) {
                        LowAndHighPrice returnprice = addChartData(blackLine,cyanLine,orangeLine,wanted,i,xVals,highprice,lowprice,tNum,status,history,historyUnlock,historyLock);
                        highprice = returnprice.highPrice;
                        lowprice = returnprice.lowPrice;
                        tNum++;
                    } else {
                        if (i >= history.length() - 90) {
                            LowAndHighPrice returnprice = addChartData(blackLine,cyanLine,orangeLine,wanted,i,xVals,highprice,lowprice,tNum,status,history,historyUnlock,historyLock);
                            highprice = returnprice.highPrice;
                            lowprice = returnprice.lowPrice;
                            tNum++;
                        }
                    }
                }
            }

            // Density is read again because initView kept it only in a local variable.
            float density = getResources().getDisplayMetrics().density;

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            //SET CHART WIDTH!!

            int windowWidth = metrics.widthPixels;
            int chartWidth = (int) (50 * tNum * density);
            if (chartWidth < windowWidth) {
                chart.setLayoutParams(new LinearLayout.LayoutParams(windowWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            } else {
                chart.setLayoutParams(new LinearLayout.LayoutParams(chartWidth, LinearLayout.LayoutParams.MATCH_PARENT));
            }



            // Same stretch of the y-range to the wanted value when io is "1".
            if (pnmioString.equals("1")){
                if (highprice < Integer.parseInt(ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"),"wanted"))){
                    highprice = Integer.parseInt(ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"),"wanted"));
                }
                if (lowprice > Integer.parseInt(ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"),"wanted"))){
                    lowprice = Integer.parseInt(ezFunction.isNullJsonStringForNumber(detailData.getJSONObject("product").getJSONObject("detail"),"wanted"));
                }
            }

            LineDataSet set0 = new LineDataSet(orangeLine, "期望價格"); // add entries to dataset
            set0.setLineWidth(1.0f);
            set0.setCircleSize(3f);
            set0.setValueTextSize(0);
            set0.setCircleColor(ContextCompat.getColor(this, R.color.ezyellow));
            set0.setColor(ContextCompat.getColor(this, R.color.ezyellow));
            set0.setCircleColorHole(ContextCompat.getColor(this, R.color.ezyellow));

            LineDataSet set1 = new LineDataSet(cyanLine, "您收藏的店家"); // add entries to dataset
            set1.setLineWidth(1.0f);
            set1.setCircleSize(3f);
            set1.setValueTextSize(0);
            set1.setCircleColor(ContextCompat.getColor(this, R.color.ezblue));
            set1.setColor(ContextCompat.getColor(this, R.color.ezblue));
            set1.setCircleColorHole(ContextCompat.getColor(this, R.color.ezblue));

            LineDataSet set2 = new LineDataSet(blackLine, "今日最低價"); // add entries to dataset
            set2.setLineWidth(1.0f);
            set2.setCircleSize(3f);
            set2.setValueTextSize(0);
            set2.setCircleColor(ContextCompat.getColor(this, R.color.ezorange));
            set2.setColor(ContextCompat.getColor(this, R.color.ezorange));
            set2.setCircleColorHole(ContextCompat.getColor(this, R.color.ezorange));

            // Unlike initView, the wanted-price set joins the chart only when io is "1", and it is
            // added after the other two.
            List<LineDataSet> dataSets = new ArrayList<LineDataSet>();

            dataSets.add(set1); // add the datasets
            dataSets.add(set2);

            if (pnmioString.equals("1")) {
                dataSets.add(set0);
            }
            // create a data object with the datasets
            LineData data = new LineData(xVals, dataSets);



            chart.getAxisRight().setEnabled(false);
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setDrawGridLines(true);
            leftAxis.setGridColor(ContextCompat.getColor(this, R.color.ezgray155));
            leftAxis.setTextColor(ContextCompat.getColor(this, R.color.ezgray155));
            leftAxis.setStartAtZero(false);
            leftAxis.setAxisMaxValue(highprice + highprice / 10);
            leftAxis.setAxisMinValue(lowprice - lowprice / 10);

            XAxis rightAxis = chart.getXAxis();
            rightAxis.setDrawGridLines(false);
            rightAxis.setTextColor(ContextCompat.getColor(this, R.color.ezgray155));


            chart.setBackgroundColor(ContextCompat.getColor(this, R.color.eztransparent)); // set the background color
            chart.setDrawGridBackground(false);
            chart.setDoubleTapToZoomEnabled(false); // disable double-tap zooming

            chart.setDescription(""); // set the description

            chart.setTouchEnabled(true); // enable touch
            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

            chart.setHighlightEnabled(true);

            chart.setData(data);
            chart.invalidate(); // refresh
        }catch (Exception e){

        }
    }

    /**
     * Appends one point at x position tNum for history key "k"+i to the lines the status calls
     * for, adds that key's date to xVals and returns the low and high widened by the prices it
     * read. The caller must keep the returned values and pass them back on the next call; the
     * float parameters only seed the result. Commas are removed before parsing, so "1,299" becomes
     * 1299; a JSONException is printed and the extremes return as far as they got, while a
     * NumberFormatException goes up to the caller.
     */
    private LowAndHighPrice addChartData(ArrayList<Entry> blackLine,ArrayList<Entry> cyanLine,ArrayList<Entry> orangeLine,String wanted,int i,List<String> xVals,float highprice,float lowprice,int tNum,int status,JSONObject history,JSONObject historyUnlock,JSONObject historyLock){
        LowAndHighPrice returnprice = new LowAndHighPrice(lowprice,highprice);
        try {
            if (status == 1) {
                // Status 1 adds three points per key: the flat wanted line, the cyan price from
                // historyUnlock and the black price from historyLock; both objects must hold key
                // "k"+i.
                orangeLine.add(new Entry(Integer.parseInt(wanted), tNum));
                cyanLine.add(new Entry(Integer.parseInt(historyUnlock.getJSONObject("k" + i).getString("price").replace(",", "")), tNum));
                blackLine.add(new Entry(Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", "")), tNum));
                // The x label comes from historyUnlock's date for this key.
                xVals.add(historyUnlock.getJSONObject("k" + i).getString("date"));
                // Both prices feed the extremes: cyan 1000 and black 950, starting from the
                // sentinels, leave high 1000 and low 950.
                if (returnprice.highPrice < Integer.parseInt(historyUnlock.getJSONObject("k" + i).getString("price").replace(",", ""))){
                    highprice = Integer.parseInt(historyUnlock.getJSONObject("k" + i).getString("price").replace(",", ""));
                    returnprice.highPrice = highprice;
                }
                if (returnprice.highPrice < Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", ""))){
                    returnprice.highPrice = Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", ""));
                }
                if (returnprice.lowPrice > Integer.parseInt(historyUnlock.getJSONObject("k" + i).getString("price").replace(",", ""))){
                    lowprice = Integer.parseInt(historyUnlock.getJSONObject("k" + i).getString("price").replace(",", ""));
                    returnprice.lowPrice = lowprice;
                }
                if (returnprice.lowPrice > Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", ""))){
                    returnprice.lowPrice = Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", ""));
                }
            } else if (status == 2) {
                // Status 2 draws only the cyan line from historyUnlock.
                cyanLine.add(new Entry(Integer.parseInt(historyUnlock.getJSONObject("k" + i).getString("price").replace(",", "")), tNum));
                xVals.add(historyUnlock.getJSONObject("k" + i).getString("date"));
                if (returnprice.highPrice < Integer.parseInt(historyUnlock.getJSONObject("k" + i).getString("price").replace(",", ""))){
                    returnprice.highPrice = Integer.parseInt(historyUnlock.getJSONObject("k" + i).getString("price").replace(",", ""));
                }
                if (returnprice.lowPrice > Integer.parseInt(historyUnlock.getJSONObject("k" + i).getString("price").replace(",", ""))){
                    returnprice.lowPrice = Integer.parseInt(historyUnlock.getJSONObject("k" + i).getString("price").replace(",", ""));
                }
            } else if (status == 3) {
                // Status 3 draws the wanted line and the black line, but only the black prices
                // widen the range here; the caller adds the wanted value afterwards.
                orangeLine.add(new Entry(Integer.parseInt(wanted), tNum));
                blackLine.add(new Entry(Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", "")), tNum));
                xVals.add(historyLock.getJSONObject("k" + i).getString("date"));
                if (returnprice.highPrice < Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", ""))){
                    returnprice.highPrice = Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", ""));
                }
                if (returnprice.lowPrice > Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", ""))){
                    returnprice.lowPrice = Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", ""));
                }
            } else if (status == 4) {
                // Status 4 draws only the black line.
                blackLine.add(new Entry(Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", "")), tNum));
                xVals.add(historyLock.getJSONObject("k" + i).getString("date"));
                if (returnprice.highPrice < Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", ""))){
                    returnprice.highPrice = Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", ""));
                }
                if (returnprice.lowPrice > Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", ""))){
                    returnprice.lowPrice = Integer.parseInt(historyLock.getJSONObject("k" + i).getString("price").replace(",", ""));
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return returnprice;
    }

    /**
     * Replaces the default action bar content with a custom layout holding the title and a back
     * button.
     */
    public void resetActionBar(){
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_other_close);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // The custom view sits inside the Toolbar; zero padding and zero content insets let it
        // fill the bar edge to edge.
        Toolbar parent =(Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);
        titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.other_close_title1);
        titleTextView.setText("價格走勢");
        button_back = (Button) actionBar.getCustomView().findViewById(R.id.other_close_button_back1);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is chosen before finish closes the screen.
                if (isNeedReload){
                    setResult(EZConfig.ReloadCode);
                }
                finish();
            }
        });
    }

    @Override
    public void finish(){
        if (isNeedReload){
            setResult(EZConfig.ReloadCode);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The helpers are recreated on each resume, and detectChrome runs every time this screen
        // returns to the front, such as after a link-out.
        super.onResume();

        ezFunction = new EZFunction();
        ezDetectChrome = new EZDetectChrome();
        ezDetectChrome.detectChrome(LowPriceAlarmClockDetail.this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * requestCode is checked only for the link-out score; the resultCode checks below run for any
     * request, so the editor and ProductPage results go through them alike.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from a custom tab starts the link-out score check.
        if (requestCode == EZConfig.ChromeCustomTabsCode){
            EZLinkoutScore ezLinkoutScore = new EZLinkoutScore();
            ezLinkoutScore.detectLinkoutScore(LowPriceAlarmClockDetail.this);
        }
        if (resultCode == EZConfig.DataErrorCode){
            Toast.makeText(LowPriceAlarmClockDetail.this,"資料錯誤",Toast.LENGTH_SHORT).show();
        }else if (resultCode == EZConfig.ReloadCode){
            // A reload result marks this screen for reload and sends the detail request again.
            isNeedReload = true;
            this.getData();
        }else if (resultCode == EZConfig.NotSetAlarmClockNotEdit){
            // Turns the switch off without a delete request: the cleared flag makes the listener
            // only collapse the panel.
            isNeedChecked = false;
            switchButton.setChecked(false);
        }
    }

    /**
     * Searches by product name on a worker thread and lists up to three matching offers under the
     * chart. doInBackground returns "OK" only when the body parsed into cheaperData, otherwise
     * "FAIL", and onPostExecute builds the rows on the UI thread.
     */
    class LoadListNew extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // Removes rows from an earlier run, so a repeated initView does not stack a second set
            // of rows.
            cheaperView.removeAllViews();
        }

        @Override
        protected String doInBackground(String... param) {
            String URLs = null;
            try {
                // The product name is URL-encoded as UTF-8 for the kw query parameter.
                URLs = "https://sp.shop-compare.example/app/?kw="+ URLEncoder.encode(param[0], "utf-8")+"&method=search&st=1&mode=detail";
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            String strResult = "";
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            try
            {
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost request = new HttpPost(URLs);
                // The request carries a fixed desktop browser User-Agent header.
                request.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");

                if (params != null) {
                    httpClient = new DefaultHttpClient();
                }

                HttpResponse response;
                // 要求回應物件 傳入HttpPost物件已經設定連結位置
                response = httpClient.execute(request);
                // The body is read whatever the status code; any exception leaves strResult as the
                // empty string.
                strResult = EntityUtils.toString(response.getEntity());

                response.getStatusLine().getStatusCode();
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
            }
            String returnResult = "FAIL";
            // Only a body accepted by isJson and parsed by JSONObject gives "OK"; a parse failure
            // keeps "FAIL".
            if (ezFunction.isJson(strResult))
            {
                try {
                    cheaperData = new JSONObject(strResult);
                    returnResult = "OK";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                returnResult = "FAIL";
            }
            return returnResult;
        }

        @Override
        protected void onPostExecute(String result) {
            int count = 0;
            try {
                if(result.equals("OK"))
                {
                    // RES holds keys k0, k1 and so on; the loop walks them in order.
                    JSONObject tRES = cheaperData.getJSONObject("RES");
                    for (int i = 0 ; i < tRES.length() ; i++) {
                        // Stops at the first merchant equal to "N" or once three rows exist: with
                        // five valid results k0 to k2 are added, and the check at i=3 sees count 3
                        // and breaks.
                        if (count > 2 || tRES.getJSONObject("k"+i).getString("merchant").equals("N")){
                            break;
                        }
                        count++;
                        View view = inflate.inflate(R.layout.cell_alarm_clock_detail_cheaper, null);

                        float density = getResources().getDisplayMetrics().density;
                        // Each row is 56dp tall with a 1dp gap below it, converted with the
                        // current density.
                        LinearLayout.LayoutParams tLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int) (56 * density));
                        tLayoutParams.setMargins(0,0,0,(int)(1.0F * density));
                        view.setLayoutParams(tLayoutParams);

                        RelativeLayout cellview = (RelativeLayout) view.findViewById(R.id.cell_alarm_clock_detail_cheaper);
                        final ImageView mImage = (ImageView) view.findViewById(R.id.cell_alarm_clock_detail_cheaper_first);
                        final ImageView mImage2 = (ImageView) view.findViewById(R.id.cell_alarm_clock_detail_cheaper_pd_image);
                        TextView mStore = (TextView) view.findViewById(R.id.cell_alarm_clock_detail_cheaper_pd_store);
                        TextView mPrice = (TextView) view.findViewById(R.id.cell_alarm_clock_detail_cheaper_pd_price);

                        // This local detailData shadows the activity field inside the loop; it
                        // holds the single result under key "k"+i.
                        JSONObject detailData = new JSONObject(tRES.getString("k"+i));

                        final String tiString = detailData.getString("id");
                        final String pnameString = detailData.getString("pname");
                        final String priceString = detailData.getString("price");
                        final String merchantString = detailData.getString("merchant");
                        final String merchantId = detailData.getString("merchant_id");
                        final String linkString = detailData.getString("linkurl");
                        final String imageString = detailData.getString("image");

                        mStore.setText(merchantString);
                        mPrice.setText(ezFunction.toEZPrice(priceString));

                        ImageLoader.getInstance().displayImage(imageString, mImage2, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                mImage2.setBackgroundResource(R.color.ezgray216);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                mImage2.setBackgroundResource(R.drawable.nopic);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                mImage2.setBackgroundResource(R.color.eztransparent);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                mImage2.setBackgroundResource(R.color.eztransparent);
                            }
                        });

                        // The first result is highlighted with the badge image, a pink background
                        // and a red price; the others get a white background and a grey price.
                        if (i == 0){
                            mImage.setVisibility(View.VISIBLE);
                            cellview.setBackgroundColor(getResources().getColor(R.color.ezvery_light_pink));
                            mPrice.setTextColor(getResources().getColor(R.color.ezred));
                        }else{
                            mImage.setVisibility(View.GONE);
                            cellview.setBackgroundColor(getResources().getColor(R.color.ezwhite));
                            mPrice.setTextColor(getResources().getColor(R.color.ezgray74));
                        }

                        // Tapping a row links out with the result's id as snum and its merchant_id
                        // as mid.
                        cellview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ezFunction.sendPageEvent(LowPriceAlarmClockDetail.this,"pricechart-btm","linkout",merchantId,null);

                                JSONObject sendDate = new JSONObject();
                                try {
                                    sendDate.put("ezpdid","0");
                                    sendDate.put("snum",tiString);
                                    sendDate.put("pname",pnameString);
                                    sendDate.put("price",priceString);
                                    sendDate.put("shopname",merchantString);
                                    sendDate.put("imageUrl",imageString);
                                    sendDate.put("url",linkString);
                                    sendDate.put("og_url",linkString);
                                    sendDate.put("mid",merchantId);
                                    sendDate.put("ismylist","no");
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                                ezDetectChrome.detectWeb(LowPriceAlarmClockDetail.this,sendDate,EZConfig.LinkoutPageCode);
                            }
                        });
                        cheaperView.addView(view);
                    }

                    // Title and list stay GONE, as initView left them, when no row was added.
                    if (count != 0){
                        cheaperTitle.setVisibility(View.VISIBLE);
                        cheaperView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mutable pair used by addChartData to hand back the running minimum and maximum price.
     */
    class LowAndHighPrice {
        float lowPrice;
        float highPrice;

        public LowAndHighPrice(float low,float high){
            this.lowPrice = low;
            this.highPrice = high;
        }

    }

}
