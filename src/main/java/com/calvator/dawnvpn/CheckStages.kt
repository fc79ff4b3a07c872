package com.calvator.dawnvpn

import kotlinx.coroutines.CoroutineScope

/**
 * The stages ServerSelectionAction launches on the main thread once a server is chosen: Done after
 * the VPN start was requested, Failed when that threw, and Final in either case.
 */
internal class CheckStageDone(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        showUpgradeIfIdle(activity)
    }
}

internal class CheckStageFailed(private val activity: MainActivity, private val error: Throwable) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        showErrorToast(activity, error)
    }
}

internal class CheckStageFinal(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runConnectCheckCallback(activity)
    }
}
