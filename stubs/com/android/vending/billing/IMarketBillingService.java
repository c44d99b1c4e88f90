// Stand-in for the Android Market's in-app billing AIDL interface (API version 1): only what
// InAppPurchaseService calls. The binder is used in-process only.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {

    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {

        public static IMarketBillingService asInterface(IBinder binder) {
            if (binder instanceof IMarketBillingService) {
                return (IMarketBillingService) binder;
            }
            // Unlike generated AIDL code, a binder from another process gives null, not a proxy.
            return null;
        }
    }
}
