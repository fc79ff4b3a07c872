package com.calvator.dawnvpn

internal class ShowRewardedAdJob(private val activity: MainActivity) {

    fun run() {
        activity.hideCoinAdvButton()

        MainActivity.setInterstitialSuppressed(activity, true)
        activity.recordInterstitialShown()

        val rewardedAd = MainActivity.getRewardedAd(activity)
        if (rewardedAd != null) {
            rewardedAd.show(activity, activity)
        }
        // Cleared even when no ad was loaded, so a fresh one is always requested.
        MainActivity.setRewardedAd(activity, null)
        MainActivity.reloadRewardedAd(activity)

    }
}
