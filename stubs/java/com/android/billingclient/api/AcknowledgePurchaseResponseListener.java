// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (2.x/3.x API; no real store: answers unpaid).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
