package com.calvator.dawnvpn

internal class ShowInterstitialJob(private val activity: MainActivity) {

    fun run() {
        val state = MainActivity

        // The flags are set before showing, so they hold even when no ad was loaded.
        state.adShowing = true
        activity.interstitialSuppressed = true
        activity.recordInterstitialShown()
        val interstitialAd = state.interstitialAd

        if (interstitialAd != null) {
            interstitialAd.show(activity)
        }

        // Interstitials are single-use: clear the held one and request a new load.
        state.interstitialAd = null
        activity.loadInterstitialAd()
    }
}
