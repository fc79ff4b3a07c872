package com.calvator.dawnvpn

internal class ShowInterstitialRetryJob(private val activity: MainActivity) {

    fun run() {
        val state = MainActivity

        state.adShowing = true
        activity.interstitialSuppressed = true
        activity.recordInterstitialShown()
        val interstitialAd = state.interstitialAd

        if (interstitialAd != null) {
            interstitialAd.show(activity)
        }

        state.interstitialAd = null
        activity.loadInterstitialAd()
    }
}
