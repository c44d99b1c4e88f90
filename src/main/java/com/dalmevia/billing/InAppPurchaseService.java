package com.dalmevia.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Binds to the Market billing service itself while InAppPurchaseAdapter binds to it through
 * LocalBinder; the queue and request state are static so they are shared by all instances of the
 * service.
 */
public class InAppPurchaseService extends Service implements ServiceConnection{
    private static final String LOG_TAG = "InAppPurchaseService";
    private static final boolean DEBUG = true;
    
    private final IBinder mBinder = new LocalBinder();
    
    private static InAppObserver mObserver;
    
    private static MARKET_SUPPORT_STATUS marketSupportStatus;

    /**
     * Order ids already reported as PURCHASED, so a redelivered notification is not reported to
     * the observer twice; kept only in memory for the life of the process.
     */
    private static HashMap<String, String> orderList = new HashMap<String, String>();

    
    /**
     * Counts delayed retries of a stuck queue; reset to 0 when the queue empties.
     */
    private static int retryCount = 0;
    public class LocalBinder extends Binder
    {
	    InAppPurchaseService getService() {
	        return InAppPurchaseService.this;
	    }
	}
	
	/**
     * The Android Market Billing service.
     */
    private static IMarketBillingService sService;

    /**
     * The application context, used to bind to the Market service and
     * to show Toast messages.
     */
    private static Context sContext;
    
    /**
     * This is the notification Id we use for in-app purchase
     * notifications. It's a fixed value since we treat each in-app notification
     * for the application as an update to the previous one.
     */
    private static final int INAPP_NOTIFICATION = 1;

    /**
     * The requests which have not been sent to the Market service yet.
     */
    private static LinkedList<QueuedRequest> sRequestQueue = new LinkedList<QueuedRequest>();

    /**
     * The list of requests which have been sent to the Market
     * service, keyed by the request id it returned.
     */
    private static HashMap<Long, QueuedRequest> sSentRequests =
        new HashMap<Long, QueuedRequest>();
    
    /**
     * Set while the request queue is being processed, so that it is not
     * processed twice at once.
     */
    private static boolean sRequestQueueRunning = false;
    
    /**
     * A request object represents a single request that we wish to send to
     * Market. We abstract it in this way so that we can queue up requests and
     * do each one asynchronously.
     */
    private abstract class QueuedRequest
    {
        private long mRequestId;

        public boolean send() 
        {
        	// False leaves the request at the head of the queue, so later requests wait behind it.
        	boolean result = false;

        	if (attemptRequest()) {
        		result = true;
        	} else {
        		// The service is not bound to Market; start binding and leave
        		// the request in the queue so that it is tried again.
        		bindToMarketService();
        	}
        	return result;
        }

        protected boolean attemptRequest()
        {
        	boolean result = false;

        	if (sService != null) {
        		try {
        			mRequestId = run();
        			// Not all requests return a request Id/nonce. Only add to this
        			// list if a valid request Id was returned.
        			if (mRequestId >= 0) {
        				// Entries are only added; none is ever removed.
        				sSentRequests.put(mRequestId, this);
        			}
        			result = true; // return "true" - The request was successfully sent. Do not retry.
        		} catch (RemoteException e) {
        			Log.e(LOG_TAG, "Remote Exception: " + e);
        			// Dropping the stale binder makes the next send rebind instead of reusing a
        			// dead connection.
        			sService = null;
        			result = false; // return "false" - The connection to the service was lost. Try again when bound.
        		}
        	}
        	return result;
        }

        /**
         * This is called when we are about to send a request to Market. Run should
         * perform whatever operation it is trying to do and return the request Id.
         * @throws RemoteException
         */
        protected abstract long run() throws RemoteException;

        protected Bundle makeRequestBundle(String method) 
        {
        	Bundle request = new Bundle();
        	request.putString("BILLING_REQUEST", method);
        	// API_VERSION 1 is the only version these bundles are built for.
        	request.putInt("API_VERSION", 1); // currently supported API version
        	request.putString("PACKAGE_NAME", getPackageName());
        	return request;
        }
    }    
    /**
     * Wrapper class that checks if in-app purchase is supported.
     */
    private class CheckIsBillingSupported extends QueuedRequest
    {
        @Override
        public long run() throws RemoteException {
        	Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
        	// Only writes marketSupportStatus; no observer is told.
        	Bundle response = sService.sendBillingRequest(request);
        	MARKET_RESPONSE_CODE responseCode = MARKET_RESPONSE_CODE.get(
        			response.getInt("RESPONSE_CODE"));
        	
        	Log.i(LOG_TAG,"Billing Supported Response:"+responseCode);
        	if(responseCode == MARKET_RESPONSE_CODE.RESULT_OK){
        		marketSupportStatus = MARKET_SUPPORT_STATUS.SUPPORTED;
        	}else{
        		marketSupportStatus = MARKET_SUPPORT_STATUS.NOT_SUPPORTED;
        	}
        	
        	// -1 means no request id, so this request is not kept in sSentRequests.
        	return -1;
        }
    }
    
