// Stand-in for Play Billing's BillingClientStateListener (2.x/3.x API; no real store: answers unpaid).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
