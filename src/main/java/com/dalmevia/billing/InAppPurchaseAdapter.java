package com.dalmevia.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.velvovan.DCPortableGameClient.InAppPurchaseBridge;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The InAppPurchaseAdapter acts as an intermediate class between the game
 * and the Android In-App Billing Service.
 * Usage: - Create an Instance of the Adapter and Initialize it upon the game's launch.
 * - Disconnect from the service upon the game's exit or destruction
 * - Request a Purchase
 */
public class InAppPurchaseAdapter implements InAppObserver {
	/**
	 * Parameter types of Activity.startIntentSender(IntentSender, Intent, int, int, int), looked
	 * up by reflection so the class still loads where that method is absent.
	 */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
		IntentSender.class, Intent.class, int.class, int.class, int.class };
	private boolean mIsMarketBillingSupported;
	private Activity mActivity;
	private Method mStartIntentSender;
	/**
	 * Reused for every reflective call; it is only filled and read on the UI thread in
	 * onStartBuyPage.
	 */
	private Object[] mStartIntentSenderArgs = new Object[5];
	private static final String LOG_TAG = "InAppPurchaseAdapter";
	private InAppPurchaseService mService;
	private ServiceConnection mConnection;
	/**
	 * Set when a purchase is sent; cleared by the 2-second timer or by any purchase state change,
	 * whichever comes first.
	 */
	private volatile boolean mRequestPending=false;

	public InAppPurchaseAdapter(Activity act) {
		mActivity = act;
		mIsMarketBillingSupported = true;
		// The callbacks run on the main thread; until onServiceConnected runs, mService stays null
		// and requestPurchase keeps retrying.
		mConnection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                mService = ((InAppPurchaseService.LocalBinder)service).getService();
                mService.setObserver(InAppPurchaseAdapter.this);

                Toast.makeText(mActivity.getApplicationContext(),"Connecting to Market Billing Service",Toast.LENGTH_SHORT).show();
            }
            public void onServiceDisconnected(ComponentName className)
            {
                mService = null;

                Toast.makeText(mActivity.getApplicationContext(),"Disconnected from Market Billing Service",Toast.LENGTH_SHORT).show();
            }
        };
    	try {
			// getMethod finds only public methods; on failure mStartIntentSender stays null and
			// onStartBuyPage falls back to PendingIntent.send.
			mStartIntentSender = act.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
		} catch (SecurityException e) {
			// Ignore
			mStartIntentSender = null;
		} catch (NoSuchMethodException e) {
			// Ignore
			mStartIntentSender = null;
		}
    	// mService is always null here, since binding is asynchronous and has not happened yet, so
    	// the bind always starts.
    	if(mService == null) {
        	bindInAppPurchaseService();
        }
	}
	
	/**
	 * Three outcomes: refused with a toast while a request is pending, retried after 1 second
	 * while the service is unbound, otherwise sent.
	 */
	public void requestPurchase(final String productId, final String developerPayload){
    	Log.i(LOG_TAG,"Purchasing order "+productId+" ["+developerPayload+"]");
    	if(mRequestPending){
    		Toast.makeText(mActivity.getApplicationContext(),"Please wait until the current transaction is complete",Toast.LENGTH_SHORT).show();
    	}else if(mService == null){
    		// Each retry calls bindService again and schedules another retry, repeating every
    		// second with no limit until the service connects.
    		bindInAppPurchaseService();
	    	final Timer retryTimer = new Timer();
	    	retryTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// One run each, so the timer's thread ends here.
					retryTimer.cancel();
					// The timer thread is not the UI thread, so the retry is posted back to keep
					// requestPurchase on one thread.
					mActivity.runOnUiThread(new Runnable(){
	        			@Override
	        			public void run() {
	        				requestPurchase(productId,developerPayload);
	        			}
	        		});
				}
	    	}, 1000);
    	}else{
    		mRequestPending = true;
	    	// Stops a pending flag from blocking purchases forever if no state change ever
	    	// arrives; after 2000 ms a new purchase is accepted even if the first is still open.
	    	final Timer resetTimer = new Timer();
	    	resetTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					resetTimer.cancel();
					mRequestPending = false;
				}
	    	}, 2000);
        	mService.requestPurchase(productId, developerPayload);
        }
	}

	public void disconnect() {
		unbindInAppPurchaseService();
	}
   
    private void bindInAppPurchaseService(){
    	// Binding goes through the application context so the binding is not tied to the
    	// activity's lifetime.
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean ret = mActivity.getApplicationContext().bindService
	    		(new Intent(mActivity.getApplicationContext(),InAppPurchaseService.class),
	    				mConnection,
	    				Context.BIND_AUTO_CREATE);
	        	if(!ret){
	        		Toast.makeText(mActivity.getApplicationContext(),"Service connection failed.",Toast.LENGTH_SHORT).show();
	        	}
			}
    	});
    }

	private void unbindInAppPurchaseService() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skipped when never connected; the IllegalArgumentException covers the case where
				// the binding was already released.
				if(mService != null){
		    		try {
		    			mService.unbind();
		    			// Unbinds through the application context, which made the binding.
		    			mActivity.getApplicationContext().unbindService(mConnection);
		    		}catch(IllegalArgumentException e){
		    			Log.w(LOG_TAG,"Service already disconnected");
		    		}
		    	}
			}
		});
	}

    /**
     * Called to indicate whether in-app billing is supported.
     * @param supported is true if in-app billing is supported
     */
    @Override
    public void onMarketBillingSupported(boolean supported){
    	Log.i(LOG_TAG,"onMarketBillingSupported "+supported);
    	mIsMarketBillingSupported = supported;
    }

    /**
     * Launches the Market buy page, through startIntentSender() when the
     * activity has it, otherwise by sending the PendingIntent.
     * @param pendingIntent The PendingIntent returned by the purchase request
     * @param purchaseIntent The Intent carrying the request id
     */
	@Override
	public void onStartBuyPage(PendingIntent pendingIntent, Intent purchaseIntent) {
		Log.i(LOG_TAG, "onStartBuyPage");
		// The service calls this from its request thread; starting the buy page must happen on the
		// UI thread.
		mActivity.runOnUiThread(new Runnable(){
			public void run(){
		    	if(mStartIntentSender != null){
		    		try {
						mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
						mStartIntentSenderArgs[1] = purchaseIntent;
						// The three zeros are flagsMask, flagsValues and extraFlags for
						// startIntentSender.
						mStartIntentSenderArgs[2] = Integer.valueOf(0);
						mStartIntentSenderArgs[3] = Integer.valueOf(0);
						mStartIntentSenderArgs[4] = Integer.valueOf(0);
						mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error starting activity", e);
					}
		    	}else{
		    		try {
						// The 0 is the result code passed to the PendingIntent; purchaseIntent
						// supplies the REQUEST_ID extra.
						pendingIntent.send(mActivity, 0, purchaseIntent);
					} catch (PendingIntent.CanceledException e) {
						Log.e(LOG_TAG, "Error starting activity", e);
					}
		    	}		
			}
		});
	}

    /**
     * This is called when a purchase is completed, was canceled or is refunded.
     * @param productId The id of the purchased product (e.g. "com.velvovan...")
     * @param purchaseState The purchase or refund state of the product
     * @param developerPayload developer provided "extra" data. This will be
     *            the same value the developer passed in when initiating the
     *            purchase request.
     */
	@Override
	public void onPurchaseStateChange(PURCHASE_STATE purchaseState,
			String productId, String developerPayload) {
		Log.i(LOG_TAG,"onPurchaseStateChange");
		// Any state clears the pending flag so a new purchase can be requested at once, and each
		// is reported to the game bridge.
		switch(purchaseState){
			case PURCHASED:
				Log.i(LOG_TAG,"Purchased order "+productId+" ["+developerPayload+"]");
				mRequestPending = false;
				InAppPurchaseBridge.itemPurchased(productId);
				break;
			case REFUNDED:
				Log.i(LOG_TAG,"Refunded order "+productId+" ["+developerPayload+"]");
				mRequestPending = false;
				InAppPurchaseBridge.itemRefunded(productId);
				break;
			case CANCELED:
				Log.i(LOG_TAG,"Canceled order "+productId+" ["+developerPayload+"]");
				mRequestPending = false;
				InAppPurchaseBridge.itemCanceled(productId);
				break;
		}
		// Unbinds after every state change, so the next purchase binds the service again.
		unbindInAppPurchaseService();
	}

    /**
     * Called with a response code received from Market; it is only logged.
     */
	@Override
	public void onResponseCode(final int responseCode) {
		Log.i(LOG_TAG,"Market Response Code Received:"+responseCode);
	}
	
	/**
	 * True from the moment a purchase is sent until a state change or the 2-second reset.
	 */
	public boolean isBuyingPackage(){
		return mRequestPending;
	}
}
