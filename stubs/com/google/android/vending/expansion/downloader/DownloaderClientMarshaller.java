// Replaces DownloaderClientMarshaller of Google's APK expansion downloader library (not served by any registry).
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * The client's side of the download service: starts the service, and makes the stub through which a client
 * connects to it and hears its state and progress.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    /** The service was started and asks the licensing server for the files' addresses first. */
    private static final int LVL_CHECK_REQUIRED = 1;

    /** Service to client: the new state is in arg1. */
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    /** Service to client: the progress is in the data Bundle under the PARAM_ keys. */
    static final int MSG_ONDOWNLOADPROGRESS = 11;
    static final String PARAM_OVERALL_TOTAL = "overallTotal";
    static final String PARAM_OVERALL_PROGRESS = "overallProgress";
    static final String PARAM_TIME_REMAINING = "timeRemaining";
    static final String PARAM_CURRENT_SPEED = "currentSpeed";

    /**
     * Starts the download service; throws NameNotFoundException when the manifest doesn't declare it.
     * The files' addresses come only from the licensing server, so the answer is that a licence check comes first.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClass), 0);
        context.startService(new Intent(context, serviceClass));
        // Always this answer, even when the files are already delivered; the library answers
        // NO_DOWNLOAD_REQUIRED then.
        return LVL_CHECK_REQUIRED;
    }

    /** A stub that connects the client to that service and hands it the service's messages. */
    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        return new Stub(client, downloaderService);
    }

    private static class Stub implements IStub {
        private final IDownloaderClient mClient;
        private final Class<?> mServiceClass;
        private boolean mBound;

        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The client hears the service only while connected.
                if (!mBound) {
                    return;
                }
                switch (msg.what) {
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        mClient.onDownloadStateChanged(msg.arg1);
                        break;
                    case MSG_ONDOWNLOADPROGRESS:
                        Bundle data = msg.getData();
                        mClient.onDownloadProgress(new DownloadProgressInfo(data.getLong(PARAM_OVERALL_TOTAL),
                                data.getLong(PARAM_OVERALL_PROGRESS), data.getLong(PARAM_TIME_REMAINING),
                                data.getFloat(PARAM_CURRENT_SPEED)));
                        break;
                }
            }
        });

        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mClient.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Stub(IDownloaderClient client, Class<?> serviceClass) {
            mClient = client;
            mServiceClass = serviceClass;
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }

        @Override
        public void connect(Context c) {
            if (!mBound) {
                mBound = c.bindService(new Intent(c, mServiceClass), mConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void disconnect(Context c) {
            if (mBound) {
                c.unbindService(mConnection);
                mBound = false;
            }
        }
    }
}
