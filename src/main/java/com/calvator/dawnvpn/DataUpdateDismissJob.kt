/*
 * Closes the activity's login dialog and clears the reference, only when a scope is given and the
 * dialog can still be dismissed.
 */
package com.calvator.dawnvpn

import kotlinx.coroutines.CoroutineScope

internal class DataUpdateDismissJob(private val activity: MainActivity) {

    fun run(scope: CoroutineScope?) {
        if (activity.loginDialog != null) {
            // These checks keep dismiss from being called on a finishing or destroyed activity.
            if (scope != null && !activity.isFinishing && activity.loginDialog!!.isShowing && !activity.isDestroyed()) {

                activity.loginDialog?.dismiss()
                activity.loginDialog = null
            }

        }
    }
}
