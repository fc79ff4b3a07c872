/*
 * Shows the error message as a long toast only while the activity is neither finishing nor
 * destroyed.
 */
package com.calvator.dawnvpn

import android.widget.Toast

internal fun showErrorToast(activity: MainActivity, error: Throwable) {
    if (!activity.isFinishing && !activity.isDestroyed) {
        Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
    }
}
