// Replacement for the OpenUDID library's OpenUDID_manager (open device id kept in SharedPreferences).
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

/**
 * Gives the device an OpenUDID: read from SharedPreferences, or made once from ANDROID_ID (random
 * 64-bit hex when there is none) and kept there.
 */
public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String sOpenUDID = null;

    /**
     * Completes before returning; the OpenUDID library's sync finishes in the background.
     */
    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.length() == 0) {
                id = Long.toHexString(new SecureRandom().nextLong());
            }
            prefs.edit().putString(PREF_KEY, id).commit();
        }
        sOpenUDID = id;
    }

    /** The id, or null before {@link #sync}. */
    public static String getOpenUDID() {
        return sOpenUDID;
    }
}
