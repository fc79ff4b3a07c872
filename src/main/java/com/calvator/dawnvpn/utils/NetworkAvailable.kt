/*
 * Picks the check by API level: from M on, the active network's capabilities; before M, the
 * deprecated NetworkInfo connection state.
 */
package com.calvator.dawnvpn.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

// True when the active network can reach the internet.
fun isNetworkAvailable(context: Context): Boolean {
    // With no ConnectivityManager, the answer is no network.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // No active network or no capabilities gives false through the elvis return above.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
    @Suppress("DEPRECATION")
    return cm.activeNetworkInfo?.isConnected == true
}
