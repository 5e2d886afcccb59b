// Stand-in for the Facebook SDK's com.facebook.login.widget.LoginButton: the Facebook SDK cannot
// be had or run here (see the project notes, "Stand-ins"). Written from this project's callers
// only.
//
// A tap signs in the account that the SharedPreferences file "facebook_stand_in" names:
//   id    - the Facebook user id (no account is set while this is missing or empty)
//   name  - the display name
//   email - the e-mail address; may be empty or missing (the /me answer then has no "email")
// With an account set, the tap makes a new AccessToken for it, makes it the current sign-in and
// calls the registered callback's onSuccess; with none set it calls onCancel. A test sets the
// account with context.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE).edit()
// .putString("id", ...).putString("name", ...).putString("email", ...).commit(); a person can do
// the same with a preferences file of that name in the app's data.
package com.facebook.login.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A button that signs in with Facebook.
 */
public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<String>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = new ArrayList<String>(Arrays.asList(permissions));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (callback == null) {
            return handled;
        }
        SharedPreferences account = getContext().getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE);
        String id = account.getString("id", "");
        if (id.isEmpty()) {
            callback.onCancel();
        } else {
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), readPermissions, id,
                    account.getString("name", ""), account.getString("email", ""));
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
