// Stand-in for the Muneris SDK's ApiListener.
package muneris.android.core.api;

import java.util.List;

import muneris.android.core.exception.MunerisException;

/**
 * Told how a Muneris API call ended.
 */
public interface ApiListener {
    void apiSuccess(Api api);

    void apiFailed(Api api, List<MunerisException> errors);
}
