/*
 * Runs after a data update to stop the VPN that is running and then close the login dialog. If a
 * VPN is active and this app's connection can be stopped, it stops the core service and waits two
 * seconds. Otherwise it sends a broadcast asking another VPN app to disconnect, logging before and
 * after. Finally, when a scope is given, it shows a success toast and dismisses the dialog if the
 * activity is still alive.
 */
package com.calvator.dawnvpn

import android.content.Intent
import android.widget.Toast
import com.calvator.dawnvpn.utils.isVpnActive
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import proxy.DebugLog

internal class SystemDataUpdateJob(private val activity: MainActivity) {

    suspend fun run(scope: CoroutineScope?) {
        if (isVpnActive(activity)) {
            if (activity.connectState.canStop) {
                Core.stopService()
                // The delay suspends the coroutine without blocking the thread, so the UI stays
                // responsive while the service stops.
                delay(2000)
            } else {


                // Any exception from logging or sending is swallowed, so the dialog step below
                // still runs.
                try {
                    DebugLog.getInstance().logDebug("NetCore:" + "Other VPN on")
                    // Ask the other VPN app to disconnect
                    val intent = Intent()
                    intent.action = "VPNDISCONNECTDOTHERAPP"
                    


                    activity.sendBroadcast(intent)

                    DebugLog.getInstance().logDebug("NetCore:" + "Other VPN off")


                } catch (e: java.lang.Exception) {

                }
            }
        }
        if (activity.loginDialog != null) {

            if (scope != null) {
                // The toast appears whenever the dialog reference exists, even if the dialog is no
                // longer on screen.
                Toast.makeText(activity, activity.getString(R.string.msg_updatesuc), Toast.LENGTH_LONG).show()
                if (!activity.isFinishing && activity.loginDialog!!.isShowing && !activity.isDestroyed()) {
                    activity.loginDialog?.setCanceledOnTouchOutside(true)
                    activity.loginDialog?.dismiss()
                    activity.loginDialog = null
                }
            }
        }
    }
}
