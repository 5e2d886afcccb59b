/*
 * Loads one product's details in the background and drives its collect and price-alarm buttons
 * from two per-user lists. onCreate reads the extras, logs the page view, wires the buttons,
 * starts GetProductData when online, and requests the lists for a logged-in user. The public list
 * fields and flags are written from outside this class, and startCompare turns them into button
 * state. Both buttons act only once both list flags are true. Every add result from a child screen
 * refetches the lists and shows an EZModifyBottomView. cancelActivity decides the returned result
 * on both back paths.
 */
package ez.ezprice2.productpage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ez.ezprice2.R;
import ez.ezprice2.alarmclock.AddAlarmClock;
import ez.ezprice2.alarmclock.EZAlarmClockConnection;
import ez.ezprice2.collect.EZCollectConnection;
import ez.ezprice2.collect.SelectCollectGroup;
import ez.ezprice2.ezbottomview.EZModifyBottomView;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;

import java.io.IOException;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product page (activity 6006 for the collect and alarm connections). Opened for result (request
 * 100) with "pname", "getezpdid" and, from a deep link, "getezcate". It shows the product's name,
 * image and lowest price from the product endpoint, collects it ("P", id ezpdid) or sets its
 * alarm, and opens ProductList for the sellers. It returns 52 when collect or alarm was used.
 */
public class ProductPage extends AppCompatActivity {

    private EZFunction ezFunction = new EZFunction();
    private ActionBar actionBar;
    /**
     * price is null until GetProductData finds a seller, and from then on holds digits only. It
     * feeds the alarm's twa and the collect and alarm requests.
     */
    private String pname, ezpdid, ezcate, image, price;
    private TextView pnameTextView, priceTextView;
    private ImageView imageView;
    private Button collectButton, alarmClockButton;

    /**
     * Host view for the EZModifyBottomView shown after an add.
     */
    public RelativeLayout mainView;

    // 收藏清單, filled by EZCollectConnection (6006, 2/5)
    public String ezpdidCollectedList = "";
    /**
     * getFolderId searches collectData under the keys k0, k1, … in order. Each entry is expected
     * to carry type, ezpdid and folderId.
     */
    public JSONObject collectData = new JSONObject();
    /**
     * Starts at -1 and is only read in this class; it is passed to SelectCollectGroup and to the
     * quick-add request.
     */
    public int collectCount = -1;
    /**
     * Both isGet flags must be true before either button acts. Until then, a logged-in tap only
     * shows the loading toast.
     */
    public Boolean isGetCollectList = false;
    /**
     * Set only by startCompare. It decides whether the collect button removes the product or adds
     * it.
     */
    private Boolean isCollected = false;

    // 降價鬧鐘清單, filled by EZAlarmClockConnection (6006, 2/5)
    public String ezpdidAlarmClockList = "";
    public JSONObject alarmClockData = new JSONObject();
    /**
     * Starts at -1 and is forwarded unchanged to AddAlarmClock as count.
     */
    public int alarmClockCount = -1;
    public Boolean isGetAlarmClockList = false;
    /**
     * Set only by startCompare. It decides whether the alarm button removes the alarm or opens
     * AddAlarmClock.
     */
    private Boolean isAddedAlarmClock = false;

    /**
     * Set on any collect or alarm click while logged in; the opener then gets result 52.
     */
    private Boolean isCollectedOrAddedAlarmClock = false;

    /**
     * Fetches the collect list; when it arrives the connection fetches the alarm list, and that
     * one calls startCompare.
     */
    public void getCollectListNew() {
        // getEZUID above zero is the logged-in test used throughout this class. With no user, no
        // list is requested, so the flags stay false and the labels keep their defaults.
        if (EZFunction.getEZUID(this) > 0) {
            new EZCollectConnection(ProductPage.this, null, EZConfig.ProductPage, 2, 5).sendRequest();
        }
    }

    /**
     * Uses the same login guard and the same 2, 5 argument pair as getCollectListNew, here for the
     * alarm list.
     */
    public void getAlarmClockListNew() {
        if (EZFunction.getEZUID(this) > 0) {
            new EZAlarmClockConnection(ProductPage.this, null, EZConfig.ProductPage, 2, 5).sendRequest();
        }
    }

