/*
 * Runs the member sign-in screen, with login and registration tabs that share the email and
 * password fields, plus a Facebook login button. Email actions copy the inputs into fields and run
 * dologin; Facebook actions fetch the profile with a Graph request and run fblogin. Both tasks
 * parse the same ERR/RES JSON reply into the shared ezid, ezmail, nick, err and errmsg fields. On
 * success, setloginmail or setlogin records the user in the local database, rotates the stored key
 * and starts an EZsync post, and the activity then finishes. onDestroy acts only when login_status
 * was set: it registers the push token when the main activity's user id is positive, counts the
 * login and reopens EZMainActivity with deep-link extras chosen from the caller's page extra.
 */
package ez.ezprice2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ez.ezprice2.alarmclock.EZAlarmClockConnection;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.firebase.TrackFlowStack;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.other.DataBaseHelper;
import ez.ezprice2.other.md5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class login extends AppCompatActivity {



    /**
     * Member values filled in from the server reply's RES object by dologin or fblogin; ezid stays
     * "0" until a reply supplies one.
     */
    private String ezmail = "";
    private String nick = "";
    private String ezid = "0";
    /**
     * Message shown by loginerr; written on the background thread and read in onPostExecute.
     */
    private String errmsg;
    /**
     * Facebook profile values captured in the Graph callback and posted by fblogin as fid, nm and
     * email.
     */
    private String back_fid = "";
    private String back_nick = "0";
    private String back_ezmail = "";
    private EditText pwtext;
    private EditText mailtext;
    private Button bt_gologin;
    private Button bt_goreg;
    private TextView login_login_line;
    private TextView login_reg_line;
    private Button button_back;
    private Button bt_mail;
    private TextView login_login_tag;
    private TextView login_reg_tag;
    private TextView login_forget;
    /**
     * Helper that EZsync uses to hash its check value.
     */
    private md5 md5encode = new md5();
    /**
     * Snapshot of the inputs, taken on the UI thread just before each dologin run, because
     * doInBackground must not read the views.
     */
    private String pw = "";
    private String email = "";
    /**
     * User id, previous key and current key, handed from setlogin or setloginmail to EZsync.
     */
    private String sy_u = "";
    private String sy_oc = "";
    private String sy_c = "";
    /**
     * Sent as the lt form field: the login button sets "L" and the registration paths set "N".
     */
    private String lt = "L";
    private Boolean login2 = false;
    private String loginSignupFlag;
    private ActionBar actionBar;
    private EditText pwtext_ck;
    /**
     * The activity itself, kept so anonymous listeners and tasks can build toasts, dialogs and
     * intents.
     */
    private Context con = this;
    /**
     * Set to true at the start of each reply parse and cleared only when the server answers ERR 0;
     * onPostExecute branches on it.
     */
    private boolean err ;

    /**
     * Static, so every instance of this screen shares the helper assigned in onCreate.
     */
    public static DataBaseHelper dataBaseHelper;
    /**
     * True between onStart and onStop.
     */
    static boolean active = false;
    private String ezimg = "";
    private String fbtoken;
    private String fid = "";
    /**
     * True while the registration tab is selected. It decides which editor action may submit, and
     * which analytics label and flow are recorded.
     */
    private boolean regtag = false;
    /**
     * Values copied from the launching intent and forwarded to EZMainActivity in onDestroy.
     */
    private String page = "";
    private String pName = "";
    private String pid = "";
    private String snum = "";
    private String price = "";
    private String shopname = "";
    private String imageUrl = "";
    private String url = "";
    private String og_url = "";
    private TextView login_pw_ck_line;
    private TextView login_pw_ck_msg;
    /**
     * Set only by setlogin and setloginmail; onDestroy does its post-login work only when it is
     * true.
     */
    private Boolean login_status=false;
    private ProgressDialog mDialog;
    /**
     * Receives results through onActivityResult and passes them to the login button's callback.
     */
    CallbackManager callbackManager;

    /**
     * Builds the UI, copies the caller's extras and wires every listener. No network work starts
     * until the user acts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records a page view under "member".
        new EZFunction().sendPageView(login.this, "member", null);
        new EZFunction().changeStatusBarColorWebView(login.this);
        // Created before the login button's callback is registered further down, since
        // registerCallback needs it.
        callbackManager = CallbackManager.Factory.create();        //取得db
        // Database setup failures are swallowed and the static field keeps its previous value;
        // later calls such as checkuser and updateuser rely on it.
        try {
            dataBaseHelper = new EZFunction().initDataBase(this);
        } catch (Exception ce) {
        }
        Intent intent = getIntent();
        // These checks overlap, and each one that matches overwrites page. For example, an intent
        // with page, pid, pName and url passes all three checks, and the last one copies all nine
        // values.
        if (intent.hasExtra("page") && intent.hasExtra("pName") ){
            page = intent.getStringExtra("page");
            pName =intent.getStringExtra("pName");
        }
        if (intent.hasExtra("page") && intent.hasExtra("pid") ){
            page = intent.getStringExtra("page");
            pid =intent.getStringExtra("pid");
        }
        if (intent.hasExtra("page") && intent.hasExtra("pid") && intent.hasExtra("pName") &&intent.hasExtra("url")){
            page = intent.getStringExtra("page");
            pid =intent.getStringExtra("pid");
            pName =intent.getStringExtra("pName");
            snum =intent.getStringExtra("snum");
            price =intent.getStringExtra("price");
            shopname =intent.getStringExtra("shopname");
            imageUrl =intent.getStringExtra("imageUrl");
            url =intent.getStringExtra("url");
            og_url =intent.getStringExtra("og_url");
        }
        // Covers pages that arrive without pName or pid. With page="collect" alone, page is set
        // here; with page="search_alert" alone, no check matches and page stays "".
        if (intent.hasExtra("page")){
            if ( intent.getStringExtra("page").equals("collect")){
                page = intent.getStringExtra("page");
            }
            else if ( intent.getStringExtra("page").equals("alarmclock")){
                page = intent.getStringExtra("page");
            }
            else if ( intent.getStringExtra("page").equals("memberfragment")){
                page = intent.getStringExtra("page");
            }
            else if( intent.getStringExtra("page").equals("coupon")){
                page = intent.getStringExtra("page");
            }
        }
        // Sets up the image loader singleton with a default configuration.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);
        // Inflated before restoreActionBar and the findViewById calls below, which look up views
        // from this layout and the custom bar.
        setContentView(R.layout.login);
        restoreActionBar();
        login_login_tag = (TextView) findViewById(R.id.login_login_tag);
        login_reg_tag = (TextView) findViewById(R.id.login_reg_tag);
        login_login_line = (TextView) findViewById(R.id.login_login_line);
        login_reg_line = (TextView) findViewById(R.id.login_reg_line);

        bt_gologin = (Button) findViewById(R.id.bt_mail_login);
        bt_goreg = (Button) findViewById(R.id.bt_reg);

        mailtext = (EditText) findViewById(R.id.login_email);
        pwtext = (EditText) findViewById(R.id.login_pw);
        pwtext_ck = (EditText) findViewById(R.id.login_pw_ck);
        login_pw_ck_line = (TextView) findViewById(R.id.login_pw_ck_line);

        login_pw_ck_msg = (TextView) findViewById(R.id.login_pw_ck_msg);
        login_forget = (TextView) findViewById(R.id.login_forget);
        // Opens the password reset screen; a failed launch is ignored.
        login_forget.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), PasswordReset.class);
                try {
                    login.this.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        // Switches to login mode: orange highlight on the login tab, confirm field and register
        // button hidden, forget link shown, and regtag cleared.
        login_login_tag.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                login_forget.setVisibility(View.VISIBLE);
                login_login_tag.setTextColor(Color.parseColor("#ff752b"));
                login_reg_tag.setTextColor(Color.parseColor("#9b9b9b"));
                login_reg_line.setBackgroundColor(Color.parseColor("#cccccc"));
                login_login_line.setBackgroundColor(Color.parseColor("#ff752b"));
                bt_goreg.setVisibility(View.INVISIBLE);
                bt_gologin.setVisibility(View.VISIBLE);
                pwtext_ck.setVisibility(View.INVISIBLE);
                login_pw_ck_line.setVisibility(View.INVISIBLE);
                regtag =false;
            }
        });
        // Switches to registration mode, the mirror of the login tab: the confirm field and
        // register button are shown and regtag is set.
        login_reg_tag.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                login_forget.setVisibility(View.INVISIBLE);
                login_login_tag.setTextColor(Color.parseColor("#9b9b9b"));
                login_reg_tag.setTextColor(Color.parseColor("#ff752b"));
                login_reg_line.setBackgroundColor(Color.parseColor("#ff752b"));
                login_login_line.setBackgroundColor(Color.parseColor("#cccccc"));

                bt_goreg.setVisibility(View.VISIBLE);
                bt_gologin.setVisibility(View.INVISIBLE);
                pwtext_ck.setVisibility(View.VISIBLE);
                login_pw_ck_line.setVisibility(View.VISIBLE);
                regtag = true;
            }
        });

        // The login path does no client-side validation; it sets lt to "L" and posts whatever was
        // typed.
        bt_gologin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Toast.makeText(con, "登入中..", Toast.LENGTH_SHORT).show();
                lt = "L";
                pw = pwtext.getText().toString();
                email = mailtext.getText().toString();
                new dologin().execute();
            }
        });

        // Registration checks run in order: email format, then that both passwords match, then a
        // length of 6 to 14. The first failure shows its message and stops. For example, "ab12c"
        // typed twice passes the match check but fails on length 5.
        bt_goreg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //GA
                new EZFunction().sendPageEvent(login.this, "signup", "email", "email", null);

                pw = pwtext.getText().toString();
                email = mailtext.getText().toString();
                String pwcg = pwtext_ck.getText().toString();
                String emailPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
                if (Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE).matcher(email).matches()) {
                    if ( !pw.equals(pwcg)) {
                        login_pw_ck_msg.setText("這些密碼不相符。要再試一次嗎？");
                        login_pw_ck_msg.setVisibility(View.VISIBLE);
                    } else {
                        if (pw.length() <= 14 && pw.length() >= 6) {
                            lt = "N";
                            login_pw_ck_msg.setVisibility(View.INVISIBLE);
                            Toast.makeText(con, "註冊", Toast.LENGTH_SHORT).show();
                            new dologin().execute();
                        } else {
                            login_pw_ck_msg.setText("密碼長度請介於6到14英數字");
                            login_pw_ck_msg.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    login_pw_ck_msg.setText("Email格式不正確");
                    login_pw_ck_msg.setVisibility(View.VISIBLE);
                }
            }
        });

        //mail登入 do login
        mailtext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mailtext.getWindowToken(), 0);mailtext.setFocusable(false);
                    mailtext.setFocusableInTouchMode(true);pwtext.requestFocus();
                    return true;
                }
                return false;
            }
        });
        // Submits a login from the password field only in login mode. It accepts Done, Search or a
        // hardware Enter key-down; the null check is needed because soft-keyboard actions can
        // arrive without a KeyEvent.
        pwtext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (!regtag && (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pwtext.getWindowToken(), 0);pwtext.setFocusable(false);
                    pwtext.setFocusableInTouchMode(true);
                    pw = pwtext.getText().toString();
                    email = mailtext.getText().toString();

                    Toast.makeText(con, "登入中..", Toast.LENGTH_SHORT).show();
                    new dologin().execute();
                    return true;
                }
                return false;
            }
        });
        // Repeats the register button's validation when the confirm field is submitted in
        // registration mode. It returns true even when validation fails, so the keyboard action is
        // always consumed.
        pwtext_ck.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (regtag && (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pwtext.getWindowToken(), 0);
                    pwtext_ck.setFocusable(false);
                    pwtext_ck.setFocusableInTouchMode(true);
                    pw = pwtext.getText().toString();
                    email = mailtext.getText().toString();
                    String pwcg = pwtext_ck.getText().toString();
                    String emailPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
                    if (Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE).matcher(email).matches()) {
                        if (!pw.equals(pwcg)) {
                            login_pw_ck_msg.setText("這些密碼不相符。要再試一次嗎？");
                            login_pw_ck_msg.setVisibility(View.VISIBLE);
                        } else {
                            if (pw.length() <= 14 && pw.length() >= 6) {
                                lt = "N";
                                login_pw_ck_msg.setVisibility(View.INVISIBLE);
                                Toast.makeText(con, "註冊", Toast.LENGTH_SHORT).show();
                                new dologin().execute();
                            } else {
                                login_pw_ck_msg.setText("密碼長度請介於6到14英數字");
                                login_pw_ck_msg.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        login_pw_ck_msg.setText("Email格式不正確");
                        login_pw_ck_msg.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
                return false;
            }
        });

        //facebook登入
        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        // Asks Facebook for the email permission so the Graph profile can include an email.
        loginButton.setReadPermissions("email");
        // On success, a Graph "me" request fetches id, name and email; its callback fills the
        // back_* fields and starts fblogin. Cancel and error are ignored.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Held final so the Graph callback below can capture it.
                final String fbtoken = loginResult.getAccessToken().getToken();
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject me,
                                    GraphResponse response) {
                                Log.v("LoginActivity", response.toString());
                                // A null profile means the Graph request returned no data; nothing
                                // is shown and no login starts.
                                if (me != null) {

                                    // A missing name or email leaves "", while a missing id leaves
                                    // fbuid null.
                                    String nick = "";
                                    String fbmail = "";
                                    String fbuid;
                                    try {
                                        nick = me.getString("name");
                                    } catch (JSONException e) {
                                    }
                                    try {
                                        fbmail = me.getString("email");
                                    } catch (JSONException e) {
                                    }


                                    try {
                                        fbuid = me.getString("id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        fbuid = null;
                                    }

                                    List<NameValuePair> params = new ArrayList<NameValuePair>(1);
                                    params.add(new BasicNameValuePair("type", "FB"));
                                    params.add(new BasicNameValuePair("fbuid", fbuid));
                                    params.add(new BasicNameValuePair("nick", nick));
                                    params.add(new BasicNameValuePair("fbtoken", fbtoken));
                                    params.add(new BasicNameValuePair("email", fbmail));

                                    back_fid = fbuid;
                                    back_nick = nick;
                                    // An absent or empty email is sent as the literal "(null)".
                                    if (fbmail == null || fbmail.equals("")) {
                                        back_ezmail = "(null)";
                                    } else {
                                        back_ezmail = fbmail;
                                    }
                                    // An id of "0" is treated as a delayed connection: a toast is
                                    // shown and no request is made.
                                    if (back_fid.equals("0")) {
                                        Toast.makeText(con, "連線延遲", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(con, "登入中..", Toast.LENGTH_SHORT).show();
                                        new fblogin().execute();
                                    }
                                    //logout facebook
                                    LoginManager.getInstance().logOut();
                                }
                            }
                        });
                // Limits the profile fields to the three that the callback reads.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }
        });

    }

    /**
     * Forwards every activity result to callbackManager; without this, the Facebook login result
     * never reaches onSuccess.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
         callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    //android  actionbar
    public void restoreActionBar() {
        // Replaces the action bar content with a custom layout that holds a title and a cancel
        // button.
        actionBar = getSupportActionBar();

        actionBar.setCustomView(R.layout.actionbar_title_cancel_gray);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setTitle("");

        // The custom view's parent is the Toolbar; clearing its padding and content insets lets
        // the custom layout span the whole bar.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();

        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = (TextView) findViewById(R.id.actionbar_title_cancel_gray_title);
        tv.setText("會員登入/註冊");
        button_back =  (Button) findViewById(R.id.actionbar_title_cancel_gray_cancel);
        // Cancel logs "signup" or "login" depending on the tab, then finishes without setting
        // login_status, so onDestroy skips navigation.
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GA
                String label = regtag ? "signup" : "login";
                new EZFunction().sendPageEvent(login.this, label, "cancel", "", null);

                finish();
            }
        });
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * After a successful login or registration, this does the follow-up work: it registers the
     * push token, counts the login and routes back to the main screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Restores the status bar colour that onCreate changed for this screen.
        new EZFunction().changeStatusBarColor(login.this);

        // Skipped after cancel, an error, or the email_check hand-off, since only setlogin and
        // setloginmail set the flag.
        if (login_status){
            String fcmToken = FirebaseInstanceId.getInstance().getToken();
            // The token is sent only when the main activity's user id, parsed as an integer, is
            // above zero.
            if (Integer.parseInt(EZMainActivity.userid) > 0){
                sendTokenData(fcmToken, "fcm");
            }

            new EZFunction().setActionCountData(login.this, "COUNT_LOGIN", login.this );
            Intent intent = getIntent();

            // Each branch first writes ezid to the local database with updateuser. It then starts
            // EZMainActivity with FLAG_ACTIVITY_CLEAR_TOP, which reuses an existing instance and
            // closes any activities above it, and passes deep_page and related extras.
            if(intent.hasExtra("page")){

                if( page.equals("search_alert") && intent.hasExtra("pName")  ){
                    // Flow tracking runs on a separate thread, pushing the flow's ordinal with an
                    // empty JSON body.
                    new Thread(new Runnable(){
                        @Override
                        public void run(){
                            TrackFlowStack trackFlowStack = new TrackFlowStack(login.this, false);

                            JSONObject jsonpost = new JSONObject();
                            trackFlowStack.pushAllStack(TrackFlowStack.FLOW.login_alert.ordinal(), jsonpost);

                        }
                    }).start();

                    dataBaseHelper.updateuser(ezid);

                    Intent goto_search = new Intent(con,EZMainActivity.class);
                    goto_search.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // This is a search by name, so the product id is sent as "0" and pName is
                    // carried in deep_pname.
                    goto_search.putExtra("deep_ezpdid", "0"); //要傳值過去哪頁
                    goto_search.putExtra("deep_pname", pName);
                    goto_search.putExtra("deep_page", "search"); //要傳值過去
                    startActivity(goto_search);
                }
                else if( page.equals("search_collect") && intent.hasExtra("pName")             ){
                    new Thread(new Runnable(){
                        @Override
                        public void run(){
                            TrackFlowStack trackFlowStack = new TrackFlowStack(login.this, false);

                            JSONObject jsonpost = new JSONObject();
                            trackFlowStack.pushAllStack(TrackFlowStack.FLOW.login_favorite.ordinal(), jsonpost);

                        }
                    }).start();

                    dataBaseHelper.updateuser(ezid);

                    Intent goto_search = new Intent(con,EZMainActivity.class);
                    goto_search.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    goto_search.putExtra("deep_ezpdid", "0"); //要傳值過去哪頁
                    goto_search.putExtra("deep_pname", pName);
                    goto_search.putExtra("deep_page", "search"); //要傳值過去
                    startActivity(goto_search);
                }
                else if( page.equals("search") && intent.hasExtra("pid")  ){

                    dataBaseHelper.updateuser(ezid);

                    Intent goto_search = new Intent(con,EZMainActivity.class);
                    goto_search.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    goto_search.putExtra("deep_ezpdid", pid); //要傳值過去哪頁
                    goto_search.putExtra("deep_page", page); //要傳值過去
                    startActivity(goto_search);
                }
                else if( page.equals("linkout") && intent.hasExtra("pid")  && intent.hasExtra("pName") && intent.hasExtra("url")){

                    dataBaseHelper.updateuser(ezid);

                    Intent goto_search = new Intent(con,EZMainActivity.class);
                    goto_search.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    goto_search.putExtra("snum",snum);
                    goto_search.putExtra("price",price);
                    goto_search.putExtra("og_url",og_url);
                    goto_search.putExtra("shopname",shopname);
                    goto_search.putExtra("imageUrl",imageUrl);
                    goto_search.putExtra("url",url);
                    goto_search.putExtra("deep_pname", pName);
                    goto_search.putExtra("deep_ezpdid", pid); //要傳值過去哪頁
                    goto_search.putExtra("deep_page", page); //要傳值過去
                    startActivity(goto_search);
                }
                else if ( page.equals("collect")){


                    new Thread(new Runnable(){
                        @Override
                        public void run(){
                            TrackFlowStack trackFlowStack = new TrackFlowStack(login.this, false);

                            if (regtag == false){
                                JSONObject jsonpost = new JSONObject();
                                trackFlowStack.pushAllStack(TrackFlowStack.FLOW.login_favorite_nav.ordinal(), jsonpost);
                            }else if (regtag == true){
                                JSONObject jsonpost2 = new JSONObject();
                                trackFlowStack.pushAllStack(TrackFlowStack.FLOW.sign_up_favorite_nav.ordinal(), jsonpost2);
                            }

                        }
                    }).start();

                    dataBaseHelper.updateuser(ezid);

                    Intent goto_search = new Intent(con,EZMainActivity.class);
                    goto_search.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    goto_search.putExtra("deep_ezpdid", "0"); //要傳值過去哪頁
                    goto_search.putExtra("deep_page", page); //要傳值過去
                    startActivity(goto_search);

                }
                else if ( page.equals("alarmclock")){

                    new Thread(new Runnable(){
                        @Override
                        public void run(){
                            TrackFlowStack trackFlowStack = new TrackFlowStack(login.this, false);

                            if (regtag == false){
                                JSONObject jsonpost = new JSONObject();
                                trackFlowStack.pushAllStack(TrackFlowStack.FLOW.login_alert_nav.ordinal(), jsonpost);
                            }else if (regtag == true){
                                JSONObject jsonpost2 = new JSONObject();
                                trackFlowStack.pushAllStack(TrackFlowStack.FLOW.sign_up_alert_nav.ordinal(), jsonpost2);
                            }
                        }
                    }).start();

                    dataBaseHelper.updateuser(ezid);

                    Intent goto_search = new Intent(con,EZMainActivity.class);
                    goto_search.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    goto_search.putExtra("deep_ezpdid", "0"); //要傳值過去哪頁
                    goto_search.putExtra("deep_page", page); //要傳值過去
                    startActivity(goto_search);
                }
                else if ( page.equals("memberfragment")){

                    dataBaseHelper.updateuser(ezid);

                    Intent goto_search = new Intent(con,EZMainActivity.class);
                    goto_search.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    goto_search.putExtra("deep_ezpdid", "0"); //要傳值過去哪頁
                    goto_search.putExtra("deep_page", page); //要傳值過去
                    startActivity(goto_search);
                }
                else if ( page.equals("coupon")){

                    dataBaseHelper.updateuser(ezid);

                    Intent goto_search = new Intent(con,EZMainActivity.class);
                    goto_search.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    goto_search.putExtra("deep_page", page); //要傳值過去
                    startActivity(goto_search);
                }
                else {
                    dataBaseHelper.updateuser(ezid);
                    Intent goto_search = new Intent(con, EZMainActivity.class);
                    goto_search.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(goto_search);
                }

            }else {
                dataBaseHelper.updateuser(ezid);
                Intent gomain = new Intent(this, EZMainActivity.class);
                gomain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(gomain);
            }
        }


    }

    /**
     * Returns true only if the text parses as a JSON object; anything JSONObject rejects gives
     * false.
     */
    private boolean isJson(String Json){
        try {
            new JSONObject(Json);
            return true;
        }catch(JSONException ex) {
            return false;
        }
    }

    /**
     * Shows errmsg in a plain dialog unless the activity is already finishing. It is called from
     * onPostExecute, which already runs on the UI thread, so runOnUiThread runs the dialog code at
     * once.
     */
    public void loginerr(final String errmsg){
        if(! this.isFinishing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(con);
                    alertDialog.setMessage(errmsg);
                    alertDialog.show();
                }
            });
        }
    }

    /**mail login / register via http post**/
    class dologin extends AsyncTask <String, Void, String> {
        /**
         * Posts lt, email and pw as a UTF-8 form. It parses the reply into the shared fields, and
         * onPostExecute either shows the error or completes the login.
         */
        private ProgressDialog dialog = null;

        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... arg0) {
            String line = null;
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("lt", lt));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("pw", pw));


            try {
                HttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost("https://api.shopcompare.example/app/app_login.php");

                httpPost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if ( params != null ) {
                    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                }
                HttpClient client = new DefaultHttpClient();

                // A protocol or I/O error leaves line null, which fails the JSON check below and
                // keeps the generic error.
                try {
                    line = null;
                    HttpResponse httpresponse = client.execute(httpPost);
                    HttpEntity httpEntity = httpresponse.getEntity();
                    line = EntityUtils.toString(httpEntity);
                } catch (ClientProtocolException e2) {
                    e2.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }

            } catch (Exception e) {
                try {
                    System.out.println("err1");
                } catch (Exception e1) {
                    return null;
                }

            }

            // Preset to failure with a generic connection message. For {"ERR":"0","RES":...}, err
            // becomes false; for {"ERR":"3","ERRMSG":"x"}, "x" is shown. A missing ERRMSG or a
            // non-numeric ERR throws into the empty catch, which keeps the generic message.
            err = true;
            errmsg = "連線失敗，請稍後再試。";
            try {
                if(isJson(line) ){
                    JSONObject jsonRootObject = new JSONObject(line);
                    String errtmp = jsonRootObject.getString("ERR");
                    int errcode=Integer.parseInt(errtmp);
                    if (errcode==0){
                        // RES is read with getString and parsed again, which accepts either a
                        // nested object or a string that holds JSON.
                        JSONObject RES = new JSONObject(jsonRootObject.getString("RES")) ;
                        // Each member value is read on its own, so a missing key keeps that
                        // field's earlier value instead of failing the login.
                        try {
                            ezid = RES.getString("ezid");
                        } catch (Exception e2) {
                            System.out.println("ezid err");
                        }
                        try {
                            ezmail = RES.getString("mail");
                        } catch (Exception e2) {
                            System.out.println("mail err");
                        }
                        try {
                            nick = RES.getString("nick");
                        } catch (Exception e2) {
                            System.out.println("nick err");
                        }
                        err = false;
                    }else{

                        errmsg = jsonRootObject.getString("ERRMSG");
                        err = true;
                    }

                }
            }catch(Exception e1){

            }
            return null;

        }

        /**
         * On success this logs an email login event and calls setloginmail, which finishes the
         * activity.
         */
        @Override
        protected void onPostExecute(String line3){
            if (err){
                loginerr(errmsg);
            }else{
                //GA
                new EZFunction().sendPageEvent(login.this, "login", "email", "email", null);
                setloginmail(ezid,ezmail,nick);
            }
        }
    }

    /**
     * Looks up the user locally and adds them when the lookup text is shorter than 5 characters,
     * taking the key from the second comma-separated field of addunuser's result. The old key is
     * read before updateKey rotates it, so EZsync receives both keys. It finishes at once; EZsync
     * carries on in the background.
     */
    public void setloginmail(String ezid,String ezmail,String nick){
        login_status = true;
        String ezck=dataBaseHelper.checkuser(ezid,ezmail);
        if(ezck.length()<5){
            final String[] email_send = ezmail.split("@");
            ezck=dataBaseHelper.addunuser(ezid,nick,"","",ezmail).split(",")[1];

        }
        String oc = dataBaseHelper.getoldkey();

        dataBaseHelper.updateKey();

        sy_u=ezid;
        sy_oc=oc;
        sy_c=ezck;

        new EZsync().execute();
        finish();

    }
    /**
     * Same as setloginmail, but it also stores the Facebook id and image and does not call finish;
     * the screen closes when EZsync's onPostExecute calls offpage.
     */
    public void setlogin(String ezid,String fid,String ezmail,String nick,String ezimg){
        login_status = true;
        String ezck=dataBaseHelper.checkuser(ezid,ezmail);
        if(ezck.length()<5){
            ezck=dataBaseHelper.addunuser(ezid,nick,fid,ezimg,ezmail).split(",")[1];
        }
        String oc = dataBaseHelper.getoldkey();

        dataBaseHelper.updateKey();

        sy_u=ezid;
        sy_oc=oc;
        sy_c=ezck;

        new EZsync().execute();

    }

    //via http post
    class fblogin extends AsyncTask <String, Void, String> {
        /**
         * The Facebook counterpart of dologin: it posts type, fid, email and nm to a separate
         * endpoint and also reads image from RES.
         */
        private ProgressDialog dialog = null;

        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... arg0) {
            String line = null;
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("type", "FB"));
            params.add(new BasicNameValuePair("fid", back_fid));
            params.add(new BasicNameValuePair("email", back_ezmail));
            params.add(new BasicNameValuePair("nm", back_nick));


            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://api.shopcompare.example/app/app_login_fb.php");
                httpPost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if ( params != null ) {
                    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                }
                HttpClient client = new DefaultHttpClient();

                try {
                    line = null;
                    HttpResponse httpresponse = client.execute(httpPost);
                    HttpEntity httpEntity = httpresponse.getEntity();
                    line = EntityUtils.toString(httpEntity);
                } catch (ClientProtocolException e2) {
                    e2.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }



            } catch (Exception e) {
                try {
                    System.out.println("err1");
                } catch (Exception e1) {
                    return null;
                }

            }

            // Same preset-and-parse rules as dologin: only ERR 0 clears err, and a missing ERRMSG
            // keeps the generic message.
            err = true;
            errmsg = "連線失敗，請稍後再試。";
            try {
                if(isJson(line) ){
                    JSONObject jsonRootObject = new JSONObject(line);
                    String errtmp = jsonRootObject.getString("ERR");
                    int errcode=Integer.parseInt(errtmp);
                    if (errcode==0){
                        JSONObject RES = new JSONObject(jsonRootObject.getString("RES")) ;
                        try {
                            ezid = RES.getString("ezid");
                        } catch (Exception e2) {
                            System.out.println("ezid err");
                        }
                        try {
                            ezmail = RES.getString("mail");
                        } catch (Exception e2) {
                            System.out.println("mail err");
                        }
                        try {
                            nick = RES.getString("nick");
                        } catch (Exception e2) {
                            System.out.println("nick err");
                        }
                        try {
                            ezimg = RES.getString("image");
                        } catch (Exception e2) {
                            System.out.println("image err");
                        }
                        err = false;
                    }else{

                        errmsg = jsonRootObject.getString("ERRMSG");
                        System.out.println(errmsg);
                        err = true;
                    }

                }
            }catch(Exception e1){

            }
            return null;

        }

        /**
         * The analytics event is sent before err is checked, so failed Facebook attempts are also
         * logged.
         */
        @Override
        protected void onPostExecute(String line3){
            //GA
            new EZFunction().sendPageEvent(login.this, "login", "fb", "fb", null);
            if (err){
                loginerr(errmsg);
            }
            else{
                // A "(null)" mail in the server reply sends the user to email_check with ezid and
                // the Facebook id. The screen finishes without login_status, so onDestroy does
                // nothing.
                if (ezmail.equals("(null)")){
                    Intent intent = new Intent(con,email_check.class);
                    intent.putExtra("ezid",ezid);
                    intent.putExtra("fid",back_fid);
                    startActivity(intent);
                    finish();
                }
                else{
                    setlogin(ezid,back_fid,ezmail,nick,ezimg);
                }
            }
        }
    }

    /**
     * Posts the user id, both keys, a check value and act=gl to the sync endpoint, then closes the
     * screen whatever the outcome.
     */
    class EZsync extends AsyncTask <String, Void, String> {
        private ProgressDialog dialog = null;

        protected void onPreExecute() { }

        @Override
        protected String doInBackground(String... arg0) {
            // The check value is the MD5 of the current key and user id joined by a fixed
            // separator.
            String md5_key=sy_c+":ez#price:"+sy_u;
            String ck=md5encode.getMD5(md5_key);
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("c", sy_c));
            params.add(new BasicNameValuePair("ck", ck));
            params.add(new BasicNameValuePair("u", sy_u));
            params.add(new BasicNameValuePair("oc",sy_oc));
            params.add(new BasicNameValuePair("act","gl"));
            String line = null;
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://api.shopcompare.example/app/app_shoplist_sync.php");
                httpPost.addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
                if ( params != null ) {
                    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                }
                HttpClient client = new DefaultHttpClient();

                try {
                    HttpResponse httpresponse = client.execute(httpPost);
                    HttpEntity httpEntity = httpresponse.getEntity();
                    line = EntityUtils.toString(httpEntity);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                try {
                    System.out.println("err1");
                } catch (Exception e1) {
                    login2 = false;
                    return null;
                }
            }

            // login2 ends up true whenever this block throws nothing, including a null or non-JSON
            // reply; only a parse exception makes it false.
            try {
                if (isJson(line) ){
                    JSONObject jsonRootObject = new JSONObject(line);
                    String errtmp = jsonRootObject.getString("ERR");
                    System.out.println(errtmp);
                    int errcode=Integer.parseInt(errtmp);
                    if (errcode==0){
                        JSONObject RES = new JSONObject(jsonRootObject.getString("RES")) ;

                    }
                }
                login2 = true;
            } catch (Exception e) {
                login2 = false;
            }
            return null;
        }

        /**
         * Always finishes the screen, so the Facebook path closes only after the sync reply or its
         * failure.
         */
        @Override
        protected void onPostExecute(String result){
            offpage();
        }
    }

    private void offpage(){
        finish();
    }

    /**
     * Maps the token source and device type to a dty code: gcm gives 3 on a tablet and 4
     * otherwise, fcm gives 5 on a tablet and 6 otherwise, and any other source keeps 4. For
     * example, an fcm token on a phone is sent with dty 6.
     */
    public void sendTokenData(String my_token, String my_tokenSrc) {
        /* my_tokenSrc:"gcm" or "fcm" */
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        int dty = 4;

        if (my_tokenSrc.equals("gcm")){
            if (isTablet) dty = 3;
            else dty = 4;
        }else if (my_tokenSrc.equals("fcm")){
            if (isTablet) dty = 5;
            else dty = 6;
        }

        JSONObject fcmpost = new JSONObject();

        try {
            fcmpost.put("dto", my_token);
            fcmpost.put("dty", dty);
        }catch (JSONException je){
            je.printStackTrace();
        }

        // Sends nothing when the token is null, empty, or the text "null".
        if (my_token != null && !my_token.equals("") && !my_token.isEmpty() && !my_token.equals("null")) {
            EZAlarmClockConnection fcmconnection = new EZAlarmClockConnection(this, fcmpost, EZConfig.login, 1, 5);
            fcmconnection.sendRequest();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the screen visible for code that reads the static active flag.
     */
    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    /**
     * Cleared once the screen is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

}
