// STAND-IN for Google Play Billing (com.android.billingclient:billing), written from the app's calls.
package com.android.billingclient.api;

/**
 * Holds a purchase's account and profile identifiers, set only through the package-private
 * constructor.
 */
public final class AccountIdentifiers {
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public String getObfuscatedAccountId() { return obfuscatedAccountId; }

    public String getObfuscatedProfileId() { return obfuscatedProfileId; }

    @Override
    public String toString() {
        return "AccountIdentifiers{" + obfuscatedAccountId + "," + obfuscatedProfileId + "}";
    }
}
