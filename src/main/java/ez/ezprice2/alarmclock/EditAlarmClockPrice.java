/*
 * Lets the user set a target price for a price alarm on one item, either by typing it or by
 * turning on a switch that fills in a percentage of the current price tpr. onCreate reads the item
 * fields from the Intent according to the caller code in from, builds the custom action bar with
 * its save button, then wires the form in initView. A TextWatcher on the price field keeps save
 * enabled only for a non-empty price below tpr, and the flags isUseGap and isTyped tell it whether
 * a change came from the discount controls or from the keyboard. Saving either posts the fields as
 * JSON through EZAlarmClockConnection or, for the AddAlarmClock caller, returns them in a result
 * Intent, while cancel and back set a not-set result code chosen by isEdit.
 */
package ez.ezprice2.alarmclock;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class EditAlarmClockPrice extends AppCompatActivity{

    private ActionBar actionBar;
    private Button button_back, button_save;
    private TextView titleTextView,edit_alarm_clock_price_discount,edit_alarm_clock_price_now_price;
    private SwitchButton edit_alarm_clock_price_switch;
    private Button edit_alarm_clock_price_discount_reduce,edit_alarm_clock_price_discount_increase;
    private EditText edit_alarm_clock_price_input;
    private ToggleButton notification_check_1,notification_check_2;
    /**
     * Item fields read from the Intent in onCreate; on save most of them are posted under the same
     * keys. ttr holds the notification choice, "1" or "2", and starts as "1"; lid starts empty for
     * callers that pass none.
     */
    private String twa, tpr, tid, tty, tim, ttr = "1", tna, lid = "";
    /**
     * Caller code, compared against EZConfig constants both in onCreate, to pick the extras to
     * read, and on save, to pick between posting and returning a result.
     */
    private int from;
    /**
     * Percentage of tpr used by the discount switch; the reduce and increase buttons keep it
     * between 10 and 95 in steps of 5, starting at the top.
     */
    private int gapNumber = 95;
    private LinearLayout edit_alarm_clock_price_discount_view;
    private RelativeLayout notification_check_view_1,notification_check_view_2;
    /**
     * Read only for the LowPriceAlarmClockDetail caller; it chooses between the two not-set result
     * codes on every exit.
     */
    private Boolean isEdit = false;
    /**
     * Set around programmatic setText calls so the TextWatcher treats that change as coming from
     * the discount controls and leaves the switch on.
     */
    private Boolean isUseGap = false;
    /**
     * True only while the TextWatcher turns the switch off, so the switch listener keeps the typed
     * price instead of restoring twa.
     */
    private Boolean isTyped = false;
    private LinearLayout notification_view;
    private Button use_cal_help,notification_help_1,notification_help_2;
    /**
     * Recreated in onCreate and again in onResume; it supplies the page-view and page-event calls,
     * the help dialogs and the price formatting used on this screen.
     */
    private EZFunction ezFunction = new EZFunction();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_alarm_clock_price);

        ezFunction = new EZFunction();
        ezFunction.sendPageView(EditAlarmClockPrice.this,"priceset",null);

        Intent intent = getIntent();
        from = intent.getIntExtra("from", 0);
        // Which extras are read depends on the caller. Only LowPriceAlarmClockDetail passes ttr
        // and isEdit, four callers also pass tim and tna, and an unmatched caller code reads
        // nothing, leaving the fields at their defaults.
        if (from == EZConfig.LowPriceAlarmClockDetail) {
            twa = intent.getStringExtra("twa");
            tpr = intent.getStringExtra("tpr");
            tid = intent.getStringExtra("tid");
            tty = intent.getStringExtra("tty");
            lid = intent.getStringExtra("lid");
            ttr = intent.getStringExtra("ttr");
            // A missing isEdit extra reads as false, which selects NotSetAlarmClockNotEdit on
            // exit.
            isEdit = intent.getBooleanExtra("isEdit",false);
        } else if (from == EZConfig.CollectListFragment) {
            twa = intent.getStringExtra("twa");
            tpr = intent.getStringExtra("tpr");
            tid = intent.getStringExtra("tid");
            tty = intent.getStringExtra("tty");
            lid = intent.getStringExtra("lid");
        } else if (from == EZConfig.AddAlarmClock) {
            twa = intent.getStringExtra("twa");
            tpr = intent.getStringExtra("tpr");
            tid = intent.getStringExtra("tid");
            tty = intent.getStringExtra("tty");
        } else if (from == EZConfig.AddAlarmClock) {
            twa = intent.getStringExtra("twa");
            tpr = intent.getStringExtra("tpr");
            tid = intent.getStringExtra("tid");
            tty = intent.getStringExtra("tty");
        } else if (from == EZConfig.EZModifyBottomView) {
            twa = intent.getStringExtra("twa");
            tpr = intent.getStringExtra("tpr");
            tid = intent.getStringExtra("tid");
            tty = intent.getStringExtra("tty");
            tim = intent.getStringExtra("tim");
            tna = intent.getStringExtra("tna");
            lid = intent.getStringExtra("lid");
        } else if (from == EZConfig.LinkoutPage) {
            twa = intent.getStringExtra("twa");
            tpr = intent.getStringExtra("tpr");
            tid = intent.getStringExtra("tid");
            tty = intent.getStringExtra("tty");
            tim = intent.getStringExtra("tim");
            tna = intent.getStringExtra("tna");
            lid = intent.getStringExtra("lid");
        } else if (from == EZConfig.ProductPage) {
            twa = intent.getStringExtra("twa");
            tpr = intent.getStringExtra("tpr");
            tid = intent.getStringExtra("tid");
            tty = intent.getStringExtra("tty");
            tim = intent.getStringExtra("tim");
            tna = intent.getStringExtra("tna");
            lid = intent.getStringExtra("lid");
        } else if (from == EZConfig.SearchFragment) {
            twa = intent.getStringExtra("twa");
            tpr = intent.getStringExtra("tpr");
            tid = intent.getStringExtra("tid");
            tty = intent.getStringExtra("tty");
            tim = intent.getStringExtra("tim");
            tna = intent.getStringExtra("tna");
            lid = intent.getStringExtra("lid");
        }

        ezFunction.changeStatusBarColor(EditAlarmClockPrice.this);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(EditAlarmClockPrice.this).build();
        ImageLoader.getInstance().init(config);
        // resetActionBar has to run before initView. initView's setText("") fires the TextWatcher,
        // which touches button_save, and resetActionBar is what assigns that button.
        resetActionBar();

        initView();
        // gapNumber starts at 95, so this dims the increase button from the start.
        checkGapNumber(gapNumber);
    }

    /**
     * Finds and wires every form view: the help buttons, the two notification toggles, the price
     * field with its TextWatcher, the discount switch and the discount step buttons. Returns true
     * if any step throws, which leaves the steps after it undone, and false after full setup.
     */
    public Boolean initView(){
        try{
            use_cal_help = (Button) findViewById(R.id.edit_alarm_clock_price_switch_help);
            notification_help_1 = (Button) findViewById(R.id.edit_alarm_clock_price_notification_help_1);
            notification_help_2 = (Button) findViewById(R.id.edit_alarm_clock_price_notification_help_2);
            use_cal_help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ezFunction.showHelp(EditAlarmClockPrice.this,getResources().getString(R.string.use_cal_title),getResources().getString(R.string.use_cal_message),getResources().getString(R.string.use_cal_confirm));
                }
            });
            notification_help_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ezFunction.showHelp(EditAlarmClockPrice.this,getResources().getString(R.string.alarm_clock_notification_title_1),getResources().getString(R.string.alarm_clock_notification_message_1),getResources().getString(R.string.alarm_clock_notification_confirm_1));
                }
            });
            notification_help_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ezFunction.showHelp(EditAlarmClockPrice.this,getResources().getString(R.string.alarm_clock_notification_title_2),getResources().getString(R.string.alarm_clock_notification_message_2),getResources().getString(R.string.alarm_clock_notification_confirm_2));
                }
            });
            notification_check_1 = (ToggleButton) findViewById(R.id.edit_alarm_clock_price_notification_check_1);
            notification_check_2 = (ToggleButton) findViewById(R.id.edit_alarm_clock_price_notification_check_2);
            notification_check_view_1 = (RelativeLayout) findViewById(R.id.edit_alarm_clock_price_notification_check_view_1);
            notification_check_view_2 = (RelativeLayout) findViewById(R.id.edit_alarm_clock_price_notification_check_view_2);

            // Any ttr other than "1" or "2", such as one passed in by the caller, is reset to "1"
            // with the first toggle checked.
            if (ttr.equals("1")) {
                notification_check_1.setChecked(true);
                notification_check_2.setChecked(false);
            } else if (ttr.equals("2")) {
                notification_check_1.setChecked(false);
                notification_check_2.setChecked(true);
            }else{
                ttr = "1";
                notification_check_1.setChecked(true);
                notification_check_2.setChecked(false);
            }


            // The two listeners make the toggles act as a radio pair, and each toggle shares its
            // listener with its surrounding row. A ToggleButton flips itself before its click
            // listener runs, so forcing it back to checked here means tapping the option that is
            // already chosen keeps it chosen.
            View.OnClickListener onClickListener1 = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ezFunction.sendPageEvent(EditAlarmClockPrice.this,"priceset","all_store","",null);
                    notification_check_1.setChecked(true);
                    notification_check_2.setChecked(!notification_check_1.isChecked());
                    ttr = "1";
                }
            };
            View.OnClickListener onClickListener2 = new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ezFunction.sendPageEvent(EditAlarmClockPrice.this,"priceset","one_store","",null);
                    notification_check_2.setChecked(true);
                    notification_check_1.setChecked(!notification_check_2.isChecked());
                    ttr = "2";
                }
            };
            notification_check_1.setOnClickListener(onClickListener1);
            notification_check_view_1.setOnClickListener(onClickListener1);
            notification_check_2.setOnClickListener(onClickListener2);
            notification_check_view_2.setOnClickListener(onClickListener2);

            edit_alarm_clock_price_discount = (TextView) findViewById(R.id.edit_alarm_clock_price_discount);
            edit_alarm_clock_price_discount_increase = (Button) findViewById(R.id.edit_alarm_clock_price_discount_increase);
            edit_alarm_clock_price_discount_reduce = (Button) findViewById(R.id.edit_alarm_clock_price_discount_reduce);
            edit_alarm_clock_price_input = (EditText) findViewById(R.id.edit_alarm_clock_price_input);
            edit_alarm_clock_price_now_price = (TextView) findViewById(R.id.edit_alarm_clock_price_now_price);
            edit_alarm_clock_price_switch = (SwitchButton) findViewById(R.id.edit_alarm_clock_price_switch);
            edit_alarm_clock_price_discount_view = (LinearLayout) findViewById(R.id.edit_alarm_clock_price_discount_view);

            // The switch starts off and the discount panel starts hidden, so the field begins with
            // no suggested price.
            edit_alarm_clock_price_switch.setChecked(false);
            edit_alarm_clock_price_discount_view.setVisibility(View.GONE);

            notification_view = (LinearLayout) findViewById(R.id.edit_alarm_clock_price_notification_view);
            // For tty "P" the notification choice is hidden, though ttr is still posted with its
            // current value.
            if(tty.equals("P")){
                notification_view.setVisibility(View.GONE);
            }else{
                notification_view.setVisibility(View.VISIBLE);
            }

            edit_alarm_clock_price_input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A manual edit turns the discount switch off; edits made by the switch itself do not
                    if(edit_alarm_clock_price_switch.isChecked()){
                        if(isUseGap){
                            isUseGap = false;
                        }else{
                            // The typed price stays: the switch goes off without putting back twa
                            isTyped = true;
                            edit_alarm_clock_price_switch.setChecked(false);
                            isTyped = false;
                        }
                    }
                    // An empty field disables save and greys its text.
                    if(edit_alarm_clock_price_input.getText().toString().length() == 0){
                        button_save.setEnabled(false);
                        button_save.setTextColor(getResources().getColor(R.color.ezgray204));
                    }else{
                        // Both strings are parsed as int and compared numerically. With tpr
                        // "1000", an input of "950" enables save, while "1000" or "1200" shows a
                        // toast asking for a price below the current one and keeps save disabled.
                        if(Integer.parseInt(edit_alarm_clock_price_input.getText().toString()) < Integer.parseInt(tpr)){
                            button_save.setEnabled(true);
                            button_save.setTextColor(getResources().getColor(R.color.ezwhite));
                        }else{
                            Toast.makeText(EditAlarmClockPrice.this, "設定的期望價格請低於目前價格", Toast.LENGTH_SHORT).show();
                            button_save.setEnabled(false);
                            button_save.setTextColor(getResources().getColor(R.color.ezgray204));
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Clearing the field fires the watcher with empty text, which keeps save disabled; the
            // cursor is then moved to the end.
            edit_alarm_clock_price_input.setText("");
            edit_alarm_clock_price_input.setSelection(edit_alarm_clock_price_input.getText().toString().length());
            // The current price label shows tpr as formatted by toEZPrice.
            edit_alarm_clock_price_now_price.setText(ezFunction.toEZPrice(tpr));


            // Runs on the UI thread 100 ms after being posted, so focus and the soft keyboard are
            // requested after onCreate has returned.
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        edit_alarm_clock_price_input.requestFocus();

                        imm.showSoftInput(edit_alarm_clock_price_input, 0);
                    }
                }
            }, 100);


            edit_alarm_clock_price_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Marks the setText calls below as coming from the switch, so the watcher does
                    // not treat them as typing.
                    isUseGap = true;
                    // Turning the switch on hides the keyboard and fills in the discounted price.
                    // Turning it off puts back twa, the price passed in by the caller, unless a
                    // typed price turned it off.
                    if(isChecked){
                        View view = getCurrentFocus();
                        if (view != null)  {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            view.clearFocus();
                        }

                        ezFunction.sendPageEvent(EditAlarmClockPrice.this,"priceset","count","",null);
                        // The panel fades in to full alpha over 300 ms and is made VISIBLE once
                        // the animation ends.
                        edit_alarm_clock_price_discount_view.animate().translationY(0).alpha(1.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                edit_alarm_clock_price_discount_view.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        // The suggested price is tpr times gapNumber over 100 in integer
                        // arithmetic. For tpr "1000" at 95 this gives 950; for tpr "999" it gives
                        // 94905 / 100 = 949, rounded down.
                        isUseGap = true;
                        edit_alarm_clock_price_input.setText(Integer.parseInt(tpr)*gapNumber/100+"");
                        isUseGap = false;
                        edit_alarm_clock_price_input.setSelection(edit_alarm_clock_price_input.getText().toString().length());
                    }else{
                        // The panel fades out over 300 ms and is set to GONE once the animation
                        // ends, so it takes no layout space afterwards.
                        edit_alarm_clock_price_discount_view.animate().translationY(0).alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                edit_alarm_clock_price_discount_view.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        isUseGap = true;
                        // Switching off by hand puts the caller's twa back in the field. When the
                        // watcher switched it off because of typing, isTyped is true and the typed
                        // price stays.
                        if(!isTyped){
                            edit_alarm_clock_price_input.setText(twa);
                        }
                        isUseGap = true;
                        edit_alarm_clock_price_input.setSelection(edit_alarm_clock_price_input.getText().toString().length());
                    }
                }

            });

            edit_alarm_clock_price_discount_reduce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lower bound is 10. For example, 15 goes to 10, after which
                    // checkGapNumber dims this button and further taps do nothing.
                    if(gapNumber>10){
                        gapNumber = gapNumber-5;
                        checkGapNumber(gapNumber);
                        setDiscountTV(gapNumber);
                        isUseGap = true;
                        // The field is refilled at the new percentage, with isUseGap set so the
                        // switch stays on. For tpr "1000" at 90 this gives 900.
                        edit_alarm_clock_price_input.setText(Integer.parseInt(tpr)*gapNumber/100+"");
                        isUseGap = false;
                        edit_alarm_clock_price_input.setSelection(edit_alarm_clock_price_input.getText().toString().length());
                    }
                }
            });
            edit_alarm_clock_price_discount_increase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The upper bound is 95. For example, 90 goes to 95, which dims this button.
                    if(gapNumber < 95){
                        gapNumber = gapNumber+5;
                        checkGapNumber(gapNumber);
                        setDiscountTV(gapNumber);
                        isUseGap = true;
                        edit_alarm_clock_price_input.setText(Integer.parseInt(tpr)*gapNumber/100+"");
                        isUseGap = false;
                        edit_alarm_clock_price_input.setSelection(edit_alarm_clock_price_input.getText().toString().length());
                    }
                }
            });

            // Shows the label for the starting gap of 95.
            setDiscountTV(gapNumber);
        }catch (Exception e){
            // Reports that setup failed partway.
            return true;
        }
        return false;
    }
    /**
     * Dims the reduce button at 10 and the increase button at 95. Any other value restores both to
     * full alpha, which undoes the dimming after a step away from either end. It also sets
     * isUseGap, so the next text change seen with the switch on is treated as coming from the
     * discount controls.
     */
    private void checkGapNumber(int number){
        isUseGap = true;
        if(number == 10){
            edit_alarm_clock_price_discount_reduce.setAlpha(new Float(0.5));
        }else if(number == 95){
            edit_alarm_clock_price_discount_increase.setAlpha(new Float(0.5));
        }else{
            edit_alarm_clock_price_discount_increase.setAlpha(new Float(1));
            edit_alarm_clock_price_discount_reduce.setAlpha(new Float(1));
        }
    }

    /**
     * Builds the discount label by removing every '0' digit from the percentage and adding 折. For
     * example, 90 gives "9折", 10 gives "1折", and 75 and 95 stay "75折" and "95折".
     */
    public void setDiscountTV(int offsets) {
        String s = offsets + "";
        edit_alarm_clock_price_discount.setText(s.replace("0", "") + "折");
    }

    @Override
    public void onBackPressed() {
        // Leaving with back sets the not-set result code chosen by isEdit, the same code the
        // cancel button uses.
        super.onBackPressed();
        if(isEdit){
            setResult(EZConfig.NotSetAlarmClockEdit);
        }else{
            setResult(EZConfig.NotSetAlarmClockNotEdit);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key sets a result and finishes, and is reported as handled. Other keys,
        // such as volume, go on to the window.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(isEdit){
                setResult(EZConfig.NotSetAlarmClockEdit);
            }else{
                setResult(EZConfig.NotSetAlarmClockNotEdit);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // After super.finish() it also sets the not-set result code chosen by isEdit, whichever
        // path called finish.
        super.finish();
        if(isEdit){
            setResult(EZConfig.NotSetAlarmClockEdit);
        }else{
            setResult(EZConfig.NotSetAlarmClockNotEdit);
        }
    }


    /**
     * Replaces the action bar with the custom close/save layout, clearing its title, home and logo
     * display and removing the Toolbar padding and content insets so the custom view fills the
     * bar. It assigns button_back and button_save, which the TextWatcher in initView later enables
     * and disables.
     */
    public void resetActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_other_close_save);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.other_close_save_title1);
        titleTextView.setText("");
        button_back = (Button) actionBar.getCustomView().findViewById(R.id.other_close_save_button_back1);
        button_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel logs its event, sets the not-set result code chosen by isEdit and closes
                // the screen.
                ezFunction.sendPageEvent(EditAlarmClockPrice.this,"priceset","cancel","",null);
                if(isEdit){
                    setResult(EZConfig.NotSetAlarmClockEdit);
                }else{
                    setResult(EZConfig.NotSetAlarmClockNotEdit);
                }
                finish();
            }
        });
        button_save = (Button) actionBar.getCustomView().findViewById(R.id.other_close_save_button_save);
        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Six caller codes post the alarm to the server. AddAlarmClock instead returns the
                // values to its caller, and any other caller code makes save do nothing.
                if(from == EZConfig.LowPriceAlarmClockDetail || from == EZConfig.CollectListFragment || from == EZConfig.EZModifyBottomView || from == EZConfig.LinkoutPage || from == EZConfig.ProductPage || from == EZConfig.SearchFragment){
                    if(from == EZConfig.LowPriceAlarmClockDetail){
                        ezFunction.sendPageEvent(EditAlarmClockPrice.this,"priceset","addalert2","",null);
                    }
                    JSONObject post = new JSONObject();
                    try {
                        // twa is taken from the field, not from the twa that was passed in, so the
                        // posted price is whatever the user typed or the switch filled in.
                        post.put("twa", edit_alarm_clock_price_input.getText().toString());
                        post.put("ttr", ttr);
                        post.put("tid", tid);
                        post.put("tty", tty);
                        post.put("lid", lid);
                        post.put("tio", "1");
                        post.put("tpr", tpr);
                        post.put("from", from + "");
                        // tna and tim are added only for the four callers whose branch in onCreate
                        // reads them.
                        if(from == EZConfig.EZModifyBottomView || from == EZConfig.LinkoutPage || from == EZConfig.ProductPage || from == EZConfig.SearchFragment){
                            post.put("tna", tna);
                            post.put("tim", tim);
                        }
                        new EZAlarmClockConnection(EditAlarmClockPrice.this, post, EZConfig.EditAlarmClockPrice, 3, 3, 0).sendRequest();
                    } catch (JSONException e) {
                        // A JSON failure is only printed, and no request is sent.
                        e.printStackTrace();
                    }
                }else if(from == EZConfig.AddAlarmClock ){
                    // Hand the chosen price back to the caller
                    Intent intent=new Intent();
                    intent.putExtra("twa", edit_alarm_clock_price_input.getText().toString());
                    intent.putExtra("ttr", ttr);
                    setResult(EZConfig.ReloadCode,intent);
                    finish();
                }
            }
        });
        // Save starts disabled until the watcher sees a non-empty price below tpr.
        button_save.setEnabled(false);
        button_save.setTextColor(getResources().getColor(R.color.ezgray204));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh EZFunction is built each time the screen comes back to the foreground.
        ezFunction = new EZFunction();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A DataErrorCode result from a screen started from here shows a data-error toast, and
        // every other result code is ignored.
        if(resultCode == EZConfig.DataErrorCode){
            Toast.makeText(EditAlarmClockPrice.this,"資料錯誤",Toast.LENGTH_SHORT).show();
        }
    }
}
