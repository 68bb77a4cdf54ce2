/*
 * Stand-in for the Play Store's in-app billing service interface (IInAppBillingService, billing
 * API 3), with the calls the project's BillingHelper makes. There is no store here: whatever
 * binds, the service answers as a store where nothing is paid. A purchase flow ends not bought
 * (USER_CANCELED), the inventory holds no purchase and nothing can be consumed (ITEM_NOT_OWNED).
 * Only a binder that is itself a Stub, which a test binds, answers otherwise.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public static IInAppBillingService asInterface(IBinder binder) {
            // A null binder also gets the fixed answers in this stub. The generated AIDL Stub
            // instead returns null for it and wraps any other binder in a proxy that forwards each
            // call to the bound service.
            if (binder instanceof IInAppBillingService) {
                return (IInAppBillingService) binder;
            }
            return new IInAppBillingService() {
                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", 1);
                    return bundle;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", 0);
                    bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
                    return bundle;
                }

                @Override
                public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                    return 8;
                }
            };
        }
    }
}
