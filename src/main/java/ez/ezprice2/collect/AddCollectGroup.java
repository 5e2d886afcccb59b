/*
 * Lets the user type a name for a new collection list and sends it to the server through
 * EZCollectConnection when Save is tapped. onCreate reads the launch extras into fields, then
 * builds the custom action bar, which creates the Save button. Only then does it call initView,
 * whose text watcher toggles that button, so the two calls must keep this order. The Save handler
 * picks a payload by the from extra and, when from is "1", also by mode: modes 1 and 2 carry the
 * item fields, and mode 2 adds lid. Origins "2" to "4" send only the list name and the origin.
 */
package ez.ezprice2.collect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCollectGroup extends AppCompatActivity {
    private String TAG = "AddCollectGroup";
    private EZFunction ezFunction;
    private Button	button_back;
    private Button	button_save;
    private TextView titleTextView;
    private EditText inputEditText;
    private ActionBar actionBar;

    /**
     * Origin code from the launch intent, compared with the strings "1" to "4"; it is read with
     * equals, so the extra has to be present.
     */
    private String from;
    /**
     * Only read when from is "1". getIntExtra falls back to 0, and with 0 or any value other than
     * 1 or 2 the Save handler builds no request at all.
     */
    private int mode;
    /**
     * Only filled for mode 1, where it becomes the label of the addfavorite2 analytics event;
     * otherwise it stays an empty string.
     */
    private String turl = "";

    /**
     * Item fields copied from the intent only when from is "1" and forwarded unchanged in the Save
     * payload for modes 1 and 2.
     */
    private String tid;
    private String tpr;
    private String tty;
    private String tna;
    private String tim;
    /**
     * Set only in mode 2, and added to that mode's payload.
     */
    private String lid;
    private String lin;

    public AddCollectGroup() {
        this.ezFunction = new EZFunction();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_collect_group);

        ezFunction = new EZFunction();
        ezFunction.sendPageView(this, "newlist", null);

        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        // Extras beyond from are read only for origin "1"; for "2" to "4" the item fields stay
        // null and no payload uses them.
        if(from.equals("1")){
            mode = intent.getIntExtra("mode", 0);

            tid = intent.getStringExtra("tid");
            tpr = intent.getStringExtra("tpr");
            tty = intent.getStringExtra("tty");
            tna = intent.getStringExtra("tna");
            tim = intent.getStringExtra("tim");

            if(mode==2){
                lid = intent.getStringExtra("lid");
                lin = intent.getStringExtra("lin");
            }else if (mode==1){
                turl = intent.getStringExtra("turl");
            }
        }

        ezFunction.changeStatusBarColor(this);

        // Initializes the shared ImageLoader singleton with default settings built from this
        // context.
        ImageLoaderConfiguration config    = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        // resetActionBar must run first because it assigns button_save, which the text watcher
        // installed by initView uses on every edit.
        resetActionBar();
        initView();
    }

    /**
     * Returns false when setup completes and true if any step throws, so true signals failure;
     * onCreate ignores the result.
     */
    public Boolean initView() {
        Boolean return_status = false;
        try {

            inputEditText   = (EditText)findViewById(R.id.add_collect_group_editText);
            inputEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable arg0) {

                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1,
                                              int arg2, int arg3) {

                }

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

                    // Save is enabled only while the field holds at least one character. Typing
                    // "a" enables it and deleting it disables it again; spaces alone count as
                    // text.
                    if( inputEditText.getText().toString().length() == 0 ){
                        button_save.setEnabled(false);
                        button_save.setTextColor(getResources().getColor(R.color.ezgray204));
                    }else{
                        button_save.setEnabled(true);
                        button_save.setTextColor(getResources().getColor(R.color.ezwhite));
                    }
                }
            });

            // Runs 100 ms later on the UI thread, after onCreate has returned, to focus the field
            // and open the soft keyboard; if the input service is unavailable nothing happens.
            getWindow().getDecorView().postDelayed(new Runnable() {

                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) AddCollectGroup.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputEditText.requestFocus();
                        inputManager.showSoftInput(inputEditText, 0);
                    }
                }
            }, 100);

        } catch (Exception ex) {

            return_status = true;
        }
        return return_status;
    }
    public void resetActionBar() {

        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_other_close_save);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // The custom view sits inside a Toolbar; clearing its padding and content insets lets the
        // custom layout span the full bar.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0,0);

        titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.other_close_save_title1);
        titleTextView.setText("建立新的清單");

        button_back = (Button)actionBar.getCustomView().findViewById(R.id.other_close_save_button_back1);
        button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cancel logs an event and closes the screen without sending anything.
                ezFunction.sendPageEvent(AddCollectGroup.this, "newlist", "cancel", "cancel", null);

                finish();
            }

        });

        button_save = (Button)actionBar.getCustomView().findViewById(R.id.other_close_save_button_save);
        button_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The add event is logged on every tap, even when no branch below matches and no
                // request is sent.
                ezFunction.sendPageEvent(AddCollectGroup.this, "newlist", "add", "add", null);

                JSONObject ourPageObject = new JSONObject();
                try {
                    // Example: from "1" with mode 2 sends tty, tid, tim, tna, tpr, lin and lid
                    // with numeric arguments 2, 3, 1. From "3" sends only lin and from with
                    // arguments 1, 1.
                    if (from.equals("1")){
                        if (mode == 1){
                            // Mode 1 logs a second event labelled with turl before building its
                            // payload.
                            ezFunction.sendPageEvent(AddCollectGroup.this, "newlist", "addfavorite2", turl, null);
                            ourPageObject.put("tty", tty);
                            ourPageObject.put("tid", tid);
                            ourPageObject.put("tim", tim);
                            ourPageObject.put("tna", tna);
                            ourPageObject.put("tpr", tpr);
                            ourPageObject.put("lin", inputEditText.getText().toString());
                            EZCollectConnection connection = new EZCollectConnection(AddCollectGroup.this, ourPageObject, EZConfig.AddCollectGroup, 2, 1, 1);
                            connection.sendRequest();

                        }else if(mode == 2){
                            ourPageObject.put("tty", tty);
                            ourPageObject.put("tid", tid);
                            ourPageObject.put("tim", tim);
                            ourPageObject.put("tna", tna);
                            ourPageObject.put("tpr", tpr);
                            ourPageObject.put("lin", inputEditText.getText().toString());
                            ourPageObject.put("lid", lid);
                            EZCollectConnection connection = new EZCollectConnection(AddCollectGroup.this, ourPageObject, EZConfig.AddCollectGroup, 2, 3, 1);
                            connection.sendRequest();
                        }
                    }else if(from.equals("2")){
                        // Origins "2", "3" and "4" build identical payloads; only the from value
                        // differs between them.
                        ourPageObject.put("lin", inputEditText.getText().toString());
                        ourPageObject.put("from", from);
                        EZCollectConnection connection = new EZCollectConnection(AddCollectGroup.this, ourPageObject, EZConfig.AddCollectGroup, 1, 1);
                        connection.sendRequest();
                    }else if(from.equals("3")){
                        ourPageObject.put("lin", inputEditText.getText().toString());
                        ourPageObject.put("from", from);
                        EZCollectConnection connection = new EZCollectConnection(AddCollectGroup.this, ourPageObject, EZConfig.AddCollectGroup, 1, 1);
                        connection.sendRequest();
                    }else if(from.equals("4")){
                        ourPageObject.put("lin", inputEditText.getText().toString());
                        ourPageObject.put("from", from);
                        EZCollectConnection connection = new EZCollectConnection(AddCollectGroup.this, ourPageObject, EZConfig.AddCollectGroup, 1, 1);
                        connection.sendRequest();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }

        });
        // Save starts disabled because the field starts empty; the watcher enables it on the first
        // character.
        button_save.setEnabled(false);
        button_save.setTextColor(getResources().getColor(R.color.ezgray204));
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume swaps in a fresh EZFunction. The click handlers read the field when tapped,
        // so they use the newest instance.
        ezFunction = new EZFunction();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the data-error result code produces feedback; every other result is ignored.
        if (resultCode == EZConfig.DataErrorCode) {
            Toast.makeText(this, "資料錯誤", Toast.LENGTH_SHORT).show();
        }
    }

}
