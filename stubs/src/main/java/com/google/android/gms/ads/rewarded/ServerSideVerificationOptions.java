// Stand-in for the Google Mobile Ads SDK class of the same name (the SDK can't be had here).
// No ad server verifies rewards here, so the options carry nothing further.
package com.google.android.gms.ads.rewarded;

public class ServerSideVerificationOptions {
    private ServerSideVerificationOptions() {
    }

    public static class Builder {
        public Builder setUserId(String userId) {
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions();
        }
    }
}
