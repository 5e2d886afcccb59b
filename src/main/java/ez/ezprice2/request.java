/*
 * Collects a feedback title, email and message, checks them, and posts them as a URL-encoded form
 * from a background task. onCreate records the screen size, fills in the saved email and wires the
 * keyboard actions: done on the email field moves focus to the title, the title moves it to the
 * content, and the content field submits. sendrequest validates the fields, disables the send
 * button and starts loadrequest. loadrequest reads the fields again, adds the user id, key and a
 * device string, and sets the shared sendok flag from the reply's ERR field. onPostExecute then
 * either reports success or re-enables the button for a retry, and the activity finishes itself
 * whenever it is paused.
 */
package ez.ezprice2;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ez.ezprice2.ezconfig.EZFunction;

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

public class request extends AppCompatActivity {

    /**
     * Points at the activity itself; the Toasts and the AlertDialog built in showmsg use it as
     * their context.
     */
    private Context con = this;

    private ActionBar actionBar;
    private Button button_back,button_send;

    private EditText edittext,edittitle
            ,editmail;

    /**
     * Screen width and height in pixels, kept as strings so doInBackground can splice them into
     * the dv parameter; for example 1080 and 1920 give "1080_1920".
     */
    private String d_width,d_height;

    /**
     * Written by the background task and read in onPostExecute. doInBackground resets it to false
     * before each send, so a network error or an unparsable reply counts as a failure.
     */
    private boolean sendok=false;

    private EditText e_title,e_mail,e_content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new EZFunction().changeStatusBarColor(request.this);
        new EZFunction().sendPageView(request.this,"request",null);

        // getSize fills the Point with the display size in pixels, and its x and y become d_width
        // and d_height below.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        d_width = Integer.toString(width);
        d_height = Integer.toString(height);

        setContentView(R.layout.activity_request);
        restoreActionBar();

        TextView t = (TextView) findViewById(R.id.abar_other_title);
        t.setText("意見回饋");

