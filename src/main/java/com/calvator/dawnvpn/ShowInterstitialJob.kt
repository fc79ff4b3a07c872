/*
 * Shows the cached interstitial ad if one is loaded and marks the ad state on the activity, then
 * drops the used ad and starts loading the next one.
 */
package com.calvator.dawnvpn

internal class ShowInterstitialJob(private val activity: MainActivity) {

    fun run() {
        MainActivity.adShowing = true
        activity.interstitialSuppressed = true
        activity.recordInterstitialShown()
        val interstitialAd = MainActivity.interstitialAd

        if (interstitialAd != null) {
            interstitialAd.show(activity)
        }

        // This is cleared even when no ad was loaded, so a shown ad is never shown twice.
        MainActivity.interstitialAd = null
        activity.loadInterstitialAd()
    }
}
