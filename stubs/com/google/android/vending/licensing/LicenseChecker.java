// Stands in for Google Play licensing (the License Verification Library and the licensing server it asks
// through the Play Store app), which alone gives the download addresses of an app's expansion files.
// That server is not here: every check is refused.
package com.google.android.vending.licensing;

/**
 * Asks the licensing server whether this app may download its expansion files; the answer is always no.
 */
public class LicenseChecker {
    /** Hears the licensing server's answer. */
    public interface Callback {
        /** The app is not licensed, so no download addresses are given. */
        void dontAllow();
    }

    public void checkAccess(Callback callback) {
        // Answered at once; the library answers later.
        callback.dontAllow();
    }
}
