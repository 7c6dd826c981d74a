/*
 * Stand-in for Google Play Billing's client (com.android.billingclient.api.BillingClient, Play
 * Billing Library 7 API). The Play Store is not on these machines, so nothing can be bought here:
 * connecting succeeds; product details are listed for the ids asked, with a placeholder price;
 * no purchase is owned; a purchase flow ends unpaid (ITEM_UNAVAILABLE, no purchase); acknowledging
 * succeeds only for a purchase that was recorded. Purchases are recorded only by a test's own call
 * to recordTestPurchase, which the app never makes. Results arrive on the main thread, as Play
 * Billing delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    // Purchases recorded by tests for this process, in the order recorded.
    private static final List<Purchase> recordedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only (the app never calls it): records an owned one-time ("inapp") purchase, as if
     * the user had bought the product on another device. It grants nothing by itself: the app
     * still has to redeem it through the licence server.
     */
    public static Purchase recordTestPurchase(String productId, String purchaseToken, boolean acknowledged) {
        Purchase purchase = new Purchase(productId, purchaseToken, acknowledged);
        synchronized (recordedPurchases) {
            recordedPurchases.add(purchase);
        }
        return purchase;
    }

    /** For tests only (the app never calls it): forgets every purchase recordTestPurchase recorded. */
    public static void clearTestPurchases() {
        synchronized (recordedPurchases) {
            recordedPurchases.clear();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType));
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> owned = new ArrayList<>();
        if (ProductType.INAPP.equals(params.productType)) {
            synchronized (recordedPurchases) {
                owned.addAll(recordedPurchases);
            }
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }

    // There is no Play Store to pay in: the flow ends at once, unpaid, and the listener is told so.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = ready
                ? new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Nothing can be bought on this device")
                : disconnected();
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = ready ? acknowledge(params.purchaseToken) : disconnected();
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private static BillingResult acknowledge(String purchaseToken) {
        synchronized (recordedPurchases) {
            for (int i = 0; i < recordedPurchases.size(); i++) {
                Purchase purchase = recordedPurchases.get(i);
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    // Purchases already handed out stay as they were, as Play Billing's do.
                    recordedPurchases.set(i, new Purchase(purchase.getProducts().get(0), purchaseToken, true));
                    return new BillingResult(BillingResponseCode.OK, "");
                }
            }
        }
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        // Pending purchases change nothing here: no purchase is ever made through this client.
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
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

    public @interface ProductType {
        String INAPP = "inapp";
    }
}
