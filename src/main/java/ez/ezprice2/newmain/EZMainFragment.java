/*
 * Shows the home page in a web view inside a pull-to-refresh layout, under a search bar that opens
 * the EnterWord screen. onCreateView builds the view once, loads the page and may add the app
 * score prompt; later calls reuse that view, sending a page view and bringing the search bar to
 * the front each time. The web view's load progress drives the refresh spinner, and onRefresh
 * reloads the same page. onAttach sets the EZMainActivity host before any view is created, and the
 * search, tracking and prompt code all use it.
 */
package ez.ezprice2.newmain;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import ez.ezprice2.R;
import ez.ezprice2.enterword.EnterWord;
import ez.ezprice2.ezappscore.EZAppScore;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.firebase.TrackFlowStack;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class EZMainFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private View rootView;
    /**
     * Replaced in onAttach with the attached host, which the search, tracking and refresh code
     * reads.
     */
    private EZMainActivity mActivity = (EZMainActivity) getActivity();

    private String TAG = "EZMainFragment";

    private EZFunction ezFunction = new EZFunction();

    private WebView index_webView;

    private SwipeRefreshLayout swipeRefreshLayout;

    public RelativeLayout actionBar_goSearch;
    private RelativeLayout actionBar_goSearch_view;

    public EZMainFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment EZMainFragment.
     */
    public static EZMainFragment newInstance(String param1, String param2) {
        EZMainFragment fragment = new EZMainFragment();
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

    public void onStop(){

        super.onStop();

    }

    public void onStart(){

        super.onStart();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ezFunction = new EZFunction();

        ezFunction.sendPageView(mActivity, "homepage", null);

        // build the view only once and reuse it afterwards
        if(rootView == null){
            // Everything in this block runs once per fragment instance; later calls return the
            // kept rootView, so the web view keeps the page it has loaded.
            rootView = inflater.inflate(R.layout.fragment_ezmain, container, false);

            index_webView = (WebView) rootView.findViewById(R.id.index_webView);
            swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
            swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
            swipeRefreshLayout.setOnRefreshListener(this);
            // Passing the same colour four times makes the spinner a single orange.
            swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.ezorange), getResources().getColor(R.color.ezorange),
                    getResources().getColor(R.color.ezorange), getResources().getColor(R.color.ezorange));

            actionBar_goSearch = (RelativeLayout)rootView.findViewById(R.id.actionBar_goSearch);
            actionBar_goSearch_view = (RelativeLayout)rootView.findViewById(R.id.actionBar_goSearch_view);

            actionBar_goSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Flow tracking runs on its own thread: search_begin is pushed with
                    // search_place "0" on every tap, and search_begin_unlogin is pushed as well
                    // when getEZUID gives zero or less.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //tag for flow
                            TrackFlowStack trackFlowStack =new TrackFlowStack(mActivity,false);
                            JSONObject toJsonObject = new JSONObject();
                            try {
                                toJsonObject.put("search_place","0");

                            } catch (JSONException ex) {

                            }

                            trackFlowStack.pushAllStack(TrackFlowStack.FLOW.search_begin.ordinal(),toJsonObject);

                            if(ezFunction.getEZUID(mActivity) <= 0 ){
                                trackFlowStack.pushAllStack(TrackFlowStack.FLOW.search_begin_unlogin.ordinal(),toJsonObject);
                            }

                        }
                    }).start();

                    ezFunction.sendPageEvent(mActivity,"homepage","member","srch-bar",null);

                    // EnterWord gets page "MAIN" and an empty searchkw. Started through the
                    // activity, its result goes to the activity under EZConfig.EnterWordCode
                    // rather than to this fragment, and any launch error is swallowed.
                    Intent changeIntent = new Intent(mActivity, EnterWord.class);
                    changeIntent.putExtra("page", "MAIN");
                    changeIntent.putExtra("searchkw", "");

                    try{
                        mActivity.startActivityForResult(changeIntent, EZConfig.EnterWordCode);
                    } catch (Exception e){

                    }

                }
            });

            loadWebView();//load url

            //app score for main view
            try {
                // The prompt needs the shown flag false, at least 3 app opens and at least 6 for
                // APP_SCORE_LINKOUT_KEY; any missing key throws JSONException and skips the whole
                // prompt.
                JSONObject appScoreData = new EZFunction().getAppScoreNote(getActivity(),1);
                boolean isShowUserOpinion = appScoreData.getBoolean("APP_SCORE_ISSHOW_APP_KEY");
                int openAppNum = appScoreData.getInt("APP_SCORE_OPEN_APP_KEY");
                int linkOutKey = appScoreData.getInt("APP_SCORE_LINKOUT_KEY");

                if(!isShowUserOpinion && (openAppNum >= 3) && ( linkOutKey>= 6)){

                    // A positive stored time delays the prompt: with time T it shows only once the
                    // current time passes T + EZUserScoreANdOpinionTime, while zero or less shows
                    // it at once.
                    long cutTime = appScoreData.getLong("APP_SCORE_TIME_KEY");

                    boolean isShow = false;

                    if(cutTime > 0) {

                        if(cutTime + EZConfig.EZUserScoreANdOpinionTime < Calendar.getInstance().getTimeInMillis()){
                            isShow = true;
                        }

                    }else{
                        isShow = true;
                    }

                    if(isShow) {

                        // It also needs a positive EZMainActivity.userid, and the score view is
                        // added straight into rootView, so the layout's root must be a
                        // RelativeLayout.
                        if(Integer.parseInt(EZMainActivity.userid) > 0) {
                            EZAppScore appScore = new EZAppScore(getActivity(), (RelativeLayout) rootView);
                            appScore.addEZAppScoreToMainView();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Runs on every call, after the score view may have been added, so the search bar stays
        // drawn above its sibling views.
        actionBar_goSearch_view.bringToFront();

        return rootView;
    }

    /**
     * Turns on DOM storage and JavaScript and turns off zoom support, loads the home page, then
     * ties load progress to the refresh spinner.
     */
    private void loadWebView(){
        WebSettings websettings = index_webView.getSettings();
        websettings.setDomStorageEnabled(true);
        websettings.setJavaScriptEnabled(true);
        websettings.setBuiltInZoomControls(true);
        websettings.setSupportZoom(false);

        String url = "https://m.pricecompare.example/indexApp.php?e=111&m=1";
        index_webView.loadUrl(url);

        index_webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                int psIntValue = progress;

                // Progress 100 ends the spinner, and any lower value starts it if it is off, so
                // loads started from inside the page show it too.
                if (psIntValue == 100) {
                    swipeRefreshLayout.setRefreshing(false);
                } else if (swipeRefreshLayout.isRefreshing() == false) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        });
    }

    public void onButtonPressed(Uri uri) {

        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an EZMainActivity or this cast throws; a host that does not implement
        // the listener just leaves mListener null.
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

    @Override
    public void onRefresh() {
        // Called by the swipe gesture; reloads the same page as loadWebView, and the progress
        // callback stops the spinner once loading reaches 100.
        EZFunction.EZLog(mActivity, "onRefresh", "onRefresh");
        swipeRefreshLayout.setRefreshing(true);

        String url = "https://m.pricecompare.example/indexApp.php?e=111&m=1";
        index_webView.loadUrl(url);
    }
}
