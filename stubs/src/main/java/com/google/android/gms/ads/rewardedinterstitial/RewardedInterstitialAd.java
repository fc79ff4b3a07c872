// Stand-in for the Google Mobile Ads SDK class of the same name (the SDK can't be had here).
// load() hands a blank ad to the callback on the main thread (see StandInAdServer); show() shows nothing and reports
// the ad shown, the reward earned (the blank ad counts as watched) and the ad dismissed.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInAdServer;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

public class RewardedInterstitialAd {
    private FullScreenContentCallback fullScreenContentCallback;

    private RewardedInterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedInterstitialAdLoadCallback loadCallback) {
        StandInAdServer.serve(context, loadCallback, new RewardedInterstitialAd());
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        StandInAdServer.present(fullScreenContentCallback, () -> rewardListener.onUserEarnedReward(new RewardItem() {}));
    }
}
