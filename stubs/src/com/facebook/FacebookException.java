// Stand-in for the Facebook SDK's com.facebook.FacebookException: the Facebook SDK cannot be had
// or run here (see the project notes, "Stand-ins"). Written from this project's callers only.
package com.facebook;

/**
 * A failed Facebook call.
 */
public class FacebookException extends RuntimeException {
}
