/*
 * Sends a rating or a feedback text to the app's server as a form POST and reports the outcome
 * with a toast. The caller passes a JSONObject holding usc or uco plus a typeID/actID pair;
 * sendRequest shows a progress dialog and starts the matching AsyncTask. Each task reads the user
 * id from the local database through getEZUID, builds the form fields, posts on a background
 * thread and returns "200" or an empty string. onPostExecute runs on the UI thread, dismisses the
 * shared dialog and shows a toast; the opinion task also adds the thanks view on success.
 */
package ez.ezprice2.ezappscore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ez.ezprice2.ezconfig.EZFunction;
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

public class EZAppScroeConnection {
    private JSONObject getData;
    private Activity activity;
    /**
     * Created in sendRequest and dismissed in whichever onPostExecute runs, so the dialog stays up
     * for the whole request.
     */
    private ProgressDialog progressDialog;
    private int typeID;
    private int actID;
    private EZAppScore ezAppScore;
    private RelativeLayout mainView;
    private String getUserId = "";
    /**
     * Static, so the last user string read is shared by every instance.
     */
    private static String userback;
    public static DataBaseHelper dataBaseHelper;
    public EZAppScroeConnection(Activity activity,JSONObject data,int typeID,int actID,EZAppScore ezAppScore,RelativeLayout mainView){
        getData = data;
        this.activity = activity;
        this.typeID = typeID;
        this.actID = actID;
        this.ezAppScore = ezAppScore;
        this.mainView = mainView;
    }

    /**
     * typeID 1 with actID 1 sends the score, 1 with 2 sends the opinion; any other pair toasts an
     * error and closes the dialog at once.
     */
    public void sendRequest(){
        progressDialog = new EZFunction().showProgressDialog(activity);

        try{
            if(typeID==1 && actID==1){
                new SendAppScore().execute();
            }else if(typeID==1 && actID==2){
                new SendAppOpinion().execute();
            }else {
                showToast("發生錯誤");
                progressDialog.dismiss();
            }
        }catch (Exception e){

        }
    }

    /**
     * getunuser returns a comma-separated string and the id is its third field: for "a,b,c" the
     * result is "c". If the database call fails or there are fewer than three fields, the
     * exception is swallowed and the earlier value is returned, "" on a fresh instance.
     */
    String getEZUID() {
        try {
            dataBaseHelper = new EZFunction().initDataBase(activity);
            userback = dataBaseHelper.getunuser();
            getUserId = userback.split(",")[2];
        }catch (Exception e){

        }
        return getUserId;
    }

    /*
        傳送APP評分及意見回覆
    */
    class SendAppOpinion extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;

        @Override
        protected void onPreExecute()   //執行前
        {
        }
        /**
         * Runs off the UI thread, so both the database read in getEZUID and the network call
         * happen here.
         */
        @Override
        protected String doInBackground(String... params)
        {
            //回傳狀況
            String Status = "";
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // If uco is missing from getData, getString throws and typ and act are never added,
            // leaving only method and uid in the form.
            try {
                nvps.add(new BasicNameValuePair("method", "comment"));
                nvps.add(new BasicNameValuePair("uid", getEZUID()));
                nvps.add(new BasicNameValuePair("uco", getData.getString("uco")));
                nvps.add(new BasicNameValuePair("typ", "1"));
                nvps.add(new BasicNameValuePair("act", "2"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String result = null;
            try {
                DefaultHttpClient httpclient1 = new DefaultHttpClient();
                HttpPost post1 ;
                post1 = new HttpPost("https://api.price-service.example/app/");
                //設定Header
                post1.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if (nvps != null) {
                    // Fields are URL-encoded as UTF-8 form data in the POST body.
                    post1.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                }

                HttpClient client = new DefaultHttpClient();

                try {
                    // Network or protocol errors are printed and leave result null, which yields
                    // an empty status.
                    HttpResponse response = client.execute(post1);
                    result = EntityUtils.toString(response.getEntity());
                    client.getConnectionManager().shutdown();

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }catch (Exception ex){
            }

            // Status becomes "200" only when the body is JSON and response.status equals "200"; a
            // non-JSON body, missing keys or any other status all return "".
            if (result != null && isJson(result)) {
                try {
                    JSONObject responseObj = new JSONObject(result);
                    String responseS = responseObj.getJSONObject("response").getString("status");
                    if(responseS.equals("200")){
                        Status = responseObj.getJSONObject("response").getString("status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return Status; //回傳至onPostExecute
        }

        public boolean isJson(String Json) {
            try {
                JSONObject jsonObject = new JSONObject(Json);
                return true;
            } catch (JSONException e) {
                return false;
            }
        }

        /**
         * Runs on the UI thread, so dismissing the dialog, toasting and adding the thanks view are
         * allowed here.
         */
        protected void onPostExecute(String Status)
        {
            progressDialog.dismiss();
            if(Status.equals("200")) {
                new EZThanksView(activity,activity,mainView).addToMainView();
                showToast("傳送成功");
            }else{
                showToast("傳送出現錯誤");
            }
        }
    }

    /*
         傳送APP評分及意見回覆
    */
    class SendAppScore extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog = null;
        @Override
        protected void onPreExecute()   //執行前
        {
        }
        /**
         * Same request as the opinion task except for the usc field and act 1.
         */
        @Override
        protected String doInBackground(String... params)
        {
            //回傳狀況
            String Status = "";
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            try {
                nvps.add(new BasicNameValuePair("method", "comment"));
                nvps.add(new BasicNameValuePair("uid", getEZUID()));
                nvps.add(new BasicNameValuePair("usc", getData.getString("usc")));
                nvps.add(new BasicNameValuePair("typ", "1"));
                nvps.add(new BasicNameValuePair("act", "1"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String result = null;
            try {
                DefaultHttpClient httpclient1 = new DefaultHttpClient();
                HttpPost post1 ;
                post1 = new HttpPost("https://api.price-service.example/app/");
                //設定Header
                post1.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if (nvps != null) {
                    post1.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                }

                HttpClient client = new DefaultHttpClient();

                try {
                    HttpResponse response = client.execute(post1);
                    result = EntityUtils.toString(response.getEntity());
                    client.getConnectionManager().shutdown();

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }catch (Exception ex){
            }

            if (result != null && isJson(result)) {
                try {
                    JSONObject responseObj = new JSONObject(result);
                    String responseS = responseObj.getJSONObject("response").getString("status");
                    if(responseS.equals("200")){
                        Status = responseObj.getJSONObject("response").getString("status");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return Status; //回傳至onPostExecute
        }

        public boolean isJson(String Json) {
            try {
                JSONObject jsonObject = new JSONObject(Json);
                return true;
            } catch (JSONException e) {
                return false;
            }
        }

        /**
         * Unlike the opinion task, success here only toasts, because EZAppScore already decides
         * what the user sees next.
         */
        protected void onPostExecute(String Status)
        {
            progressDialog.dismiss();
            if(Status.equals("200")) {
                showToast("傳送成功");
            }else{
                showToast("傳送出現錯誤");
            }
        }
    }

    /**
     * Called from sendRequest and both onPostExecute methods, all of which run on the UI thread
     * that Toast needs.
     */
    void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
