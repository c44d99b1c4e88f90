// Replaces the download service base class of Google's APK expansion downloader library (not served by any
// registry). The files' addresses come only from Google Play's licensing server, whose stand-in always refuses,
// so this service never downloads: it reports STATE_FAILED_UNLICENSED.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.licensing.LicenseChecker;

/**
 * The base of an app's expansion download service: answers the requests of {@link DownloaderServiceMarshaller}
 * and reports its state to the connected client. The app declares its subclass in the manifest.
 */
public abstract class DownloaderService extends Service {
    private static final String PREFS = "com.google.android.vending.expansion.downloader";
    private static final String PREF_FLAGS = "flags";

    private final LicenseChecker mLicenseChecker = new LicenseChecker();
    private final LicenseChecker.Callback mLicenseCallback = new LicenseChecker.Callback() {
        @Override
        public void dontAllow() {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    };
    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    mLicenseChecker.checkAccess(mLicenseCallback);
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(PREF_FLAGS, msg.arg1).apply();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClient = msg.replyTo;
                    sendState();
                    break;
            }
        }
    });

    /** A download starts by asking the licensing server for the files' addresses. */
    @Override
    public void onCreate() {
        super.onCreate();
        mLicenseChecker.checkAccess(mLicenseCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void setState(int state) {
        mState = state;
        sendState();
    }

    private void sendState() {
        if (mClient != null) {
            try {
                // Only the state is ever sent; the library's service also sends progress messages
                // while downloading.
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
            } catch (RemoteException e) {
                mClient = null;
            }
        }
    }
}