    public void startCompare() {
        // 3 collected with an alarm, 2 alarm only, 1 collected only, anything else neither.
        int compareCollectAndAlarmClock = ezFunction.compareCollectAndAlarmClock(ezpdidCollectedList, ezpdidAlarmClockList, ezpdid);
        // For example, a result of 3 sets both flags so both buttons show their already-set
        // labels, while 0 clears both flags.
        isCollected = compareCollectAndAlarmClock == 1 || compareCollectAndAlarmClock == 3;
        isAddedAlarmClock = compareCollectAndAlarmClock == 2 || compareCollectAndAlarmClock == 3;
        collectButton.setText(isCollected ? "已收藏" : "收藏");
        alarmClockButton.setText(isAddedAlarmClock ? "已設降價鬧鐘" : "降價鬧鐘");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The lists may have changed on the screen this one opened.
        getCollectListNew();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ezFunction.changeStatusBarColor(this);
        setContentView(R.layout.activity_product_page);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        // The shared image loader is set up here before GetProductData's onPostExecute calls
        // displayImage.
        ImageLoader.getInstance().init(config);

        Intent intent = getIntent();
        pname = intent.getStringExtra("pname");
        ezpdid = intent.getStringExtra("getezpdid");
        // getezcate may be absent, and the null check below then leaves cate out of the page-view
        // data.
        ezcate = intent.getStringExtra("getezcate");

        JSONObject event_cd = new JSONObject();
        try {
            event_cd.put("ezpdid", ezpdid);
            if (ezcate != null) event_cd.put("cate", ezcate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The page view is logged with ezpdid, and cate when present, before any network data
        // arrives.
        ezFunction.sendPageView(this, "product", event_cd);

        restoreActionBar();

        mainView = (RelativeLayout) findViewById(R.id.product_page_main);
        pnameTextView = (TextView) findViewById(R.id.product_page_pname);
        // The name from the intent shows at once; GetProductData may later replace it with the
        // server's name.
        pnameTextView.setText(pname);
        priceTextView = (TextView) findViewById(R.id.product_page_price);
        imageView = (ImageView) findViewById(R.id.product_page_image);

        // Both buttons stay disabled until the product data (and so its price) has arrived.
        collectButton = (Button) findViewById(R.id.product_page_collect_button);
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EZFunction.getEZUID(ProductPage.this) > 0) {
                    // This is set before the data check, so even a tap that only shows the loading
                    // toast makes the page return RefreshCode.
                    isCollectedOrAddedAlarmClock = true;
                    // Both lists must have arrived; otherwise isCollected and isAddedAlarmClock
                    // could still be their false defaults.
                    if (isGetAlarmClockList && isGetCollectList) {
                        if (isCollected) {
                            if (isAddedAlarmClock) {
                                // Removing a collected item also drops its alarm, so ask first.
                                new AlertDialog.Builder(ProductPage.this)
                                        .setMessage(getResources().getString(R.string.delete_collect_with_alarm_clock_message))
                                        .setCancelable(false)
                                        .setTitle(getResources().getString(R.string.delete_collect_with_alarm_clock_title))
                                        .setPositiveButton(getResources().getString(R.string.delete_collect_with_alarm_clock_confirm), new DialogInterface.OnClickListener() {
                                            // deleteCollect runs only from the positive button.
                                            // The negative button does nothing, and
                                            // setCancelable(false) stops a back press or an
                                            // outside tap from dismissing the dialog.
                                            public void onClick(DialogInterface dialog, int id) {
                                                deleteCollect();
                                            }
                                        })
                                        .setNegativeButton(getResources().getString(R.string.delete_collect_with_alarm_clock_cancel), null)
                                        .show();
                            } else {
                                deleteCollect();
                            }
                        } else {
                            // The product is not collected yet, so addCollect chooses between the
                            // folder picker and a quick add.
                            addCollect();
                        }
                    } else {
                        Toast.makeText(ProductPage.this, "資料載入中...請稍後再試", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A user who is not logged in gets a login prompt instead of the action; the
                    // tag names which action was tapped.
                    ezFunction.searchShowDia(getResources().getString(R.string.no_login_message),
                            getResources().getString(R.string.no_login_leftbtn),
                            getResources().getString(R.string.no_login_righbtn),
                            "NOT_LOGIN_COLLECT", ProductPage.this, pname);
                }
            }
        });

        alarmClockButton = (Button) findViewById(R.id.product_page_alarm_clock_button);
        alarmClockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EZFunction.getEZUID(ProductPage.this) > 0) {
                    isCollectedOrAddedAlarmClock = true;
                    if (isGetAlarmClockList && isGetCollectList) {
                        // Removing an alarm needs the product's folder id, which getFolderId finds
                        // in collectData.
                        if (isAddedAlarmClock) {
                            ezFunction.sendPageEvent(ProductPage.this, "product", "delete_c", ezpdid, null);
                            try {
                                JSONObject param = new JSONObject();
                                // If getFolderId finds no match, this request is still sent, with
                                // an empty lid.
                                param.put("lid", getFolderId());
                                param.put("tio", "0");
                                param.put("tty", "P");
                                param.put("tid", ezpdid);
                                new EZAlarmClockConnection(ProductPage.this, param, EZConfig.ProductPage, 3, 3).sendRequest();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ezFunction.sendPageEvent(ProductPage.this, "product", "addalert1", ezpdid, null);
                            Intent addalert = new Intent(ProductPage.this, AddAlarmClock.class);
                            addalert.putExtra("tid", ezpdid);
                            addalert.putExtra("tpr", price);
                            // The suggested alarm price is one below the current lowest price, so
                            // a price of 1299 gives a twa of 1298. parseInt accepts the value
                            // because GetProductData stored it without commas.
                            addalert.putExtra("twa", Integer.toString(Integer.parseInt(price) - 1));
                            addalert.putExtra("tty", "P");
                            addalert.putExtra("tna", pname);
                            addalert.putExtra("tim", image);
                            addalert.putExtra("tst", "");
                            addalert.putExtra("isEdit", false);
                            addalert.putExtra("count", alarmClockCount);
                            addalert.putExtra("isGetAlarmClockList", isGetAlarmClockList);
                            // The returned code is handled in onActivityResult, where
                            // AddedAlarmClockReloadCode refetches the lists and shows the change
                            // bar.
                            startActivityForResult(addalert, EZConfig.AddAlarmClockCode);
                        }
                    } else {
                        Toast.makeText(ProductPage.this, "資料載入中...請稍後再試", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ezFunction.searchShowDia(getResources().getString(R.string.no_login_message),
                            getResources().getString(R.string.no_login_leftbtn),
                            getResources().getString(R.string.no_login_righbtn),
                            "NOT_LOGIN_ALERT", ProductPage.this, pname);
                }
            }
        });

