/*
 * A thank-you screen that closes itself with FinishCode after five seconds, on the first tap on
 * either of its two layouts, or on a back press, so the screen that opened it closes too. A
 * Handler holds the timed close, and onDestroy clears it.
 */
package ez.ezprice2.linkoutscore;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZConfig;

public class LinkoutScoreThx extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout mainView;
    private LinearLayout subMainView;

    /**
     * Created along with the activity on the main thread, so the delayed task runs on the UI
     * thread, where calling finish is allowed.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkout_score_thx);

        restoreActionBar();

        mainView = (RelativeLayout)findViewById(R.id.linkout_score_thx_main_view);
        subMainView = (LinearLayout)findViewById(R.id.linkout_score_thx_sub_main_view);

        // Both layouts share onClick, so a tap on either one closes the screen early.
        mainView.setOnClickListener(this);
        subMainView.setOnClickListener(this);

        // close automatically after five seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The posted task is removed in onDestroy, so it does not run again after a tap
                // has already closed the screen.
                LinkoutScoreThx.this.setResult(EZConfig.FinishCode);
                LinkoutScoreThx.this.finish();
            }
        },5000);
    }

    public void restoreActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        actionBar.hide();
    }

    @Override
    public void onClick(View v) {
        LinkoutScoreThx.this.setResult(EZConfig.FinishCode);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, which finishes the activity, so it is in
        // place when the result is delivered.
        this.setResult(EZConfig.FinishCode);
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending task and message on this handler, which here is only
        // the delayed close.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consuming the back key here means the key never reaches onBackPressed. Other keys keep
        // their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            this.setResult(EZConfig.FinishCode);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