        button_back = (Button)findViewById(R.id.other_button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        button_send = (Button)findViewById(R.id.bt_request);
        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendrequest();
            }
        });

        edittext = (EditText) findViewById(R.id.r_content);
        edittitle = (EditText) findViewById(R.id.r_title);
        editmail = (EditText) findViewById(R.id.r_email);

        // Prefills the email field from the stored user data. If the usermail key is absent, the
        // JSONException is only logged and the field keeps its layout value.
        try{
            JSONObject userdata = new EZFunction().getUserData(request.this);
            editmail.setText(userdata.getString("usermail"));

        }catch (JSONException e){
            e.printStackTrace();

        }

        // On the content field, done, search or a hardware enter hides the keyboard and submits
        // straight away.
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);

                    // Turning focusable off drops focus from the field, and turning
                    // focusable-in-touch-mode back on lets a later tap focus it again.
                    edittext.setFocusable(false);
                    edittext.setFocusableInTouchMode(true);

                    sendrequest();

                    return true;
                }
                return false;
            }
        });

        // On the title field the same keys do not send; they move focus on to the content field.
        edittitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edittitle.getWindowToken(), 0);

                    edittitle.setFocusable(false);
                    edittitle.setFocusableInTouchMode(true);
                    edittext.requestFocus();

                    return true;
                }
                return false;
            }
        });

        // On the email field only done or search is handled, not a raw enter key, and focus moves
        // to the title field.
        editmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editmail.getWindowToken(), 0);

                    editmail.setFocusable(false);
                    editmail.setFocusableInTouchMode(true);
                    edittitle.requestFocus();

                    return true;
                }
                return false;
            }
        });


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
        actionBar.setTitle("意見回饋");
        // The custom view sits inside the support Toolbar. Clearing its padding and content insets
        // lets the custom bar span the full width.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0,0,0,0);
        parent.setContentInsetsAbsolute(0,0);
    }

    /**
     * Reads the three fields by id and checks them in order: title, then content, then email. The
     * first failure shows both a dialog and a toast and stops. A title needs 1 character and
     * content and email need 2, so title "a" with content "x" fails on the content check.
     */
    private void sendrequest() {

        String tt = ((EditText) findViewById(R.id.r_title)).getText().toString();
        String tm = ((EditText) findViewById(R.id.r_email)).getText().toString();
        String tc = ((EditText) findViewById(R.id.r_content)).getText().toString();

        if(tt.length()<1){
            showmsg("請輸入標題");
            Toast.makeText(con, "請輸入標題",Toast.LENGTH_SHORT).show();
        }else if(tc.length()<2){
            showmsg("請輸入建議內容");
            Toast.makeText(con, "請輸入建議內容",Toast.LENGTH_SHORT).show();
        }else if(tm.length()<2){
            showmsg("請輸入email");
            Toast.makeText(con, "請輸入email",Toast.LENGTH_SHORT).show();
        }else if(button_send.isEnabled()) {
            Toast.makeText(con, "已發送",Toast.LENGTH_SHORT).show();
            button_send.setText("已發送");
            button_send.setEnabled(false);
            new loadrequest().execute();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Finishing on every pause closes the form whenever the user leaves it, so typed text is
        // not kept.
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    /**
     * Posts to the UI thread, so it can be called from any thread. It shows a bare message dialog
     * with no buttons.
     */
    public void showmsg(final String msg){

        request.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(con);
                builder.setMessage(msg);
                builder.show();
            }
        });
    }



    /**
     * The three strings are captured in onPreExecute, which runs on the UI thread, so
     * doInBackground only reads these copies.
     */
    class loadrequest extends AsyncTask<String, Void, String> {

        private ProgressDialog dialog = null;

        String tt="";
        String tm="";
        String tc="";

        protected void onPreExecute() {

            tt = ((EditText) findViewById(R.id.r_title)).getText().toString();
            tm = ((EditText) findViewById(R.id.r_email)).getText().toString();
            tc = ((EditText) findViewById(R.id.r_content)).getText().toString();

        }

        @Override
        protected String doInBackground(String... urls) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            try {
                // If userid is missing, the exception also skips cc. If only EZuseKey is missing,
                // u is added without cc. Either way the form is still sent with the remaining
                // fields.
                JSONObject userdata = new EZFunction().getUserData(request.this);//取得用戶資料
                params.add(new BasicNameValuePair("u", userdata.getString("userid")));//帳號

                params.add(new BasicNameValuePair("cc", userdata.getString("EZuseKey")));//EZkey
            } catch (JSONException e) {
                e.printStackTrace();

            }

            params.add(new BasicNameValuePair("subject", tt));//回饋標題
            params.add(new BasicNameValuePair("email", tm));//mail
            params.add(new BasicNameValuePair("content", tc));//回饋內容
            // Combines the app version resource, the screen size and the Android release. For
            // example, version 2.1 on a 1080x1920 screen running 9 gives
            // "Android_v2.1:1080_1920;9".
            params.add(new BasicNameValuePair("dv", "Android_v"+getResources().getString(R.string.app_version)+":"+d_width+"_"+d_height+";"+Build.VERSION.RELEASE));//裝置資訊

            sendok = false;
            //回傳訊息
            String strResult = null;

            try {
                DefaultHttpClient localDefaultHttpClient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://api.pricelookup.example/app/app_sendcontact.php");
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if (params != null) {
                    // The form is encoded as UTF-8, so non-ASCII titles and content reach the
                    // server intact.
                    httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                }
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response;
                try {
                    response = httpclient.execute(httppost);
                    // strResult stays null if the request throws.
                    strResult = EntityUtils.toString(response.getEntity());
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {

            }

            try {
                // Only a JSON body whose ERR field is exactly "0" counts as success. A null body,
                // non-JSON text or a missing ERR throws here and leaves sendok false.
                sendok = new JSONObject(strResult).getString("ERR").equals("0");
            } catch (Exception e) {
            }

            // The return value is unused; the outcome reaches onPostExecute through sendok.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if(sendok){
                // The dialog is skipped if the activity is already closing, but the toast below
                // still shows.
                if(!isFinishing()){
                    showmsg("送出成功");
                }
                Toast.makeText(con, "送出成功 感謝您的回饋",Toast.LENGTH_SHORT).show();
            }else{
                // Restores the original label and re-enables the button so the user can send
                // again.
                button_send.setText("送出");
                button_send.setEnabled(true);
                Toast.makeText(con, "送出失敗 請稍後再試",Toast.LENGTH_SHORT).show();
            }

        }

    }
}
