// STAND-IN for Google Play Billing (com.android.billingclient:billing), written from the app's calls.
// It answers as Google Play would for an unpaid account: the connection is set up, there are no
// purchases and no product details. Only a test's own call (setTestProductDetails / setTestPurchases)
// makes product details or a purchase exist. Listeners are called on the main thread, as Play does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Imitates the billing client with no Play service behind it: a connection is ready as soon as
 * startConnection is called, and queries and purchase flows answer from two static lists that the
 * test hooks fill and every client instance shares.
 */
public class BillingClient {
    private static final List<ProductDetails> testProductDetails = new ArrayList<>();
    private static final List<Purchase> testPurchases = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Test hook: the product details Google Play would know of. */
    public static synchronized void setTestProductDetails(List<ProductDetails> productDetails) {
        testProductDetails.clear();
        testProductDetails.addAll(productDetails);
    }

    /** Test hook: the purchases the account owns (and a purchase flow completes with). */
    public static synchronized void setTestPurchases(List<Purchase> purchases) {
        testPurchases.clear();
        testPurchases.addAll(purchases);
    }

    private static synchronized List<Purchase> currentPurchases() {
        return new ArrayList<>(testPurchases);
    }

    private static synchronized List<ProductDetails> matchingProductDetails(QueryProductDetailsParams params) {
        List<ProductDetails> result = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            for (ProductDetails details : testProductDetails) {
                if (details.getProductId().equals(product.getProductId())
                        && details.getProductType().equals(product.getProductType())) {
                    result.add(details);
                }
            }
        }
        return result;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener listener) {
        // ready turns true before the setup callback runs, and setup always succeeds; with Play,
        // the client is ready only once the service connection completes.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult result = ready ? new BillingResult(BillingResponseCode.OK, "") : disconnected();
        List<ProductDetails> details = ready ? matchingProductDetails(params) : new ArrayList<>();
        mainHandler.post(() -> listener.onProductDetailsResponse(result, details));
    }

    /**
     * productType is ignored, so every test purchase comes back, where Play returns only purchases
     * of the asked type.
     */
    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        BillingResult result = ready ? new BillingResult(BillingResponseCode.OK, "") : disconnected();
        List<Purchase> purchases = ready ? currentPurchases() : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    /**
     * params are ignored and nothing is recorded; any token gets OK while ready, where Play
     * acknowledges the purchase with that token.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = ready ? new BillingResult(BillingResponseCode.OK, "") : disconnected();
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    /** Without a purchase set by a test, the flow ends as if the user closed the purchase dialog. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        List<Purchase> purchases = currentPurchases();
        if (purchases.isEmpty()) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        } else {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK, ""), purchases));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;

        private BillingResponseCode() {}
    }
}
