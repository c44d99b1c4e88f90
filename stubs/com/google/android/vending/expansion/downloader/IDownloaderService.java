// Replaces IDownloaderService of Google's APK expansion downloader library (not served by any registry).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The requests a client makes of the download service (sent as Messages by
 * {@link DownloaderServiceMarshaller#CreateProxy}).
 */
public interface IDownloaderService {
    /** Download flag: downloading over a cellular network is allowed. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Tells the service where to send state and progress messages. */
    void onClientUpdated(Messenger clientMessenger);
}
