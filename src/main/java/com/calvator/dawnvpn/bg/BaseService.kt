package com.calvator.dawnvpn.bg

// CONTRACT SKELETON (owner: engine). State's ordinal is the int ShadowsocksService.getState() returns.
object BaseService {
    enum class State(val canStop: Boolean = false) {
        Idle, Connecting(true), Connected(true), Stopping, Stopped;
        val isConnected: Boolean get() = this == Connected
    }
}
