/*
 * Hosts the browsing-history screen. It sets up the status bar, the analytics page view, the image
 * loader and a custom action bar, then places a MylogView fragment in container_mylist, which
 * reads and lists the log. Reloading the list always works by replacing that fragment with a fresh
 * instance, both from the overflow menu's delete-all and from the fragment's own buttons. The
 * static page_sort holds the sort key that each new fragment reads.
 */
package ez.ezprice2;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.ezconfig.EZLinkoutScore;

public class MylogActivity extends AppCompatActivity {
	private ImageLoaderConfiguration config;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private FragmentManager fragmentManager = getFragmentManager();
	/**
	 * Sort key shared by all MylogView instances and kept across activity instances in the same
	 * process. "T" is set by the time label, while "N" and "N2" are the name orders shown with the
	 * ascending and descending icons. It defaults to "T".
	 */
	public static String page_sort = "T";
	private Boolean lstatus = false;
	private ActionBar actionBar;
	private Button button_back;
	private Button button_more;

  @Override
  public void onCreate(Bundle savedInstanceState) {
  	new EZFunction().changeStatusBarColor(this);
    super.onCreate(savedInstanceState);
		// GA
		new EZFunction().sendPageView(MylogActivity.this, "history", null);
	  setContentView(R.layout.activity_mylist);
	  
  	// The loader must be initialized before the fragment added below calls
  	// ImageLoader.getInstance().displayImage for each row.
  	config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);
	  
	  restoreActionBar();
    
		fragmentManager.beginTransaction().replace(R.id.container_mylist, MylogView.newInstance()).commit();

	  LinearLayout mylist_bg = (LinearLayout) findViewById (R.id.mylist_bg);
	  LinearLayout mylist_menu = (LinearLayout) findViewById (R.id.mylist_menu);
	  mylist_bg.setVisibility (View.INVISIBLE);
	  mylist_menu.setVisibility (View.INVISIBLE);
	} // End onCreate

	/**
	 * Hides title, home and logo so only the custom layout shows. The parent Toolbar's padding and
	 * content insets are zeroed so that layout spans the whole bar width.
	 */
	public void restoreActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.actionbar_collect_list_normal);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
		parent.setPadding(0, 0, 0, 0);
		parent.setContentInsetsAbsolute(0, 0);

		TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_normal_title);
		title.setText("瀏覽記錄");

		// back
		button_back = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_normal_button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// more
		button_more = (Button) actionBar.getCustomView().findViewById(R.id.actionbar_collect_list_normal_button_more);
		button_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup anchors to the tapped button. Only menu1 triggers an action, but any
				// item click returns true as consumed.
				PopupMenu popup = new PopupMenu(MylogActivity.this, v);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.log_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int id = item.getItemId();
						if (id == R.id.menu1) { // delete all
							new EZFunction().sendPageEvent(MylogActivity.this, "history", "deleteall", "", null);
							// Clears the log through cleandellog, then swaps in a new MylogView so
							// the empty list, and with it the no-history view, is rendered.
							new EZFunction().initDataBase(MylogActivity.this).cleandellog();
							getFragmentManager().beginTransaction().replace(R.id.container_mylist, MylogView.newInstance()).commit();
						}
						return true;
					}
				});

				popup.show();
			}
		});
	}

	@Override protected void onDestroy(){
		super.onDestroy();
	}

	@Override protected void onPause()
	{
		super.onPause();
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	@Override public void onStop()
	{
		super.onStop();
	}

	/**
	 * Only ChromeCustomTabsCode is handled: returning with it runs the link-out score check, and
	 * other request codes just reach super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case EZConfig.ChromeCustomTabsCode:
				new EZLinkoutScore().detectLinkoutScore(this);
                break;
        }
	}
} // End MylogActivity
