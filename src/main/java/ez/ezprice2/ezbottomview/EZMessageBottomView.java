/*
 * Slides a gray message bar with up to two lines of text in at the bottom of a RelativeLayout and
 * back out after a pause. addToMainView attaches the bar at zero height and, 200 ms later, starts
 * a 500 ms height animation using 48 dp. The overridden onAnimationEnd then waits 5000 ms and runs
 * the height animation with its arguments swapped. animationStatus is set from the animation
 * listeners and tells onAnimationEnd which of the two animations just ended, so only the first one
 * schedules the second.
 */
package ez.ezprice2.ezbottomview;

import android.app.Activity;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ez.ezprice2.R;
import ez.ezprice2.other.ResizeHeightAnimation;

import org.json.JSONObject;

public class EZMessageBottomView extends LinearLayout {
	
	/* ---- Message ---- */
	
	public EZMessageBottomView(Activity rootActivity, JSONObject getData,
			RelativeLayout mainView, String summaryString) {
		super(rootActivity);
		
		activity = rootActivity;
		this.getData = getData;
		this.mainView = mainView;
		this.titleString = summaryString;
		
		// Init
		
		float scale = getResources().getDisplayMetrics().density;
		
		// LinearLayout
		
		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, nowHeight);
		mainParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainParams.addRule(RelativeLayout.RIGHT_OF);
		this.setLayoutParams(mainParams);
		this.setBackgroundColor(getResources().getColor(R.color.ezgray74));
		
		// Context
		
		titleView = new TextView(activity);
		titleView.setText(titleString);
		LinearLayout.LayoutParams titleViewParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
		// These margins are raw pixels, not scaled by density, unlike the 48 dp bar height.
		titleViewParams.setMargins(16, 0, 0, 0);
		titleView.setLayoutParams(titleViewParams);
		titleView.setTextColor(getResources().getColor(R.color.ezwhite));
		titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		titleView.setBackgroundColor(getResources().getColor(R.color.eztransparent));
		// With no unit given, TextView treats 14 as scaled pixels.
		titleView.setTextSize(14);
		titleView.setMaxLines(2);
		this.addView(titleView);
		
	}
	
	/* ---- Animation ---- */
	
	int nowHeight = 0;
	/**
	 * 0 before any animation, 1 while the first animation runs, 2 once it has ended, 3 while the
	 * second runs, 4 once it has ended.
	 */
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
		    	
				// The height is 48 dp truncated to whole pixels, for example 63 px at density 1.33
				// (63.84 truncated); it is passed first with zero second, and the later animation
				// swaps the two.
				ResizeHeightAnimation a = new ResizeHeightAnimation(EZMessageBottomView.this, nowHeight, 0);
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
				EZMessageBottomView.this.clearAnimation();
				EZMessageBottomView.this.startAnimation(a);
				
			}
    		
    	}, 200);
    	      
    }
    
    /**
     * The framework calls this after each animation on this bar, both the showing one and the
     * hiding one.
     */
    @Override 
    protected void onAnimationEnd() 
    {
      super.onAnimationEnd();
      	
      // Only the end of the first animation leaves status 2, so the second is scheduled once;
      // after it the listener has set 4 and nothing more is queued. This depends on the listener
      // recording the status before this callback runs.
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
	    	
			ResizeHeightAnimation a = new ResizeHeightAnimation(EZMessageBottomView.this, 0, nowHeight);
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
				}
				
			});
				    
			activity.getWindow().getDecorView().getRootView().invalidate();
			EZMessageBottomView.this.clearAnimation();
			EZMessageBottomView.this.startAnimation(a);
					
			}
	      	
	      }, 5000);
      
      }
      
    }
    
    private JSONObject getData;
	private RelativeLayout mainView;
	private Activity activity;
	private String titleString;
	
	private TextView titleView;
	
}
