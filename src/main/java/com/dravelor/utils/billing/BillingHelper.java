/*
 * Keeps one binding to the store's billing service and turns each request into a BillingResult for
 * a listener. The constructor starts the bind with the application context, the connection
 * callbacks set and clear service, and every request checks service first. launchPurchaseFlow
 * remembers its request code and listener until the hosting activity passes the answer to
 * handleActivityResult. queryInventoryAsync and consumeAsync run their blocking calls on new
 * threads and post back through handler. dispose ends the binding and leaves every later request
 * unavailable.
 */
package com.dravelor.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Buys, lists and consumes in-app products through the Play Store's billing service (API 3),
 * which it binds when created. Every listener is called on the main thread. Until the service is
 * bound, every request fails with BILLING_UNAVAILABLE.
 */
public class BillingHelper {

    /**
     * Package-visible so BillingResult can compare against it; the other codes are used only here.
     */
    static final int RESPONSE_OK = 0;
    /**
     * These numbers match the service's own response codes, which are passed through unchanged
     * alongside them.
     */
    private static final int RESPONSE_USER_CANCELED = 1;
    private static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    private static final int RESPONSE_ERROR = 6;

    private final Context context;
    /**
     * Posts results from worker threads back to the main thread, whichever thread built the
     * helper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null before the connection arrives, after it drops, and after dispose.
     */
    private IInAppBillingService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IInAppBillingService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    // The purchase flow waiting for its activity result
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context) {
        // The application context is kept so the bind here and the unbind in dispose use the same
        // context, whatever activity created the helper.
        this.context = context.getApplicationContext();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android refuses implicit intents for binding services, so the store's package is named.
        intent.setPackage("com.android.vending");
        this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        // Unbinding a connection that is no longer bound throws IllegalArgumentException, so this
        // is called once.
        context.unbindService(connection);
        service = null;
    }

    /**
     * Opens the store's purchase screen for the sku. Its answer reaches the listener through
     * handleActivityResult; a request the store refuses reaches it at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String extraData) {
        if (service == null) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_BILLING_UNAVAILABLE), null);
            return;
        }
        try {
            // Uses API version 3 and type "inapp"; extraData is the payload that comes back with
            // the purchase.
            Bundle buyIntent = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", extraData);
            int response = buyIntent.getInt("RESPONSE_CODE");
            // Any other code reaches the listener at once, and nothing is remembered.
            if (response != RESPONSE_OK) {
                listener.onPurchaseFinished(new BillingResult(response), null);
                return;
            }
            // Remembered before the store's screen starts; a second launch before an answer
            // replaces this listener, which then hears nothing.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // Cleared so no listener waits for a screen that never opened.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(RESPONSE_ERROR), null);
        }
    }

    /**
     * Hands the store's answer to the waiting purchase flow. Returns false for other results.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Also returns false once an answer has been handed over, since the listener is then null.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the callback runs, so a listener that starts a new flow keeps its own
        // registration.
        purchaseListener = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_USER_CANCELED), null);
            return true;
        }
        // A missing RESPONSE_CODE extra is taken as success.
        int response = data.getIntExtra("RESPONSE_CODE", RESPONSE_OK);
        try {
            // A missing purchase string or malformed JSON ends in the catch and is reported as
            // RESPONSE_ERROR without a purchase.
            Purchase purchase = response == RESPONSE_OK ? new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA")) : null;
            listener.onPurchaseFinished(new BillingResult(response), purchase);
        } catch (JSONException | NullPointerException e) {
            listener.onPurchaseFinished(new BillingResult(RESPONSE_ERROR), null);
        }
        return true;
    }

    /**
     * Lists the products the user owns, off the main thread.
     */
    public void queryInventoryAsync(final InventoryListener listener) {
        // getPurchases is a blocking call into another process, so it runs on a fresh thread.
        new Thread(() -> {
            Inventory inventory = new Inventory();
            // Without a service, the listener gets BILLING_UNAVAILABLE and an empty inventory.
            int response = RESPONSE_BILLING_UNAVAILABLE;
            try {
                if (service != null) {
                    Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", null);
                    response = owned.getInt("RESPONSE_CODE");
                    ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // A non-OK code or a missing list leaves the inventory empty but still reports
                    // the code.
                    if (response == RESPONSE_OK && purchases != null) {
                        for (String json : purchases) {
                            Purchase purchase = new Purchase(json);
                            // Keyed by sku, so a sku listed twice keeps the last purchase.
                            inventory.purchases.put(purchase.getSku(), purchase);
                        }
                    }
                }
            } catch (RemoteException | JSONException e) {
                // JSON that fails midway keeps the purchases already put but reports
                // RESPONSE_ERROR.
                response = RESPONSE_ERROR;
            }
            final BillingResult result = new BillingResult(response);
            handler.post(() -> listener.onInventory(result, inventory));
        }).start();
    }

    /**
     * Uses up a bought product so it can be bought again, off the main thread. A null purchase
     * is not owned.
     */
    public void consumeAsync(final Purchase purchase, final PurchaseListener listener) {
        new Thread(() -> {
            int response = RESPONSE_BILLING_UNAVAILABLE;
            try {
                // A null purchase gets response 8 without asking the service, and the listener
                // receives the null purchase back.
                if (purchase == null) {
                    response = 8;
                } else if (service != null) {
                    // The purchase token from the purchase JSON names what is consumed.
                    response = service.consumePurchase(3, context.getPackageName(), purchase.token);
                }
            } catch (RemoteException e) {
                response = RESPONSE_ERROR;
            }
            final BillingResult result = new BillingResult(response);
            handler.post(() -> listener.onPurchase(purchase, result));
        }).start();
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface InventoryListener {
        void onInventory(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchase(Purchase purchase, BillingResult result);
    }
}