    /**
     * Wrapper class that requests a purchase.
     */
    private class RequestPurchase extends QueuedRequest 
    {
        public final String mItemId;
        public final String mDevPayload;
        
        public RequestPurchase(String itemId, String devPayload) {
            mItemId = itemId;
            mDevPayload = devPayload;
        }
        
        @Override
        public long run() throws RemoteException {
        	long requestId = -1;
        	try{
	        	Bundle request = makeRequestBundle("REQUEST_PURCHASE");
	        	request.putString("ITEM_ID", mItemId);
	        	// The developer payload is optional and is returned
	        	// verbatim in the Market's response.
	        	if (mDevPayload != null) {
	        		request.putString("DEVELOPER_PAYLOAD", mDevPayload);
	        	}
	        	Bundle response = sService.sendBillingRequest(request);
	        	// A null PendingIntent is only logged; it is still handed to the observer, and
	        	// onStartBuyPage then fails on it.
	        	PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
	    		if (pendingIntent == null) {
	    			if (DEBUG) {
	    				Log.e(LOG_TAG, "Purchase Request failed");
	    			}
	    		}
	        	// The observer launches the buy page from the PendingIntent.
	        	if(mObserver != null){
	        		Intent purchaseIntent = new Intent();
	        		purchaseIntent.putExtra("REQUEST_ID", response.getLong("REQUEST_ID"));
	        		synchronized(InAppObserver.class){
	        			mObserver.onStartBuyPage(pendingIntent,purchaseIntent);
	        		}
	        	}
	    		
	        	requestId = response.getLong("REQUEST_ID",-1);
        	}catch(NullPointerException e){
        		Toast.makeText(sContext, "Market Service unavailable. Please run the Market App at least once before retrying.",Toast.LENGTH_SHORT).show();
        	}
        	return requestId;
        }
    }
    
    /**
	 * Wrapper class that asks Android Market for information about purchases
	 * made by the user.
	 */
	private class GetPurchaseInformation extends QueuedRequest 
	{
	    /**
	     * The notification IDs for which we need information about.
	     */
	    public final String[] mPurchaseIds;
	    
	    public GetPurchaseInformation(String[] notifyIds) 
	    {
	        mPurchaseIds = notifyIds;
	    }
	    
	    @Override
	    public long run() throws RemoteException 
	    {
	        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
	        // A fresh nonce per request lets Security tie the signed answer to this request.
	        request.putLong("NONCE", Security.generateNonce());
	        request.putStringArray("NOTIFY_IDS", mPurchaseIds);
	        Bundle response = sService.sendBillingRequest(request);
	        return response.getLong("REQUEST_ID", -1);
	    }
	}	
	
	/**
     * Wrapper class that confirms a list of notifications to the server.
     */
    private class ConfirmNotifications extends QueuedRequest 
    {
        /**
         * The notification IDs to confirm.
         */
        public final String[] mNotifyIds;
        
        public ConfirmNotifications(String[] notifyIds) 
        {
            mNotifyIds = notifyIds;
        }
        
