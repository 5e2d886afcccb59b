/*
 * Runs an email verification screen that checks the typed address against a pattern and posts it,
 * with the user id and a signed key, to the server from a background task. The response is read as
 * JSON into shared fields, and the task's post-execute step either shows the error or calls
 * setlogin on the UI thread. setlogin stores the user in the local database and finishes the
 * activity. onDestroy then reads login_status to choose between opening the main screen and
 * signing out of Facebook, so setlogin must run before the activity closes for a login to count.
 */
package ez.ezprice2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;

import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.newmain.EZMainActivity;
import ez.ezprice2.other.DataBaseHelper;
import ez.ezprice2.other.md5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class email_check extends AppCompatActivity{
	/**
	 * Static, so it keeps whatever an earlier instance stored; if initDataBase throws in onCreate,
	 * the previous value (null on first use) remains.
	 */
	public static DataBaseHelper dataBaseHelper = null;
	private ActionBar actionBar;  
	private Button bt_update_email;
	private EditText text_email;

	private Context con = email_check.this;
	private Button button_back;
	/**
	 * Becomes true only in setlogin; onDestroy branches on it.
	 */
	private Boolean login_status = false;
	
	/**
	 * errmsg and err are written by the background task and read in onPostExecute, which runs
	 * after doInBackground returns.
	 */
	private String errmsg;
	private boolean err = false;
	private String fid = "";
	/**
	 * Starts as "0" but onCreate overwrites it with the "ezid" extra, which is null when the extra
	 * is absent.
	 */
	private String ezid = "0";
	private String ezimg = "";
	private String ezmail = "";
	private String nick = "";
 
	private String email = "";
	
	private md5 md5encode = new md5();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		new EZFunction().changeStatusBarColor(this);
		new EZFunction();
		EZFunction.sendPageView(this, "email", null);
		setContentView(R.layout.check_mail);
		// sql database
		try {
			dataBaseHelper =  new EZFunction().initDataBase(email_check.this);			
		}catch (Exception e) {
		}		
		
		restoreActionBar();
		TextView tv_abar_other_title = (TextView)findViewById(R.id.abar_other_title);
		tv_abar_other_title.setText("Email認證");		


		text_email = (EditText)findViewById(R.id.update_email);
		bt_update_email = (Button)findViewById(R.id.bt_update_email);
		

		Intent intent = getIntent();
		try {
		    // Both extras come from the launching intent; fid is passed through unchanged to
		    // setlogin.
		    ezid = intent.getStringExtra("ezid");
		    fid = intent.getStringExtra("fid");
		} catch(Exception e) {
		}
		// The button and the keyboard action below run the same validate-then-send steps.
		bt_update_email.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if( email_filter(text_email.getText().toString()) ) {
					new sendupdate().execute();
					Toast toast = Toast.makeText(con, "登入Email..", Toast.LENGTH_SHORT);toast.show();	
				}else{
					errDialog("Email無效。");
				}
			}    	 
		}); 		
		
		text_email.setOnEditorActionListener(new TextView.OnEditorActionListener() {							 
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				 // Accepts the search or done IME actions, or a hardware Enter key-down; returning
				 // true consumes the event so the editor does nothing further.
				 if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {						 
					    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(text_email.getWindowToken(), 0);
					    
						// Dropping focus and then allowing touch focus clears the cursor after the
						// keyboard hides, while a tap can still refocus the field.
						text_email.setFocusable(false);
						text_email.setFocusableInTouchMode(true);						
						if( email_filter(text_email.getText().toString()) ) {							
							new sendupdate().execute();	
							
							Toast toast = Toast.makeText(con, "登入Email..", Toast.LENGTH_SHORT);toast.show();		
						}else{
							errDialog("Email無效。");
						}
				         return true;
				      }
				      return false;
				   }				
		});					

		
		
		button_back = (Button)findViewById(R.id.other_button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Leaving without verifying signs out of Facebook; onDestroy does the same because
				// login_status is still false.
				LoginManager.getInstance().logOut();
				email_check.this.finish();
			}    	 
		});			
    }  


     
	 public void restoreActionBar() {
	 	actionBar = getSupportActionBar();       
        actionBar.setCustomView(R.layout.actionbar_other);
        actionBar.setDisplayShowTitleEnabled(false);  
        actionBar.setDisplayShowCustomEnabled(true); //自定义标题  
        actionBar.setDisplayHomeAsUpEnabled(false); //true 返回箭头
        
        Drawable d=new ColorDrawable(getResources().getColor(android.R.color.transparent));
        actionBar.setIcon(d);
        actionBar.setTitle("");
 	     	
     	// 讓左右可以填滿
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0,0);    
    }
	 
	@Override
	protected void onPause() {
		super.onPause();
	}
	   
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		if(login_status) {
			// Uses the field ezid, which the background task set from the server response, not the
			// local value reassigned inside setlogin.
			dataBaseHelper.updateuser(ezid);			
			Intent toMainActivity = new Intent(con, EZMainActivity.class);	
			startActivity(toMainActivity);					
		}else{
			LoginManager.getInstance().logOut();
		}		
	}	 

	
	// 過濾email 

	private boolean email_filter(String email) {		
		Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	} 
	 
	public void errDialog(final String msg) {	
		// Posted to the UI thread so the dialog can also be shown from off the main thread.
		this.runOnUiThread(new Runnable() {
		    public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(con);
				dialog.setMessage(msg);

				dialog.show();		        	
		    }
		});	        
	}

	
	private boolean isJson(String Json) {
		try {
			new JSONObject(Json);
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}	  

	
	

	/**
	 * The ezid parameter shadows the field, so the id taken from addunuser below only changes this
	 * local copy.
	 */
	public void setlogin(String ezid, String fid, String mail, String nick, String img) {
	 	

		login_status = true;
		
		// A checkuser result shorter than five characters makes this branch add the user;
		// addunuser returns a comma-separated string whose second item is read as the id.
		if(dataBaseHelper.checkuser(ezid, mail).length()<5) {
		   String status = dataBaseHelper.addunuser(ezid, nick, fid, img ,mail);
		   String[] status_arr = status.split(",");
		   ezid = status_arr[1];
		}
		// getoldkey runs before updateKey; both are called after the user row exists.
		dataBaseHelper.getoldkey();
		dataBaseHelper.updateKey();
		Toast toast = Toast.makeText(con, "使用者登入中..", Toast.LENGTH_SHORT);toast.show();

		// Finishing triggers onDestroy, which sees login_status true and opens the main screen.
		finish();
	}	

	
	
	class sendupdate extends AsyncTask<String, Void, String> {		
    	private ProgressDialog dialog = null;

	    @Override
	    protected void onPreExecute() {    
	    	
	    	// The text is read here on the UI thread so doInBackground does not touch the view.
	    	email = text_email.getText().toString();	    	

	    } 
        
		@Override
		protected String doInBackground(String... arg0) {	
			
				List<NameValuePair> list = new ArrayList<NameValuePair>(); 
								
				String check = "";
				
				try {
					// The check value is the MD5 of the stored EZuseKey, the fixed ":ez#price:"
					// separator and ezid; if the key can't be read, check stays empty.
					check = md5encode.getMD5(new EZFunction().getUserData(email_check.this).getString("EZuseKey")+":ez#price:"+ezid);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				list.add(new BasicNameValuePair("email", email));
				list.add(new BasicNameValuePair("u", ezid));
				list.add(new BasicNameValuePair("ck", check));
				try {
					// If EZuseKey is missing, the "c" field is left out of the form rather than
					// sent empty.
					list.add(new BasicNameValuePair("c", new EZFunction().getUserData(email_check.this).getString("EZuseKey")));
				} catch (JSONException e) {
					e.printStackTrace();
				}
         	
	            String json = null;
	            try
	            {
	                HttpClient client = new DefaultHttpClient();
	                HttpPost post = new HttpPost("https://api.shopping-site.example/ezapp/ezapp_email_update.php");
	                
	                // set user agent
	                post.addHeader("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
					if (list != null) {
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list,"UTF-8");
						post.setEntity(entity); 
					}
	 
	                HttpClient httpClient = new DefaultHttpClient();
	                HttpResponse response = null;
	                try
	                {
	                    response = httpClient.execute(post);
	                    
	                    // On any network or protocol failure json stays null and the parsing below
	                    // falls back to the default error.
	                    json = EntityUtils.toString(response.getEntity());
	                }
	                
	                catch (ClientProtocolException e)
	                {
	                    e.printStackTrace();
	                }
	                catch (IOException e)
	                {
	                    e.printStackTrace();
	                }
	            }
	            catch (Exception e)
	            {
	                System.out.println("err1");
	            }

	 
	    		
	    		JSONObject obj;
	    		// Defaults to failure; only the ERR == 0 path clears err, so a non-JSON reply, a
	    		// non-numeric ERR or any parse exception shows the connection-failure message.
	    		err = true;
	    		errmsg = "連線失敗，請稍後再試。";
				try { 
					if(isJson(json)==true) {
						System.out.println(json);
		    			obj = new JSONObject(json); 
		    			if(Integer.parseInt(obj.getString("ERR"))==0) { 
		    				// RES is itself a JSON string nested inside the outer object.
		    				JSONObject RES = new JSONObject(obj.getString("RES"));
		    		 	
		    		 		// Each field is read on its own, so a missing key keeps that field's
		    		 		// earlier value and does not stop success.
		    		 		try {
		    		 			ezid = RES.getString("ezid");
		    				} catch (Exception e) {
			    				System.out.println("ezid err");		
		    				}	
		    		 		try {
		    		 			ezmail = RES.getString("mail");
		    				} catch (Exception e) {
			    				System.out.println("mail err");	
		    				}		    				
		    		 		try {
		    		 			nick = RES.getString("nick");
		    				} catch (Exception e) {	
			    				System.out.println("nick err");
		    				}		    				
		    		 		try {
		    		 			ezimg = RES.getString("image");
		    				} catch (Exception e) {
			    				System.out.println("image err");	
		    				}		    				
		    				err = false;  		    				
		    		    } else {
		    		    	errmsg = obj.getString("MSG");
		    		    	err = true;
						}
					}
				} catch (Exception e) {
					// a missing or malformed response is reported as an error
				} 

            return null;
        }

        @Override
        protected void onPostExecute(String result){ 
        	// Runs on the UI thread after doInBackground, so the shared fields are already set.
        	if(err){
        		errDialog(errmsg);
        	}else {
        		new EZFunction().sendPageEvent(email_check.this, "email", "emailAuth", "emailAuth", null);
        		setlogin(ezid, fid, ezmail, nick, ezimg);
        	}
        	
	    }	    
	}
	
}
