/*
 * Builds the member tab. Its header shows the signed-in user's email, nickname and avatar, or a
 * login prompt when no positive user id is stored. Below it is a list of rows, each of which opens
 * another screen, most after sending a tracking event. Every row gets a string tag in
 * onCreateView, and one onClick switches on that tag. The inflated view is cached. On later
 * onCreateView calls the header is rebuilt only when the stored user id differs from the one
 * remembered at the last check, so logging in or out elsewhere shows up when the tab is shown
 * again. The host set in onAttach must be an EZMainActivity.
 */
package ez.ezprice2.newmain;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.hdodenhof.circleimageview.CircleImageView;

import ez.ezprice2.MylogActivity;
import ez.ezprice2.R;
import ez.ezprice2.coupon.MycouponActivity;
import ez.ezprice2.ezconfig.EZConfig;
import ez.ezprice2.ezconfig.EZFunction;
import ez.ezprice2.login;
import ez.ezprice2.person;
import ez.ezprice2.privacy;
import ez.ezprice2.request;
import ez.ezprice2.shop;

import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MemberFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MemberFragment extends Fragment implements View.OnClickListener{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1,mParam2;
    private OnFragmentInteractionListener mListener;
    /**
     * onAttach replaces this with the actual host. Every tracking call and activity start goes
     * through this field.
     */
    private EZMainActivity mActivity = (EZMainActivity) getActivity();
    private View rootView;
    private LayoutInflater mInflater;
    private RelativeLayout userView,coupon,log,setting,opinion,privcay,nice;
    private TextView email,name,version;
    private CircleImageView uimge;
    /**
     * User id seen at the last checkLoginStatus call; it is 0 until the first check. onCreateView
     * compares it with the current id to decide whether the header must be redrawn.
     */
    private int uid = 0;
    private EZFunction ezFunction = new EZFunction();

    public static MemberFragment newInstance(String param1, String param2) {
        MemberFragment fragment = new MemberFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MemberFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ezFunction = new EZFunction();
        // A page view is sent on every onCreateView call, including those that return the cached
        // view.
        ezFunction.sendPageView(mActivity,"mine",null);
        if (rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_member, container, false);

            userView = (RelativeLayout) rootView.findViewById(R.id.fragment_member_user_view);

            uimge = (CircleImageView) rootView.findViewById(R.id.fragment_member_uimage);
            email = (TextView) rootView.findViewById(R.id.fragment_member_email);
            name = (TextView) rootView.findViewById(R.id.fragment_member_name);
            version = (TextView) rootView.findViewById(R.id.fragment_member_version);

            coupon = (RelativeLayout) rootView.findViewById(R.id.fragment_member_coupon);
            // The tag string is the key that onClick switches on. Each tag must match its case
            // label exactly, including the "privcay" spelling.
            coupon.setTag("coupon");
            coupon.setOnClickListener(this);
            log = (RelativeLayout) rootView.findViewById(R.id.fragment_member_log);
            log.setTag("log");
            log.setOnClickListener(this);
            setting = (RelativeLayout) rootView.findViewById(R.id.fragment_member_setting);
            setting.setTag("setting");
            setting.setOnClickListener(this);

            opinion = (RelativeLayout) rootView.findViewById(R.id.fragment_member_opinion);
            opinion.setTag("opinion");
            opinion.setOnClickListener(this);

            privcay = (RelativeLayout) rootView.findViewById(R.id.fragment_member_privacy);
            privcay.setTag("privcay");
            privcay.setOnClickListener(this);

            nice = (RelativeLayout) rootView.findViewById(R.id.fragment_member_nice);
            nice.setTag("nice");
            nice.setOnClickListener(this);

            // The label is "v." followed by app_version, a space and app_beta. For example, the
            // strings "3.1" and "beta" give "v.3.1 beta".
            version.setText("v."+
                mActivity.getResources().getString(R.string.app_version)+
                " "+mActivity.getResources().getString(R.string.app_beta));

            checkLoginStatus();
        }else if (uid!=ezFunction.getEZUID(mActivity)){
            // For a cached view, the header is rebuilt only if the user id changed. For example, a
            // remembered 0 and a current 123 after logging in triggers checkLoginStatus again.
            checkLoginStatus();
        }
        return rootView;
    }

    //預設登入判斷
    private void checkLoginStatus(){

        // Backgrounds are reset to white on every call. uid is updated before the branch, so the
        // next onCreateView compares against this value.
        userView.setBackgroundColor(getResources().getColor(R.color.ezwhite));
        uimge.setBackgroundColor(mActivity.getResources().getColor(R.color.ezwhite));

        //設置登入檢察的UID
        uid = ezFunction.getEZUID(mActivity);

        // A positive id counts as signed in. Zero or any negative value shows the login prompt
        // instead.
        if(new EZFunction().getEZUID(mActivity)>0){
            //已登入
            //填入Email
            try {
                // Each field is read in its own try block. A missing key throws JSONException only
                // for that field, so its view keeps its old text while the others are still
                // filled.
                String data = ezFunction.getUserData(mActivity).getString("usermail");
                email.setText(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //填入Name
            try {
                String data = ezFunction.getUserData(mActivity).getString("nick");
                name.setText(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //填入圖片
            try {
                String data = ezFunction.getUserData(mActivity).getString("userimg");
                if(data.length() > 7){
                    ImageLoader.getInstance().displayImage(
                            data , uimge , new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {

                                }

                                // On failure the orange head drawable is set as the background.
                                // The other three callbacks do nothing.
                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                    //解析錯誤的預設圖片
                                    uimge.setBackgroundResource(R.drawable.member_head_orange_24_x_24);
                                }

                                @Override
                                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                                }

                                @Override
                                public void onLoadingCancelled(String s, View view) {

                                }
                            });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //設置點擊事件
            userView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //送出追蹤
                    ezFunction.sendPageEvent(mActivity,
                            "mine","membersetting","",null);

                    //跳轉至會員設定頁面
                    Intent intent = new Intent(mActivity,person.class);
                    mActivity.startActivity(intent);
                }
            });
        }else{
            //尚未登入
            name.setText("登入/註冊");
            email.setText("登入享有更完整的會員功能唷！");
            // The image is cleared so a previous user's avatar does not stay after signing out.
            // Each checkLoginStatus call also sets a new listener on userView, replacing the one
            // from the previous state.
            uimge.setImageDrawable(null);
            //設置點擊事件
            userView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //送出
                    ezFunction.sendPageEvent(mActivity,
                            "mine","login","",null);

                    //跳轉至登入頁面
                    Intent intent = new Intent(mActivity,login.class);
                    // The "memberfragment" extra names this tab as the source to the login screen.
                    intent.putExtra("page","memberfragment");
                    mActivity.startActivity(intent);
                }
            });

        }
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
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not an EZMainActivity.
        mActivity = (EZMainActivity) activity;
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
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
    public void onClick(View v) {
        // Dispatches on the tag set in onCreateView. A tag with no matching case does nothing.
        switch (v.getTag().toString()){
            case "coupon":
                //送出追蹤
                ezFunction.sendPageEvent(mActivity,
                        "mine","coupon","",null);
                //跳轉至我的優惠券
                Intent MycouponActivity = new Intent(mActivity, MycouponActivity.class);
                mActivity.startActivity(MycouponActivity);
                break;

            case "log":
                //送出追蹤
                ezFunction.sendPageEvent(mActivity,
                        "mine","history","",null);
                //跳轉至我的歷史訊息
                Intent MyLogActivity = new Intent(mActivity, MylogActivity.class);
                // Started for a result with EZConfig.MyLogCode through the activity, so the result
                // goes to the host activity's onActivityResult, not to this fragment.
                mActivity.startActivityForResult(MyLogActivity, EZConfig.MyLogCode);
                break;

            case "setting":
                //送出追蹤
                ezFunction.sendPageEvent(mActivity,
                        "mine","setting","",null);
                // The "setting" row sends the "setting" event and then launches the shop activity.
                Intent personActivity = new Intent(mActivity, shop.class);
                mActivity.startActivity(personActivity);
                break;

            case "opinion"://意見回覆
                ezFunction.sendPageEvent(mActivity,
                        "mine","request","request",null);
                Intent opinionIntent = new Intent(mActivity, request.class);
                mActivity.startActivity(opinionIntent);
                break;

            // The privacy row opens its screen without sending a tracking event.
            case "privcay"://隱私權條款
                Intent intentPrivcay = new Intent(mActivity, privacy.class);
                mActivity.startActivity(intentPrivcay);
                break;

            case "nice"://給個好評
                ezFunction.sendPageEvent(mActivity,
                        "mine","givecomment","",null);

                String appPackageName = mActivity.getPackageName();
                // First tries the store app's market link for this package. If no activity can
                // handle it, ActivityNotFoundException falls back to opening the same listing as a
                // web page.
                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;

        }
    }
}
