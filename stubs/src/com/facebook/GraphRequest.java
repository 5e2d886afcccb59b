// Stand-in for the Facebook SDK's com.facebook.GraphRequest: the Facebook SDK cannot be had or run
// here (see the project notes, "Stand-ins"). Written from this project's callers only.
// The /me request answers from the account the token was made for (see AccessToken and
// LoginButton), with the fields asked for in the "fields" parameter ("id", "name", "email"; the
// e-mail only when it was granted at sign-in and is not empty). No network is used.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for the signed-in user's own profile.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers later on the main thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
                    callback.onCompleted(null, new GraphResponse(null, "the access token is not the current sign-in"));
                    return;
                }
                JSONObject me = new JSONObject();
                String fields = parameters.getString("fields", "id,name");
                try {
                    for (String field : fields.split(",")) {
                        field = field.trim();
                        if (field.equals("id")) {
                            me.put("id", accessToken.userId);
                        } else if (field.equals("name")) {
                            me.put("name", accessToken.name);
                        } else if (field.equals("email") && accessToken.permissions.contains("email")
                                && accessToken.email != null && !accessToken.email.isEmpty()) {
                            me.put("email", accessToken.email);
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                callback.onCompleted(me, new GraphResponse(me, null));
            }
        });
    }
}
