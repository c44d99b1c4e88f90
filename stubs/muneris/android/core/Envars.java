// Stand-in for the Muneris SDK's envars holder.
package muneris.android.core;

import org.json.JSONObject;

/**
 * The environment variables of the bundle configuration.
 */
public class Envars {
    private final JSONObject mEnvars;

    Envars(JSONObject envars) {
        mEnvars = envars;
    }

    /** The bundle configuration's {@code envars} object, or null when it has none. */
    public JSONObject getEnvars() {
        return mEnvars;
    }
}
