// Stand-in for the Facebook SDK's com.facebook.AccessToken: the Facebook SDK cannot be had or run
// here (see the project notes, "Stand-ins"). Written from this project's callers only.
// A token is made by the stand-in LoginButton at each sign-in and names the signed-in account
// (taken from the "facebook_stand_in" preferences, see LoginButton). It stays valid until the next
// sign-in or LoginManager.logOut(); GraphRequest answers only for the current one.
package com.facebook;

import java.util.Collection;

/**
 * The token of one sign-in, with the account it was made for.
 */
public class AccessToken {

    private static AccessToken current;

    private final String token;
    final Collection<String> permissions;
    final String userId;
    final String name;
    final String email;

    public AccessToken(String token, Collection<String> permissions, String userId, String name, String email) {
        this.token = token;
        this.permissions = permissions;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    /**
     * The token of the sign-in in effect, or null when signed out.
     */
    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
