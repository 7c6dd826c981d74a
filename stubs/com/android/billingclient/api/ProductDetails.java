/*
 * Stand-in for com.android.billingclient.api.ProductDetails (Play Billing): a product as
 * BillingClient.queryProductDetailsAsync lists it. Without the Play Store there is no price to
 * show, so a one-time ("inapp") product carries the placeholder price "n/a".
 */
package com.android.billingclient.api;

public final class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.oneTimePurchaseOfferDetails = BillingClient.ProductType.INAPP.equals(productType)
                ? new OneTimePurchaseOfferDetails("n/a") : null;
    }

    public String getProductId() {
        return productId;
    }

    // Null for a product that is not a one-time product.
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
