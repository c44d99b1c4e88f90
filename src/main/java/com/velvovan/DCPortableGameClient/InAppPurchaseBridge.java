/*
 * Lets native code start an in-app purchase and forwards purchase results back to native code. A
 * purchase request places the product id and payload on the shared manager before asking it to
 * buy.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;

import com.dalmevia.billing.InAppPurchaseAdapter;
import com.dalmevia.billing.InAppPurchaseManager;

import java.lang.ref.WeakReference;

public class InAppPurchaseBridge
{
	private static WeakReference<Activity> sTargetActivity = null;
	private static InAppPurchaseAdapter inAppPurchaseAdapter = null;
	
	public static void setTargetActivity(Activity targetActivity)
	{
		sTargetActivity = new WeakReference<Activity> (targetActivity);
	}
	
	public static void purchaseItem(String productId, String developerPayload)
	{
		System.out.println("productID:" + productId + " developerPayload:" + developerPayload);
		// The manager reads productId and developerPayload when requestPurchase runs, so both must
		// be set before that call.
		InAppPurchaseManager.sharedManager().productId = productId;
		InAppPurchaseManager.sharedManager().developerPayload = developerPayload;
		InAppPurchaseManager.sharedManager().requestPurchase();
	}
	
	public static boolean isBuyingPackage()
	{
		return InAppPurchaseManager.sharedManager().isBuyingPackage();
	}
	
	public static String getPackageName()
	{
		
		// Lower-cases the package name of the activity held in DCPortableGameClient.s_activityref.
		return DCPortableGameClient.s_activityref.get().getPackageName().toLowerCase();
		
	}
	
	/**
	 * Forwards the purchase result to native code; itemCanceled does the same for cancelled
	 * purchases.
	 */
	public static void itemPurchased(String productId)
	{
		itemPurchasedJNI(productId);
	}
	
	public static void itemCanceled(String productId)
	{
		itemCanceledJNI(productId);
	}
	
	private native static void itemPurchasedJNI(String productId);
	private native static void itemCanceledJNI(String productId);
	public static void itemRefunded(String productId)
	{
	
	}
}
