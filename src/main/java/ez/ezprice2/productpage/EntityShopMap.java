/*
 * Shows one store's name, price, image and address from the launching intent, and turns a tap on
 * the address into a maps lookup. The image loader singleton is initialised before displayImage
 * uses it. The extras are read into fields before the views are filled, and the click handler
 * reads those same fields later. The back button only closes the screen.
 */
package ez.ezprice2.productpage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;

/**
 * One physical store of a product, opened from ProductListEntity with "title", "price", "image"
 * and "address". Tapping the address hands it to a maps app as a geo: query.
 */
public class EntityShopMap extends AppCompatActivity {

    private EZFunction ezFunction = new EZFunction();
    private ActionBar actionBar;
    private String title, price, image, address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ezFunction.changeStatusBarColor(this);
        setContentView(R.layout.activity_entity_shop_map);
        // A page view is logged under entityshop, with no extra data, before any content is shown.
        ezFunction.sendPageView(this, "entityshop", null);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        // ImageLoader is a process-wide singleton, so it must be initialised here before
        // displayImage below is called.
        ImageLoader.getInstance().init(config);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        price = intent.getStringExtra("price");
        image = intent.getStringExtra("image");
        address = intent.getStringExtra("address");

        restoreActionBar();

        ((TextView) findViewById(R.id.entity_shop_map_title)).setText(title);
        ((TextView) findViewById(R.id.entity_shop_map_price)).setText("$" + price);
        ImageLoader.getInstance().displayImage(image, (ImageView) findViewById(R.id.entity_shop_map_image));
        TextView addressTextView = (TextView) findViewById(R.id.entity_shop_map_address);
        addressTextView.setText(address);
        addressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event uses the store title as its label and is logged before the
                // maps app is started.
                ezFunction.sendPageEvent(EntityShopMap.this, "entityshop", "map", title, null);
                // geo:0,0?q= asks a maps app to search for the text rather than go to coordinates.
                // Uri.encode escapes spaces and non-ASCII characters, so the whole address stays
                // inside the single q parameter.
                Intent map = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
                startActivity(map);
            }
        });
    }

    public void restoreActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_other);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // The custom view sits inside the support Toolbar. Clearing the Toolbar's padding and
        // content insets lets the custom bar span the full width.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);
        parent.setContentInsetsAbsolute(0, 0);

        ((TextView) findViewById(R.id.abar_other_title)).setText("實體店家");
        Button button_back = (Button) findViewById(R.id.other_button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set here, so the opener gets the default cancelled result.
                finish();
            }
        });
    }
}
