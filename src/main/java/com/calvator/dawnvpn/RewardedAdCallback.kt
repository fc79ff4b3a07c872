package com.calvator.dawnvpn

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import kotlinx.coroutines.launch

class RewardedAdCallback(
    private val activity: MainActivity
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        // The rewarded ad is cleared once dismissed, since it cannot be shown again.
        MainActivity.setRewardedAd(activity, null)
        MainActivity.setInterstitialSuppressed(activity, false)
        if (activity.isRewardEarned()) {
            // A click during the ad upgrades the reward to extra days.
            if (activity.isAdPending()) {
                activity.addMoreDays()
                activity.showMessageDialog("Outstanding!", activity.getString(R.string.adv_1day))
            } else {
                activity.showMessageDialog("Excellent!！！", activity.getString(R.string.supportdays) + "Good?")
            }
            // Both flags are reset so the next ad starts without a leftover reward.
            activity.setAdPending(false)
            activity.setRewardEarned(false)
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // Suppression is lifted on failure too, or interstitials would stay blocked.
        MainActivity.setInterstitialSuppressed(activity, false)
    }

    override fun onAdClicked() {
        activity.setAdPending(true)
        activity.launch {
            ADSClickReport().sendClientReport(
                MainActivity.stateAccessor.getStatusMessage(),
                MainActivity.stateAccessor.getAppSignature(),
                MainActivity.stateAccessor.getCachedDeviceId(),
                MainActivity.stateAccessor.getCachedServerList(),
                MainActivity.stateAccessor.getCachedAppVersion(),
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
