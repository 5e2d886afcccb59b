/*
 * Decides whether to open the LinkoutScore rating screen after a link-out, starting it for result
 * under LinkoutScoreCode and returning true only when it does; a JSON read error is printed and
 * yields false.
 */
package ez.ezprice2.ezconfig;

import android.app.Activity;
import android.content.Intent;

import ez.ezprice2.linkoutscore.LinkoutScore;

import org.json.JSONException;
import org.json.JSONObject;

public class EZLinkoutScore {
    public Boolean detectLinkoutScore(Activity activity){
        Boolean hasLinkoutScore = false;
        try {
            EZFunction ezFunction = new EZFunction();
            int count = ezFunction.getActionCountData(activity).getInt(EZConfig.COUNT_LINKOUT);
            // Fires only at exactly one recorded link-out, and only if the stored score time is
            // still 0.
            if( count ==1) {
                JSONObject pObject =ezFunction.getLinkOutScoreData(activity);
                if(pObject.getLong(EZConfig.LINKOUT_SCORE_TIME)==0) {
                    hasLinkoutScore =true;
                    int score = ezFunction.getActionCountData(activity).getInt(EZConfig.COUNT_LINKOUT);
                    Intent intent = new Intent(activity, LinkoutScore.class);
                    activity.startActivityForResult(intent,EZConfig.LinkoutScoreCode);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hasLinkoutScore;
    }
}
