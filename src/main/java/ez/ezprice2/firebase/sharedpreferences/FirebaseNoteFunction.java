/*
 * Persists tracking-flow state for TrackFlowStack in one private SharedPreferences file, as three
 * JSON strings that readTrackFlowStack parses into a TrackFlowStackModel and saveTrackFlowStack
 * writes back. Callers read the model, change it and save it. cleanCache and cleanAllLog rewrite
 * parts of the same file directly. cleanCache resets the cache object once per app versionName,
 * and cleanAllLog empties the stack and marks every flow as not sent, leaving the cache object
 * alone.
 */
package ez.ezprice2.firebase.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ez.ezprice2.firebase.TrackFlowStack;
import ez.ezprice2.firebase.sharedpreferences.model.TrackFlowStackModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// sharedPreferences 相關函式庫
public class FirebaseNoteFunction {

    private Context context;
    /**
     * Fetched again from the same preferences file at the start of each method that uses it, so no
     * method relies on another having run first.
     */
    private SharedPreferences settings;

    public FirebaseNoteFunction(Context context) {
        this.context = context;
    }

    // Firebase 相關設定
    public final static String TRACK_FLOW_STACK_MODEL = "TRACK_FLOW_STACK_MODEL";
    /**
     * Keys inside the file named TRACK_FLOW_STACK_MODEL; each holds the toString of one model
     * field.
     */
    public final static String TRACK_FLOW_STACK_MODEL_IS_SEND_ALL_STACK = "TRACK_FLOW_STACK_MODEL_IS_SEND_ALL_STACK";
    public final static String TRACK_FLOW_STACK_MODEL_ALL_STACK = "TRACK_FLOW_STACK_MODEL_ALL_STACK";
    public final static String TRACK_FLOW_STACK_MODEL_CACHE_REGEX = "TRACK_FLOW_STACK_MODEL_CACHE_REGEX";



    // 讀取 Firebase 內容
    public TrackFlowStackModel readTrackFlowStack() throws JSONException {
        // Starts from empty values, so a missing or empty stored string leaves a usable empty
        // array or object instead of null.
        TrackFlowStackModel model = new TrackFlowStackModel(new JSONArray(), new JSONArray(), new JSONObject());

        settings = context.getSharedPreferences(TRACK_FLOW_STACK_MODEL, Context.MODE_PRIVATE);

        String allStackString = settings.getString(TRACK_FLOW_STACK_MODEL_ALL_STACK, "");
        if (allStackString != null && allStackString.length() > 0) {
            model.setAllStack(new JSONArray(allStackString));
        }

        // No cache stored yet: record the current VERSION
        String cacheRegexString = settings.getString(TRACK_FLOW_STACK_MODEL_CACHE_REGEX, "");
        if (cacheRegexString != null && cacheRegexString.length() > 0) {
            model.setCacheRegex(new JSONObject(cacheRegexString));
        } else {
            try {
                // VERSION is only put on the in-memory model and is not saved here; if the package
                // lookup fails, the cache object stays empty.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                String version = pInfo.versionName;
                model.getCacheRegex().put("VERSION", version);
            } catch (PackageManager.NameNotFoundException e) {}
        }

        // Default send flags hold one "NO" per TrackFlowStack.FLOW value, so a FLOW enum of n
        // values gives an array of n "NO" strings.
        JSONArray isSendAllStack = new JSONArray();
        for (int i = 0; i < TrackFlowStack.FLOW.values().length; i++) {
            isSendAllStack.put("NO");
        }

        String isSendAllStackString = settings.getString(TRACK_FLOW_STACK_MODEL_IS_SEND_ALL_STACK, "");

        if (isSendAllStackString.equals("")) {
            model.setIsSendAllStack(isSendAllStack);
        } else {
            // A stored array is taken as is, so its length follows what was last saved, not the
            // current number of FLOW values.
            model.setIsSendAllStack(new JSONArray(isSendAllStackString));
        }

        return model;
    }

    // 儲存 Firebase 內容
    public Boolean saveTrackFlowStack(TrackFlowStackModel model) {

        // Each model field must be non-null because toString is called on it; commit writes
        // synchronously and returns whether the write succeeded.
        settings = context.getSharedPreferences(TRACK_FLOW_STACK_MODEL, Context.MODE_PRIVATE);
        return settings
                .edit()
                .putString(TRACK_FLOW_STACK_MODEL_IS_SEND_ALL_STACK, model.getIsSendAllStack().toString())
                .putString(TRACK_FLOW_STACK_MODEL_ALL_STACK, model.getAllStack().toString())
                .putString(TRACK_FLOW_STACK_MODEL_CACHE_REGEX, model.getCacheRegex().toString())
                .commit();

    }

    // 清除Firebase快取
    public Boolean cleanCache() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;

            // With nothing stored, readTrackFlowStack fills VERSION with the current versionName,
            // so the two values match, false is returned and nothing is written. An invalid stored
            // JSON string throws JSONException, which also yields false.
            String prevVersion = ((!readTrackFlowStack().getCacheRegex().isNull("VERSION")) ?
                    readTrackFlowStack().getCacheRegex().getString("VERSION") : "");

            if (version.equals(prevVersion)) {
                return false;
            } else
            {
                // The emptied cache keeps the new VERSION, so it is cleared once per version.
                TrackFlowStackModel model = readTrackFlowStack();
                // Replaces the whole cache object, dropping every other key it held, while the
                // stack and send flags are saved unchanged.
                model.setCacheRegex(new JSONObject().put("VERSION", version));
                return saveTrackFlowStack(model);
            }

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (JSONException e) {
            return false;
        }
    }

    // 清除Firebase Log
    public Boolean cleanAllLog() {
        settings = context.getSharedPreferences(TRACK_FLOW_STACK_MODEL, Context.MODE_PRIVATE);

        JSONArray isSendAllStack = new JSONArray();
        for (int i = 0; i < TrackFlowStack.FLOW.values().length; i++) {
            isSendAllStack.put("NO");
        }
        // Stores an empty string for the stack, which readTrackFlowStack reads back as an empty
        // array because of its length check; the cache key is not touched.
        return settings
                .edit()
                .putString(TRACK_FLOW_STACK_MODEL_IS_SEND_ALL_STACK, isSendAllStack.toString())
                .putString(TRACK_FLOW_STACK_MODEL_ALL_STACK, "")
                .commit();
    }

}
