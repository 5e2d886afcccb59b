/*
 * Lets only a logged-in user stay on the coupon screen: a guest is handed on to login before any
 * layout is set. Otherwise the screen styles the status and action bars, records a page view and
 * places the coupon list fragment. The static active flag is raised in onStart and dropped in
 * onStop.
 */
package ez.ezprice2.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.login;

/**
 * My coupons. The lists are a MycouponView fragment placed in container_mylist. A guest is sent to
 * login with page "coupon", which reopens this screen after logging in.
 */
public class MycouponActivity extends AppCompatActivity {
    /**
     * True while this screen is shown; MycouponView builds its lists only then.
     */
    public static boolean active = false;
    /**
     * Set in restoreActionBar; it holds the support action bar that shows the custom layout.
     */
    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getEZUID gives 0 for a guest or for a profile it can't read, so any id at or below zero
        // counts as not logged in.
        if (EZFunction.getEZUID(this) <= 0) {
            Intent intent = new Intent(this, login.class);
            intent.putExtra("page", "coupon");
            startActivity(intent);
            // Finishing and returning before setContentView means a guest never sees this screen
            // and no page view is recorded.
            finish();
            return;
        }
        new EZFunction().changeStatusBarColor(this);
        setContentView(R.layout.activity_mycoupon);
        new EZFunction().sendPageView(this, "coupon", null);
        restoreActionBar();
        // replace drops any fragment already in container_mylist, so only one list fragment is
        // shown there.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_mylist, MycouponView.newInstance()).commit();
    }

    public void restoreActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_other);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // getCustomView only has a Toolbar parent once setCustomView above has attached
        // actionbar_other, so this must come after it.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        // Zero padding and zero content insets let the custom bar reach both edges of the toolbar.
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        ((TextView) findViewById(R.id.abar_other_title)).setText("我的折價券");
        Button button_back = (Button) findViewById(R.id.other_button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only closes the screen; no result is set.
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        active = false;
    }
}
