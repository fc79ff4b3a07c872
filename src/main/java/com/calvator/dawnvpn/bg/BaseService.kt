package com.calvator.dawnvpn.bg

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import app.vpn.aidl.ShadowsocksService
import app.vpn.aidl.ShadowsocksServiceCallback
import com.calvator.dawnvpn.database.Profile
import com.calvator.dawnvpn.net.HostsFile
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// State's ordinal is the int ShadowsocksService.getState() returns.
object BaseService {
    enum class State(val canStop: Boolean = false) {
        Idle, Connecting(true), Connected(true), Stopping, Stopped;
        val isConnected: Boolean get() = this == Connected
    }

    /**
     * A start failure the user can act on (a bad setting, a port in use): reported as the stop
     * message instead of crashing.
     */
    class ExpectedExceptionWrapper(e: Exception) : Exception(e.localizedMessage, e)

    /** What a running service proxies with. */
    class ProxyInstance(val profile: Profile)

    /**
     * A service's state, and the binder bound clients (aidl.ShadowsocksConnection) use to read it and
     * to register for its changes.
     */
    class Data {
        @Volatile
        var state = State.Idle
            private set
        @Volatile
        var statusMessage: String? = null
            private set
        var proxy: ProxyInstance? = null
        val callbacks = RemoteCallbackList<ShadowsocksServiceCallback>()

        val binder = object : ShadowsocksService.ShadowsocksServiceStub() {
            override fun getState(): Int = this@Data.state.ordinal
            override fun getStatusMessage(): String? = this@Data.statusMessage
            override fun registerCallback(callback: ShadowsocksServiceCallback) {
                callbacks.register(callback)
            }
            override fun unregisterCallback(callback: ShadowsocksServiceCallback) {
                callbacks.unregister(callback)
            }
        }

        /** Records the state and tells every registered callback. */
        fun changeState(state: State, msg: String? = null, profileName: String? = null) {
            this.state = state
            statusMessage = msg
            synchronized(callbacks) {
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) try {
                    callbacks.getBroadcastItem(i).onStateChanged(state.ordinal, profileName, msg)
                } catch (e: RemoteException) {
                    // that client is gone; RemoteCallbackList drops it
                }
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * What every service of this app has. Mixins (LocalDnsService.Interface) override members and
     * call super, so each member has a body.
     */
    interface Interface {
        val data: Data

        /** The base runs no process of its own; each service starts its own here. */
        suspend fun startProcesses() {}

        /** The command line of a helper process; the base adds nothing. */
        fun prepareCommand(cmd: ArrayList<String>): ArrayList<String> = cmd

        fun stopProcesses(scope: CoroutineScope) {
            data.proxy = null
        }

        fun onBind(intent: Intent): IBinder = data.binder

        /** The base has no DNS server; LocalDnsService.Interface adds one. */
        suspend fun startDnsServer(hostsFile: HostsFile) {}

        fun onDestroy() {
            data.callbacks.kill()
        }

        fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = Service.START_NOT_STICKY

        /** The system resolver, off the caller's thread. */
        suspend fun resolver(host: String): Array<InetAddress> = withContext(Dispatchers.IO) { InetAddress.getAllByName(host) }
    }
}
