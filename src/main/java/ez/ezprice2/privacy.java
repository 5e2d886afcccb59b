/*
 * Shows the privacy and terms page in a WebView with JavaScript and DOM storage turned on, under
 * the same custom action bar as the other screens. A plain WebViewClient keeps link navigation
 * inside the view, and a WebChromeClient drives a progress bar from the load percentage. The
 * activity finishes itself in onPause, so leaving the screen closes it.
 */
package ez.ezprice2;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ez.ezprice2.ezconfig.EZFunction;

public class privacy extends AppCompatActivity {
	private Context con = this;
	private Button button_back ;
	private ActionBar actionBar;	
	
	private WebView webView;  
       
	@Override 
 	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   
		new EZFunction().changeStatusBarColor(this);
		new EZFunction();
		EZFunction.sendPageView(this, "privacy", null);
		setContentView(R.layout.activity_privacy);
		
		webView = (WebView) findViewById(R.id.webview_privacy);
    	WebSettings settings = webView.getSettings();
      
    	// 開啟javascript
    	settings.setDomStorageEnabled(true);           
      
    	settings.setJavaScriptEnabled(true);
      
    	final ProgressBar webview_privacy_progressBar = (ProgressBar)findViewById(R.id.webview_privacy_progressBar);
    	// Without a WebViewClient, following a link would hand the URL to an external browser
    	// instead of loading it here.
    	webView.setWebViewClient(new WebViewClient());
    	webView.loadUrl("https://shopping-site.example/app_privacy.html");
		webView.setWebChromeClient(new WebChromeClient() {
      
	        public void onPageFinished(WebView view, String url) {
	        }
      
	        // 動態顯示載入進度
	        @Override
	        public void onProgressChanged(WebView view, int newProgress) {	         
	        	// At 100 the bar hides; a later page load reporting, say, 30 while the bar is
	        	// invisible shows it again.
	        	if(newProgress == 100) {
	        		webview_privacy_progressBar.setVisibility(View.INVISIBLE);
	        	} else {
	        		if(webview_privacy_progressBar.getVisibility() == View.INVISIBLE) {
	        			webview_privacy_progressBar.setVisibility(View.VISIBLE);
	        		}
	        	}
	        }
	
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            return false;
	        }
		});		
		
		restoreActionBar(); 
		

	 	TextView tv_abar_other_title = (TextView)findViewById(R.id.abar_other_title);
	 	tv_abar_other_title.setText("服務條款與隱私權");
		
  
		button_back = (Button)findViewById(R.id.other_button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				privacy.this.finish();
			}    	 
		});			
	}   
	
	
	public void restoreActionBar() {
        actionBar = getSupportActionBar();       
        actionBar.setCustomView(R.layout.actionbar_other);
        actionBar.setDisplayShowTitleEnabled(false);  
        actionBar.setDisplayShowCustomEnabled(true); //自定义标题  
        actionBar.setDisplayHomeAsUpEnabled(false); //true 返回箭头
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        
    	// 這邊可以改名字
        actionBar.setTitle("服務條款與隱私權");
    	
    	// 讓左右可以填滿
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0,0);    
    }
	
	@Override
    protected void onPause() {
        super.onPause();  
        // Finishing on pause means returning to the app never resumes this page; it must be opened
        // again.
        finish(); 
    }	
	
	@Override
    public void onStop() {
       super.onStop();       
    }	
	
	
	 @Override
    protected void onResume() {
        super.onResume();  
	 } 
	
}
