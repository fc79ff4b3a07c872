/*
 * Presents a given context as an Application whose files resolve in device-protected storage,
 * readable before the user unlocks; getApplicationContext returns itself.
 */
package com.calvator.dawnvpn.utils

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Application
import android.content.Context

@SuppressLint("Registered")
@TargetApi(24)
class DeviceStorageApp(context: Context) : Application() {
    override fun getApplicationContext(): DeviceStorageApp = this
    init {
        attachBaseContext(context.createDeviceProtectedStorageContext())
    }
}
