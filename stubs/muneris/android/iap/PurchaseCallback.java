// Stand-in for the Muneris SDK's PurchaseCallback.
package muneris.android.iap;

import muneris.android.core.exception.MunerisException;

/**
 * Told how a purchase ended.
 */
public interface PurchaseCallback {
    void onPurchaseComplete(String productId);

    void onPurchaseFail(String productId, MunerisException e);

    void onPurchaseCancel(String productId);
}
