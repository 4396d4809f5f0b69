/*
 * Drives the remove-ads in-app purchase through Google Play Billing and reports progress through
 * BillingListener. startBilling connects a BillingClient and, if a purchased, acknowledged entry
 * already exists, reports ready at once. Otherwise it queries product details, launches the
 * purchase flow with the first result, and acknowledges the purchase that onPurchasesUpdated later
 * delivers. billingClient and the weak listenerRef and activityRef are shared by these callbacks;
 * failures end the connection and call onBillingFailed. restorePurchases runs separately on its
 * own client, consuming each purchased, acknowledged entry of the product and showing a toast when
 * the pending count of consumes returns to zero.
 */
package com.renverio.app.musicplayer.billing;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BillingController {

    /**
     * Set by startBilling and used by the query, launch and acknowledge steps; restorePurchases
     * builds its own separate client and never touches this field.
     */
    private BillingClient billingClient;
    private WeakReference<BillingListener> listenerRef;
    /**
     * Weak so a finished activity can be collected; launchBilling launches nothing once it has
     * been cleared.
     */
    private WeakReference<Activity> activityRef;

    // callback
    private PurchasesUpdatedListener purchaseListener = (billingResult, purchases) -> {
        onPurchasesUpdated(billingResult, purchases);
    };

    // callback
    private AcknowledgePurchaseResponseListener acknowledgeListener = billingResult -> {
        // Receives the result of the acknowledgePurchase call made in handlePurchase.
        onAcknowledged(billingResult);
    };

    private void notifyAcknowledged() {
        BillingListener listener = listenerRef.get();
        if(listener != null) {
            listener.onPurchaseAcknowledged();
        }
    }

    /**
     * Asks only for the remove-ads product; the response goes to onSkuDetailsResponse, which
     * either launches the flow or fails.
     */
    private void querySkuDetails() {
        log("query");

        List<String> skuList = new ArrayList<>();
        skuList.add("com_musicplayer_remove_ads");

        SkuDetailsParams.Builder p = SkuDetailsParams.newBuilder();
        p.setSkusList(skuList);
        p.setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(p.build(), (billingResult, skuDetails) -> onSkuDetailsResponse(billingResult, skuDetails));
    }

    /**
     * Synchronous query on the connected client, returning at the first entry that passes
     * isPurchased and false for a null list.
     */
    private boolean hasPurchase(String sku) {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> currentList = result.getPurchasesList();
        if(currentList != null) {
            for (Purchase p : currentList) {
                if(isPurchased(sku, p)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void log(String s) {

        Log.d("acme_media", "Billing:" + s);
    }

    // interface
    public interface BillingListener {
        /**
         * Called when an acknowledged purchase already exists at setup, in which case no purchase
         * flow is launched.
         */
        void onBillingReady();
        /**
         * Called after a new purchase is acknowledged successfully, before the connection is
         * ended.
         */
        void onPurchaseAcknowledged();
        /**
         * Called on a setup error, a failed or empty SKU query, a cancelled or failed purchase
         * flow, an empty purchase list, a failed acknowledgement, or a purchase that was already
         * acknowledged.
         */
        void onBillingFailed();
    }

    public interface BillingCallback {
        void run();
    }

    /**
     * Counts consumes still in flight: increment before each consumeAsync, decrement in its
     * callback, and run the callback whenever the count falls to exactly zero. Example with two
     * matching purchases whose results arrive after both were started: 0 to 1 to 2, then 2 to 1 to
     * 0, and the callback runs once.
     */
    private static class PendingCounter {
        private int count = 0;
        private final BillingCallback callback;

        public PendingCounter(BillingCallback callback) {
            this.callback = callback;
        }

        public void decrement() {
            count--;
            if (count == 0) {
                callback.run();
            }
        }

        public void increment() {
            count++;
        }
    }

    // callback
    private void onConsumed(PendingCounter counter, BillingResult billingResult, String purchaseToken) {
        // The counter is decremented whatever the result, so a failed consume still counts toward
        // finishing; only success is logged.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            log("consume done");
        }
        counter.decrement();
    }

    private void consumePurchase(BillingClient billingClient, Purchase purchase, PendingCounter counter) {
        ConsumeParams.Builder b = ConsumeParams.newBuilder();
        b.setPurchaseToken(purchase.getPurchaseToken());

        billingClient.consumeAsync(b.build(), (billingResult, purchaseToken) -> {
            onConsumed(counter, billingResult, purchaseToken);
        });
    }

    /**
     * Only purchases that pass isPurchased are consumed. With none, the connection is ended here
     * and no toast is shown; otherwise the counter's callback ends it and shows the toast.
     */
    private void consumePurchases(Activity activity, BillingClient billingClient, String sku) {
        Purchase.PurchasesResult purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> currentList = purchases.getPurchasesList();

        boolean hasNothing = true;
        if(currentList != null) {
            PendingCounter pendingCounter = new PendingCounter(() -> {
                billingClient.endConnection();
                Toast.makeText(activity, "Consume is Done", Toast.LENGTH_LONG).show();
            });
            for(Purchase purchase : currentList) {
                if(isPurchased(sku, purchase)) {
                    hasNothing = false;

                    pendingCounter.increment();
                    consumePurchase(billingClient, purchase, pendingCounter);
                }
            }
        }
        if(hasNothing) {
            billingClient.endConnection();
        }
    }

    private void endConnection() {
        if(billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Shared by every failure path; the listener is skipped if it has been collected.
     */
    private void endConnectionAndFail() {
        if(billingClient != null) {
            billingClient.endConnection();
        }
        BillingListener listener = listenerRef.get();
        if(listener != null) {
            listener.onBillingFailed();
        }
    }

    private void handlePurchase(Purchase purchase) {

        boolean purchased = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        if(purchased) {
            boolean ack = purchase.isAcknowledged();
            // Only an unacknowledged purchase is acknowledged; the outcome arrives in
            // onAcknowledged through acknowledgeListener. Purchases not in the PURCHASED state are
            // not acted on here.
            if(!ack) {
                AcknowledgePurchaseParams.Builder p = AcknowledgePurchaseParams.newBuilder();
                p.setPurchaseToken(purchase.getPurchaseToken());

                AcknowledgePurchaseParams acknowledgePurchaseParams = p.build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);

            } else {
                // already acknowledged
                endConnectionAndFail();
            }
        }
    }

    private boolean isPurchased(String sku, Purchase purchase) {
        if(purchase == null) {
            return false;
        }

        if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return false;
        }

        String sku2 = purchase.getSku().trim();
        if(sku2.compareTo(sku) != 0) {
            return false;
        }
        if(!purchase.isAcknowledged()) {
            return false;
        }
        return true;
    }

    // callback
    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // Each purchase in a non-empty OK list is handled separately, so one update can lead to
        // several listener calls; an OK result with an empty list is treated as a failure.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            if (!purchases.isEmpty()) {
                for (Object o : purchases) {
                    // The raw List is cast element by element to Purchase.
                    Purchase p = (Purchase) o;
                    handlePurchase(p);
                }
            } else {
                endConnectionAndFail();
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            log("user canceled");
            endConnectionAndFail();
        } else {
            log("other error");
            endConnectionAndFail();
        }
    }

    // callback
    private void onAcknowledged(BillingResult billingResult) {
        // On success the listener is notified before the connection is ended, so it runs while the
        // client is still connected.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            log("ack done");
            notifyAcknowledged();
            endConnection();
        } else {
            endConnectionAndFail();
        }
    }

    // callback
    private void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
        String errorMsg = null;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only the first entry is used, since the query asked for a single product id.
            if (skuDetailsList != null && skuDetailsList.size() != 0) {
                SkuDetails skuDetails = (SkuDetails)skuDetailsList.get(0);
                launchBilling(skuDetails);
                return;
            } else {
                // Query successful, but no skuDetails
                errorMsg = "empty";
            }
        } else {
            // Code and debug message are joined with no separator, e.g. code 3 with message "x"
            // logs "Billing Result Error:3x".
            errorMsg = "Billing Result Error:" + billingResult.getResponseCode() + billingResult.getDebugMessage();
        }

        log(errorMsg);
        endConnectionAndFail();
    }

    private void launchBilling(SkuDetails skuDetails) {
        log("launchBilling");

        BillingFlowParams.Builder p = BillingFlowParams.newBuilder();
        p.setSkuDetails(skuDetails);

        BillingFlowParams flowParams = p.build();

        Activity activity = activityRef.get();
        if(activity != null) {
            // The returned code is only logged; the purchase outcome arrives later in
            // onPurchasesUpdated through purchaseListener.
            int responseCode = billingClient.launchBillingFlow(activity, flowParams).getResponseCode();

            log("responseCode:" + responseCode);
        }
    }

    private void notifyBillingReady() {
        BillingListener listener = listenerRef.get();
        if(listener != null) {
            listener.onBillingReady();
        }
    }

    public void startBilling(Activity activity, BillingListener listener) {
        // Each call replaces the shared references and the client, and the callbacks read these
        // fields, so they always act on the most recent call's listener and client.
        activityRef = new WeakReference<>(activity);
        listenerRef = new WeakReference<>(listener);

        BillingClient.Builder p = BillingClient.newBuilder(activity)
                .setListener(purchaseListener);

        p.enablePendingPurchases();
        billingClient = p.build();

        log("Start Billing");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // An existing acknowledged purchase short-circuits to onBillingReady;
                    // otherwise the connection stays open for the SKU query and purchase flow.
                    if(hasPurchase("com_musicplayer_remove_ads")) {
                        notifyBillingReady();
                        endConnection();
                    } else {
                        querySkuDetails();
                    }

                } else {
                    log("error:" + responseCode);
                    endConnectionAndFail();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                log("onBillingServiceDisconnected");
            }
        });
    }

    public void restorePurchases(Activity activity) {
        // Purchase updates on this client go to an empty listener; the work is done only through
        // the query in consumePurchases.
        BillingClient.Builder p = BillingClient.newBuilder(activity)
                .setListener((billingResult, purchases) -> {});

        p.enablePendingPurchases();
        BillingClient client = p.build();

        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The local client is passed explicitly because consumePurchases works on it
                    // rather than on the billingClient field.
                    consumePurchases(activity, client, "com_musicplayer_remove_ads");

                } else {
                    // A setup failure just closes this client, with no toast or callback.
                    client.endConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                log("onBillingServiceDisconnected");
            }
        });

    }
}
