/*
 * Draws an in-app rating prompt as a full-screen dimmed overlay on a host RelativeLayout, then
 * follows up with either a store-review request or a feedback form. addEZAppScoreToMainView adds
 * this layout to mainView with a centred star-rating card; star taps store the score and recolour
 * the stars, and confirm sends the score through EZAppScroeConnection. A score of 5 turns the same
 * card into a store-review prompt, while lower scores swap in the opinion card built by
 * addEZAppOpinionToMainView, whose send button posts the chosen reasons and free text. The score
 * and isSendScore fields carry state between these clicks, and the overlay removes itself from
 * mainView when dismissed.
 */
package ez.ezprice2.ezappscore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EZAppScore extends RelativeLayout {
    /**
     * Selected star count, 0 until a star is tapped; confirm refuses to send while it is 0.
     */
    private int score = 0;
    /**
     * Becomes true once the score is sent; it switches confirm from sending to opening the store
     * and makes cancel show the thanks view.
     */
    private Boolean isSendScore = false;
    private Activity activity;
    private RelativeLayout mainView;
    private LayoutInflater inflate;
    /**
     * Star buttons in order star1 to star5, which changeStarButtonColor indexes by position.
     */
    private List<ImageButton> list;
    private List<CheckBox> checkBoxList;
    private Button app_score_cancel,app_score_confirm,app_opinion_cancel,app_opinion_send;
    private TextView app_score_title,app_score_message,app_opinion_title;
    private ImageButton app_score_star1,app_score_star2,app_score_star3,app_score_star4,app_score_star5;
    private CheckBox app_opinion_checkBox1,app_opinion_checkBox2,app_opinion_checkBox3,app_opinion_checkBox4;
    private EditText app_opinion_input;
    public EZAppScore(Activity activity,RelativeLayout mainView) {
        super(activity);
        this.activity = activity;
        this.mainView = mainView;
        list = new ArrayList<ImageButton>();
        checkBoxList = new ArrayList<CheckBox>();
    }

    /**
     * Returns false when the card was added and true if any exception was thrown while building
     * it, so a true result means failure.
     */
    public Boolean addEZAppScoreToMainView(){
        try{
            inflate = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            float scale = getResources().getDisplayMetrics().density;

            LayoutParams mainView_lp = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.setLayoutParams(mainView_lp);
            // ARGB colour with alpha 0x80, dimming whatever mainView shows behind the full-size
            // overlay.
            this.setBackgroundColor(Color.parseColor("#80000000"));

            mainView.addView(this);
            this.bringToFront();

            // Inflating with a null root drops the layout params from the XML root, which is why
            // explicit dp-scaled params are set next; 280 by 200 dp becomes 840 by 600 pixels at
            // density 3.0.
            final LinearLayout view = (LinearLayout) inflate.inflate(R.layout.view_appscore, null);
            LayoutParams view_lp = new RelativeLayout.LayoutParams(
                    (int)(280 * scale), (int)(200 * scale));
            // -1 is RelativeLayout.TRUE, so the card is centred inside the overlay.
            view_lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            view.setLayoutParams(view_lp);

            //物件宣告
            app_score_cancel = (Button) view.findViewById(R.id.view_appscore_cancel);
            app_score_confirm = (Button) view.findViewById(R.id.view_appscore_confirm);
            app_score_message = (TextView)view.findViewById(R.id.view_appscore_message);
            app_score_title = (TextView)view.findViewById(R.id.view_appscore_title);

            app_score_star1 = (ImageButton)view.findViewById(R.id.view_appscore_star1);list.add(app_score_star1);
            app_score_star2 = (ImageButton)view.findViewById(R.id.view_appscore_star2);list.add(app_score_star2);
            app_score_star3 = (ImageButton)view.findViewById(R.id.view_appscore_star3);list.add(app_score_star3);
            app_score_star4 = (ImageButton)view.findViewById(R.id.view_appscore_star4);list.add(app_score_star4);
            app_score_star5 = (ImageButton)view.findViewById(R.id.view_appscore_star5);list.add(app_score_star5);

            //ButtonOnClickListener
            app_score_star1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    score = 1;
                    changeStarButtonColor(score);
                }
            });
            app_score_star2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    score = 2;
                    changeStarButtonColor(score);
                }
            });
            app_score_star3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    score = 3;
                    changeStarButtonColor(score);
                }
            });
            app_score_star4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    score = 4;
                    changeStarButtonColor(score);
                }
            });
            app_score_star5.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    score = 5;
                    changeStarButtonColor(score);
                }
            });

            app_score_cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel after the score was sent (the score-5 store prompt) shows the thanks
                    // view first; in every case it records note 3 through getAppScoreNote and
                    // removes the overlay.
                    if(isSendScore) {
                        new EZThanksView(activity, activity, mainView).addToMainView();
                    }
                    new EZFunction().getAppScoreNote(activity,3);
                    mainView.removeView(EZAppScore.this);
                }
            });

            app_score_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if(isSendScore){
                        final String appPackageName = activity.getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        mainView.removeView(EZAppScore.this);
                    }else{
                        if(score == 0){
                            Toast.makeText(activity,"請選擇星數",Toast.LENGTH_SHORT).show();
                        }else{
                            // Records note 4, marks the score as sent and posts it as usc with
                            // typeID 1 and actID 1, which makes EZAppScroeConnection run its score
                            // task.
                            new EZFunction().getAppScoreNote(activity,4);
                            isSendScore = true;
                            JSONObject data = new JSONObject();
                            try {
                                data.put("usc",score+"");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            new EZAppScroeConnection(activity,data,1,1,EZAppScore.this,mainView).sendRequest();
                            //如果評分大於4則顯示給好評
                            if(score > 4){
                                app_score_confirm.setText("給好評");
                                app_score_message.setText("前往app store給我們好評\n您的支持將會是我們前進的動力(\u0e07\u0e51 \u2022\u0300_\u2022\u0301)\u0e07");
                                app_score_title.setText("謝謝您的鼓勵");
                            }else{
                                //否則跳轉至意見回覆頁
                                mainView.removeView(EZAppScore.this);
                                EZAppScore.this.removeView(view);
                                addEZAppOpinionToMainView();
                            }
                        }

                    }

                }
            });



            addView(view);

            // false means success for this method.
            return false;
        }catch (Exception e) {
            return true;
        }
    }
    //星數點選時換色
    private void changeStarButtonColor(int score){
        for(int i=0;i<list.size();i++){
            if(i <= score-1){
                list.get(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.star_orange_36_x_36));
            }else{
                list.get(i).setBackgroundDrawable(getResources().getDrawable(R.drawable.star_border_gray_36_x_36));
            }
        }
    }

    /**
     * Reuses this same overlay object, so it expects to have been detached from mainView first;
     * like the score card it returns true only when an exception was caught.
     */
    public Boolean addEZAppOpinionToMainView(){
        try{
            inflate = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            float scale = getResources().getDisplayMetrics().density;

            LayoutParams mainView_lp = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.setLayoutParams(mainView_lp);
            // Lighter dimming (alpha 0x66) than the score card uses.
            this.setBackgroundColor(Color.parseColor("#66000000"));

            mainView.addView(this);
            this.bringToFront();

            final LinearLayout view = (LinearLayout) inflate.inflate(R.layout.view_app_opinion, null);
            LayoutParams view_lp = new RelativeLayout.LayoutParams((int)(280 * scale), (int)(324 * scale));
            view_lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            view.setLayoutParams(view_lp);

            //物件宣告
            app_opinion_cancel = (Button) view.findViewById(R.id.view_app_oponion_cancel);
            app_opinion_send = (Button) view.findViewById(R.id.view_app_oponion_sned);
            app_opinion_input = (EditText)view.findViewById(R.id.view_app_oponion_input);
            app_opinion_title = (TextView)view.findViewById(R.id.view_app_oponion_title);

            app_opinion_checkBox1 = (CheckBox)view.findViewById(R.id.view_app_oponion_checkBox1);checkBoxList.add(app_opinion_checkBox1);
            app_opinion_checkBox2 = (CheckBox)view.findViewById(R.id.view_app_oponion_checkBox2);checkBoxList.add(app_opinion_checkBox2);
            app_opinion_checkBox3 = (CheckBox)view.findViewById(R.id.view_app_oponion_checkBox3);checkBoxList.add(app_opinion_checkBox3);
            app_opinion_checkBox4 = (CheckBox)view.findViewById(R.id.view_app_oponion_checkBox4);checkBoxList.add(app_opinion_checkBox4);


            //ButtonOnClickListener
            app_opinion_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Skipping feedback still ends with the thanks view before the overlay is
                    // removed.
                    new EZThanksView(activity,activity,mainView).addToMainView();
                    mainView.removeView(EZAppScore.this);
                }
            });

            app_opinion_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds one string from each checked box label followed by ":separate:", then
                    // appends the free text; with boxes labelled A and C checked and text "slow",
                    // the result is "A:separate:C:separate:slow".
                    String opinkiob = "";
                    for(int i=0;i< checkBoxList.size();i++){
                        if(checkBoxList.get(i).isChecked()){
                            opinkiob += checkBoxList.get(i).getText().toString() + ":separate:";
                        }
                    }
                    opinkiob += app_opinion_input.getText().toString();

                    // Since the free text is already part of opinkiob, this rejects only the case
                    // with no box checked and an empty input.
                    if(!app_opinion_input.getText().toString().equals("") || !opinkiob.equals("")){
                        JSONObject data = new JSONObject();
                        try {
                            data.put("uco",opinkiob);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // actID 2 selects the opinion task; on a "200" reply that task shows the
                        // thanks view, so none is added here.
                        new EZAppScroeConnection(activity,data,1,2,EZAppScore.this,mainView).sendRequest();
                        mainView.removeView(EZAppScore.this);
                    }else{
                        Toast.makeText(activity,"請勾選或填選意見後送出",Toast.LENGTH_SHORT).show();
                    }
                }
            });

            addView(view);

            return false;
        }catch (Exception e) {
            return true;
        }
    }
}
