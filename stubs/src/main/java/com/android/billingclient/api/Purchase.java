// STAND-IN for Google Play Billing (com.android.billingclient:billing), written from the app's calls.
// A Purchase is built from the purchase JSON Google Play returns; only a test's own call creates one.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    public String getOrderId() {
        String orderId = parsedJson.optString("orderId");
        return orderId.isEmpty() ? null : orderId;
    }

    public String getPackageName() { return parsedJson.optString("packageName"); }

    public long getPurchaseTime() { return parsedJson.optLong("purchaseTime"); }

    public String getPurchaseToken() { return parsedJson.optString("token", parsedJson.optString("purchaseToken")); }

    public boolean isAcknowledged() { return parsedJson.optBoolean("acknowledged", true); }

    /** JSON state 4 is a pending purchase; any other state is a completed one. */
    public int getPurchaseState() {
        return parsedJson.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = parsedJson.optString("obfuscatedAccountId");
        String profileId = parsedJson.optString("obfuscatedProfileId");
        if (accountId.isEmpty() && profileId.isEmpty()) {
            return null;
        }
        return new AccountIdentifiers(accountId, profileId);
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }
}
