package com.calvator.dawnvpn

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.calvator.dawnvpn.bg.VpnService
import com.calvator.dawnvpn.utils.DeviceStorageApp
import kotlin.reflect.KClass

/**
 * The application singleton: contexts, the notification channel and the service's start, stop and
 * reload.
 */
object Core {
    const val NOTIFICATION_CHANNEL = "service-vpn"

    lateinit var app: Application
    /** Opens the configured screen (the one given to init), e.g. from the service notification. */
    lateinit var configureIntent: (Context) -> PendingIntent

    /** Device-protected storage, readable before the user's first unlock (the app itself below API 24). */
    val deviceStorage: Context by lazy { if (Build.VERSION.SDK_INT < 24) app else DeviceStorageApp(app) }

    fun init(app: Application, configureClass: KClass<out Any>) {
        this.app = app
        configureIntent = {
            PendingIntent.getActivity(it, 0, Intent(it, configureClass.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE else 0)
        }
        updateNotificationChannels()
    }

    /** The channel's name is a resource text, so it follows a change of locale. */
    fun handleConfigurationChanged() = updateNotificationChannels()

    private fun updateNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(NOTIFICATION_CHANNEL, app.getText(R.string.service_vpn), NotificationManager.IMPORTANCE_LOW)
            ContextCompat.getSystemService(app, NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    fun startService() {
        ContextCompat.startForegroundService(app, Intent(app, VpnService::class.java))
    }

    fun stopService() {
        app.sendBroadcast(Intent(VpnService.ACTION_CLOSE).setPackage(app.packageName))
    }

    fun reloadService() {
        app.sendBroadcast(Intent(VpnService.ACTION_RELOAD).setPackage(app.packageName))
    }
}
