// Replaces IStub of Google's APK expansion downloader library (not served by any registry).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * A client's end of the connection to the download service (made by {@link DownloaderClientMarshaller#CreateStub}).
 */
public interface IStub {
    /** The Messenger that hands the service's messages to the client. */
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
