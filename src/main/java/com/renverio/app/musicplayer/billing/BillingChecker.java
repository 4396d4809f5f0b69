/*
 * Runs a throttled background check of whether the remove-ads in-app product is owned and reports
 * the answer through BillingCheckListener. checkBilling proceeds only when the stored app version
 * code differs from the current one or more than 24 whole hours have passed since the stored check
 * time. It then stores the new time, opens a BillingClient, and in the setup callback scans INAPP
 * purchases for a purchased, acknowledged entry of that product. The client and listener are
 * fields shared by these callbacks. The listener is held weakly, so notifications are skipped once
 * it has been collected.
 */
package com.renverio.app.musicplayer.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.renverio.app.musicplayer.common.AppUtils;
import com.renverio.app.musicplayer.settings3.PrefsHelper;

import java.lang.ref.WeakReference;
import java.util.List;

public class BillingChecker {

    // interface
    public interface BillingCheckListener {
        /**
         * Called from the setup callback when a matching acknowledged purchase is found; the
         * connection is ended right after.
         */
        void onPurchased();
        /**
         * Called when setup succeeds but no matching purchase exists, and also from every
         * purchase-update callback.
         */
        void onNotPurchased();
    }

    private BillingClient billingClient;
    /**
     * Weak so the checker does not keep the listener alive; set by checkBilling and read by both
     * notify paths.
     */
    private WeakReference<BillingCheckListener> listenerRef;

    // callback
    private PurchasesUpdatedListener purchaseListener = (billingResult, purchases) -> {
        onPurchasesUpdated(billingResult, purchases);
    };

    private void endConnection() {
        if(billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Ends the connection before notifying, so the listener is told only after the client is
     * closed; the call is skipped if the listener has been collected.
     */
    private void finishNotPurchased() {
        if(billingClient != null) {
            billingClient.endConnection();
        }
        BillingCheckListener listener = listenerRef.get();
        if(listener != null) {
            listener.onNotPurchased();
        }
    }

    /**
     * Worked case: a purchase whose getSku() returns " com_musicplayer_remove_ads " matches after
     * trim, but still yields false until isAcknowledged() is true; a pending purchase fails the
     * state test first.
     */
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
        // Only the reason is logged here; whatever the response code or purchase list, the flow
        // ends with finishNotPurchased below.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                log("user canceled");
            } else {
                log("other error");
            }
        }
        finishNotPurchased();
    }

    private void notifyPurchased() {
        BillingCheckListener listener = listenerRef.get();
        if(listener != null) {
            listener.onPurchased();
        }
    }

    /**
     * Synchronous query on the connected client, so it is only called from onBillingSetupFinished
     * after an OK response; returns at the first match and false for a null list.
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

    public void checkBilling(Activity activity, BillingCheckListener listener) {
        boolean updated = false;
        // A stored 0 is the default before any check, so unless the current version code is 0 the
        // first run counts as updated.
        long preV_apper = PrefsHelper.getLong(activity, "oiujkljf_v_er_sion_code", 0);
        long cur_apper = AppUtils.getVersionCode(activity);
        if(cur_apper != preV_apper) {
            PrefsHelper.putLong(activity, "oiujkljf_v_er_sion_code", cur_apper);
            updated = true;
        }

        boolean due = false;
        long lastCheckTime = PrefsHelper.getLong(activity, "jkl_last_time_ch_eck", 0);
        long curTime = System.currentTimeMillis();
        // Integer division truncates to whole hours, so the check is due only at 25 or more full
        // hours: 24h59m gives 24 and is skipped, while a missing timestamp of 0 gives a huge value
        // and is due.
        if((curTime - lastCheckTime)/(1000 * 60 * 60) > 24 ) {
            due = true;
        }

        if(!updated && !due) {
            return;
        }

        Log.d("acme_media", "billingCheck");

        // The time is stored before connecting, so a failed or unfinished connection still
        // postpones the next check.
        PrefsHelper.putLong(activity, "jkl_last_time_ch_eck", curTime);

        WeakReference<Activity> activityRef =  new WeakReference<>(activity);
        listenerRef = new WeakReference<>(listener);

        BillingClient.Builder p = BillingClient.newBuilder(activity)
                .setListener(purchaseListener);

        p.enablePendingPurchases();
        billingClient = p.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // The early return keeps endConnection below from running a second time, since
                    // finishNotPurchased already ends the connection.
                    if(!hasPurchase("com_musicplayer_remove_ads")) {
                        finishNotPurchased();
                        return;

                    } else {
                        notifyPurchased();
                    }

                } else {
                    // On a setup error only the code is logged and the connection ended; the
                    // listener receives neither callback.
                    log("error:" + responseCode);
                }
                endConnection();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnection is attempted here; nothing is reported to the listener.
                log("onBillingServiceDisconnected");
            }
        });
    }
}
