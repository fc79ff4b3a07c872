/*
 * Handles full-screen events for the rewarded ad, like the interstitial handler but with
 * string-resource messages. It clears the activity's own rewardedAd field instead of a shared one.
 * A click sets adPending and sends a click report, and a later dismissal with rewardEarned set
 * picks the message and whether extra days are added.
 */
package com.calvator.dawnvpn

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import kotlinx.coroutines.launch

class RewardedAdCallback(
    private val activity: MainActivity
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        activity.rewardedAd = null
        activity.interstitialSuppressed = false
        // Only an earned reward combined with an earlier click calls addMoreDays; without the
        // click, only a thank-you message appears.
        if (activity.rewardEarned) {
            if (activity.adPending) {
                activity.addMoreDays()
                activity.showMessageDialog("Outstanding!", activity.getString(R.string.adv_1day))
            } else {
                activity.showMessageDialog("Excellent!！！", activity.getString(R.string.supportdays) + "Good?")
            }
            activity.adPending = false
            activity.rewardEarned = false
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // A failed show lifts suppression but leaves rewardEarned and adPending as they were.
        activity.interstitialSuppressed = false
    }

    override fun onAdClicked() {
        // Setting adPending here means a later rewarded dismissal also calls addMoreDays.
        activity.adPending = true
        activity.launch {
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
