// Stand-in for the Facebook SDK's com.facebook.GraphResponse: the Facebook SDK cannot be had or run
// here (see the project notes, "Stand-ins"). Written from this project's callers only.
package com.facebook;

import org.json.JSONObject;

/**
 * The answer to a GraphRequest: the object asked for, or an error when the token is not the
 * current sign-in.
 */
public class GraphResponse {

    private final JSONObject object;
    private final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: object: " + object + ", error: " + error + "}";
    }
}
