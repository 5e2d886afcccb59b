/*
 * Lets a signed-in user change their password through two background HTTP POSTs to the same
 * endpoint. onCreate reads the user's email and id from stored user data, starts
 * GetModifyPasswordToken to fill ato, then builds the action bar and binds the form. The confirm
 * button runs checkPassword, and when every check passes it starts SendModifyPassword, which
 * hashes both passwords and posts them with uid, email and ato. The JSON status it gets back
 * decides whether the screen closes, a new token is fetched for a retry, or a failure toast is
 * shown. Both tasks share ato, uid and email.
 */
package ez.ezprice2.modifypassword;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.other.md5;
import ez.ezprice2.shop;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPassword extends AppCompatActivity {

    private ActionBar actionBar;
    private Button button_back,confirm;
    private EditText oldp,newp1,newp2;
    /**
     * Written by GetModifyPasswordToken and read by SendModifyPassword. If the token request has
     * not finished or has failed, the change request sends whatever value ato holds at that
     * moment.
     */
    private String ato ="";
    private String uid;
    /**
     * One helper instance hashes both the old and the new password.
     */
    private md5 md5encode = new md5();
    private String email;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        new EZFunction().sendPageView(this, "editpw", null);
        // email is read first, so if "usermail" is missing the exception skips the uid read too.
        // In that case email, uid or both stay null.
        try {
            email = new EZFunction().getUserData(this).getString("usermail");
            uid = new EZFunction().getUserData(this).getString("userid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // execute runs onPreExecute at once on the UI thread, so the progress dialog appears
        // before the action bar and views are set up.
        new GetModifyPasswordToken().execute();
        restoreActionBar();
        initView();
    }
    /**
     * Returns true if any view lookup or listener setup threw, and false otherwise.
     */
    public Boolean initView(){
        Boolean err= false;
        try{
            confirm = (Button) findViewById(R.id.modify_password_confirm);
            oldp = (EditText)findViewById(R.id.modify_password_oldpassword);
            newp1 = (EditText)findViewById(R.id.modify_password_newpassword1);
            newp2 = (EditText)findViewById(R.id.modify_password_newpassword2);

            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPassword();
                }
            });
        }catch (Exception e){
            err = true;
        }
        return err;
    }
    /**
     * The checks run in a fixed order and only the first failure is shown: empty old password,
     * empty new password, empty confirmation, mismatch, then length. For example, "abc12" typed in
     * both new fields passes the mismatch check but fails the 6 to 12 inclusive length check.
     */
    private void checkPassword(){
        if(oldp.getText().toString().equals("")){
            this.showError("請輸入舊密碼");
        }else if(newp1.getText().toString().equals("")){
            this.showError("請輸入新密碼");
        }else if(newp2.getText().toString().equals("")){
            this.showError("請再次輸入密碼");
        }else if(!newp1.getText().toString().equals(newp2.getText().toString())){
            this.showError("請確認密碼不一致");
        }else{
            if(newp1.getText().length()>12||newp1.getText().length()<6){
                this.showError("請確認新密碼長度為6~12");
            }else{
                if(newp2.getText().length()<=12&&newp2.getText().length()>=6){
                    new SendModifyPassword().execute();
                }else{
                    this.showError("請確認新密碼長度為6~12");
                }
            }
        }
    }
    /**
     * Shows a modal dialog that cannot be dismissed by tapping outside it. Its single button only
     * closes it.
     */
    private void showError(String errorMessage){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage)
                .setCancelable(false)
                .setTitle("輸入有誤")
                .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.show();
    }
    /**
     * Goes through runOnUiThread so the tasks' doInBackground methods can call it from a worker
     * thread.
     */
    private void showToast(final String message){
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ModifyPassword.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Replaces the default title with a custom header layout whose cancel button closes the
     * activity.
     */
    public void restoreActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_title_cancel_gray_header);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setTitle("");
        // Casts the custom view's parent to Toolbar and clears its padding and insets so the
        // header spans the full width.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);
        TextView textViewTitle = (TextView) findViewById(R.id.actionbar_title_cancel_gray_header_title);
        textViewTitle.setText("修改密碼");
        button_back = (Button) findViewById(R.id.actionbar_title_cancel_gray_header_cancel);

        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /**
     * Requests a token with method=admin and password=change. On success it stores the reply's
     * "ato" value in the activity field.
     */
    class GetModifyPasswordToken extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;

        GetModifyPasswordToken() {
            progressDialog = null;
        }

        protected void onPreExecute() {
            progressDialog = new EZFunction().showProgressDialog(ModifyPassword.this);
        }

        protected String doInBackground(String... strings) {
            // The form fields are added to a raw List and encoded as a UTF-8 form body.
            List nameValuePairs = new ArrayList();
            nameValuePairs.add(new BasicNameValuePair("method", "admin"));
            nameValuePairs.add(new BasicNameValuePair("password", "change"));
            //http post
            int resultCode = 0;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://shop-api.example/app/");
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if (nameValuePairs != null)
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                String output = EntityUtils.toString(response.getEntity());
                resultCode = response.getStatusLine().getStatusCode();
                // Any status outside 200 to 299 counts as a read error. For example, 302 shows the
                // error toast and leaves ato unchanged.
                if (resultCode >= 300 || resultCode <= 199) {
                    showToast("資料讀取錯誤");
                } else {
                    if (shop.isJson(output)) {
                        JSONObject jsonObject = new JSONObject(output);
                        // If the JSON lacks "ato", getString throws, and the catch below shows the
                        // generic read-error toast.
                        ato = jsonObject.getString("ato");
                    } else {
                        showToast("資料格式錯誤");
                    }
                }
            } catch (Exception e) {
                showToast("資料讀取錯誤");
            }
            // Returns the HTTP status code as text, or "0" if the request threw before a response
            // arrived. onPostExecute does not use it.
            return "" + resultCode;
        }

        protected void onPostExecute(String result) {
            this.progressDialog.dismiss();
        }
    }
    /**
     * Sends the password change and maps the server's JSON "status" to an outcome in
     * onPostExecute.
     */
    class SendModifyPassword extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private String oldPwWithMD5, newPwWithMD5;
        SendModifyPassword() {
            progressDialog = null;
        }

        /**
         * Hashing happens here because onPreExecute runs on the UI thread, where the EditText
         * contents can be read before the background work starts.
         */
        protected void onPreExecute() {
            progressDialog = new EZFunction().showProgressDialog(ModifyPassword.this);
            oldPwWithMD5=md5encode.getMD5(oldp.getText().toString());
            newPwWithMD5=md5encode.getMD5(newp1.getText().toString());
        }

        protected String doInBackground(String... strings) {
            List nameValuePairs = new ArrayList();
            nameValuePairs.add(new BasicNameValuePair("method", "profile"));
            nameValuePairs.add(new BasicNameValuePair("uid", uid));
            nameValuePairs.add(new BasicNameValuePair("typ", "1"));
            // Uses the token from the most recent completed GetModifyPasswordToken.
            nameValuePairs.add(new BasicNameValuePair("ato", ato));
            nameValuePairs.add(new BasicNameValuePair("uem", email));
            nameValuePairs.add(new BasicNameValuePair("upa", oldPwWithMD5));
            nameValuePairs.add(new BasicNameValuePair("unp", newPwWithMD5));
            //http post
            int resultCode = 0;
            // Stays empty when the HTTP status is outside the 2xx range, the body is not JSON, or
            // any exception occurs. Each of these reaches the generic failure toast in
            // onPostExecute.
            String jsonStatus = "";
            try{
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://shop-api.example/app/");
                httppost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if (nameValuePairs != null)
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                String output = EntityUtils.toString(response.getEntity());
                resultCode = response.getStatusLine().getStatusCode();
                if (resultCode >= 300 || resultCode <= 199) {
                    showToast("資料讀取錯誤");
                } else {
                    if (shop.isJson(output)) {
                        JSONObject jsonObject = new JSONObject(output);
                        // This is the status inside the JSON body, not the HTTP status code.
                        // onPostExecute compares it with the strings "200" and "301".
                        jsonStatus = jsonObject.getString("status");
                    } else {
                        showToast("資料格式錯誤");
                    }
                }
            } catch (Exception e) {
                showToast("資料讀取錯誤");
            }
            return jsonStatus;
        }

        protected void onPostExecute(String result) {
            this.progressDialog.dismiss();
            // Calling finish first still lets the toast show, because the activity context stays
            // valid until it is destroyed.
            if(result.equals("200")){
                finish();
                Toast.makeText(ModifyPassword.this, "修改成功", Toast.LENGTH_SHORT).show();
            }else if(result.equals("301")){
                // token expired: fetch a new one and let the user retry
                new GetModifyPasswordToken().execute();
                Toast.makeText(ModifyPassword.this, "修改失敗,請再試一次", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(ModifyPassword.this, "修改失敗", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
