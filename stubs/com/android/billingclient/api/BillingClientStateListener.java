/*
 * Stand-in for com.android.billingclient.api.BillingClientStateListener (Play Billing): told when
 * BillingClient.startConnection has finished.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
