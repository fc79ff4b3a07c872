/*
 * Shows the upgrade dialog only for a live activity when showConnectSuccessWarning returns false.
 */
package com.calvator.dawnvpn

internal fun showUpgradeIfIdle(activity: MainActivity) {
    if (!activity.isFinishing && !activity.isDestroyed && !activity.showConnectSuccessWarning()) {
        activity.showUpgradeDialog()
    }
}
