package common

import android.util.Log

/**
 * Log sink of the config download (VPNConfigService).
 */
object AppLogger {
    private const val TAG = "AppLogger"

    fun log(msg: String) {
        Log.i(TAG, msg)
    }
}
