package com.calvator.dawnvpn

import android.widget.Toast

internal fun showErrorToast(activity: MainActivity, error: Throwable) {
    if (!activity.isFinishing && !activity.isDestroyed) {
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, error.message, 1).show()
    }
}
