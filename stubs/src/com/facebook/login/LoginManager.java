// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: the Facebook SDK cannot be had
// or run here (see the project notes, "Stand-ins"). Written from this project's callers only.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Ends the stand-in sign-in.
 */
public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Forgets the sign-in: its token no longer answers GraphRequests.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
