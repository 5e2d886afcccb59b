/*
 * Shows a master switch and a list of per-store toggles for search preferences, and saves each
 * change through DataBaseHelper. onCreate reads the master status through a short-lived helper and
 * shows or hides the list; the static dataBaseHelper handles all later writes. loadshop fetches
 * the store list in the background, clears the local store table and re-adds each store with
 * updateshop, whose return value becomes that row's status. It fills three parallel arrays, which
 * onPostExecute turns into rows through showshop. On pause, the current settings are copied into
 * EZMainActivity's static fields, and the activity finishes if the master switch is on.
 */
package ez.ezprice2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kyleduo.switchbutton.SwitchButton;

import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.other.DataBaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

public class shop extends AppCompatActivity {

    private ActionBar actionBar;
    private Button button_back;

    /**
     * Set to true in onStart and back to false in onStop.
     */
    private boolean active = false;
    private Context con = this;

    /**
     * Replaced on each showshop call.
     */
    private View rootView;

    /**
     * Set once at least one store has been parsed. It gates showshop in onPostExecute, so an error
     * reply or an empty RES leaves the list empty.
     */
    private boolean shopload = false;

    private TextView shop_set_title;

    /**
     * Parallel arrays: the same index gives one store's id, display name and saved status.
     * showshop turns a row's toggle on only when its status equals "Y".
     */
    private String[] merchant_id,storename,storestatus;

