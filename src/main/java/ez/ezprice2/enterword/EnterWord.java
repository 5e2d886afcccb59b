/*
 * Lets the user type or pick a search keyword and hands it back to the screen that opened it.
 * Every text change goes through showList, which either fills listView from the local keyword log
 * or starts a LoadSuggest request. Only the latest request is kept in loadSuggest, and a newer one
 * cancels it. A tap on a row, the search button and the keyboard's search action all end in
 * submit, which records the keyword, stores it and finishes with a result. The database helper
 * opened in onCreate serves both showList and submit.
 */
package ez.ezprice2.enterword;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.other.DataBaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keyword screen. Opened for result (request 103) with "page" ("MAIN" or "SEARCH") and "searchkw".
 * A submitted keyword goes back in "pname" with SearchPageCode (102) when opened from MAIN and
 * FromSearhPageCode (300) when opened from SEARCH. With an empty box it lists the recent keywords
 * kept in searchkw; with typed text it lists the suggestions from EZAPI_Suggest.
 */
public class EnterWord extends AppCompatActivity {

    private EZFunction ezFunction = new EZFunction();
    private DataBaseHelper dataBaseHelper;
    private ActionBar actionBar;
    private EditText kwEditText;
    private LinearLayout listView;
    private String page;
    /**
     * Null until the first non-empty text. Otherwise it holds the last request started, which
     * showList cancels before it starts another.
     */
    private LoadSuggest loadSuggest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ezFunction.changeStatusBarColor(this);
        setContentView(R.layout.activity_enter_word);
        ezFunction.sendPageView(this, "enterword", null);
        restoreActionBar();

        Intent intent = getIntent();
        page = intent.getStringExtra("page");
        // The helper is created and opened here because the showList call at the end of onCreate
        // reads the keyword log from it.
        dataBaseHelper = ezFunction.initDataBase(this);

        listView = (LinearLayout) findViewById(R.id.enter_word_list);
        kwEditText = (EditText) findViewById(R.id.enter_word_edittext);
        // The starting text is set before the TextWatcher is added, so it doesn't trigger
        // showList; the call at the end of onCreate lists it once.
        kwEditText.setText(intent.getStringExtra("searchkw"));
        // Puts the cursor after the carried-over keyword so typing continues it.
        kwEditText.setSelection(kwEditText.getText().length());
        kwEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action submits. Returning false for other actions leaves them to
                // the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    submit(kwEditText.getText().toString());
                    return true;
                }
                return false;
            }
        });
        kwEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed text decides the list. "  " counts as empty and shows the recent
                // keywords, while " tv " asks for suggestions on "tv".
                showList(s.toString().trim());
            }
        });

        Button searchButton = (Button) findViewById(R.id.enter_word_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(kwEditText.getText().toString());
            }
        });

        // Fills the list for the starting keyword, since the watcher was attached after the text
        // was set.
        showList(kwEditText.getText().toString().trim());
    }

    public void restoreActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_other);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        TextView title = (TextView) findViewById(R.id.abar_other_title);
        title.setText("搜尋商品");
        Button button_back = (Button) findViewById(R.id.other_button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Empty text lists the recent keywords; any other text asks for suggestions. A request still
     * running for older text is cancelled, so its answer never replaces the newer list.
     */
    private void showList(String kw) {
        if (loadSuggest != null) {
            loadSuggest.cancel(true);
        }
        if (kw.equals("")) {
            // The recent list is cleared at once. The suggestion branch keeps the old rows until
            // LoadSuggest's answer replaces them.
            listView.removeAllViews();
            // getkwlog returns null when nothing was searched yet; each entry is "kw,ezpdid,".
            String[] kwlog = dataBaseHelper.getkwlog();
            if (kwlog != null) {
                for (int i = 0; i < kwlog.length; i++) {
                    // Only the part before the first comma is shown; for "tv,0," that is "tv".
                    addItem(kwlog[i].split(",")[0]);
                }
            }
        } else {
            // A new task is made for each text, because an AsyncTask instance can be executed only
            // once.
            loadSuggest = new LoadSuggest();
            loadSuggest.execute(kw);
        }
    }

    private void addItem(final String kw) {
        // Inflated with listView as parent for its layout params but not attached; addView below
        // attaches it.
        View view = LayoutInflater.from(this).inflate(R.layout.enter_word_item, listView, false);
        TextView textView = (TextView) view.findViewById(R.id.enter_word_item_text);
        textView.setText(kw);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(kw);
            }
        });
        listView.addView(view);
    }

    /**
     * Keeps the keyword in the recent list and returns it to the opener. Blank text is ignored.
     */
    private void submit(String kw) {
        kw = kw.trim();
        if (kw.equals("")) {
            return;
        }
        ezFunction.sendPageEvent(this, "enterword", "srch", kw, null);
        // Stored before finishing, so the keyword appears among the recent ones the next time the
        // box is empty.
        dataBaseHelper.addkw(kw, "0");
        Intent intent = new Intent();
        intent.putExtra("pname", kw);
        // Written this way round, a missing "page" extra causes no error; any page other than
        // "SEARCH" answers with SearchPageCode.
        if ("SEARCH".equals(page)) {
            setResult(EZConfig.FromSearhPageCode, intent);
        } else {
            setResult(EZConfig.SearchPageCode, intent);
        }
        // finish hands the result set just above back to the opener.
        finish();
    }

    /**
     * Posts kw (UTF-8 form field) to EZAPI_Suggest and lists the answer's RES values, keyed k0...
     */
    class LoadSuggest extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            // Stays "" when the request throws. isJson("") is false, so a network failure ends in
            // an empty object and an empty list.
            String content = "";
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("kw", params[0]));
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(EZConfig.EZAPI_Suggest);
                // The form is encoded as UTF-8 rather than the entity's default charset, so
                // non-ASCII keywords keep their characters.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                content = EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (ezFunction.isJson(content)) {
                    JSONObject result = new JSONObject(content);
                    // RES is used only when its string form is itself a JSON object. A missing RES
                    // throws here and is caught; either way the method falls through to the empty
                    // object.
                    if (ezFunction.isJson(result.getString("RES"))) {
                        return result.getJSONObject("RES");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            // The old rows stay visible while the request runs and are replaced only here.
            listView.removeAllViews();
            try {
                // Keys are read as k0, k1 and so on, up to res.length() - 1. For
                // {"k0":"tv","k1":"tv box"} this gives two rows. If a number in that range is
                // missing, getString throws there, so the rows before it stay and the later ones
                // are dropped.
                for (int i = 0; i < res.length(); i++) {
                    addItem(res.getString("k" + i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
