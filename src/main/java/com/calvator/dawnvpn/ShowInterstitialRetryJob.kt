/*
 * Sets the adShowing and interstitialSuppressed flags and records the show, then displays the held
 * interstitial if one is loaded, clears it and requests a new load.
 */
package com.calvator.dawnvpn

internal class ShowInterstitialRetryJob(private val activity: MainActivity) {

    fun run() {
        MainActivity.adShowing = true
        activity.interstitialSuppressed = true
        activity.recordInterstitialShown()
        val interstitialAd = MainActivity.interstitialAd

        if (interstitialAd != null) {
            interstitialAd.show(activity)
        }

        MainActivity.interstitialAd = null
        activity.loadInterstitialAd()
    }
}
