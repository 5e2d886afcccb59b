// Stand-in for the Facebook SDK's com.facebook.login.LoginResult: the Facebook SDK cannot be had
// or run here (see the project notes, "Stand-ins"). Written from this project's callers only.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * A finished sign-in.
 */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
