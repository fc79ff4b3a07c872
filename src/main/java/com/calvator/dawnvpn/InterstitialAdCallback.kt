/*
 * Handles full-screen events for the interstitial ad and can grant extra days when a reward was
 * earned. A click sets the activity's adPending flag and sends a click report in a coroutine on
 * the activity. On dismissal, rewardEarned and adPending together pick which message is shown and
 * whether addMoreDays runs.
 */
package com.calvator.dawnvpn

import com.google.android.gms.ads.FullScreenContentCallback
import kotlinx.coroutines.launch

class InterstitialAdCallback(
    private val activity: MainActivity
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        // The shared ad is cleared on dismissal, so it cannot be shown twice; suppression is
        // lifted at the same time.
        MainActivity.interstitialAd = null
        activity.interstitialSuppressed = false
        // Without an earned reward nothing else happens, and adPending stays set for a later
        // dismissal.
        if (activity.rewardEarned) {
            if (activity.adPending) {
                activity.addMoreDays()
                activity.showMessageDialog("Outstanding!", "Thank you for your support!" + " Enjoy an extra day on us!")
            } else {
                activity.showMessageDialog("Excellent!", "Thank you for your support!" + " Enjoy an extra day on us!")
            }
            // Both flags are reset only in the reward branch, so the next ad starts from a clean
            // state.
            activity.adPending = false
            activity.rewardEarned = false
        }
    }

    override fun onAdClicked() {
        activity.adPending = true
        activity.launch {
            // The version name falls back to an empty string when the package info has none.
            ADSClickReport().sendClientReport(
                MainActivity.currentUserId,
                MainActivity.appSign,
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "",
                activity.packageName,
                activity.getAppLabel(activity),
                "",
                0,
                "Success",
            )
        }
    }

    override fun onAdShowedFullScreenContent() {
        // Called when ad is shown.
    }
}
