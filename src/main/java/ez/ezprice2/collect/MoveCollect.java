/*
 * Shows the user's collection folders so one item can be moved to a different folder, then returns
 * the choice to the calling screen. onCreate stores the item id, type, current folder id and count
 * from the intent. getData then requests the folder list through EZCollectConnection, but only
 * when the network is available. initView turns folderData into one inflated row per folder, each
 * showing a name, an item count and up to three thumbnails. Tapping a row either rejects the
 * current folder with a toast or finishes with the CollectListMoveFolder result.
 */
package ez.ezprice2.collect;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class MoveCollect extends AppCompatActivity {
    private ActionBar actionBar;
    private Button	button_back;

    private EZFunction ezFunction;
    private String tid;
    private String tty;
    private String lid;
    /**
     * Destination folder id, set from the tapped row just before it is compared with lid.
     */
    private String lde;

    /**
     * Passed through unchanged from the launch intent to the result intent.
     */
    private String count;
    public LinearLayout list;
    /**
     * Public and never assigned inside this class; initView reads it, so it has to be set before
     * initView runs.
     */
    public JSONObject folderData;

    public MoveCollect() {
        this.ezFunction = new EZFunction();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Replaces ezFunction on every resume; row click handlers read the field when tapped, so
        // they use the current instance.
        this.ezFunction = new EZFunction();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_collect);

        this.ezFunction = new EZFunction();
        this.ezFunction.sendPageView(this, "movefolder", null);
        Intent intent = getIntent();

        restoreActionBar();
        // This screen uses the WebView variant of the status-bar colour, while onDestroy applies
        // the plain variant.
        this.ezFunction.changeStatusBarColorWebView(this);

        ImageLoaderConfiguration config    = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        tid     = intent.getStringExtra("tid");
        tty     = intent.getStringExtra("tty");
        lid    = intent.getStringExtra("lid");
        count     = intent.getStringExtra("count");

        getData();
    }

    public void restoreActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_title_cancel_gray_header);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setTitle("");
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0,0,0,0);
        parent.setContentInsetsAbsolute(0,0);
        TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_title_cancel_gray_header_title);
        titleTextView.setText("選擇目的地清單");

        button_back = (Button)actionBar.getCustomView().findViewById(R.id.actionbar_title_cancel_gray_header_cancel);
        button_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
    }
    /**
     * Sends the folder request only when the network is available; otherwise nothing is requested
     * and the list stays empty.
     */
    public void getData(){
        if (ezFunction.isNetworkAvailable(MoveCollect.this)) {
            EZCollectConnection connection = new EZCollectConnection(MoveCollect.this, null, EZConfig.MoveCollect, 1, 4, 1);
            connection.sendRequest();
        }
    }
    /**
     * Returns false on success and true if anything throws. On a throw, rows already added remain
     * and the remaining folders are skipped.
     */
    public Boolean initView() {
        Boolean return_status = false;
        try {
            list = (LinearLayout)findViewById(R.id.move_collect_list);
            LayoutInflater inflater = LayoutInflater.from(MoveCollect.this);

            // folders are stored under the keys k0, k1, ...
            for( int i=0; i < folderData.length(); i++ ){
                View rowView = inflater.inflate(R.layout.cell_selectcollectgroup,null);

                try {
                    // Id and name are captured as finals for the click handler. If either lookup
                    // throws, the row gets no click listener but is still added to the list.
                    final String idString = ezFunction.isNullJsonStringForString(folderData.getJSONObject("k"+i), "id");
                    final String nameString = ezFunction.isNullJsonStringForString(folderData.getJSONObject("k"+i), "name");
                    rowView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ezFunction.sendPageEvent(MoveCollect.this, "choosefolder", "addfavortite2", tid, null);

                            lde = idString;

                            // Choosing the folder the item is already in shows a toast and keeps
                            // the screen open. For example, lid "12" with a tapped row id "12" is
                            // rejected.
                            if (lde.equals(lid)){
                                Toast.makeText(MoveCollect.this, "這筆收藏已經在這個資料夾內，請選擇其他資料夾。", Toast.LENGTH_SHORT).show();
                            }else {
                                Intent intent = new Intent();
                                intent.putExtra("tid", tid);
                                intent.putExtra("tty", tty);
                                intent.putExtra("lid", lid);
                                intent.putExtra("lde", lde);
                                intent.putExtra("lde_name", nameString);
                                intent.putExtra("count", count);
                                // Hands the item, source folder lid, destination lde with its
                                // name, and count back to the caller under the
                                // CollectListMoveFolder result code.
                                setResult(EZConfig.CollectListMoveFolder, intent);
                                finish();
                            }

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                TextView titleName = (TextView)rowView.findViewById(R.id.cell_selectcollectgroup_listname_textview);

                final ImageView pdimage1 = (ImageView)rowView.findViewById(R.id.cell_selectcollectgroup_listname_pdimage1);
                final ImageView  pdimage2 = (ImageView)rowView.findViewById(R.id.cell_selectcollectgroup_listname_pdimage2);
                final ImageView  pdimage3 = (ImageView)rowView.findViewById(R.id.cell_selectcollectgroup_listname_pdimage3);
                TextView countTextView = (TextView)rowView.findViewById(R.id.cell_selectcollectgroup_count);

                // This lookup sits outside any inner try, so a missing k entry here ends the whole
                // loop through the outer catch.
                String countString = ezFunction.isNullJsonStringForNumber(folderData.getJSONObject("k"+i), "count");
                countTextView.setText(countString);

                JSONObject listArray = new JSONObject();
                try {
                    // The list field holds a JSON object string with its own k0, k1, ... entries.
                    // If parsing fails, listArray stays empty and the row shows no thumbnails.
                    listArray = new JSONObject(ezFunction.isNullJsonStringForString(folderData.getJSONObject("k"+i), "list"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                for( int k=0; k < listArray.length(); k++) {
                    String PdString = "";
                    try {
                        PdString = ezFunction.isNullJsonStringForString(listArray.getJSONObject("k"+k), "image");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Entries 0 to 2 fill the three thumbnails in order. Any further entry loads
                    // into a new ImageView that is never added to the layout, so with five entries
                    // only the first three appear.
                    ImageView PdImage = pdimage1;
                    switch (k) {
                        case 0:
                            PdImage = pdimage1;
                            break;
                        case 1:
                            PdImage = pdimage2;
                            break;
                        case 2:
                            PdImage = pdimage3;
                            break;
                        default:
                            PdImage = new ImageView(MoveCollect.this);
                            break;
                    }

                    try {
                        // The listener paints a gray background while loading, the nopic drawable
                        // on failure, and a transparent background once loading completes or is
                        // cancelled.
                        ImageLoader.getInstance().displayImage(ezFunction.isNullJsonStringForString(listArray.getJSONObject("k"+k), "image"), PdImage, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                view.setBackgroundResource(R.color.ezgray216);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                view.setBackgroundResource(R.drawable.nopic);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                view.setBackgroundResource(R.color.eztransparent);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                view.setBackgroundResource(R.color.eztransparent);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                try {
                    // The name is read again from folderData for the label; if this lookup throws,
                    // the label keeps its layout default.
                    titleName.setText(ezFunction.isNullJsonStringForString(folderData.getJSONObject("k"+i), "name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Rows are appended in key order, so the k0 folder comes first.
                list.addView(rowView);
            }

        } catch (Exception ex) {

            return_status = true;
        }
        return return_status;
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Applies the plain status-bar colour once the activity is destroyed, in place of the
        // WebView variant set in onCreate.
        ezFunction.changeStatusBarColor(this);
    }
}
