/*
 * Receives screen-off, screen-on and boot broadcasts and forwards each to its matching optional
 * callback.
 */
package com.calvator.dawnvpn.bg.proxyservice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PowerChangeReceiver : BroadcastReceiver() {

    var onBootCompleted: (() -> Unit)? = null
    var onScreenOn: (() -> Unit)? = null
    var onScreenOff: (() -> Unit)? = null

    override fun onReceive(context: Context, intent: Intent) {

        // Any other action, and any callback still left null, is ignored.
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> onScreenOff?.invoke()
            Intent.ACTION_SCREEN_ON -> onScreenOn?.invoke()
            Intent.ACTION_BOOT_COMPLETED -> onBootCompleted?.invoke()
        }

    }
}
