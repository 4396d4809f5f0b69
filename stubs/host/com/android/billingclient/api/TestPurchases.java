// Test-only switch for the Play Billing stand-in (stubs/java/.../BillingClient): sets the store's answer paid
// or unpaid. Compiled with the tests only.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class TestPurchases {
    private TestPurchases() {
    }

    /** Makes the store hold an acknowledged purchase of sku (paid), or none when sku is null (unpaid). */
    public static void setOwned(String sku) {
        if (sku == null) {
            BillingClient.ownedPurchase = null;
            return;
        }
        try {
            BillingClient.ownedPurchase = new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", "test-token-" + sku)
                    .put("purchaseState", 0).put("acknowledged", true).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
