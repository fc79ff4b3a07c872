package com.calvator.dawnvpn.common

import proxy.DebugLog

/**
 * The engine's logger. Lines go to the same sink as DebugLog. Java: CoreLogger.getInstance().d(msg);
 * Kotlin: CoreLogger.instance.d(msg).
 */
class CoreLogger {
    fun d(msg: String) {
        DebugLog.instance.logDebug(msg)
    }

    companion object {
        @JvmStatic val instance: CoreLogger = CoreLogger()
    }
}
