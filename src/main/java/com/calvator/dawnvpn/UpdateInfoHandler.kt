/*
 * Receives the result of a Play app update check and starts a flexible update flow when one is
 * both available and allowed. The activity is held weakly, so a collected or finishing activity is
 * skipped and this callback does not keep it alive.
 */
package com.calvator.dawnvpn

import android.content.IntentSender
import android.util.Log
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.lang.ref.WeakReference

internal class UpdateInfoHandler(
    private val activityRef: WeakReference<MainActivity>,
    private val manager: AppUpdateManager
) : (AppUpdateInfo) -> Unit {

    override fun invoke(info: AppUpdateInfo) {
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(
                AppUpdateType.FLEXIBLE
            )
        ) {
            val activity = activityRef.get()
            // The flow needs a live activity to launch from, so a cleared reference or a finishing
            // activity ends the call silently.
            if (activity != null && !activity.isFinishing()) {
                try {
                    // The value 1001 is the request code that comes back with the result of the
                    // flow.
                    manager.startUpdateFlowForResult(
                        info,
                        AppUpdateType.FLEXIBLE,
                        activity,
                        1001
                    )
                } catch (e: IntentSender.SendIntentException) {
                    // A failed launch is only logged, and no retry happens here.
                    Log.e("UpdateCheck", "Failed to start update flow.", e)
                }
            }
        }
    }
}
