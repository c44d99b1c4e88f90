// Stand-in for the Facebook Android SDK's FacebookError.
package com.facebook.android;

/**
 * An error answered by Facebook.
 */
public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
