/*
 * When the FCM token changes, reads the new token and posts it with a numeric device type to the
 * EZConfig.MyFirebaseInstanceIdService endpoint through EZAlarmClockConnection. The device type
 * comes from the type label together with the isTablet boolean resource.
 */
package ez.ezprice2.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ez.ezprice2.R;
import ez.ezprice2.alarmclock.EZAlarmClockConnection;
import ez.ezprice2.ezconfig.EZConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // The type passed is always "fcm", so the device type sent from here is 5 for a tablet and
        // 6 for a phone.
        this.sendTokenData(token, "fcm");
    }

    public void sendTokenData(String refreshedToken, String type){
        //device type設定
        int deviceType = 4;
        //若config內有res/values/bool.xml，為true即為pad(tablet)
        boolean isTablet = this.getResources().getBoolean(R.bool.isTablet);

        // The codes are gcm 3 for a tablet or 4 for a phone, and fcm 5 or 6; any other label keeps
        // the initial 4.
        if(type.equals("gcm")){
            if(isTablet){
                deviceType = 3;
            }else{
                deviceType = 4;
            }
        }else if(type.equals("fcm")){
            if(isTablet){
                deviceType = 5;
            }else{
                deviceType = 6;
            }
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("dto", refreshedToken);
            postData.put("dty", deviceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The payload is always built, but it is sent only when the token is not null, not empty
        // and not the literal text "null".
        if(refreshedToken != null && refreshedToken.equals("") == false && refreshedToken.isEmpty() == false && refreshedToken.equals("null") == false){
            EZAlarmClockConnection connection = new EZAlarmClockConnection(this, postData, EZConfig.MyFirebaseInstanceIdService, 1, 5);
            connection.sendRequest();
        }
    }
}
