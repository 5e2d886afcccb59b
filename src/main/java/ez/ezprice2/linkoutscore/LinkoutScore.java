/*
 * A rating prompt with four buttons, each tagged with a number that onClick switches on. Every
 * button records the current time through EZFunction and sends a "comment1" event. Cancel and the
 * bottom button close the prompt with FinishCode, while good opens LinkoutScoreThx and bad opens
 * LinkoutScoreProblem for a result. When a child screen returns FinishCode, this prompt passes the
 * same code back and closes, so the whole chain unwinds together.
 */
package ez.ezprice2.linkoutscore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;

public class LinkoutScore extends AppCompatActivity implements View.OnClickListener{

    /**
     * These tag values must match the case labels 10 to 13 in onClick; changing one without the
     * other sends that button to the default branch, which does nothing.
     */
    private static int cancelTag = 10;
    private static int niceTag = 11;
    private static int notGoodTag = 12;
    private static int noTag = 13;

    private Button cancelButton;
    private Button niceButton;
    private Button notGoodButton;
    private Button noButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linkout_score);

        //send page view
        new EZFunction().sendPageView(this,"comment1",null);

        cancelButton = (Button)findViewById(R.id.linkout_score_cancel);
        niceButton = (Button)findViewById(R.id.linkout_score_nice);
        notGoodButton = (Button)findViewById(R.id.linkout_score_not_good);
        noButton = (Button)findViewById(R.id.linkout_score_no);

        // The tags are boxed as Integer objects, which lets onClick cast them back to int for the
        // switch.
        cancelButton.setTag(cancelTag);
        niceButton.setTag(niceTag);
        notGoodButton.setTag(notGoodTag);
        noButton.setTag(noTag);

        cancelButton.setOnClickListener(this);
        niceButton.setOnClickListener(this);
        notGoodButton.setOnClickListener(this);
        noButton.setOnClickListener(this);

        restoreActionBar();
    }

    public void restoreActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();

        actionBar.hide();
    }

    @Override
    public void onClick(View v) {
        switch ((int)v.getTag()){
            case 10:{
                //set pop status
                EZFunction ezFunction = new EZFunction();
                // Every branch stores the time of this choice before logging. Only the event label
                // ("cancel", "good", "bad", "cancel-btm") and the step that follows differ between
                // branches.
                String CurrentTime = ezFunction.getCurrentTime();
                ezFunction.setLinkOutScoreData(this,CurrentTime,this);

                new EZFunction().sendPageEvent(LinkoutScore.this,"comment1","cancel","",null);

                // FinishCode is the same result that onActivityResult here and in the other rating
                // screens treats as the signal to close the flow.
                this.setResult(EZConfig.FinishCode);
                this.finish();
            } break;
            case 11:{
                //set pop status
                EZFunction ezFunction = new EZFunction();
                String CurrentTime = ezFunction.getCurrentTime();
                ezFunction.setLinkOutScoreData(this,CurrentTime,this);

                new EZFunction().sendPageEvent(LinkoutScore.this,"comment1","good","",null);

                Intent ResultLinkOutScore = new Intent(this,LinkoutScoreThx.class);
                // The thank-you screen returns FinishCode when it closes, and onActivityResult
                // turns that into closing this prompt as well.
                this.startActivityForResult(ResultLinkOutScore,EZConfig.LinkoutScoreThxCode);
            } break;
            case 12:{
                //set pop status
                EZFunction ezFunction = new EZFunction();
                String CurrentTime = ezFunction.getCurrentTime();
                ezFunction.setLinkOutScoreData(this,CurrentTime,this);

                new EZFunction().sendPageEvent(LinkoutScore.this,"comment1","bad","",null);

                Intent LinkoutScoreProblem = new Intent(this,LinkoutScoreProblem.class);
                // The problem screen returns FinishCode on send (through its own thank-you
                // screen), on cancel and on back, so this prompt closes after it too.
                this.startActivityForResult(LinkoutScoreProblem,EZConfig.LinkoutScoreProblemCode);
            } break;
            case 13:{
                //set pop status
                EZFunction ezFunction = new EZFunction();
                String CurrentTime = ezFunction.getCurrentTime();
                ezFunction.setLinkOutScoreData(this,CurrentTime,this);

                new EZFunction().sendPageEvent(LinkoutScore.this,"comment1","cancel-btm","",null);

                this.setResult(EZConfig.FinishCode);
                this.finish();
            } break;
            default:break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so either child screen ending with FinishCode closes
        // this one. Any other result code leaves the prompt open for another choice.
        if (resultCode == EZConfig.FinishCode) {
            this.setResult(EZConfig.FinishCode);
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back sends the cancel event but does not record the time, unlike the buttons. Other keys
        // keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            //hide this pop
            new EZFunction().sendPageEvent(LinkoutScore.this,"comment1","cancel","",null);

            this.setResult(EZConfig.FinishCode);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
