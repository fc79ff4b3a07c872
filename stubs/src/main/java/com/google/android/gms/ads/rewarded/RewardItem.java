// Stand-in for the Google Mobile Ads SDK interface of the same name (the SDK can't be had here).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
