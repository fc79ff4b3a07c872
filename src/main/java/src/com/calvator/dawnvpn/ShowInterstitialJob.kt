package com.calvator.dawnvpn

internal class ShowInterstitialJob(private val activity: MainActivity) {

    fun run() {
        val state = MainActivity.stateAccessor

        // The flags are set before showing, so they hold even when no ad was loaded.
        state.setInterstitialShown(true)
        MainActivity.setInterstitialSuppressed(activity, true)
        activity.recordInterstitialShown()
        val interstitialAd = state.interstitialAd

        if (interstitialAd != null) {
            interstitialAd.show(activity)
        }

        // Interstitials are single-use: clear the held one and request a new load.
        state.setInterstitialAd(null)
        activity.loadInterstitialAd()
    }
}
