package com.dalmevia.billing;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Receives the billing events reported by InAppPurchaseService.
 */
public interface InAppObserver {
	 /**
     * This is called when a purchase is completed, was canceled or is refunded.
	 * @param productId The id of the purchased product (e.g. "com.velvovan...")
	 * @param developerPayload developer provided "extra" data. This will be
	 *            the same value the developer passed in when initiating the
	 *            purchase request.
	 */
    void onPurchaseStateChange(PURCHASE_STATE purchaseState, String productId, String developerPayload);
    
    /**
     * Called with a response code received from Market.
     */
    void onResponseCode(final int responseCode);


    /**
     * Launches the Market buy page.
	 * @param pendingIntent The PendingIntent returned by the purchase request
	 * @param purchaseIntent The Intent carrying the request id
	 */
    void onStartBuyPage(PendingIntent pendingIntent, Intent purchaseIntent);

	/**
	 * Called to indicate whether in-app billing is supported.
	 * @param supported is true if in-app billing is supported
	 */
    void onMarketBillingSupported(boolean supported);
    
}
