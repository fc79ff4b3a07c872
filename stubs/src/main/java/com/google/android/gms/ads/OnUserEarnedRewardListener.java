// Stand-in for the Google Mobile Ads SDK interface of the same name (the SDK can't be had here).
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
