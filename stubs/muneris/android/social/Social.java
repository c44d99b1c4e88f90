// Stand-in for the Muneris SDK's Social (Facebook sign-in); no Facebook server is here, so the
// player is signed in at once with a local session.
package muneris.android.social;

import android.app.Activity;

import com.facebook.android.Facebook;

import java.util.UUID;

import muneris.android.core.Muneris;
import muneris.android.facebook.FacebookListener;

import org.json.JSONObject;

/**
 * Facebook sign-in and sign-out through Muneris.
 */
public class Social {
    private static Facebook sSession = null;

    /**
     * Signs in with a session holding the bundle configuration's Facebook app id and a new access
     * token; before Muneris is ready the listener hears an error.
     */
    public static void fbAccess(Activity activity, FacebookListener listener) {
        if (!Muneris.isReady()) {
            listener.onFbError(null);
            return;
        }
        JSONObject facebook = Muneris.INSTANCE.getBundleConfiguration().optJSONObject("facebook");
        sSession = new Facebook(facebook == null ? null : facebook.optString("appId", null));
        sSession.setAccessToken(UUID.randomUUID().toString().replace("-", ""));
        listener.onFbReady(sSession);
    }

    /** Ends the session (null when there is none). */
    public static void fbLogout(Activity activity, FacebookListener listener) {
        Facebook session = sSession;
        sSession = null;
        if (session != null) {
            session.setAccessToken(null);
        }
        listener.onFbLogout(session);
    }
}
