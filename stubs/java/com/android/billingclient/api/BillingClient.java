// Stand-in for Play Billing's BillingClient (2.x/3.x API; no real store): it answers unpaid. Connection
// succeeds, no purchases are owned, the requested SKUs are offered, and a launched purchase flow ends as
// cancelled by the user, all through the listeners passed, posted on the main looper. Only test code sets
// it paid, through the package-private field ownedPurchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The purchase the store holds for this user; null means unpaid. Set only by test code. */
    static Purchase ownedPurchase;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        main.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * skuType is ignored, so the owned purchase comes back for inapp and subs queries alike. The
     * real client lists only purchases of the type asked for.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        Purchase owned = ownedPurchase;
        List<Purchase> list = owned == null ? Collections.emptyList() : Collections.singletonList(owned);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    /**
     * Answers OK even before startConnection or after endConnection, where the real client reports
     * SERVICE_DISCONNECTED.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (ownedPurchase != null) {
            main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null));
            return result(BillingResponseCode.ITEM_ALREADY_OWNED);
        }
        // No store to pay in: the flow ends as if the user backed out of it.
        main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // Acknowledging leaves ownedPurchase unchanged, so isAcknowledged still reads its JSON.
        // After a real acknowledgement, later queries show the purchase acknowledged.
        Purchase owned = ownedPurchase;
        int code = owned != null && owned.getPurchaseToken().equals(params.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> listener.onAcknowledgePurchaseResponse(result(code)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase owned = ownedPurchase;
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (owned != null && owned.getPurchaseToken().equals(params.getPurchaseToken())) {
            ownedPurchase = null;
            code = BillingResponseCode.OK;
        }
        final int c = code;
        main.post(() -> listener.onConsumeResponse(result(c), params.getPurchaseToken()));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing, and build does not require it. The real builder throws when pending
         * purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }
}