        @Override
        public long run() throws RemoteException 
        {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", mNotifyIds);
            Bundle response = sService.sendBillingRequest(request);
            return response.getLong("REQUEST_ID", -1);
        }
    }
    
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
        sContext = getApplicationContext();
    }

    
    public void setObserver(InAppObserver observer){
    	synchronized(InAppObserver.class){
    		mObserver = observer;
    	}
    }
    
    //Called when a purchase is made
    public void requestPurchase(String productId, String devId){
		// Queued, not sent directly, so a purchase made while Market is unbound is sent once the
		// binding comes up.
		sRequestQueue.add(new RequestPurchase(productId, devId));
		runPendingRequests();
    }
    
    public void unbind(){
    	try{
    		// Unbinds through the application context, which made the binding. Throws
    		// IllegalArgumentException when not bound; that case is ignored.
    		sContext.unbindService(this);
    	}catch(IllegalArgumentException e){
    		
    	}
    }

   /**
     * Binds this service to the Market billing service, creating it if it
     * isn't running.
     */
    private boolean bindToMarketService() {
    	boolean bindResult;
        try {
        	bindResult = sContext.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND"), this, Context.BIND_AUTO_CREATE);
        	if (bindResult) {
        		Log.i(LOG_TAG,"Service bind successful.");
        	} else {
        		Log.e(LOG_TAG, "Could not bind to the MarketBillingService.");
        	}        	
        } catch (SecurityException e) {
        	Log.e(LOG_TAG, "Security exception: " + e);
        	bindResult = false;
        }
        return bindResult;
    }

    /**
     * This is called when we have been bound to the Market service.
     */
    @Override
	public void onServiceConnected(ComponentName name, IBinder service) 
    {
        Log.i(LOG_TAG, "MarketBillingService connected.");
        // Only stores the binder; the queue runs again on the next 500 ms retry or the next new
        // request.
        sService = IMarketBillingService.Stub.asInterface(service);
    }
    
    /**
     * This is called when we are disconnected from the Market service.
     * We should set our service object to null so that we don't try to
     * make calls on it.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) 
    {
        Log.i(LOG_TAG, "MarketBillingService disconnected.");
        sService = null;
    }
    
    /**
     * This is called when another component contacts this Service by
     * calling startService().
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        processCommand(intent);
        // The service is not restarted after being killed.
        return START_NOT_STICKY;
    }
    
    /**
     * Returns the local binder used by InAppPurchaseAdapter.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Handles the Intent forwarded by InAppPurchaseReceiver through
     * startService(). The intent may be null if the service is being
     * restarted after having been killed.
     */
    private void processCommand(Intent intent) {
        if (intent != null) {
        	String action = intent.getAction();
	        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
	        	String signedData = intent.getStringExtra("inapp_signed_data");
	            String signature = intent.getStringExtra("inapp_signature");
	            
	            Log.i(LOG_TAG,"Signed Data:"+signedData);

	            ArrayList<Security.VerifiedPurchase> purchases = Security.getVerifiedPurchases(signedData, signature);
	            ArrayList<String> notifyList = new ArrayList<String>();
	            // null from Security means the data failed verification; nothing is reported or
	            // confirmed.
	            if(purchases != null){
	            	for (Security.VerifiedPurchase vp : purchases) {
	            		if(!orderList.containsKey(vp.orderId)){
	            			if(vp.purchaseState == PURCHASE_STATE.PURCHASED){
		        				orderList.put(vp.orderId, vp.orderId);
		        				synchronized(InAppObserver.class){
		        					// mObserver is not null-checked here, unlike the other
		        					// callers; a purchase arriving before an adapter has
		        					// registered throws.
		        					mObserver.onPurchaseStateChange(vp.purchaseState, vp.productId, vp.developerPayload);
		        				}
	            			}
	                    }
						notifyList.add(vp.notificationId);
						Log.i(LOG_TAG, "redeem - purchaseState :" + vp.purchaseState + " / productId : " + vp.productId + " / notificationId : " + vp.notificationId);
	            	}
	            	if (!notifyList.isEmpty()) {
	                    String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
	                    sRequestQueue.add(new ConfirmNotifications(notifyIds));
	                    runPendingRequests();
	                }
	            }
	        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
	            int responseCode = intent.getIntExtra("response_code",MARKET_RESPONSE_CODE.RESULT_ERROR.getCode());
	            if(mObserver != null){
	            	synchronized(InAppObserver.class){
	            		mObserver.onResponseCode(responseCode);
	            	}
	            }
	        } else if("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
	        	String notifyId = intent.getStringExtra("notification_id");
				sRequestQueue.add(new GetPurchaseInformation(new String[]{notifyId}));
        		runPendingRequests();
            }
        }
    }    

    /**
     * Sends the queued requests in order and removes those sent successfully.
     * If some remain, retries up to 3 times after a short delay; once the
     * queue is empty the service unbinds and stops itself.
     */
    private void runPendingRequests() 
    {
    	// The flag stops a second call from running the same queue at once.
    	if (!sRequestQueueRunning) {
    		sRequestQueueRunning = true;
    		
    		// Created on the calling thread so timer retries come back to it; that thread needs a
    		// Looper.
    		Handler h = new Handler();
    		boolean result;
    		
    		while (true) {
    			QueuedRequest request = sRequestQueue.peek();
    			if (request != null) {
    				result = request.send();
    				if (result) {
    					sRequestQueue.removeFirst();
    				} else {break;}
    			} else {break;}
    		}
    		
    		sRequestQueueRunning = false;
    		
    		if (sRequestQueue.peek() == null) {
        		retryCount = 0;
        	} else {
        		// Up to 3 extra tries 500 ms apart; after that the queue stays as it is until the
        		// next request triggers a run.
        		if (retryCount < 3) {
        			++retryCount;
        	        Timer t = new Timer();
        	        t.schedule(new TimerTask(){
						@Override
						public void run() {
							h.post(new Runnable(){
								@Override
    							public void run(){
    								runPendingRequests();
    							}
    						});
						}
        	        }, 500);
        		}
        	}
    		
    		// Unbinds and stops only when nothing is left; a queue still waiting for a retry keeps
    		// the service alive.
    		if (sRequestQueue.isEmpty()) {
            	unbind();
                stopSelf();
            }
        }
    }
    
    //These objects are used to determine the support status for in-app billing
    //from the Android Market
    private enum MARKET_SUPPORT_STATUS{
    	UNDETERMINED,
    	SUPPORTED,
    	NOT_SUPPORTED
    }
    
}
