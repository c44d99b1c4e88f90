// Stand-in for the Muneris SDK's ApiManager.
package muneris.android.core.api;

/**
 * Makes Muneris API calls.
 */
public class ApiManager {
    public Api Api() {
        return new Api();
    }
}
