/*
 * Shows the member profile: the avatar, nickname and email, all read from the stored user data
 * that EZFunction.getUserData returns. The password reset row appears only when the stored fbid is
 * empty and opens ModifyPassword for a result. Log out clears the user in the local database and
 * returns to the main screen with the activities above it cleared. Each value is fetched through
 * its own getUserData call, and a JSON failure only skips that one field.
 */
package ez.ezprice2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.modifypassword.ModifyPassword;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.other.DataBaseHelper;

import org.json.JSONException;

public class person extends AppCompatActivity{
	private ActionBar actionBar;	
	private Context con = person.this;
  
	@Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      new EZFunction().changeStatusBarColor(this);
   		new EZFunction();
   		EZFunction.sendPageView(this, "member", null);
		// ImageLoader must be initialised before displayImage is called below.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);
      setContentView(R.layout.person);

      restoreActionBar();  
      
      ImageView img_per_img = (ImageView)findViewById(R.id.per_img);
      
      try {
          // An image value of seven characters or fewer, such as an empty string, is skipped,
          // leaving the layout's default image.
          if(new EZFunction().getUserData(person.this).getString("userimg").length()>7){  
			  ImageLoader imageLoader = ImageLoader.getInstance();
			  imageLoader.displayImage(new EZFunction().getUserData(person.this).getString("userimg"), img_per_img);
			  imageLoader.displayImage(new EZFunction().getUserData(person.this).getString("userimg"), img_per_img);
		  }
		} catch (Exception e) {
		}
      
      TextView tv_abar_other_title = (TextView)findViewById(R.id.abar_other_title);
      tv_abar_other_title.setText("會員資料編輯");
      
      
      
      
    //nick
      TextView tv_per_nick = (TextView)findViewById(R.id.per_nick);
	  try {
		  LinearLayout per_reset_password= (LinearLayout) findViewById(R.id.per_reset_password);
		      
		    // An empty fbid shows the reset row; any other value hides it with GONE so it takes no
		    // space.
		    if(new EZFunction().getUserData(person.this).getString("fbid").equals("")){
		    		per_reset_password.setVisibility(View.VISIBLE);
		    		per_reset_password.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View arg0) {
		    				new EZFunction().sendPageEvent(person.this, "mine", "password", "", null);
		    				Intent intent = new Intent(person.this, ModifyPassword.class);
			        		// The request code lets onActivityResult identify the ModifyPassword
			        		// result.
			        		startActivityForResult(intent, EZConfig.ModifyPasswordCode);		    	      		  
		    			}   
		    		});	 
		    		
		    }else{
		    		per_reset_password.setVisibility(View.GONE);
		     }
		} catch (JSONException e1) {
			e1.printStackTrace();
		}	  
	  
	  try {
		tv_per_nick.setText(new EZFunction().getUserData(person.this).getString("nick"));
	} catch (JSONException e1) {
		e1.printStackTrace();
	}  
	  
    //mail
	  TextView tv_per_nail = (TextView)findViewById(R.id.per_mail);
	  try {
		tv_per_nail.setText(new EZFunction().getUserData(person.this).getString("usermail"));			
	} catch (JSONException e1) {
		e1.printStackTrace();
	} 
	  
	  
	  
    Button button2 = (Button)findViewById(R.id.logout);
    button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DataBaseHelper dataBaseHelper = new EZFunction().initDataBase(person.this);
				// The database user is cleared before the main screen opens.
				dataBaseHelper.logoutuser();
				
				Intent intent2mainPage = new Intent(con, EZMainActivity.class);	
				// FLAG_ACTIVITY_CLEAR_TOP brings back an existing main activity and closes the
				// screens above it instead of stacking a new copy.
				intent2mainPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
				startActivity(intent2mainPage); 

		        person.this.finish();					
			}    	 
	 }); 
	  
      Button button= (Button) findViewById(R.id.other_button_back);		   
      button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
        person.this.finish();					
			}    	 
	  });
	    
	
}  
	
	
	/**
	 * The custom actionbar_other view fills the bar; the title set here is not displayed because
	 * title display is turned off.
	 */
	public void restoreActionBar() {
        actionBar = getSupportActionBar();       
        actionBar.setCustomView(R.layout.actionbar_other);
        actionBar.setDisplayShowTitleEnabled(false);  
        actionBar.setDisplayShowCustomEnabled(true); //自定义标题  
        actionBar.setDisplayHomeAsUpEnabled(false); //true 返回箭头
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        
    	// 這邊可以改名字
        actionBar.setTitle("意見回饋");
    	
    	// 讓左右可以填滿
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        // Zero padding and insets let the custom view span the full toolbar width.
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0,0);    
    }
	
	@Override
    protected void onPause() {
        super.onPause();  
    }	
	
	@Override
    public void onStop() {
       super.onStop();       
    }	
	
	
	 @Override
    protected void onResume() {
        super.onResume();  
	 } 

	 @Override
	  protected void onActivityResult(
	      int requestCode, int resultCode, Intent intent) {
	      // Results from ModifyPassword arrive here and are only passed to the superclass.
	      super.onActivityResult(requestCode, resultCode, intent); 
	  }	
	
	
}
