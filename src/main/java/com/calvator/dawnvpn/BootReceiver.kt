/*
 * Starts the service after device boot when start-on-boot is enabled, choosing which boot
 * broadcast to act on from the direct-boot setting. The companion reads and sets the receiver's
 * own enabled state in the package manager. Any exception while starting is caught, so the
 * receiver returns without an error.
 */
package com.calvator.dawnvpn

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import com.calvator.dawnvpn.preference.DataStore
import com.calvator.dawnvpn.utils.DirectBoot

class BootReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Built on first use, so Core.app is read only when a companion method first runs.
         */
        private val componentNameLazy = lazy { ComponentName(Core.app, BootReceiver::class.java) }
        val componentName by componentNameLazy

        /**
         * Only an explicit enabled state counts; the default state reads as false.
         */
        fun isComponentEnabled(): Boolean {
            return Core.app.packageManager.getComponentEnabledSetting(componentName) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }

        fun setComponentEnabled(value: Boolean) {
            Core.app.packageManager.setComponentEnabledSetting(componentName,
                if (value) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (!DataStore.startOnBoot) return
        val action = intent.action
        // With directBootAware true, the locked-boot broadcast starts and the later boot-completed
        // one is skipped, so only one of the two starts the service. Other actions start if direct
        // boot is on or the user is unlocked; a null UserManager counts as unlocked.
        val next = when (action) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> DataStore.directBootAware
            Intent.ACTION_BOOT_COMPLETED -> !DataStore.directBootAware
            else -> DataStore.directBootAware ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                    context.getSystemService(UserManager::class.java)?.isUserUnlocked != false)
        }
        if (next) try {
            Core.startService()
            // Only the locked-boot path waits for the user to unlock.
            if (action == Intent.ACTION_LOCKED_BOOT_COMPLETED) DirectBoot.listenForUnlock()
        } catch(e: Exception) {
        }
    }
}
