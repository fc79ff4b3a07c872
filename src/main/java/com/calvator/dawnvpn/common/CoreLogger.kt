package com.calvator.dawnvpn.common

// CONTRACT SKELETON (owner: engine). Java: CoreLogger.getInstance().d(msg); Kotlin: CoreLogger.instance.d(msg).
class CoreLogger {
    fun d(msg: String) { TODO("engine") }
    companion object {
        @JvmStatic val instance: CoreLogger = CoreLogger()
    }
}
