/*
 * Shows a screen where the user picks a folder for one product, either to add the product to a
 * folder or to move it from its current folder. onCreate reads the product fields and the mode
 * from the Intent, builds the action bar and calls getData, which sends a request through
 * EZCollectConnection when the network is up. initView then turns folderData into a product
 * header, one row per folder and a trailing new-folder button. Tapping a folder row sends a second
 * EZCollectConnection request built from the product fields. The new-folder button opens
 * AddCollectGroup, and onActivityResult reloads the list, shows an error or passes the new folder
 * back to the caller.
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
import ez.ezprice2.firebase.TrackFlowStack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The product fields (tid, tpr, tty, tna, tim, tst) are set once in onCreate and then copied
 * unchanged into every request payload and result Intent this activity builds.
 */
public class SelectCollectGroup extends AppCompatActivity {
    private ActionBar actionBar;
    /**
     * Folder list keyed "k0", "k1" and so on; initView reads it by index, so it must be filled
     * before initView runs, and if it is null the loop throws and initView returns true.
     */
    public JSONObject folderData;
    private String tid;
    private String tpr;
    private String tty;
    private String tna;
    private String tim;
    private String tst;
    /**
     * In move mode, lin and lid arrive through the Intent and describe the folder the item is in
     * now; in add mode, lid is overwritten with the chosen folder's id on tap.
     */
    private String lin;
    private String lid;
    public Boolean isMoveGroup;
    /**
     * Set only in move mode, to the id of the folder that was tapped, and compared against lid to
     * reject a move into the same folder.
     */
    private String lde;
    /**
     * Filled from the Intent only in add mode and forwarded to AddCollectGroup; it stays "" in
     * move mode.
     */
    private String turl = "";

    public LinearLayout list;
    private TextView titleTextView;
    private Button button_back;
    /**
     * Defaults to -1 when the caller sends no "count"; it is passed through unchanged with
     * isGetCollectList on the add request.
     */
    private int nowCollectCount;
    private Boolean isGetCollectList;


