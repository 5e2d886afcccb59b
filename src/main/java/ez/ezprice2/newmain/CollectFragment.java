/*
 * Shows the user's saved folders as a two-column grid of square cards, each with a title, an item
 * count and up to three product thumbnails. onCreateView builds the grid and calls getData to send
 * a request through EZCollectConnection when getEZUID gives a positive id and no folder data is
 * held. GridViewAdapter draws whatever the public folderData holds, and the public initView
 * redraws the grid after it changes. Tapping a card opens that folder through the activity, and a
 * card's menu button asks for confirmation before sending a delete request for that folder.
 */
package ez.ezprice2.newmain;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import ez.ezprice2.R;
import ez.ezprice2.collect.EZCollectConnection;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectFragment extends Fragment {
    /**
     * Bundle keys for the two factory arguments; newInstance writes them and onCreate reads them
     * back, so the values come back when the fragment is recreated.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach only when the host implements OnFragmentInteractionListener; it stays null
     * otherwise and after onDetach, which is why onButtonPressed checks it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Replaced in onAttach with the attached host, and that reference is the one the lifecycle
     * methods, adapter and dialogs below use.
     */
    private EZMainActivity mActivity = (EZMainActivity) getActivity();
    private RelativeLayout mainView;
    private View rootView;
    /**
     * Folders keyed "k0", "k1", ... in display order; each value is JSON text for a folder with
     * name, id, count and an item list keyed the same way. The adapter's count is the number of
     * keys, so keys must run from k0 without gaps.
     */
    public JSONObject folderData;
    private GridView list;
    private GridViewAdapter adapater;
    private LayoutInflater mInflater;

    /**
     * Pixel size of each grid cell, computed in onCreateView and applied to every newly inflated
     * cell.
     */
    private int width, height;

    /**
     * getData sets this false before each request; onCreateView reuses the existing view only
     * while it is true.
     */
    public Boolean isGetData = false;

    private EZFunction ezFunction = new EZFunction();

    String TAG = "CollectFragment";


    public CollectFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CollectFragment.
     */
    public static CollectFragment newInstance(String param1, String param2) {
        CollectFragment fragment = new CollectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    /**
     * Each call sends a page view. With a kept view and isGetData true, only a set reload flag
     * triggers a refetch; otherwise the layout is inflated again and a fetch happens only when
     * getEZUID is positive and folderData is still null.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ezFunction = new EZFunction();

        //reset
        mActivity.mCollectListFragment = null;

        //GA
        ezFunction.sendPageView(mActivity, "favoritefolder", null);

        // reuse the existing view; only reload data when needed
        if(rootView != null && isGetData){
            //檢查相關頁面資料是否需要 reload
            if(checkIsNeedReload()){

                ezFunction.setEZMainReloadData(mActivity,1,false);

                getData();
            }
        }else{

            // Kept for getView, which inflates every new cell with it after this method returns.
            mInflater = inflater;

            rootView = inflater.inflate(R.layout.fragment_collect, container, false);

            list = (GridView)rootView.findViewById(R.id.collect_list);

            list.setNumColumns(2);

            adapater = new GridViewAdapter(mActivity);

            list.setAdapter(adapater);

            mainView = (RelativeLayout) rootView.findViewById(R.id.fragment_collect);

            DisplayMetrics displaymetrics = mActivity.getResources().getDisplayMetrics();
            float i = mActivity.getResources().getDisplayMetrics().density;

            // widthPixels / 2 is integer division before the float conversion, then 12 dp is
            // subtracted: at 1080 px and density 3.0, w = 540, p = 36 and width = 504. height uses
            // the same formula, so cells come out square at 504 × 504.
            float w = displaymetrics.widthPixels / 2;
            float p = i * 12;
            width = (int) (w - p);
            height = (int) ((displaymetrics.widthPixels) / 2 - (i * 12));

            // The fetch depends only on the id and on folderData being null; the reload flag only
            // decides whether setEZMainReloadData is called with false first.
            if((ezFunction.getEZUID(mActivity) > 0) && (folderData == null)){

                //檢查相關頁面資料是否需要 reload
                if(checkIsNeedReload()){

                    ezFunction.setEZMainReloadData(mActivity,1,false);
                }

                getData();
            }
        }

        return rootView;
    }

    /**
     * Reads EZMAIN_RELOAD_COLLECT from the stored reload data; a missing key or a non-boolean
     * value lands in the catch and yields false.
     */
    private Boolean checkIsNeedReload(){
        Boolean isReload = false;

        JSONObject MainReloadData = ezFunction.getEZMainReloadData(mActivity);

        try {
            isReload = MainReloadData.getBoolean("EZMAIN_RELOAD_COLLECT");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isReload;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an EZMainActivity or this cast throws; the listener cast below is
        // optional, and its failure only leaves mListener null.
        mActivity = (EZMainActivity) activity;
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Builds one card per folderData entry, parsing the folder fields again from folderData on
     * every getView call.
     */
    private class GridViewAdapter extends BaseAdapter {
        private Context ctx;

        public GridViewAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            // With no folderData the grid still reports one cell; getView's lookup then throws
            // into its catch, so that cell is returned without folder content.
            int count = 1;
            if (folderData != null)
                count = folderData.length();
            return count;
        }

        @Override
        public Object getItem(int p1) {
            return p1;
        }

        @Override
        public long getItemId(int p1) {
            return p1;
        }

        /**
         * Every position is its own view type, so the grid only hands back a recycled view that
         * was built for the same position; with 5 folders there are 5 types.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * The grid reads this when an adapter is set, so a changed folder count takes effect
         * through the setAdapter call in initView, not through notifyDataSetChanged alone.
         */
        @Override
        public int getViewTypeCount(){

            // count all of your grid items views; the grid needs at least one type
            return Math.max(getCount(), 1);
        }

        @Override
        public View getView(final int p1, View p2, ViewGroup p3) {
            View mView;
            ViewHolder mHolder;
            // A new cell gets its child views looked up once into a ViewHolder stored as its tag,
            // plus the fixed width × height; a recycled cell reuses both.
            if (p2 == null) {
                mHolder = new ViewHolder();
                mView = mInflater.inflate(R.layout.cell_collect_tablerow, null);

                mHolder.titleTextView = (TextView) mView.findViewById(R.id.cell_collect_tablerow_title);
                mHolder.pdimage1 = (ImageView) mView.findViewById(R.id.cell_collect_tablerow_pdimage1);
                mHolder.pdimage2 = (ImageView) mView.findViewById(R.id.cell_collect_tablerow_pdimage2);
                mHolder.pdimage3 = (ImageView) mView.findViewById(R.id.cell_collect_tablerow_pdimage3);
                mHolder.moreButton = (ImageButton) mView.findViewById(R.id.cell_collect_tablerow_more);
                mHolder.countTextView = (TextView) mView.findViewById(R.id.cell_collect_tablerow_count_textview);
                mHolder.content1 = (LinearLayout) mView.findViewById(R.id.cell_collect_tablerow_content1);
                mHolder.content2 = (LinearLayout) mView.findViewById(R.id.cell_collect_tablerow_content2);
                mView.setTag(mHolder);

                AbsListView.LayoutParams params = new AbsListView.LayoutParams(width , height);

                mView.setLayoutParams(params);


            } else {
                mView = p2;
                mHolder = (ViewHolder) p2.getTag();
            }

            JSONObject folder;
            try {
                // Folder entries are stored as JSON text, so each one is parsed here; a missing
                // "k" + p1 key throws, and the catch returns the cell as it already was.
                folder = new JSONObject(folderData.getString("k" + p1));

                final String titleString = ezFunction.isNullJsonStringForString(folder, "name");
                final String listID = ezFunction.isNullJsonStringForString(folder, "id");;
                String count  = ezFunction.isNullJsonStringForNumber(folder, "count");

                mView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The folder named "全部商品" sends event "all" and is opened with flag "Y";
                        // every other folder sends "clicklist" and is opened with "N".
                        if(titleString.equals("全部商品")){
                            ezFunction.sendPageEvent(mActivity,"favoritefolder","all","",null);
                        }else{
                            ezFunction.sendPageEvent(mActivity,"favoritefolder","clicklist","",null);
                        }

                        mActivity.setFragment_CollectList(listID, titleString,(titleString.equals("全部商品"))? "Y":"N");
                    }
                });

                   // Clears all three thumbnails first, so a folder with fewer than three items or
                   // no valid list shows no leftover images from the cell's earlier binding.
                   mHolder.pdimage3.setImageURI(null);
                   mHolder.pdimage1.setImageURI(null);
                   mHolder.pdimage2.setImageURI(null);

                // optString gives empty text for a missing list, which isJson rejects, so
                // thumbnails are skipped. Items are keyed "k0", "k1", ...; the switch fills
                // pdimage1 to pdimage3 from the first three items and ignores any beyond those.
                if (isJson(folder.optString("list"))) {
                    JSONObject items = new JSONObject(folder.getString("list"));

                    for(int i =0 ; i < items.length() ;i++){
                        switch (i){
                            case 0:
                            {
                                String icon    = ezFunction.isNullJsonStringForString(items.getJSONObject("k"+i),"image");

                                // The holder is copied into a final local so the loader callbacks
                                // can reach it: pdimage1 gets the nopic background on failure and
                                // a transparent one on completion or cancellation.
                                final ViewHolder cellHolder = mHolder;
                                ImageLoader.getInstance().displayImage(icon, mHolder.pdimage1, new ImageLoadingListener() {
                                    @Override

                                    public void onLoadingStarted(String s, View view) {


                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                                        cellHolder.pdimage1.setBackgroundResource(R.drawable.nopic);

                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                                        cellHolder.pdimage1.setBackgroundResource(R.color.eztransparent);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String s, View view) {
                                        cellHolder.pdimage1.setBackgroundResource(R.color.eztransparent);
                                    }
                                });

                            }
                                break;
                            case 1:
                            {
                                String icon    = ezFunction.isNullJsonStringForString(items.getJSONObject("k"+i),"image");

                                    // Same handling as the first item, applied to pdimage2.
                                    final ViewHolder cellHolder = mHolder;
                                ImageLoader.getInstance().displayImage(icon, mHolder.pdimage2, new ImageLoadingListener() {
                                    @Override

                                    public void onLoadingStarted(String s, View view) {


                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                                        cellHolder.pdimage2.setBackgroundResource(R.drawable.nopic);

                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                                        cellHolder.pdimage2.setBackgroundResource(R.color.eztransparent);
                                    }

                                    @Override
                                    public void onLoadingCancelled(String s, View view) {
                                        cellHolder.pdimage2.setBackgroundResource(R.color.eztransparent);
                                    }
                                });

                            }
                                break;
                            case 2:
                            {
                                String icon    = ezFunction.isNullJsonStringForString(items.getJSONObject("k"+i),"image");

                                    // Same handling as the first item, applied to pdimage3.
                                    final ViewHolder cellHolder = mHolder;
                                ImageLoader.getInstance().displayImage(icon, mHolder.pdimage3, new ImageLoadingListener() {
                                    @Override

                                    public void onLoadingStarted(String s, View view) {


                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                                        cellHolder.pdimage3.setBackgroundResource(R.drawable.nopic);

                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                                        cellHolder.pdimage3.setBackgroundResource(R.color.eztransparent);

                                    }

                                    @Override
                                    public void onLoadingCancelled(String s, View view) {
                                        cellHolder.pdimage3.setBackgroundResource(R.color.eztransparent);
                                    }
                                });


                            }
                                break;
                        }
                    }

                }


                mHolder.countTextView.setText(count);
                mHolder.titleTextView.setText(titleString);
                // A new listener is set on each bind, so the menu always acts on the title and id
                // of the folder now shown in this cell.
                mHolder.moreButton.setOnClickListener(new View.OnClickListener() {// 收藏清單刪除
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(mActivity, v);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.collect_cell_menu, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Only menu1 opens the delete confirmation; every item click is
                                // reported as handled by returning true.
                                if(item.getItemId() == R.id.menu1){

                                    String msgString ="您確定要刪除此清單嗎？所收藏的商品也會一併刪除";
                                    String btnleftstString ="取消";
                                    String btnRightString ="刪除";
                                    String dialogTitleString ="刪除提示";
                                    // The cancel text is passed as DeleteShowDia's second argument
                                    // and the delete text as its third, which labels the positive
                                    // button that sends the request.
                                    DeleteShowDia(msgString,btnleftstString,btnRightString,dialogTitleString,mActivity,titleString,listID);
                                }
                                return true;
                            }
                        });

                        popup.show();
                    }
                });

                // The folders "全部商品" and "比價清單" never get the menu button; the else branch turns
                // it back on because a reused cell keeps whatever state it was last given.
                if(titleString.equals("全部商品") || titleString.equals("比價清單")){
                    mHolder.moreButton.setEnabled(false);
                    mHolder.moreButton.setVisibility(View.INVISIBLE);
                }else{
                    mHolder.moreButton.setEnabled(true);
                    mHolder.moreButton.setVisibility(View.VISIBLE);
                }

                // Text colour and all three backgrounds are set in both branches, so a reused cell
                // never keeps the other style.
                if(titleString.equals("全部商品")){
                    mHolder.titleTextView.setTextColor(getResources().getColor(R.color.ezorange));
                    mView.setBackgroundResource(R.drawable.ez_light_orange_radius);
                    mHolder.content2.setBackgroundResource(R.drawable.ez_light_orange_radius);
                    mHolder.content1.setBackgroundResource(R.drawable.ez_light_orange_radius);
                }else{
                    mHolder.titleTextView.setTextColor(getResources().getColor(R.color.ezgray74));
                    mView.setBackgroundResource(R.drawable.white_radius);
                    mHolder.content2.setBackgroundResource(R.drawable.white_radius);
                    mHolder.content1.setBackgroundResource(R.drawable.white_radius);
                }

            } catch (Exception e) {

            }
            return mView;
        }

        class ViewHolder {
            LinearLayout content1;
            LinearLayout content2;

            ImageView pdimage1;
            ImageView pdimage2;
            ImageView pdimage3;
            TextView titleTextView;
            TextView countTextView;
            ImageButton moreButton;
        }
    }

    /**
     * Sends the folder request with no payload; isGetData is cleared first, so onCreateView
     * rebuilds rather than reuses the view until it becomes true again.
     */
    public void getData() {
        isGetData = false;
        new EZCollectConnection(CollectFragment.this, null, EZConfig.CollectFragment, 1, 4).sendRequest();
    }

    /**
     * notifyDataSetChanged and invalidateViews redraw the shown cells, and setAdapter makes the
     * grid read getViewTypeCount again for the current folder count; as view work it must run on
     * the UI thread.
     */
    public void initView() {
        adapater.notifyDataSetChanged();
        list.invalidateViews();
        list.setAdapter(adapater);
    }

    /**
     * Returns true only for text that parses as a JSON object; JSON arrays and empty text give
     * false.
     */
    public boolean isJson(String json){
        try {
            new JSONObject(json);
            return true;
        }catch(JSONException jpe){
            return false;
        }
    }

    /**
     * Shows a non-cancelable confirmation on the UI thread. The parameter named rightBtnString
     * labels the negative button, which only closes the dialog; leftBtnString labels the positive
     * button, which logs the event and sends the folder title as "lin" and the id as "lid".
     */
    public void DeleteShowDia(final String msg,final String rightBtnString,final String leftBtnString,final String setTitle, final Activity activity,final String lin,final String lid)
    {
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setTitle(setTitle)
                        .setPositiveButton(leftBtnString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                ezFunction.sendPageEvent(mActivity,"favoritefolder","delete_list","",null);

                                // A failing put is swallowed, and the request is still sent with
                                // whatever fields were added.
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("lin", lin);
                                    data.put("lid", lid);
                                }catch (Exception e){

                                }

                                new EZCollectConnection(CollectFragment.this, data, EZConfig.CollectFragment, 1, 2).sendRequest();
                            }
                        })
                        .setNegativeButton(rightBtnString, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //關閉dialog
                            }
                        });

                builder.show();
            }
        });
    }
}