    /**
     * Static, so it is shared by every instance and reassigned in each onCreate. The switch
     * listener, the row toggles, loadshop and onPause all use it.
     */
    private static DataBaseHelper dataBaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shopset);

        try {
            // Any failure here is swallowed, leaving the field with its earlier value.
            dataBaseHelper = new EZFunction().initDataBase(shop.this); //取得databaseHelper
        }catch (Exception e){

        }

        new EZFunction().changeStatusBarColor(shop.this);
        new EZFunction().sendPageView(shop.this,"storeset",null);

        restoreActionBar();

        TextView t = (TextView) findViewById(R.id.abar_other_title);
        t.setText("搜尋偏好設定");

        SwitchButton btn = (SwitchButton) findViewById(R.id.shop_switch);

        final LinearLayout shopset_list = (LinearLayout) findViewById(R.id.shopset_list);

        shop_set_title = (TextView) findViewById(R.id.shop_set_title);

        //按鈕-商店設定說明
        Button shop_question = (Button) findViewById(R.id.shop_question);
        shop_question.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder1 = new AlertDialog.Builder(shop.this);
                builder1.setMessage(getResources().getString(R.string.shop_set_question_message))
                        .setCancelable(false)
                        .setTitle(getResources().getString(R.string.shop_set_question_title))
                        .setPositiveButton(getResources().getString(R.string.shop_set_question_confirm),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                });
                AlertDialog alert11 = builder1.show();
            }
        });

        // A separate helper is opened for a single status read and then closed; dataBaseHelper
        // stays open for the later writes.
        DataBaseHelper dbh = new EZFunction().initDataBase(shop.this);
        boolean shopset = dbh.ckshopstatus();//檢查設定目錄開關狀態
        dbh.close();

        // INVISIBLE hides the list and its heading but keeps their space in the layout.
        if(shopset){
            btn.setChecked(true);
            shopset_list.setVisibility(View.VISIBLE);
            shop_set_title.setVisibility(View.VISIBLE);

        }else{
            btn.setChecked(false);
            shopset_list.setVisibility(View.INVISIBLE);
            shop_set_title.setVisibility(View.INVISIBLE);

        }

        // Each flip writes "Y" or "N" to the database at once and shows or hides the list to
        // match.
        btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    //on
                    dataBaseHelper.changeshopstatus("Y");
                    shopset_list.setVisibility(View.VISIBLE);
                    shop_set_title.setVisibility(View.VISIBLE);
                } else {
                    //off
                    dataBaseHelper.changeshopstatus("N");
                    shopset_list.setVisibility(View.INVISIBLE);
                    shop_set_title.setVisibility(View.INVISIBLE);
                }


            }
        });

        button_back = (Button)findViewById(R.id.other_button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        new loadshop().execute();
    }

    public void restoreActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(
                R.layout.actionbar_other);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle("搜尋偏好設定");
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0,0,0,0);
        parent.setContentInsetsAbsolute(0,0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause, so EZMainActivity picks up the latest store list and master status
        // from its static fields.
        EZMainActivity.shoplist = dataBaseHelper.getshopset();
        EZMainActivity.shopstatus = dataBaseHelper.ckshopstatus();

        // When the master switch is on, the screen closes on pause; when it is off, the activity
        // is left open.
        if(EZMainActivity.shopstatus){
            finish();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    /**
     * Needs loadshop to have filled the three arrays and must run on the UI thread. It appends one
     * row per store to shopset_list without removing rows already there.
     */
    private void showshop(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);


        // Looks up the content root of this activity's window, so the rows go into the list
        // inflated by setContentView.
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        LinearLayout listview = (LinearLayout) rootView.findViewById(R.id.shopset_list);

        for (int i = 0; i < merchant_id.length; i++) {

            View rowView = inflater.inflate(R.layout.shop, null);

            final String o_merchant_id = merchant_id[i];//商店id
            String o_ratename = storename[i];//商店名稱
            String o_status = storestatus[i];//目前狀態設定狀態

            // If the row layout lacks the merchant TextView, the exception is swallowed and the
            // row shows no name.
            try{
                TextView merchant = (TextView) rowView.findViewById(R.id.merchant);
                merchant.setText(o_ratename);
            }catch (Exception e){

            }

            final ToggleButton t_btn = (ToggleButton) rowView.findViewById(R.id.toggleButton);
            // Any status other than "Y" leaves the toggle in its layout default state.
            if(o_status.equals("Y")){
                t_btn.setChecked(true);
            }

            // Tapping anywhere on the row flips the toggle. The flip fires the listener below, so
            // the database write happens in one place.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(t_btn.isChecked()){
                        t_btn.setChecked(false);
                    }else{
                        t_btn.setChecked(true);
                    }
                }
            });

            // The listener is attached after the initial setChecked, so loading a saved "Y" does
            // not write back to the database.
            t_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (isChecked) {
                        // 修改shopset
                        dataBaseHelper.changeshopset(o_merchant_id,"Y");

                    } else {
                        // 修改shopset
                        dataBaseHelper.changeshopset(o_merchant_id,"N");

                    }
                }
            });



            listview.addView(rowView);

        }
    }

    class loadshop extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog = null;

        protected void onPreExecute() {


        }

        @Override
        protected String doInBackground(String... urls) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            try {
                JSONObject userdata = new EZFunction().getUserData(shop.this);//取得用戶資料

                // If EZuseKey is missing, the exception skips u as well, and the request goes out
                // with whichever of c and u were added.
                params.add(new BasicNameValuePair("c", userdata.getString("EZuseKey")));//EZkey
                params.add(new BasicNameValuePair("u", userdata.getString("userid")));//帳號

            } catch (JSONException e) {
                e.printStackTrace();

            }


            try {
                DefaultHttpClient localDefaultHttpClient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://api.pricelookup.example/app/app_filterstore.php");
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if (params != null) {
                    httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                }
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response;
                //回傳訊息
                String strResult = null;
                try {
                    response = httpclient.execute(httppost);
                    strResult = EntityUtils.toString(response.getEntity());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A body that does not parse as a JSON object skips all parsing, which leaves
                // shopload false.
                if(isJson(strResult)) {

                    JSONObject jsonobj = new JSONObject(strResult);
                    // ERR arrives as a string and is parsed to an int. Non-numeric text throws and
                    // is swallowed by the outer catch.
                    int err = Integer.parseInt(jsonobj.getString("ERR"));

                    if (err == 0) {

                        // RES is itself a JSON string holding an object keyed k0, k1, and so on.
                        // The loop reads keys by index up to res.length(), so they must run
                        // unbroken from k0; for example, three stores must use k0, k1 and k2.
                        JSONObject res = new JSONObject(jsonobj.getString("RES"));//結果
                        //  k0 k1 k2 k3 k4 ....

                        ArrayList<String> o_merchant_id = new ArrayList<String>();
                        ArrayList<String> o_ratename = new ArrayList<String>();
                        ArrayList<String> o_status = new ArrayList<String>();

                        // Runs before any updateshop call in this load, so the table is rebuilt
                        // from this response.
                        dataBaseHelper.cleanshopset();//清除資料表記錄

                        for (int i = 0; i < res.length(); i++) {
                            String keys = "k" + i;

                            String data = res.getString(keys);
                            JSONObject rs = new JSONObject(data);//每1筆

                            String id = rs.getString("merchant_id");//店家ID
                            String ratename = rs.getString("storename");//店家名稱

                            // The returned status is the store's current setting in the database
                            // and becomes the row's initial toggle state.
                            String status = dataBaseHelper.updateshop(id,ratename);//新增(merchant_id,merchant_name)(目前在資料庫的狀態)

                            o_merchant_id.add(id);
                            o_ratename.add(ratename);
                            o_status.add(status);

                            shopload = true;

                        }

                        // Assigned on the background thread and read by showshop only after
                        // onPostExecute runs.
                        merchant_id = o_merchant_id.toArray(new String[o_merchant_id.size()]);//商店id
                        storename = o_ratename.toArray(new String[o_ratename.size()]);//商店名稱
                        storestatus = o_status.toArray(new String[o_status.size()]);//目前狀態設定狀態

                    }
                }


            } catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Rows are built only when at least one store was loaded.
            if(shopload){

                showshop(shop.this);
            }

        }

    }

    /**
     * Returns true only if the text parses as a JSON object; a JSON array such as "[1]" or plain
     * text returns false.
     */
    public static boolean isJson(String Json) {

        try {
            new JSONObject(Json);
        } catch (JSONException jex) {
            return false;
        }
        return true;
    }
}
