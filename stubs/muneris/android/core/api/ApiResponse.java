// Stand-in for the Muneris SDK's ApiResponse.
package muneris.android.core.api;

import muneris.android.core.exception.MunerisException;

/**
 * The answer to a Muneris API call: a payload or an error.
 */
public class ApiResponse {
    private final String mPayload;
    private final MunerisException mError;

    ApiResponse(String payload, MunerisException error) {
        mPayload = payload;
        mError = error;
    }

    public String getPayload() {
        return mPayload;
    }

    public MunerisException getError() {
        return mError;
    }
}
