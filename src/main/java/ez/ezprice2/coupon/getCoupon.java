/*
 * Shows one coupon passed in through Intent extras (title, content, code, shop name and link) and
 * lets the user copy the code or open the shop's link. onCreate reads the extras into fields,
 * fills the text views, and wires the copy and go handlers. Both handlers act only when isurl was
 * set by reading the extras without an exception. restoreActionBar then installs the custom action
 * bar, and the title and back button are looked up after it. Pausing finishes the activity, so
 * this screen is closed whenever the user leaves it.
 */
package ez.ezprice2.coupon;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.other.FontManager;

public class getCoupon extends AppCompatActivity {
private Context con = this;
private Typeface iconFont;
private ActionBar actionBar;
private Button button_back;
private String coupon;
private String linkurl;
private String shopname;
private String content;
private String ctitle;
/**
 * Gate for both click handlers; it stays false only if reading the extras throws, in which case
 * copy and go do nothing.
 */
private boolean isurl=false;
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    /////////設定沉浸式
    new EZFunction().changeStatusBarColor(this);

    iconFont = FontManager.getTypeface(con, "fonts/fontawesome-webfont.ttf");
    setContentView(R.layout.activity_getcoupon);

    new EZFunction().sendPageView(this,"getcoupon",null);
    Intent intent = getIntent();
    // getStringExtra yields null for a missing key rather than throwing, so an absent extra leaves
    // that field null and still sets isurl; only the catch resets every field to an empty string.
    try{
        coupon = intent.getStringExtra("coupon");
        linkurl = intent.getStringExtra("linkurl");
        shopname = intent.getStringExtra("shopname");
        content = intent.getStringExtra("content");
        ctitle = intent.getStringExtra("title");
        isurl=true;
    }catch (Exception ex){
        coupon ="";
        linkurl ="";
        shopname ="";
        content ="";
        ctitle ="";
    }
    TextView title = (TextView) findViewById(R.id.getcoupon_title);
    TextView cntent = (TextView) findViewById(R.id.getcoupon_content);
    TextView go = (TextView) findViewById(R.id.getcoupon_go);
    TextView cpn = (TextView) findViewById(R.id.getcoupon_coupon);
    TextView copy = (TextView) findViewById(R.id.getcoupon_copy);
    FontManager.markAsIconContainer(copy,iconFont);

    title.setText(ctitle);
    cntent.setText(content);
    // String concatenation turns a null shopname into the literal text "null" inside the button
    // label.
    go.setText("前往"+shopname+"登入序號");
    cpn.setText(coupon);

    copy.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isurl) {
                // Below API 11 only the older text-only android.text.ClipboardManager exists;
                // newer devices use android.content.ClipboardManager with a ClipData wrapping the
                // code.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clipboard =
                            (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setText(coupon);
                } else {
                    android.content.ClipboardManager clipboard
                            = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", coupon);
                    clipboard.setPrimaryClip(clip);
                }
                new EZFunction().sendPageEvent(getCoupon.this, "coupon", "press_copy", "press_ copy", null);
                Toast.makeText(con, "複製代碼", Toast.LENGTH_SHORT).show();
            }
        }
    });
    go.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isurl) {
                new EZFunction().sendPageEvent(getCoupon.this,"coupon","btn_goplatform",linkurl,null);
                // Opens linkurl with whatever app handles ACTION_VIEW for it; as this screen
                // pauses, onPause finishes it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkurl));
                startActivity(intent);
            }
        }
    });

    restoreActionBar();
    TextView abar=(TextView )findViewById(R.id.abar_other_title);
    abar.setText("我的折價券");
    button_back = (Button) findViewById(R.id.other_button_back);

    button_back.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            finish();
        }
    });
}

/**
 * Replaces the default action bar content with the actionbar_other layout, hiding the built-in
 * title and up arrow and using a transparent icon. getSupportActionBar must return non-null here,
 * which depends on the activity theme providing an action bar.
 */
public void restoreActionBar() {
    actionBar = getSupportActionBar();
    actionBar.setCustomView(R.layout.actionbar_other);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
    actionBar.setTitle("購物金");
    // The custom view's parent is the support Toolbar; clearing its padding and content insets
    // lets the custom layout span the full width instead of starting after the default inset.
    Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
    parent.setPadding(0, 0, 0, 0);
    parent.setContentInsetsAbsolute(0, 0);
}

@Override
protected void onPause() {
    super.onPause();
    // Finishing on pause means that leaving for the browser or another app destroys this screen,
    // so pressing back there returns to the previous activity rather than here.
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
