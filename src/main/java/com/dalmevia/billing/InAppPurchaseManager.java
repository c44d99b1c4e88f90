/*
 * Lazily creates one shared manager wrapping an InAppPurchaseAdapter built on the activity held in
 * DCPortableGameClient.s_activityref. Callers set the public productId and developerPayload
 * fields, then call requestPurchase, which posts a runnable that reads those fields only when it
 * runs.
 */
package com.dalmevia.billing;

import android.os.Handler;

import com.velvovan.DCPortableGameClient.DCPortableGameClient;

public class InAppPurchaseManager {
	
	private static InAppPurchaseManager inAppPurchaseManager = null;
	
	private InAppPurchaseAdapter inAppPurchaseAdapter = null;
	
	private Runnable purchaseRequest = new Runnable() {
        public void run() {
            inAppPurchaseAdapter.requestPurchase(productId, developerPayload);
        }
    };
	
	public Handler handler;
	public String productId;
	public String developerPayload;
	
	public InAppPurchaseManager() {
		inAppPurchaseAdapter = new InAppPurchaseAdapter(DCPortableGameClient.s_activityref.get());
        // The no-argument Handler binds to the looper of the thread running this constructor, so
        // the posted purchase requests run on that thread.
        handler = new Handler();
	}
	
	public static InAppPurchaseManager sharedManager() {
		if (inAppPurchaseManager==null) {
			inAppPurchaseManager = new InAppPurchaseManager();
		}
		
		return inAppPurchaseManager;
	}
	
	public void requestPurchase() {
		handler.post(purchaseRequest);
	}
	
	public boolean isBuyingPackage(){
		return this.inAppPurchaseAdapter.isBuyingPackage();
	}
}
