// Stand-in for the Facebook SDK's com.facebook.FacebookCallback: the Facebook SDK cannot be had or
// run here (see the project notes, "Stand-ins"). Written from this project's callers only.
package com.facebook;

/**
 * Told how a sign-in ended: signed in, cancelled (no account set), or failed.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