    private EZFunction ezFunction = new EZFunction();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_collect_group);
        ezFunction = new EZFunction();
        ezFunction.sendPageView(SelectCollectGroup.this, "choosefolder", null);
        Intent intent = getIntent();
        tid = intent.getStringExtra("tid");
        tpr = intent.getStringExtra("tpr");
        tty = intent.getStringExtra("tty");
        tna = intent.getStringExtra("tna");
        tim = intent.getStringExtra("tim");
        tst = intent.getStringExtra("tst");
        isMoveGroup = intent.getBooleanExtra("isMove", false);
        // The move flag is read first because it decides which of the following extras are read.
        nowCollectCount = intent.getIntExtra("count", -1);
        isGetCollectList = intent.getBooleanExtra("isGetCollectList", false);

        if (isMoveGroup) {
            lin = intent.getStringExtra("lin");
            lid = intent.getStringExtra("lid");
        } else {
            turl = intent.getStringExtra("turl");
        }
        ezFunction.changeStatusBarColorWebView(SelectCollectGroup.this);
        // The ImageLoader singleton is initialised here before initView calls displayImage on it.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        // The action bar is set up before getData, because the request can lead to initView.
        resetActionBar();
        getData();

    }

    /**
     * When no network is reported, nothing is sent and the list stays empty; no message is shown
     * here.
     */
    public void getData(){
        if(ezFunction.isNetworkAvailable(SelectCollectGroup.this)){
            EZCollectConnection collectconnection = new EZCollectConnection(SelectCollectGroup.this, null, EZConfig.SelectCollectGroup, 1, 4, 1);
            collectconnection.sendRequest();
        }
    }

    /**
     * Returns true on failure, not on success. Any exception stops the build at that point, and
     * rows already added stay in the list.
     */
    public Boolean initView() {
        Boolean isError = false;
        try {
            list = (LinearLayout) this.findViewById(R.id.selectcollectgroup_list);
            LayoutInflater inflater = LayoutInflater.from(this);
            // Example: with entries k0 to k2, the loop adds the product header, then rows k0, k1
            // and k2, then the new-folder button, for five children in total. With zero entries,
            // none of these are added.
            for (int i = 0; i < folderData.length(); i++) {
                //產製選擇資料夾畫面
                if (i == 0) {
                    // The header is built only when i is 0, so it sits above the first folder row
                    // and is never repeated.
                    android.view.View productview = null;
                    productview = inflater.inflate(R.layout.cell_selectcollectgroup_pd, null);
                    final ImageView pdImage = (ImageView) productview.findViewById(R.id.cell_selectcollectgroup_pd_image);
                    TextView pdName = (TextView) productview.findViewById(R.id.cell_selectcollectgroup_pd_name);
                    TextView pdPrice = (TextView) productview.findViewById(R.id.cell_selectcollectgroup_pd_price);
                    TextView pdMerchant = (TextView) productview.findViewById(R.id.cell_selectcollectgroup_pd_merchant);
                    // The background shows grey while loading, switches to the no-picture image on
                    // failure, and turns transparent on success or cancel.
                    ImageLoader.getInstance().displayImage(tim, pdImage, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            pdImage.setBackgroundResource(R.color.ezgray216);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            pdImage.setBackgroundResource(R.drawable.nopic);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            pdImage.setBackgroundResource(R.color.eztransparent);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            pdImage.setBackgroundResource(R.color.eztransparent);
                        }
                    });
                    pdName.setText(tna);
                    // The raw tpr string is formatted by toEZPrice before display.
                    pdPrice.setText(ezFunction.toEZPrice(tpr));
                    pdMerchant.setText(tst);
                    list.addView(productview);
                }
                android.view.View view = null;
                view = inflater.inflate(R.layout.cell_selectcollectgroup, null);
                try {
                    // The id and name are final because the click listener below captures them. If
                    // the entry is missing, the JSONException skips only the listener, and the row
                    // is still added without one.
                    final String id = ezFunction.isNullJsonStringForString(folderData.getJSONObject("k" + i), "id");
                    final String name = ezFunction.isNullJsonStringForString(folderData.getJSONObject("k" + i), "name");
                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            ezFunction.sendPageEvent(SelectCollectGroup.this, "choosefolder", "addfavortite2", tid, null);

                            // Move mode and add mode build different payloads: a move sends lid as
                            // the source folder and lde as the target, while an add sends only lid
                            // as the target.
                            if (isMoveGroup) {
                                lin = name;
                                lde = id;

                                // Tapping the folder the item is already in shows a toast saying
                                // it is already there and sends nothing.
                                if(lde.equals(lid)){
                                    Toast.makeText(SelectCollectGroup.this, "這筆收藏已經在這個資料夾內，請選擇其他資料夾。", Toast.LENGTH_SHORT).show();
                                } else{
                                    JSONObject new_collect = new JSONObject();
                                    try {
                                        new_collect.put("tid", tid);
                                        new_collect.put("tim", tim);
                                        new_collect.put("tna", tna);
                                        new_collect.put("tpr", tpr);
                                        new_collect.put("tty", tty);
                                        new_collect.put("lin",lin);
                                        new_collect.put("lid", lid);
                                        new_collect.put("lde", lde);
                                        new_collect.put("tst", tst);

                                        // This move request uses a different constructor argument
                                        // set than the add request below and does not pass
                                        // nowCollectCount or isGetCollectList.
                                        EZCollectConnection collectconnection = new EZCollectConnection(SelectCollectGroup.this, new_collect, EZConfig.SelectCollectGroup, 2, 3, 0);

                                        collectconnection.sendRequest();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                //背景發啟動事件
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The tracking push runs on its own thread with an empty
                                        // flowData, so the add request below is sent without
                                        // waiting for it.
                                        TrackFlowStack track = new TrackFlowStack(SelectCollectGroup.this, false);
                                        JSONObject flowData = new JSONObject();
                                        track.pushAllStack(TrackFlowStack.FLOW.add_favorite_complete.ordinal(), flowData);
                                    }
                                });
                                thread.start();

                                // lin and lid are changed before the payload is built, so the
                                // payload and any later use of these fields refer to the folder
                                // that was tapped.
                                lin = name;
                                lid = id;
                                JSONObject new_collect = new JSONObject();
                                try {
                                    new_collect.put("tid", tid);
                                    new_collect.put("tst", tst);
                                    new_collect.put("tim", tim);
                                    new_collect.put("tna", tna);
                                    new_collect.put("tpr", tpr);
                                    new_collect.put("tty", tty);
                                    new_collect.put("lin", lin);
                                    new_collect.put("lid", lid);

                                    EZCollectConnection collectconnection = new EZCollectConnection(SelectCollectGroup.this, new_collect, EZConfig.SelectCollectGroup, 2, 1, 0, nowCollectCount, isGetCollectList);

                                    collectconnection.sendRequest();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final TextView nameTextView = (TextView) view.findViewById(R.id.cell_selectcollectgroup_listname_textview);
                final ImageView pdimage1 = (ImageView) view.findViewById(R.id.cell_selectcollectgroup_listname_pdimage1);
                final ImageView pdimage2 = (ImageView) view.findViewById(R.id.cell_selectcollectgroup_listname_pdimage2);
                final ImageView pdimage3 = (ImageView) view.findViewById(R.id.cell_selectcollectgroup_listname_pdimage3);
                TextView collectCountTextView = (TextView) view.findViewById(R.id.cell_selectcollectgroup_count);
                // A JSONException here is not caught locally; it ends the whole build through the
                // outer catch.
                collectCountTextView.setText(ezFunction.isNullJsonStringForNumber(folderData.getJSONObject("k" + i), "count"));
                JSONObject listdata = new JSONObject();
                try {
                    // The "list" entry is read as a string and parsed again. If it does not parse,
                    // listdata stays an empty object and no thumbnails load.
                    listdata = new JSONObject(ezFunction.isNullJsonStringForString(folderData.getJSONObject("k" + i), "list"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                for (int j = 0; j < listdata.length(); j++) {
                    try {
                        ezFunction.isNullJsonStringForString(listdata.getJSONObject("k" + j), "image");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // only the first three images have a slot in the cell
                    ImageView imageView;
                    switch (j) {
                        case 0:
                            imageView = pdimage1;
                            break;
                        case 1:
                            imageView = pdimage2;
                            break;
                        case 2:
                            imageView = pdimage3;
                            break;
                        default:
                            // Example: with five items, j equals 0 to 2 fill the three slots, and
                            // j equals 3 and 4 load into new ImageViews that are never added to
                            // any layout.
                            imageView = new ImageView(this);
                            break;
                    }

                    try {
                        // This listener changes the view passed in, unlike the header, which
                        // changes the captured pdImage.
                        ImageLoader.getInstance().displayImage(ezFunction.isNullJsonStringForString(listdata.getJSONObject("k" + j), "image"), imageView, new ImageLoadingListener() {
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
                    nameTextView.setText(ezFunction.isNullJsonStringForString(folderData.getJSONObject("k" + i), "name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                list.addView(view);
                // The button is added only after the last row, so it stays at the bottom.
                if (i == folderData.length() - 1) {
                    View newGroupButton = null;
                    newGroupButton = inflater.inflate(R.layout.cell_selectcollectgroup_new_group, null);
                    newGroupButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            ezFunction.sendPageEvent(SelectCollectGroup.this, "choosefolder", "newlist", "newlist", null);
                            android.content.Intent intent2 = new android.content.Intent(SelectCollectGroup.this, AddCollectGroup.class);
                            intent2.putExtra("from", "1"); //來自商品頁
                            intent2.putExtra("tid", tid);
                            intent2.putExtra("tty", tty);
                            intent2.putExtra("tna", tna);
                            intent2.putExtra("tpr", tpr);
                            intent2.putExtra("tim", tim);
                            // Mode 2 sends the current folder's id and name; mode 1 sends the
                            // product URL instead.
                            if (isMoveGroup) {
                                intent2.putExtra("mode", 2);
                                intent2.putExtra("lid", lid);
                                intent2.putExtra("lin", lin);
                            } else {
                                intent2.putExtra("mode", 1);
                                intent2.putExtra("turl", turl); //商品網址
                            }

                            // The result arrives in onActivityResult, where the result code
                            // decides whether to reload the list or finish this activity.
                            startActivityForResult(intent2, EZConfig.AddCollectGroupCode);

                        }
                    });
                    list.addView(newGroupButton);
                }
            }
        } catch (Exception e) {
            // All failures are reduced to this flag; the exception itself is not logged.
            isError = true;
        }
        return isError;

    }

    /**
     * The title, the cancel button and their IDs all come from the custom layout set below. The
     * findViewById calls work only after setCustomView has attached that layout.
     */
    public void resetActionBar() {
        actionBar = this.getSupportActionBar();
        //要顯示自己想要的樣式，將要先呼叫這行
        actionBar.setCustomView(R.layout.actionbar_title_cancel_gray_header);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        actionBar.setTitle("");

        // The cast assumes the custom view is placed directly inside a Toolbar. Zeroing the
        // padding and insets lets the custom header span the full width.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setPadding(0, 0, 0, 0);//for tab otherwise give space in tab
        parent.setContentInsetsAbsolute(0, 0);
        ((TextView) this.findViewById(R.id.actionbar_title_cancel_gray_header_title)).setText("選擇收藏清單");
        button_back = (Button) this.findViewById(R.id.actionbar_title_cancel_gray_header_cancel);
        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ezFunction.sendPageEvent(SelectCollectGroup.this, "choosefolder", "cancel", "cancel", null);
                // finish() is called without setResult, so the caller gets the default result
                // code.
                finish();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The status bar colour set in onCreate by changeStatusBarColorWebView is replaced here
        // when the activity is destroyed.
        ezFunction.changeStatusBarColor(SelectCollectGroup.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new EZFunction is created on every resume, replacing the one built in onCreate.
        ezFunction = new EZFunction();
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == EZConfig.DataErrorCode) {
            Toast.makeText(SelectCollectGroup.this, "資料錯誤", Toast.LENGTH_SHORT).show();
        } else if (resultCode == EZConfig.ReloadCode) {
            // Old rows are removed before reloading, because initView only appends views.
            list.removeAllViews();
            getData();
        } else if (resultCode == EZConfig.GetDataCode) {
            // The product fields come from this activity, while lin and lid come from the folder
            // that AddCollectGroup returns. All of them go back to the caller under
            // CollectedReloadCode, and then this activity finishes.
            Intent mIntent = new Intent();
            mIntent.putExtra("tid", tid);
            mIntent.putExtra("tpr", tpr);
            mIntent.putExtra("tty", tty);
            mIntent.putExtra("tna", tna);
            mIntent.putExtra("tim", tim);
            mIntent.putExtra("tst", tst);
            String tmplin = data.getStringExtra("lin");
            String tmplid = data.getStringExtra("lid");
            mIntent.putExtra("lin", tmplin);
            mIntent.putExtra("lid", tmplid);
            setResult(EZConfig.CollectedReloadCode, mIntent);
            finish();
        }
    }
}
