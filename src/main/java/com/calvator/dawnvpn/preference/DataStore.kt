package com.calvator.dawnvpn.preference

import android.content.Context
import android.content.SharedPreferences
import com.calvator.dawnvpn.Core

/**
 * Service settings, in preferences of their own in device-protected storage, so BootReceiver can
 * read them before the user unlocks.
 */
object DataStore {
    private val prefs: SharedPreferences by lazy { Core.deviceStorage.getSharedPreferences("DataStore", Context.MODE_PRIVATE) }

    /** "vpn" routes the device through a TUN interface; any other mode runs the local proxies only. */
    var serviceMode: String
        get() = prefs.getString("serviceMode", "vpn") ?: "vpn"
        set(value) = prefs.edit().putString("serviceMode", value).apply()
    var startOnBoot: Boolean
        get() = prefs.getBoolean("startOnBoot", false)
        set(value) = prefs.edit().putBoolean("startOnBoot", value).apply()
    var directBootAware: Boolean
        get() = prefs.getBoolean("directBootAware", false)
        set(value) = prefs.edit().putBoolean("directBootAware", value).apply()
    var localDnsHost: String
        get() = prefs.getString("localDnsHost", "127.0.0.1") ?: "127.0.0.1"
        set(value) = prefs.edit().putString("localDnsHost", value).apply()
    var localDnsPort: Int
        get() = prefs.getInt("localDnsPort", 5450)
        set(value) = prefs.edit().putInt("localDnsPort", value).apply()
}
