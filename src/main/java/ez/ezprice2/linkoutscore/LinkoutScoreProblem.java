/*
 * A form for explaining a bad rating, with five checkboxes; ticking the fifth swaps the bottom bar
 * for a free-text input and raises the keyboard. Either send button collects the checked options
 * into one string, logs it as a "comment2" event and opens LinkoutScoreThx. Cancel, back, and
 * FinishCode coming back from the thank-you screen all close this screen with FinishCode, so the
 * prompt that opened it closes too. onPause hides any open keyboard before the screen leaves the
 * foreground.
 */
package ez.ezprice2.linkoutscore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;

public class LinkoutScoreProblem extends AppCompatActivity {

    private Button cancelButton;
    private Button sendButton;
    private Button withTextSendButton;

    private EditText input;

    private RelativeLayout inputView;
    private RelativeLayout sendView;

    private CheckBox checkBox1;
    private CheckBox checkBox2;
    private CheckBox checkBox3;
    private CheckBox checkBox4;
    private CheckBox checkBox5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkout_score_problem);

        //send page view
        new EZFunction().sendPageView(this,"comment2",null);

        restoreActionBar();

        initView();
    }

    /**
     * The views must be looked up here, after setContentView in onCreate, because every listener
     * and sendProblem read these fields.
     */
    private void initView(){
        input = (EditText)findViewById(R.id.linkout_score_problem_input);

        inputView = (RelativeLayout)findViewById(R.id.linkout_score_problem_bottom_view_other);
        sendView = (RelativeLayout)findViewById(R.id.linkout_score_problem_bottom_view_send);

        cancelButton = (Button)findViewById(R.id.linkout_score_problem_cancel);
        sendButton = (Button)findViewById(R.id.linkout_score_problem_bottom_view_send_button);
        withTextSendButton = (Button)findViewById(R.id.linkout_score_problem_send);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EZFunction().sendPageEvent(LinkoutScoreProblem.this,"comment2","cancel","",null);
                LinkoutScoreProblem.this.setResult(EZConfig.FinishCode);
                LinkoutScoreProblem.this.finish();
            }
        });

        // Both send buttons run the same sendProblem, so the data sent does not depend on which
        // one was tapped.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendProblem();
            }
        });

        withTextSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendProblem();
            }
        });

        checkBox1 = (CheckBox) findViewById(R.id.linkout_score_problem_checkBox1);
        checkBox2 = (CheckBox) findViewById(R.id.linkout_score_problem_checkBox2);
        checkBox3 = (CheckBox) findViewById(R.id.linkout_score_problem_checkBox3);
        checkBox4 = (CheckBox) findViewById(R.id.linkout_score_problem_checkBox4);
        checkBox5 = (CheckBox) findViewById(R.id.linkout_score_problem_checkBox5);

        // Only the fifth box has a listener: ticking it opens the text input and keyboard, and
        // unticking hides both.
        checkBox5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyBoardWithSwitchBottomView(isChecked);
            }
        });
    }

    private void sendProblem(){

        //join the checked options with "#separate#"
        String sendScoreData = "";
        // dataCount only decides whether a separator is needed before the next option. For
        // example, boxes 2 and 5 checked with the text "x" give box 2's label, then "#separate#",
        // then "ohter:x". With nothing checked, the string stays empty and is still sent.
        int dataCount = 0;
        if(checkBox1.isChecked()){
            sendScoreData += checkBox1.getText().toString();
            dataCount ++;
        }
        if(checkBox2.isChecked()){
            if(dataCount != 0) {
                sendScoreData += "#separate#";
            }
            sendScoreData += checkBox2.getText().toString();
            dataCount ++;
        }
        if(checkBox3.isChecked()){
            if(dataCount != 0) {
                sendScoreData += "#separate#";
            }
            sendScoreData += checkBox3.getText().toString();
            dataCount ++;
        }
        if(checkBox4.isChecked()){
            if(dataCount != 0) {
                sendScoreData += "#separate#";
            }
            sendScoreData += checkBox4.getText().toString();
            dataCount ++;
        }
        if(checkBox5.isChecked()){
            if(dataCount != 0) {
                sendScoreData += "#separate#";
            }
            // The typed text is read only when the fifth box is checked, so text left in the field
            // after unticking is not sent. The fifth box's own label is replaced by the "ohter:"
            // prefix.
            sendScoreData += "ohter:" + input.getText().toString();
        }

        new EZFunction().sendPageEvent(LinkoutScoreProblem.this,"comment2","send",sendScoreData,null);


        Intent ResultLinkOutScore = new Intent(LinkoutScoreProblem.this,LinkoutScoreThx.class);
        // This form stays open beneath the thank-you screen, and onActivityResult closes it once
        // that screen returns FinishCode.
        this.startActivityForResult(ResultLinkOutScore,EZConfig.LinkoutScoreThxCode);
    }

    /**
     * Switches between the two bottom bars and moves the keyboard to match. A flag of true shows
     * the input bar and the keyboard; false shows the send bar and hides the keyboard.
     */
    private void hideKeyBoardWithSwitchBottomView(Boolean flag) {

        if (flag) {//show key board
            inputView.setVisibility(View.VISIBLE);
            sendView.setVisibility(View.GONE);

            // Focusability is toggled together with the visible bar, so the field cannot take
            // focus or show a cursor while it is hidden.
            input.setFocusable(flag);
            input.setFocusableInTouchMode(flag);
            input.setCursorVisible(flag); //游標
            input.requestFocus();

            //Use this when you want to forcibly show the soft keyboard.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED keeps the keyboard up until it is explicitly hidden, which the else
            // branch and onPause both do.
            imm.showSoftInput(input, InputMethodManager.SHOW_FORCED); // show keyboard
        } else {
            // The keyboard is hidden through whichever view holds focus; when no view has focus,
            // there is nothing to hide.
            View view = this.getCurrentFocus();

            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // hide keyboard
            }

            input.setFocusable(flag);
            input.setFocusableInTouchMode(flag);
            input.setCursorVisible(flag); //游標
            input.clearFocus(); // hide keyboard

            inputView.setVisibility(View.GONE);
            sendView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code leaves the form open.
        if (resultCode == EZConfig.FinishCode) {
            this.setResult(EZConfig.FinishCode);
            finish();
        }
    }

    public void restoreActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        actionBar.hide();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed because that call finishes the activity,
        // and a result set after finishing would not be delivered.
        new EZFunction().sendPageEvent(LinkoutScoreProblem.this,"comment2","cancel","",null);

        LinkoutScoreProblem.this.setResult(EZConfig.FinishCode);
        super.onBackPressed();
        LinkoutScoreProblem.this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key here means the key never reaches onBackPressed. Other keys keep
        // their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){

            new EZFunction().sendPageEvent(LinkoutScoreProblem.this,"comment2","cancel","",null);

            LinkoutScoreProblem.this.setResult(EZConfig.FinishCode);
            LinkoutScoreProblem.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hiding the keyboard here keeps it from lingering over the next screen, whether that is
        // the thank-you screen or the one this form returns to.
        View view = this.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // hide keyboard
        }

        super.onPause();
    }
}
