// Stand-in for the Muneris SDK's ApiRequest.
package muneris.android.core.api;

/**
 * The request of a Muneris API call.
 */
public class ApiRequest {
    private final String mMethod;

    ApiRequest(String method) {
        mMethod = method;
    }

    public String getMethod() {
        return mMethod;
    }
}
