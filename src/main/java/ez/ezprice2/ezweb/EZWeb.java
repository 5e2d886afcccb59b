/*
 * Displays the page named by the "url" intent extra in a WebView with its own toolbar of close,
 * back and forward buttons plus title and address labels, and hides the support action bar. A
 * WebViewClient shows the loading layout while a page loads, then fills the labels from the
 * finished page and sets the back and forward icons from the navigation history.
 */
package ez.ezprice2.ezweb;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;

public class EZWeb extends AppCompatActivity {

    //action bar
    private ActionBar actionBar;

    private WebView webView;

    private String url = "";

    private ImageButton cancel;
    private ImageButton forward;
    private ImageButton back;
    private LinearLayout load;
    private TextView titleTV;
    private TextView urlTV;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ezweb);

        EZFunction ezFunction = new EZFunction();
        // Records a "web" page view before anything else is set up.
        EZFunction.sendPageView(this, "web", null);

        // No default is supplied, so a missing extra leaves url null.
        this.url = this.getIntent().getStringExtra("url");

        this.cancel = (ImageButton)findViewById(R.id.ezweb_cancel);
        this.forward = (ImageButton)findViewById(R.id.ezweb_forward);
        this.back = (ImageButton)findViewById(R.id.ezweb_back);
        this.titleTV = (TextView)findViewById(R.id.ezweb_title);
        this.urlTV = (TextView)findViewById(R.id.ezweb_url);
        this.webView = (WebView)findViewById(R.id.ezweb_web);
        this.load = (LinearLayout)findViewById(R.id.ezweb_load);

        // The address label first shows the requested URL; onPageFinished later replaces it with
        // the URL actually loaded, for example after a redirect.
        this.webView.loadUrl(this.url);
        this.urlTV.setText(this.url);

        this.cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The history is not checked here; the icons set in onPageFinished show whether
                // going back or forward is possible.
                webView.goBack();
            }
        });

        this.forward.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });

        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs for every navigation inside the view, not just the first load, so the
                // overlay reappears whenever a link is followed.
                load.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                load.setVisibility(View.GONE);
                urlTV.setText(view.getUrl());
                titleTV.setText(view.getTitle());

                // The back button takes the forward_* drawables and the forward button the
                // next_page_* drawables, active or "no" according to the history.
                if(view.canGoBack()){
                    back.setBackground(getResources().getDrawable(R.drawable.forward_active_40_x_56));
                }else{
                    back.setBackground(getResources().getDrawable(R.drawable.forward_no_40_x_56));
                }

                if(view.canGoForward()){
                    forward.setBackground(getResources().getDrawable(R.drawable.next_page_active_40_x_56));
                }else{
                    forward.setBackground(getResources().getDrawable(R.drawable.next_page_no_40_x_56));
                }
            }
        });

        // Hides the action bar; its result is used without a null check, so the activity needs a
        // theme that provides a support action bar.
        restoreActionBar();
    }

    public void restoreActionBar() {
        this.actionBar = getSupportActionBar();
        this.actionBar.hide();
    }
}
