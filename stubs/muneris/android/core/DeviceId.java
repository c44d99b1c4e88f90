// Stand-in for the Muneris SDK's device id.
package muneris.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Ids of this device, kept in the app's SharedPreferences.
 */
public class DeviceId {
    private final String mInstallId;

    DeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("muneris", Context.MODE_PRIVATE);
        String id = prefs.getString("installId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installId", id).commit();
        }
        mInstallId = id;
    }

    /** An id made once per install. */
    public String getInstallId() {
        return mInstallId;
    }
}
