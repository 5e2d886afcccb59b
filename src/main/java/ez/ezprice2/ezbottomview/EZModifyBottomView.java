/*
 * Shows a gray bottom bar with a one-line message and an action button, sliding it in and out with
 * the same timed height animations as the message bar. The bar is removed from mainView when the
 * hide animation ends or as soon as the button is tapped. modeType decides what a tap does: it can
 * open SelectCollectGroup or EditAlarmClockPrice for a result, passing fields copied from the JSON
 * data, or it can switch EZMainActivity to its collect screen. fromEvent only picks the page name
 * sent with the page event in the first two modes.
 */
package ez.ezprice2.ezbottomview;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ez.ezprice2.R;
import ez.ezprice2.alarmclock.EditAlarmClockPrice;
import ez.ezprice2.collect.SelectCollectGroup;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.other.ResizeHeightAnimation;

import org.json.JSONException;
import org.json.JSONObject;

public class EZModifyBottomView extends LinearLayout {
	
	/* ---- Modify ---- */

	/*
		from : 0 : srchpage
			   1 : product
			   2 : linkoutpage
	 */
	
	public EZModifyBottomView(Activity rootActivity, JSONObject modifyGetData,
			RelativeLayout mainView, String summaryString, String buttonSummary, int modeID, int fromEvent) {
		super(rootActivity);
		
		activity = rootActivity;
		getData = modifyGetData;
		this.mainView = mainView;
		modeType = modeID;
		
		titleString = summaryString;
		buttonString = buttonSummary;
		from = fromEvent;
		
		// Init
		
		float scale = getResources().getDisplayMetrics().density;
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().
			getDefaultDisplay().getMetrics(dm);
		int displayWidth = dm.widthPixels;
		
		// LinearLayout
		
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(displayWidth, nowHeight);
		mainParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainParams.addRule(RelativeLayout.RIGHT_OF);
		this.setLayoutParams(mainParams);
		this.setBackgroundColor(getResources().getColor(R.color.ezgray74));
		
		// Context
		
		titleView = new TextView(activity);
		titleView.setText(titleString);
		LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
		titleViewParams.setMargins(16, 0, 0, 0);
		titleView.setLayoutParams(titleViewParams);
		titleView.setTextColor(getResources().getColor(R.color.ezwhite));
		titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		titleView.setBackgroundColor(getResources().getColor(R.color.eztransparent));
		titleView.setTextSize(14);
		// The title is held to one line because the button shares the row; its weight of 1 gives
		// it all the width the button leaves.
		titleView.setMaxLines(1);
		this.addView(titleView);
		
		// Button
		
		modifyButton = new Button(activity);
		modifyButton.setText(buttonString);
		
		// The button is a fixed 60 dp wide, for example 180 px at density 3.0.
		LinearLayout.LayoutParams modifyButtonParams = new LinearLayout.LayoutParams((int) (60 * scale), LinearLayout.LayoutParams.FILL_PARENT);
		modifyButtonParams.setMargins(0, 0, 16, 0);
		modifyButton.setLayoutParams(modifyButtonParams);
		modifyButton.setTextColor(getResources().getColor(R.color.ezyellow));
		modifyButton.setGravity(Gravity.CENTER);
		modifyButton.setTextSize(18);
		modifyButton.setBackgroundColor(getResources().getColor(R.color.eztransparent));
		modifyButton.setMaxLines(1);
		modifyButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Any modeType other than 0, 1 or 2 makes the tap do nothing except remove the
				// bar.
				if(modeType == 0) {
					
					// from picks the page name for the event: 0 is srchpage, 1 is product and 2 is
					// linkoutpage; any other value sends no event.
					if(from == 0) new EZFunction().sendPageEvent(activity, "srchpage", "change_f", "change_f", null);
					else
						if(from == 1) new EZFunction().sendPageEvent(activity, "product", "change_f", "change_f", null);
						else
							if(from == 2) new EZFunction().sendPageEvent(activity, "linkoutpage", "change_f", "change_f", null);
					
					Intent myIntent = new Intent(activity, SelectCollectGroup.class);
			    	
			    	// If a key is missing, getString throws JSONException and the remaining
			    	// extras, including isMove, are skipped, but the activity below is still
			    	// started with whatever was already added.
			    	try {
						myIntent.putExtra("tid", getData.getString("tid"));
						myIntent.putExtra("tpr", getData.getString("tpr"));
						myIntent.putExtra("tty", getData.getString("tty"));
						myIntent.putExtra("tna", getData.getString("tna"));
						myIntent.putExtra("tim", getData.getString("tim"));
						myIntent.putExtra("lin", getData.getString("lin"));
						myIntent.putExtra("lid", getData.getString("lid"));
						myIntent.putExtra("tst", getData.getString("tst"));
						
						myIntent.putExtra("isMove", true);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    	
			    	// The result comes back to the host activity under
			    	// EZConfig.SelectCollectGroupCode, not to this bar.
			    	activity.startActivityForResult(myIntent, EZConfig.SelectCollectGroupCode);
					
				} else
					if(modeType == 1) {
						
						if(from == 0) new EZFunction().sendPageEvent(activity, "srchpage", "change_c", "change_c", null);
						else
							if(from == 1) new EZFunction().sendPageEvent(activity, "product", "change_c", "change_c", null);
							else
								if(from == 2) new EZFunction().sendPageEvent(activity, "linkoutpage", "change_c", "change_c", null);
						
						Intent myIntent = new Intent(activity, EditAlarmClockPrice.class);
				    	
				    	// The from extra identifies this bar to EditAlarmClockPrice; as in the
				    	// first mode, a missing key skips the rest but the activity still starts.
				    	try {
				    		
				    		// Alarm Update Form
				    		
				    		myIntent.putExtra("from", EZConfig.EZModifyBottomView);
				    		myIntent.putExtra("tpr", getData.getString("tpr"));
							myIntent.putExtra("twa", getData.getString("twa"));
							myIntent.putExtra("tty", getData.getString("tty"));
							myIntent.putExtra("tid", getData.getString("tid"));
							
							myIntent.putExtra("tim", getData.getString("tim"));
							myIntent.putExtra("tna", getData.getString("tna"));
							myIntent.putExtra("lid", getData.getString("lid"));
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
				    	
				    	// This mode uses EZConfig.EditAlarmClockPriceCode, so the host can tell
				    	// the two results apart.
				    	activity.startActivityForResult(myIntent, EZConfig.EditAlarmClockPriceCode);
						
					} else
						if(modeType == 2) {
							
							// The cast throws ClassCastException if the bar is hosted by an
							// activity other than EZMainActivity.
							EZMainActivity mainActivity = (EZMainActivity) activity;
							
							// Go to favorite
							
							new EZFunction().sendPageEvent(mainActivity, "alert",
									"favorite",
									"",
									null
									);
							
							// A getEZUID value above zero opens the collect fragment directly;
							// otherwise navItemAnimation is called with the current item and
							// EZConfig.CollectFragment, and setFragment_Empty is shown with the
							// collect tag.
							if(new EZFunction().getEZUID(mainActivity) > 0){
								mainActivity.setFragment_Collect();
							} else {
								mainActivity.navItemAnimation(mainActivity.nowSelectItem, EZConfig.CollectFragment);
								mainActivity.setFragment_Empty("\u6211\u7684\u6536\u85cf", "collect");
							}
							
						}
				
		    	// This runs after every mode, so a tap removes the bar at once, without its hide
		    	// animation.
		    	mainView.removeView(EZModifyBottomView.this);
		    	
			}
		});
		this.addView(modifyButton);
		
	}
	
	/* ---- Animation ---- */
	
	int nowHeight = 0;
	private int animationStatus = 0; 
		
    public void addToMainView() {
    	
    	// Add Images
    	
    	mainView.addView(this);
    	    	
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				
				float scale = getResources().getDisplayMetrics().density;
		    	
		    	DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().
					getDefaultDisplay().getMetrics(dm);
				int displayWidth = dm.widthPixels;
				
				// Animation
				
		    	nowHeight = (int) (48 * scale);
		    	
				// The height is the same 48 dp as the message bar, for example 96 px at density
				// 2.0, passed first with zero second when showing.
				ResizeHeightAnimation a = new ResizeHeightAnimation(EZModifyBottomView.this, nowHeight, 0);
				a.setDuration(500);
			    a.setFillAfter(true);
			    a.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						animationStatus = 1;
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						animationStatus = 2;
					}
					
				});
			    
				activity.getWindow().getDecorView().getRootView().invalidate();
				EZModifyBottomView.this.clearAnimation();
				EZModifyBottomView.this.startAnimation(a);
				
			}
    	}, 200);
    	    	        
    }
    
    @Override 
    protected void onAnimationEnd() 
    {
      super.onAnimationEnd();
      	
      // The hide is queued only when the show animation has left status 2; the hide animation then
      // sets 4, so its own end queues nothing more.
      if(animationStatus == 2) {
	      Handler handler = new Handler();
	      handler.postDelayed(new Runnable(){
	
				@Override
				public void run() {
						
				float scale = getResources().getDisplayMetrics().density;
				
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().
					getDefaultDisplay().getMetrics(dm);
				int displayWidth = dm.widthPixels;
					
					// Animation
						    	
				nowHeight = (int) (48 * scale);
		    	
				ResizeHeightAnimation a = new ResizeHeightAnimation(EZModifyBottomView.this, 0, nowHeight);
				a.setDuration(500);
			    a.setFillAfter(true);
			    a.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						animationStatus = 3;
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						animationStatus = 4;	
						// Detaching only after the hide animation lets the bar finish sliding away
						// before it leaves mainView.
						mainView.removeView(EZModifyBottomView.this);
					}	
				});
					    
				activity.getWindow().getDecorView().getRootView().invalidate();
				EZModifyBottomView.this.clearAnimation();
				EZModifyBottomView.this.startAnimation(a);
						
				}
	      	
		      }, 5000);
      		      		
   		}
      
    }
    
    /**
     * Source of the extras copied into the intent in button modes 0 and 1.
     */
    private JSONObject getData;
	private RelativeLayout mainView;
	private Activity activity;
	
	/**
	 * 0 opens SelectCollectGroup, 1 opens EditAlarmClockPrice, 2 switches EZMainActivity to the
	 * collect screen.
	 */
	private int modeType;
	private String titleString;
	private String buttonString;
	private int from;
	
	private TextView titleView;
	private Button modifyButton;
}
