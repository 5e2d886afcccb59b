/*
 * Lets the user rename an existing collection list and sends the edited name with the list id
 * through EZCollectConnection. The current name and id arrive as intent extras, and the name is
 * prefilled in the edit field. onCreate builds the action bar before initView, so button_save
 * exists when initView's text watcher first fires. Cancel only closes the screen.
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

public class EditCollectGroup extends AppCompatActivity {
    private EZFunction ezFunction;
    private Button	button_back;
    private Button	button_save;
    private TextView titleTextView;
    private EditText inputEditText;
    private ActionBar actionBar;

    /**
     * Current list name used to prefill the field, and the id sent with the rename; both come
     * straight from the launch intent.
     */
    private String lin;
    private String lid;

    public EditCollectGroup() {
        this.ezFunction = new EZFunction();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_collect_group);

        // Uses the instance created in the constructor; onResume later replaces it.
        ezFunction.sendPageView(this, "editlist", null);

        Intent intent = getIntent();
        lin = intent.getStringExtra("lin");
        lid = intent.getStringExtra("lid");

        ezFunction.changeStatusBarColor(this);

        ImageLoaderConfiguration config    = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        // Order matters: initView calls setText, which triggers the watcher that uses button_save,
        // and resetActionBar is what assigns it.
        resetActionBar();
        initView();
    }

    /**
     * Returns true only if setup throws, false otherwise; onCreate ignores the value.
     */
    public Boolean initView() {
        Boolean return_status = false;
        try {

            inputEditText   = (EditText)findViewById(R.id.edit_collect_group_editText);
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

                    // An empty field disables Save; any character, spaces included, enables it.
                    if( inputEditText.getText().toString().length() == 0 ){
                        button_save.setEnabled(false);
                        button_save.setTextColor(getResources().getColor(R.color.ezgray204));
                    }else{
                        button_save.setEnabled(true);
                        button_save.setTextColor(getResources().getColor(R.color.ezwhite));
                    }
                }
            });

            // Prefilling fires the watcher, so Save becomes enabled when lin is non-empty even
            // though resetActionBar disabled it. With an empty or null lin it stays disabled.
            inputEditText.setText(lin);
            // Places the cursor after the last character so typing continues the existing name.
            inputEditText.setSelection(inputEditText.getText().toString().length());

            // Deferred 100 ms until after onCreate has returned, then focuses the field and
            // requests the soft keyboard; skipped if the input service is missing.
            getWindow().getDecorView().postDelayed(new Runnable() {

                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) EditCollectGroup.this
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

        titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.other_close_save_title1);
        titleTextView.setText("編輯清單標題");

        // Clearing the Toolbar's padding and content insets lets the custom layout fill the bar.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0,0);

        button_back = (Button)actionBar.getCustomView().findViewById(R.id.other_close_save_button_back1);
        button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the add screen, cancelling here logs no analytics event.
                finish();
            }

        });

        button_save = (Button)actionBar.getCustomView().findViewById(R.id.other_close_save_button_save);
        button_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The payload holds only the new name and lid, sent with numeric arguments 1 and
                // 3. A JSONException just prints the trace and keeps the screen open.
                JSONObject ourPageObject = new JSONObject();
                try {
                    ourPageObject.put("lin", inputEditText.getText().toString());
                    ourPageObject.put("lid", lid);
                    EZCollectConnection connection = new EZCollectConnection(EditCollectGroup.this, ourPageObject, EZConfig.EditCollectGroup, 1, 3);
                    connection.sendRequest();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }

        });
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

        // Each resume replaces ezFunction with a new instance; the click handlers read the field
        // when tapped.
        ezFunction = new EZFunction();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the data-error result code shows a toast; other results are ignored.
        if (resultCode == EZConfig.DataErrorCode) {
            Toast.makeText(this, "資料錯誤", Toast.LENGTH_SHORT).show();
        }
    }

}
