// STAND-IN for Google Play Billing (com.android.billingclient:billing), written from the app's calls.
// Google Play supplies product details; here only a test's own call creates them (public constructors).
package com.android.billingclient.api;

import java.util.List;

/**
 * Product details taken straight from the constructor's values, with offers and pricing phases
 * kept as given.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /**
     * Public here so tests can create details; the library makes them only from the data Play
     * returns.
     */
    public ProductDetails(String productId, String productType, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    public String getProductId() { return productId; }

    public String getProductType() { return productType; }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return subscriptionOfferDetails; }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        public SubscriptionOfferDetails(String offerToken, List<PricingPhase> pricingPhaseList) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(pricingPhaseList);
        }

        public String getOfferToken() { return offerToken; }

        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) { this.pricingPhaseList = pricingPhaseList; }

        public List<PricingPhase> getPricingPhaseList() { return pricingPhaseList; }
    }

    public static final class PricingPhase {
        private final String billingPeriod;

        public PricingPhase(String billingPeriod) { this.billingPeriod = billingPeriod; }

        public String getBillingPeriod() { return billingPeriod; }
    }
}
