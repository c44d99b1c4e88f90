/*
 * Turns each of three Market billing broadcast actions into an explicit intent for
 * InAppPurchaseService with the same action and the extras that action needs, then starts the
 * service with it. Any other action is only logged.
 */
package com.dalmevia.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives all messages from Market and forwards them to InAppPurchaseService.
 */
public class InAppPurchaseReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "InAppPurchaseReceiver";
    
    private static InAppObserver mObserver;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent serviceIntent;

        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            Log.i(LOG_TAG,"ACTION_PURCHASE_STATE_CHANGED");
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            serviceIntent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
            // setClass makes the intent explicit, so it reaches only InAppPurchaseService; the
            // copied action is what the service's processCommand switches on.
            serviceIntent.setClass(context, InAppPurchaseService.class);
            serviceIntent.putExtra("inapp_signed_data", signedData);
            // Extras are copied unchanged, so a missing extra is forwarded as null.
            serviceIntent.putExtra("inapp_signature", signature);
            context.startService(serviceIntent);
        } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            Log.i(LOG_TAG,"ACTION_NOTIFY");
            // Only the notification id is forwarded; the service then queues a request for the
            // purchase details of that id.
            String notifyId = intent.getStringExtra("notification_id");
            serviceIntent = new Intent("com.android.vending.billing.IN_APP_NOTIFY");
            serviceIntent.setClass(context, InAppPurchaseService.class);
            serviceIntent.putExtra("notification_id", notifyId);
            context.startService(serviceIntent);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            Log.i(LOG_TAG,"ACTION_RESPONSE_CODE");
            long requestId = intent.getLongExtra("request_id", -1);
            // A missing request_id becomes -1 and a missing response_code becomes RESULT_ERROR's
            // code, 6, so the service always receives both extras.
            int responseCodeIndex = intent.getIntExtra("response_code",
                    MARKET_RESPONSE_CODE.RESULT_ERROR.getCode());
            serviceIntent = new Intent("com.android.vending.billing.RESPONSE_CODE");
            serviceIntent.setClass(context, InAppPurchaseService.class);
            serviceIntent.putExtra("request_id", requestId);
            serviceIntent.putExtra("response_code", responseCodeIndex);
            context.startService(serviceIntent);
        } else {
            Log.w(LOG_TAG, "Unexpected Action: " + action);
        }
    }
    
    
    
}
