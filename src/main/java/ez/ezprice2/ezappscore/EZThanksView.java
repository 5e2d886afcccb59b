/*
 * Pops up a centered view drawn with the toast drawable and sizes it in and out with
 * ResizeAnimation. addToMainView attaches it at zero size, waits 200 ms and runs a 300 ms resize
 * toward 120 dp per side. When that animation ends, the overridden onAnimationEnd waits 3000 ms
 * and runs the reverse resize, whose listener detaches the view. The same mainView container is
 * used both to add the view and to remove it.
 */
package ez.ezprice2.ezappscore;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ez.ezprice2.R;
import ez.ezprice2.other.ResizeAnimation;

public class EZThanksView extends ImageView {

	private Context context;
	private Activity activity;
	private LayoutInflater inflate;
	private RelativeLayout mainView;
	
	public EZThanksView(Context context, Activity activity, RelativeLayout mainView) {
		super(context);
		this.context = context;
		this.activity = activity;
		this.mainView = mainView;
		
		// Init
		
		float scale = getResources().getDisplayMetrics().density;
		
		DisplayMetrics dm = new DisplayMetrics();
		this.activity.getWindowManager().
			getDefaultDisplay().getMetrics(dm);
		int displayWidth = dm.widthPixels;
		
		// Images
		
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(0, 0);
		// Both dimensions start at zero, so the view takes no space and shows nothing until the
		// grow animation resizes it around the parent's center.
		imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// Usual Control
		
		this.setBackgroundColor(getResources().getColor(R.color.ezorange));
		this.setLayoutParams(imageParams);
		this.setBackgroundDrawable(getResources().getDrawable(R.drawable.toast));
		
	}
	
    public void addToMainView() {
    	
    	// Add Images
    	
    	mainView.addView(this);
		    	
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				
				float scale = getResources().getDisplayMetrics().density;
		    	
				// Animation
				
		    	float anim_width = 120 * scale;
		    	// Sizes are given in dp and converted to pixels, so at a density of 2.0 each side
		    	// becomes 240 px.
		    	float anim_height = 120 * scale;
		    	
				ResizeAnimation a = new ResizeAnimation(EZThanksView.this, 0, 0, anim_width, anim_height);
				a.setDuration(300);
			    a.setFillAfter(true);
			    a.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
			    
				activity.getWindow().getDecorView().getRootView().invalidate();
				// Clearing first drops any animation still attached to this view, so the new one
				// starts from its own first frame.
				EZThanksView.this.clearAnimation();
				EZThanksView.this.startAnimation(a);
				
			}
    	}, 200);
    	
	}
    
	/**
	 * The framework calls this when an animation on this view finishes; after the grow animation
	 * it schedules the shrink three seconds later, so the view stays fully shown for that long.
	 */
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		
		Handler handler = new Handler();
    	handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				
				float scale = getResources().getDisplayMetrics().density;
		    	
				// Animation
				
		    	float anim_width = 120 * scale;
		    	float anim_height = 120 * scale;
		    	
				// The size pairs are in the opposite order from the grow animation, taking the
				// view from 120 dp back to zero.
				ResizeAnimation a = new ResizeAnimation(EZThanksView.this, anim_width, anim_height, 0, 0);
				a.setDuration(300);
			    a.setFillAfter(true);
			    a.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// The view is removed only after the shrink finishes, so it stays visible
						// for the whole animation.
						mainView.removeView(EZThanksView.this);
					}
				});
			    
				activity.getWindow().getDecorView().getRootView().invalidate();
				EZThanksView.this.clearAnimation();
				EZThanksView.this.startAnimation(a);
				
			}
    	}, 3000);
		
	}
}
