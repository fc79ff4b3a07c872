package com.calvator.dawnvpn.aidl

import android.content.Context
import android.os.Handler
import app.vpn.aidl.ShadowsocksService
import com.calvator.dawnvpn.bg.BaseService

// CONTRACT SKELETON (owner: engine). Both names of each event are called; implementors override either.
class ShadowsocksConnection(private val handler: Handler, private val listenForDeath: Boolean = false) {
    interface ServiceCallback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {}
        fun onStateChanged(state: BaseService.State, profileName: String?, msg: String?) {}
        fun onServiceConnected(service: ShadowsocksService)
        fun onServiceDisconnected() {}
        fun resetState() {}
        fun onBinderDied() {}
        fun reconnectService() {}
    }
    fun connect(context: Context, callback: ServiceCallback) { TODO("engine") }
    fun disconnect(context: Context) { TODO("engine") }
}
