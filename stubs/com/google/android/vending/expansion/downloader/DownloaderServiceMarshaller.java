// Replaces DownloaderServiceMarshaller of Google's APK expansion downloader library (not served by any registry).
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * The client's proxy for the download service: sends each request to the service's Messenger as a Message.
 */
public class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    /** The flags are in arg1. */
    static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    /** The client's Messenger is in replyTo. */
    static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    public static IDownloaderService CreateProxy(Messenger msg) {
        return new Proxy(msg);
    }

    private static class Proxy implements IDownloaderService {
        private final Messenger mMessenger;

        Proxy(Messenger messenger) {
            mMessenger = messenger;
        }

        private void send(int what, int arg1, Messenger replyTo) {
            Message msg = Message.obtain(null, what, arg1, 0);
            msg.replyTo = replyTo;
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                Log.w("DownloaderServiceMarshaller", "download service gone", e);
            }
        }

        @Override
        public void requestPauseDownload() {
            send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
        }

        @Override
        public void requestContinueDownload() {
            send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
        }

        @Override
        public void setDownloadFlags(int flags) {
            send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
        }

        @Override
        public void onClientUpdated(Messenger clientMessenger) {
            send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
        }
    }
}