        Button compareButton = (Button) findViewById(R.id.product_page_compare_button);
        compareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ezFunction.sendPageEvent(ProductPage.this, "product", "productdetail", ezpdid, null);
                Intent productList = new Intent(ProductPage.this, ProductList.class);
                productList.putExtra("getezpdid", ezpdid);
                productList.putExtra("getimage", image);
                // ProductList is opened for a result, so any code it returns goes through
                // onActivityResult below.
                startActivityForResult(productList, EZConfig.ProductListCode);
            }
        });

        // When offline, the product data is never requested and the buttons stay disabled, but the
        // list fetch below still runs for a logged-in user.
        if (ezFunction.isNetworkAvailable(this)) {
            new GetProductData().execute();
        }
        // This runs alongside GetProductData, and the two may finish in either order. startCompare
        // sets only the flags and the labels, not the price or the enabled state.
        getCollectListNew();
    }

    /**
     * Into the last folder when one was used within EZCollectedTime, else through
     * SelectCollectGroup (request 500).
     */
    private void addCollect() {
        try {
            JSONObject localCollect = ezFunction.getLastCollectedData(ProductPage.this);
            // A quick add happens only while the last folder was used less than EZCollectedTime
            // ago. With a stored TIME_KEY of t, a tap after t + EZCollectedTime opens the picker
            // instead. If TIME_KEY is missing, getLong throws and the catch below ends the tap
            // with nothing sent.
            if (localCollect.getLong("TIME_KEY") + EZConfig.EZCollectedTime < Calendar.getInstance().getTimeInMillis()) {
                ezFunction.sendPageEvent(ProductPage.this, "product", "addfavorite1", ezpdid, null);
                Intent addfavorite = new Intent(ProductPage.this, SelectCollectGroup.class);
                addfavorite.putExtra("tid", ezpdid);
                addfavorite.putExtra("tpr", price);
                addfavorite.putExtra("tty", "P");
                addfavorite.putExtra("tna", pname);
                addfavorite.putExtra("tim", image);
                addfavorite.putExtra("tst", "");
                addfavorite.putExtra("isMove", false);
                addfavorite.putExtra("count", collectCount);
                addfavorite.putExtra("isGetCollectList", isGetCollectList);
                startActivityForResult(addfavorite, EZConfig.SelectCollectGroupCode);
            } else {
                ezFunction.sendPageEvent(ProductPage.this, "product", "addfavorite2", ezpdid, null);
                JSONObject param = new JSONObject();
                param.put("tid", ezpdid);
                param.put("tim", image);
                param.put("tna", pname);
                param.put("tpr", price);
                param.put("tst", "");
                param.put("tty", "P");
                // lin and lid reuse the name and id of the last folder that was saved locally.
                param.put("lin", localCollect.getString("LIN_KEY"));
                param.put("lid", localCollect.getString("LID_KEY"));
                // Unlike the remove request in deleteCollect, this add request also receives the
                // count and the list flag.
                new EZCollectConnection(ProductPage.this, param, EZConfig.ProductPage, 2, 1, collectCount, isGetCollectList).sendRequest();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the product from the folder of its first "P" entry in collectData.
     */
    private void deleteCollect() {
        ezFunction.sendPageEvent(ProductPage.this, "product", "delete_f", ezpdid, null);
        String lid = getFolderId();
        // When no entry matches, nothing is sent, although the delete_f event above has already
        // been logged.
        if (!lid.equals("")) {
            try {
                JSONObject param = new JSONObject();
                param.put("tid", ezpdid);
                param.put("tty", "P");
                param.put("lid", lid);
                new EZCollectConnection(ProductPage.this, param, EZConfig.ProductPage, 2, 2).sendRequest();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns folderId of the first "P" entry whose ezpdid matches, or "" when there is none.
     */
    private String getFolderId() {
        // Entries are read by the keys k0 to k(length-1). A missing key, or an entry without type,
        // ezpdid or folderId, throws a JSONException that is logged, and the loop moves on.
        for (int i = 0; i < collectData.length(); i++) {
            try {
                if (collectData.getJSONObject("k" + i).getString("type").equals("P") && collectData.getJSONObject("k" + i).getString("ezpdid").equals(ezpdid)) {
                    // The first match wins, so a product saved in several folders resolves to the
                    // one under the lowest-numbered key.
                    return collectData.getJSONObject("k" + i).getString("folderId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public void restoreActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_other);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // Zeroing the Toolbar's padding and content insets lets the custom bar span the full
        // width.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        ((TextView) findViewById(R.id.abar_other_title)).setText("商品資訊");
        Button button_back = (Button) findViewById(R.id.other_button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar's back button goes through cancelActivity just as the system back key
                // does, so both return the same result.
                cancelActivity();
            }
        });
    }

    private void cancelActivity() {
        // If neither button was tapped while logged in, no result is set and the opener gets the
        // default cancelled result.
        if (isCollectedOrAddedAlarmClock) setResult(EZConfig.RefreshCode);
        finish();
    }

    @Override
    public void onBackPressed() {
        cancelActivity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is checked, whatever the request code, so each child screen's reply is
        // handled by what it reports.
        if (resultCode == EZConfig.AddedAlarmClockReloadCode) {
            // AddAlarmClock or EditAlarmClockPrice added the alarm.
            getCollectListNew();
            // The lists are refetched first so the labels catch up; the bar is then built from the
            // extras the child returned.
            JSONObject params = new JSONObject();
            try {
                params.put("tid", data.getStringExtra("tid"));
                params.put("tpr", data.getStringExtra("tpr"));
                params.put("tty", data.getStringExtra("tty"));
                params.put("tna", data.getStringExtra("tna"));
                params.put("tim", data.getStringExtra("tim"));
                params.put("lid", data.getStringExtra("lid"));
                params.put("twa", data.getStringExtra("twa"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // mainView hosts the bar. This alarm branch passes 1 as the first number, where the
            // collect branch below passes 0.
            new EZModifyBottomView(ProductPage.this, params, mainView, "商品已經加入降價鬧鐘", "更改", 1, 1).addToMainView();
        } else if (resultCode == EZConfig.CollectedReloadCode) {
            // SelectCollectGroup collected it into the chosen folder.
            getCollectListNew();
            JSONObject params = new JSONObject();
            try {
                params.put("tid", data.getStringExtra("tid"));
                params.put("tpr", data.getStringExtra("tpr"));
                params.put("tty", data.getStringExtra("tty"));
                params.put("tna", data.getStringExtra("tna"));
                params.put("tim", data.getStringExtra("tim"));
                params.put("tst", data.getStringExtra("tst"));
                params.put("lin", data.getStringExtra("lin"));
                params.put("lid", data.getStringExtra("lid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The message quotes the folder name taken from the returned lin extra.
            new EZModifyBottomView(ProductPage.this, params, mainView, "商品已經加入\"" + data.getStringExtra("lin") + "\"清單", "更改", 0, 1).addToMainView();
        } else if (resultCode == EZConfig.ReloadCode) {
            // ReloadCode only refreshes the lists and shows no bar.
            getCollectListNew();
        } else if (resultCode == EZConfig.DataErrorCode) {
            Toast.makeText(this, "資料錯誤", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the product from the endpoint ProductList uses: data.product.pname and .image, and the
     * lowest price[0] of data.sellers.data. The price is kept without commas, since the alarm takes
     * it as a number. With no seller the buttons stay disabled.
     */
    class GetProductData extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // status stays empty unless every step succeeds, so onPostExecute treats a network
            // failure, a bad reply and a missing seller alike.
            String getData = "";
            String status = "";
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(new HttpGet("https://sq.pricecheck.example/app/v1/product/" + ezpdid + "?layout=productlist"));
                // On an IOException the exception is only logged, and getData stays empty for the
                // isJson check below.
                getData = EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (ezFunction.isJson(getData)) {
                try {
                    JSONObject jObject = new JSONObject(getData);
                    // getString returns the value as text, so code matches whether the JSON holds
                    // the number 200 or the string "200".
                    if (jObject.getString("code").equals("200")) {
                        JSONObject data = jObject.getJSONObject("data");
                        // These fields are assigned on the background thread; the views read them
                        // only in onPostExecute, on the UI thread.
                        pname = data.getJSONObject("product").getString("pname");
                        image = data.getJSONObject("product").getString("image");
                        // The lowest price among the online sellers, e.g. "1,299" kept as "1299".
                        JSONObject sellers = data.getJSONObject("sellers").getJSONObject("data");
                        // Sellers are read by the keys k0 to k(n-1), and only the first entry of
                        // each seller's price array is compared.
                        for (int i = 0; i < sellers.length(); i++) {
                            String sellerPrice = sellers.getJSONObject("k" + i).getJSONArray("price").getString(0).replace(",", "");
                            // price starts out null, so the first seller sets it and later sellers
                            // replace it only when lower: 1299, 999 and 1099 leave 999.
                            if (price == null || Integer.parseInt(sellerPrice) < Integer.parseInt(price)) {
                                price = sellerPrice;
                            }
                        }
                        // A price that is still null means no seller was read, so status stays
                        // empty and the error toast is shown.
                        if (price != null) status = "200";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            // Only on success are the server's name, price and image shown and the two buttons
            // enabled.
            if (result.equals("200")) {
                pnameTextView.setText(pname);
                priceTextView.setText("$" + price);
                ImageLoader.getInstance().displayImage(image, imageView);
                collectButton.setEnabled(true);
                alarmClockButton.setEnabled(true);
            } else {
                Toast.makeText(ProductPage.this, "資料讀取錯誤", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
