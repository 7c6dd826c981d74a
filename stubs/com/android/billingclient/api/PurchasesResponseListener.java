/*
 * Stand-in for com.android.billingclient.api.PurchasesResponseListener (Play Billing): gets the
 * answer of BillingClient.queryPurchasesAsync.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
