package app.crypto

import android.util.Log

/**
 * Error log of the crypto helpers (CipherHelper).
 */
object Logger {
    private const val TAG = "CipherHelper"

    fun error(msg: String) {
        Log.e(TAG, msg)
    }
}
