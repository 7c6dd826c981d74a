/*
 * Stand-in for com.android.billingclient.api.ProductDetailsResponseListener (Play Billing, 7.x
 * form with a List): gets the answer of BillingClient.queryProductDetailsAsync.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
