// Stand-in for the Muneris SDK's Api call; no Muneris server is here, so every call fails.
package muneris.android.core.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import muneris.android.core.exception.MunerisException;

/**
 * One Muneris API call, built with the with* methods and sent by {@link #run}.
 */
public class Api {
    private String mMethod;
    private ApiParams mParams;
    private List<ApiListener> mListeners = new ArrayList<ApiListener>();
    private ApiRequest mRequest;
    private ApiResponse mResponse;

    public Api withMethod(String method) {
        mMethod = method;
        return this;
    }

    public Api withParams(ApiParams params) {
        mParams = params;
        return this;
    }

    public Api withListeners(ApiListener... listeners) {
        mListeners.addAll(Arrays.asList(listeners));
        return this;
    }

    /** Answers every listener at once with apiFailed: no Muneris server is reachable. */
    public void run() {
        Log.i("Muneris", "api " + mMethod + " " + mParams);
        MunerisException error = new MunerisException("No Muneris server for api " + mMethod);
        mRequest = new ApiRequest(mMethod);
        mResponse = new ApiResponse(null, error);
        List<MunerisException> errors = new ArrayList<MunerisException>();
        errors.add(error);
        for (ApiListener listener : mListeners) {
            listener.apiFailed(this, errors);
        }
    }

    public ApiRequest getApiRequest() {
        return mRequest;
    }

    public ApiResponse getApiResponse() {
        return mResponse;
    }
}
