// Stand-in for the Android Market's billing service (bound with the action
// com.android.vending.billing.MarketBillingService.BIND). It answers unpaid: every request gets
// RESPONSE_CODE RESULT_OK and a new REQUEST_ID, a REQUEST_PURCHASE also a PURCHASE_INTENT for
// its buy page; it never reports a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class MarketBillingService extends Service {

    private static final String ACTION_BUY_PAGE = "com.android.vending.billing.BUY_PAGE";

    private long mLastRequestId;

    private final IMarketBillingService.Stub mBinder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            long requestId;
            synchronized (MarketBillingService.this) {
                requestId = ++mLastRequestId;
            }
            response.putLong("REQUEST_ID", requestId);
            if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
                Intent buyPage = new Intent(ACTION_BUY_PAGE);
                buyPage.putExtra("ITEM_ID", request.getString("ITEM_ID"));
                buyPage.putExtra("PACKAGE_NAME", request.getString("PACKAGE_NAME"));
                response.putParcelable("PURCHASE_INTENT",
                        PendingIntent.getActivity(MarketBillingService.this, (int) requestId, buyPage, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            return response;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
