// Stand-in for the Muneris SDK's in-app purchase service; no store is here, so nothing is ever paid.
package muneris.android.iap;

import android.util.Log;

/**
 * Muneris in-app purchases.
 */
public class Iap {
    /** Answers unpaid: the purchase is cancelled. */
    public static void requestPurchase(String sku, PurchaseCallback callback) {
        Log.i("Muneris", "requestPurchase " + sku);
        callback.onPurchaseCancel(sku);
    }
}
