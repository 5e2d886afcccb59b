/*
 * Holds in memory the three JSON values that FirebaseNoteFunction stores as strings: per-flow send
 * flags, the stack array and a cache object.
 */
package ez.ezprice2.firebase.sharedpreferences.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackFlowStackModel {
    public TrackFlowStackModel(JSONArray isSendAllStack, JSONArray allStack, JSONObject cacheRegex) {
        this.isSendAllStack = isSendAllStack;
        this.allStack = allStack;
        this.cacheRegex = cacheRegex;
    }

    /**
     * Getters return the live objects, so a put on getCacheRegex() changes the model in place, as
     * readTrackFlowStack does when adding VERSION.
     */
    public JSONArray isSendAllStack;
    public JSONArray allStack;
    public JSONObject cacheRegex;

    public JSONArray getIsSendAllStack() {
        return isSendAllStack;
    }

    public void setIsSendAllStack(JSONArray isSendAllStack) {
        this.isSendAllStack = isSendAllStack;
    }

    public JSONArray getAllStack() {
        return allStack;
    }

    public void setAllStack(JSONArray allStack) {
        this.allStack = allStack;
    }

    public JSONObject getCacheRegex() {
        return cacheRegex;
    }

    public void setCacheRegex(JSONObject cacheRegex) {
        this.cacheRegex = cacheRegex;
    }
}
