// STAND-IN for Google Play Billing (com.android.billingclient:billing), written from the app's calls.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the settings of one purchase flow; the stub BillingClient never reads them.
 */
public final class BillingFlowParams {
    private final List<ProductDetailsParams> productDetailsParamsList;
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;
    private final boolean offerPersonalized;

    private BillingFlowParams(Builder builder) {
        this.productDetailsParamsList = builder.productDetailsParamsList;
        this.obfuscatedAccountId = builder.obfuscatedAccountId;
        this.obfuscatedProfileId = builder.obfuscatedProfileId;
        this.offerPersonalized = builder.offerPersonalized;
    }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private boolean offerPersonalized;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { this.productDetailsParamsList = new ArrayList<>(list); return this; }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) { this.obfuscatedAccountId = obfuscatedAccountId; return this; }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) { this.obfuscatedProfileId = obfuscatedProfileId; return this; }

        public Builder setIsOfferPersonalized(boolean offerPersonalized) { this.offerPersonalized = offerPersonalized; return this; }

        /**
         * Builds with an empty product list, which the library's build rejects.
         */
        public BillingFlowParams build() { return new BillingFlowParams(this); }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;
        private final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            public Builder setProductDetails(ProductDetails productDetails) { this.productDetails = productDetails; return this; }

            public Builder setOfferToken(String offerToken) { this.offerToken = offerToken; return this; }

            /**
             * Builds without ProductDetails, which the library's build requires.
             */
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails, offerToken); }
        }
    }
}
