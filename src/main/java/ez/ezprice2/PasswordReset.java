/*
 * Lets a user request a password-reset email. A send tap checks the address against a pattern,
 * then a sendReset task posts it as the form field "email" off the main thread. The email and
 * issend fields are shared between the click handler, the background step and onPostExecute.
 * onPostExecute toasts on failure, makes the field editable again and shows a confirmation dialog.
 * onPause finishes the activity, so leaving the screen ends it.
 */
package ez.ezprice2;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ez.ezprice2.ezconfig.EZFunction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PasswordReset extends AppCompatActivity {
	private Context con = this;
	private EditText reset_email;
	private TextView reset_send;
	private RelativeLayout reset_view;
	private String email = "";
	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns.
	 */
	private boolean issend = false;

    private ActionBar actionBar;
    private Button button_back;

	/**
	 * Applies the normal status bar color on destruction, whereas onCreate used the WebView
	 * variant.
	 */
	@Override
	 protected void onDestroy(){
		super.onDestroy();
		new EZFunction().changeStatusBarColor(this);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "NewApi", "InlinedApi" })
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		new EZFunction().changeStatusBarColorWebView(this);
		// GA
		new EZFunction().sendPageView(PasswordReset.this, "pwreset", null);
		setContentView(R.layout.password_reset);
		
		
		reset_send = (TextView)findViewById(R.id.reset_send);
		reset_email = (EditText)findViewById(R.id.reset_email);	
		reset_view = (RelativeLayout)findViewById(R.id.reset_view);

		
		reset_send.setOnClickListener(new View.OnClickListener() 
		{
			@Override
		    public void onClick(View new_view) 
		    {	
				// track
				new EZFunction().sendPageEvent(PasswordReset.this, "forgot", "email", "", null);

		    	email = reset_email.getText().toString();
		    	
					String check_email_string = email;
				  Pattern pattern;
				  Matcher matcher;
				  String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
				  pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
				  matcher = pattern.matcher(check_email_string);
								   
				  if (matcher.matches())
				  {
				  	Toast.makeText(con, "送出中", Toast.LENGTH_SHORT).show();
				  	// The field stays locked while the request runs and is unlocked again in
				  	// onPostExecute.
				  	reset_email.setFocusable(false);
						new sendReset().execute();	
				  }
				  else
				 	{
						 Toast.makeText(con, "Email 錯誤。", Toast.LENGTH_SHORT).show();
						 reset_email.setFocusable(true);
						 return;
				 	}
		    }
		});


		// actionbar
		restoreActionBar();
	}

	/**
	 * Uses a gray header whose cancel button only finishes the activity. The toolbar's padding and
	 * insets are zeroed so the layout spans the bar.
	 */
	public void restoreActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.actionbar_title_cancel_gray_header);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		actionBar.setTitle("");
		Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
		parent.setPadding(0, 0, 0, 0);
		parent.setContentInsetsAbsolute(0, 0);

		TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_cancel_gray_header_title);
		title.setText("重設密碼");

		// back
		button_back = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_title_cancel_gray_header_cancel);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Only a failure produces a toast; a success shows nothing here and leaves the dialog in
	 * onPostExecute to follow.
	 */
	@SuppressWarnings("deprecation")
	private void show_msg(boolean post_result)
	{ // False = 失敗, True = 成功
		if (post_result == false)
		{ 
			Toast.makeText(con, "Email發送失敗", Toast.LENGTH_SHORT).show();
			return;
		}
	}	
	
	/**
	 * Finishing on pause means switching away ends this screen. A running sendReset still
	 * completes, and its onPostExecute then sees isFinishing() and skips the dialog.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	@Override protected void onPause() 
	{
		super.onPause();
		finish();
	} 
	

    @Override
    public void onStop(){
        super.onStop();
    }	 
	
	@Override  protected void onResume() 
	{ 
		super.onResume(); 
	} 
	
	/**
	 * Input comes from the email field rather than execute arguments, and the outcome travels
	 * through issend rather than the returned String.
	 */
	class sendReset extends AsyncTask<String, Void,String>
	{
		   private ProgressDialog dialog = null;
	  
		   @Override
		   protected void onPreExecute() 
			{
				Toast.makeText(con, "發送信件中...", Toast.LENGTH_SHORT).show();
		   }
	
		@Override
		protected String doInBackground(String... params)
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("email",email));
		    // Reset first so a success from an earlier attempt cannot carry into this one.
		    issend = false;
			// Create a new HttpClient and Post Header
	        try
	        {
	        	// Sends the address as UTF-8 URL-encoded form data with a desktop browser
	        	// User-Agent header.
	        	DefaultHttpClient dclient = new DefaultHttpClient();
	        	HttpPost httppost = new HttpPost("https://reg.pricesite.example/reset_pass.php");
			        httppost.addHeader("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:20.0) Gecko/20100101 Firefox/20.0");
			    if(nameValuePairs != null) 
					{
			          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));					        
				  }
			     	HttpClient client = dclient;
					try
					{
						// Protocol or I/O errors from execute or from reading the body are printed
						// below and leave issend false, so the failure toast appears.
						HttpResponse response = client.execute(httppost);
					    HttpEntity entity = response.getEntity();
					    // issend becomes true once a response body is read with HTTP status 200,
					    // whatever its content.
					    String st = EntityUtils.toString(entity);	
					    issend = response.getStatusLine().getStatusCode() == 200;
					} 
					catch (ClientProtocolException e) 
					{
					    e.printStackTrace();
					} 
					catch (IOException e) 
					{
					    e.printStackTrace();
					}
					// Releases the client's connections after the request succeeds or fails with
					// one of the caught exceptions.
					dclient.getConnectionManager().shutdown();
	        }
	        catch(Exception e)
			{
			}

			return null;
		}
		 protected void onPostExecute(String result) 
		    {
				if (issend)
				{
					show_msg(true);
				}
				else
				{
					show_msg(false);
				}
					
	      	// Restores the editing that was locked when send was tapped.
	      	reset_email.setFocusable(true);
	      	reset_email.setFocusableInTouchMode(true);
				  // The dialog appears after every attempt, success or failure, unless the screen
				  // was left meanwhile. It cannot be cancelled, so only its button closes it.
				  if (isFinishing()) return;
				  AlertDialog.Builder builder = new AlertDialog.Builder(PasswordReset.this);
				  builder.setMessage(getResources().getString(R.string.reset_password_message))
				  	.setCancelable(false)
				    .setTitle(getResources().getString(R.string.reset_password_title))
				  .setPositiveButton(getResources().getString(R.string.reset_password_confirm), new DialogInterface.OnClickListener() {
				   // The button has no action of its own, so clicking it only dismisses the
				   // dialog.
				   public void onClick(DialogInterface dialog, int id) {

				   }
				  });
				  builder.show();	

		    }
	}
}
