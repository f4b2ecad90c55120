// Stand-in for the in-app billing library and the store's billing service, which cannot be
// had. Setup succeeds; the store (static state) lists no products and holds no purchases until
// a call puts them there; a purchase answers unpaid (failure, response 1, no purchase). Only a
// test's own call to the static test-control methods below changes that; the app never calls
// them. Listeners are answered later through the main looper, like an asynchronous service.
package com.pellevex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    // The store: product prices and purchases by sku.
    private static final Map<String, String> products = new HashMap<String, String>();
    private static final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    private static boolean selling;
    private static boolean setupFailing;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    /**
     * The key is ignored; the real helper verifies purchase signatures with it.
     */
    public IabHelper(Context context, String base64Key) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult result = setupFailing
                ? new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable")
                : new IabResult(RESPONSE_OK, "Setup successful");
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    /**
     * Unlike the real helper, nothing here throws when setup has not finished.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : skus) {
            if (querySkuDetails && products.containsKey(sku)) {
                inventory.details.put(sku, new SkuDetails(products.get(sku)));
            }
            if (purchases.containsKey(sku)) {
                inventory.purchases.put(sku, purchases.get(sku));
            }
        }
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK, "Inventory refreshed"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String developerPayload) {
        final IabResult result;
        final Purchase purchase;
        if (selling) {
            purchase = new Purchase(sku, developerPayload);
            purchases.put(sku, purchase);
            result = new IabResult(RESPONSE_OK, "Purchase successful");
        } else {
            purchase = null;
            result = new IabResult(RESPONSE_USER_CANCELED, "User cancelled / not paid");
        }
        post(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    /** No purchase screen is started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The real helper returns true for its purchase flow's request code; this one never does.
        return false;
    }

    /** After this no listener is answered. */
    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable answer) {
        handler.post(new Runnable() {
            public void run() {
                if (!disposed) answer.run();
            }
        });
    }

    // Test control: for tests only.

    public static void putProduct(String sku, String price) {
        products.put(sku, price);
    }

    public static void putPurchase(String sku) {
        purchases.put(sku, new Purchase(sku, ""));
    }

    /** When true, a purchase is recorded and answers success. */
    public static void setSelling(boolean sell) {
        selling = sell;
    }

    public static void setSetupFailing(boolean fail) {
        setupFailing = fail;
    }

    public static void reset() {
        products.clear();
        purchases.clear();
        selling = false;
        setupFailing = false;
    }
}
