// Stand-in for Play Billing's ConsumeResponseListener (2.x/3.x API; no real store: answers unpaid).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
