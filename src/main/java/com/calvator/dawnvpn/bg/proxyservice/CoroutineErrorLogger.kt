/*
 * Gives coroutines an exception handler that only writes uncaught exceptions to the Android debug
 * log.
 */
package com.calvator.dawnvpn.bg.proxyservice

import android.util.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * It is keyed as CoroutineExceptionHandler, so the coroutine machinery finds it as the context's
 * handler.
 */
class CoroutineErrorLogger : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Log.d("NewVersion", "DawnVPNCore：建立通道:协程异常: $exception")
    }
}
