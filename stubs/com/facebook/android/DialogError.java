// Stand-in for the Facebook Android SDK's DialogError.
package com.facebook.android;

/**
 * A dialog that failed to load.
 */
public class DialogError extends Throwable {
    public DialogError(String message) {
        super(message);
    }
}
