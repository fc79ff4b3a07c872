package com.calvator.dawnvpn

internal class ShowInterstitialRetryJob(private val activity: MainActivity) {

    fun run() {
        val state = MainActivity.stateAccessor

        state.setInterstitialShown(true)
        MainActivity.setInterstitialSuppressed(activity, true)
        activity.recordInterstitialShown()
        val interstitialAd = state.interstitialAd

        if (interstitialAd != null) {
            interstitialAd.show(activity)
        }

        state.setInterstitialAd(null)
        activity.loadInterstitialAd()
    }
}
