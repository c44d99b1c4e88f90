// Stand-in for the Facebook Android SDK's Facebook session class; no Graph API or dialog server is here.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

/**
 * A Facebook session: an app id and, while signed in, an access token.
 */
public class Facebook {
    private final String mAppId;
    private String mAccessToken;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    /**
     * Only checks that a token is set; the SDK's check also rejects an expired token.
     */
    public boolean isSessionValid() {
        return mAccessToken != null;
    }

    /** Always fails: no Graph API server is reachable here. */
    public String request(String graphPath, Bundle params, String httpMethod) throws IOException {
        throw new IOException("No Graph API server: " + httpMethod + " " + graphPath);
    }

    /** Shows nothing; the listener hears the dialog was cancelled. */
    public void dialog(Context context, String action, Bundle params, DialogListener listener) {
        Log.i("Facebook", "dialog " + action + " " + params);
        listener.onCancel();
    }

    public void dialog(Context context, String action, DialogListener listener) {
        dialog(context, action, new Bundle(), listener);
    }

    /**
     * Told how a dialog ended.
     */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
