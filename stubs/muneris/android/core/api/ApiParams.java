// Stand-in for the Muneris SDK's ApiParams.
package muneris.android.core.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Named parameters of a Muneris API call.
 */
public class ApiParams {
    private final Map<String, String> mParams = new HashMap<String, String>();

    public void addParams(String name, String value) {
        mParams.put(name, value);
    }

    @Override
    public String toString() {
        return mParams.toString();
    }
}
