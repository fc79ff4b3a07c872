/*
 * Hides the coin offer and shows the loaded rewarded ad, then clears it and starts loading a fresh
 * one.
 */
package com.calvator.dawnvpn

internal class ShowRewardedAdJob(private val activity: MainActivity) {

    fun run() {
        activity.hideCoinAdv()

        activity.interstitialSuppressed = true
        activity.recordInterstitialShown()

        val rewardedAd = activity.rewardedAd
        if (rewardedAd != null) {
            // The activity is passed twice, once as the host and once as the listener for the
            // earned reward.
            rewardedAd.show(activity, activity)
        }
        activity.rewardedAd = null
        activity.loadRewardedAd()

    }
}
