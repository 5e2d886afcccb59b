/*
 * Shows a login prompt for screens that need a signed-in user. The factory puts a page name and a
 * parameter into the fragment arguments, and onCreate reads them back. When the login button is
 * pressed, the page name picks which tracking events are sent. The login activity is then opened
 * through the host kept in onAttach, with the page name passed along. A host that implements the
 * listener interface gets Uri callbacks through onButtonPressed.
 */
package ez.ezprice2.newmain;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ez.ezprice2.R;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.firebase.TrackFlowStack;
import ez.ezprice2.login;

import org.json.JSONObject;

public class EmptyFragmnet extends Fragment {
    private static final String page = "page";
    private static final String parameter = "parameter";
    /**
     * Page key from the arguments. The click handler compares it with "collect" and "alarmclock"
     * and passes it to the login screen as the "page" extra.
     */
    private String mPage;
    private String mParameter;
    private OnFragmentInteractionListener mListener;
    private View rootView;
    private LayoutInflater mInflater;
    private Button loginButton;
    /**
     * The real host is assigned in onAttach, which the framework calls before onCreateView. The
     * click handler therefore reads the attached activity.
     */
    private Activity mActivity = getActivity();

    /**
     * The keys written here, "page" and "parameter", must match the literals onCreate reads.
     * Arguments kept in the bundle survive the framework recreating the fragment.
     */
    public static EmptyFragmnet newInstance(String page, String parameter) {
        EmptyFragmnet fragment = new EmptyFragmnet();
        Bundle args = new Bundle();
        args.putString("page", page);
        args.putString("parameter", parameter);
        fragment.setArguments(args);
        return fragment;
    }

    public EmptyFragmnet() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPage = getArguments().getString("page");
            mParameter = getArguments().getString("parameter");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView==null) {
            // The view is inflated once and cached in rootView. Later onCreateView calls return
            // the same view with its click listener already attached.
            mInflater = inflater;
            rootView = mInflater.inflate(R.layout.fragment_empty_fragmnet, container, false);
            loginButton = (Button) rootView.findViewById(R.id.fragment_empty_login);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only "collect" and "alarmclock" push a track-flow entry and send a page
                    // event. Any other page value skips tracking and goes straight to the login
                    // screen.
                    if (mPage.equals("collect")){
                        //送出
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The track-flow push runs on its own thread, so the page event
                                // and the activity start below don't wait for it. The flow id
                                // pushed is the enum constant's ordinal.
                                TrackFlowStack trackflow = new TrackFlowStack(mActivity,false);
                                JSONObject jsonObject = new JSONObject();
                                trackflow.pushAllStack(TrackFlowStack.FLOW.login_empty_favortie.ordinal(),jsonObject);
                            }
                        }).start();
                        EZFunction ezFunction = new EZFunction();
                        ezFunction.sendPageEvent(mActivity,
                                "favoritefolder","login","",null);
                    }else if (mPage.equals("alarmclock")){
                        //送出
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TrackFlowStack trackflow = new TrackFlowStack(mActivity,false);
                                JSONObject jsonObject = new JSONObject();
                                trackflow.pushAllStack(TrackFlowStack.FLOW.login_empty_alert.ordinal(),jsonObject);
                            }
                        }).start();
                        EZFunction ezFunction = new EZFunction();
                        ezFunction.sendPageEvent(mActivity,
                                "alert","login","",null);
                    }
                    // The page name goes along as the "page" extra, so the login screen receives
                    // which screen sent the user.
                    Intent intent = new Intent(mActivity,login.class);
                    intent.putExtra("page",mPage);
                    mActivity.startActivity(intent);
                }
            });
        }
        return rootView;
    }

    /**
     * Forwards the Uri only while a host that implements the listener is attached. Otherwise the
     * call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = activity;
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
