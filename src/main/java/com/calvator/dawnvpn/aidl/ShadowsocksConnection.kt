/*
 * Binds the VPN service with its service intent, registers a single remote callback object with
 * the returned binder, and re-posts each state change from the binder thread onto the given
 * Handler, where both stateChanged and onStateChanged are called. Call connect before anything can
 * arrive. Call disconnect to unregister, unbind, unlink the death recipient and drop every
 * reference, after which the object can connect again. The connectionActive and callbackRegistered
 * flags keep binding and registration from happening twice.
 */
package com.calvator.dawnvpn.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import app.vpn.aidl.ShadowsocksService
import app.vpn.aidl.ShadowsocksServiceCallback
import com.calvator.dawnvpn.bg.BaseService
import com.calvator.dawnvpn.bg.VpnService
import proxy.DebugLog

/**
 * Binds bg.VpnService and relays its state changes to a ServiceCallback on handler's thread. With
 * listenForDeath, the callback also hears when the service's process dies.
 */
class ShadowsocksConnection(private val handler: Handler, private val listenForDeath: Boolean = false) :
    ServiceConnection, IBinder.DeathRecipient {

    /** Both names of each event are called; implementors override either. */
    interface ServiceCallback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {}
        fun onStateChanged(state: BaseService.State, profileName: String?, msg: String?) {}
        fun onServiceConnected(service: ShadowsocksService)
        fun onServiceDisconnected() {}
        fun resetState() {}
        fun onBinderDied() {}
        fun reconnectService() {}
    }

    /**
     * True from connect until disconnect, even before onServiceConnected arrives. It blocks a
     * second bindService and skips unbindService when connect was never called.
     */
    private var connectionActive = false
    /**
     * Whether serviceCallback is registered with the current service. Cleared on binder death
     * because that registration died with the remote process, so the next onServiceConnected
     * registers it again.
     */
    private var callbackRegistered = false
    private var callback: ServiceCallback? = null
    private var binder: IBinder? = null
    var service: ShadowsocksService? = null
        private set

    /**
     * Runs on a binder thread. It reads callback when each event arrives, so events that come
     * after disconnect are dropped.
     */
    private val serviceCallback = object : ShadowsocksServiceCallback.ShadowsocksServiceCallbackStub() {
        override fun onStateChanged(state: Int, profileName: String?, msg: String?) {
            val callback = callback ?: return
            // The int is a BaseService.State ordinal sent by Data.changeState. For example, 2 maps
            // back to Connected.
            val newState = BaseService.State.values()[state]
            handler.post {
                callback.stateChanged(newState, profileName, msg)
                callback.onStateChanged(newState, profileName, msg)
            }
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        if (binder == null) return // the service gave no binder: nothing to talk to
        this.binder = binder
        val service = ShadowsocksService.ShadowsocksServiceStub.asInterface(binder)
        this.service = service
        try {
            // Linking comes before registering. If either call throws RemoteException, the rest of
            // the try is skipped, but the callback is still told the service is connected.
            if (listenForDeath) binder.linkToDeath(this, 0)
            if (!callbackRegistered) {
                service.registerCallback(serviceCallback)
                callbackRegistered = true
            }
        } catch (e: RemoteException) {
            DebugLog.instance.logDebug("ShadowsocksConnection: $e")
        }
        callback?.onServiceConnected(service)
    }

    /**
     * The system calls this when the service's process goes away while still bound. The client's
     * state is reset here.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        unregisterCallback()
        callback?.onServiceDisconnected()
        callback?.resetState()
        service = null
        binder = null
    }

    /**
     * Called on a binder thread. binder is kept so that disconnect can still unlink it, and
     * callbackRegistered is cleared so a rebind registers again.
     */
    override fun binderDied() {
        service = null
        callbackRegistered = false
        val callback = callback ?: return
        handler.post {
            callback.onBinderDied()
            callback.reconnectService()
        }
    }

    private fun unregisterCallback() {
        val service = service
        // Unregistering needs a live service reference. After binderDied has nulled it, only the
        // flag is reset.
        if (service != null && callbackRegistered) try {
            service.unregisterCallback(serviceCallback)
        } catch (e: RemoteException) {
        }
        callbackRegistered = false
    }

    /** A second connect while bound is ignored. */
    fun connect(context: Context, callback: ServiceCallback) {
        if (connectionActive) return
        connectionActive = true
        this.callback = callback
        val intent = Intent(context, VpnService::class.java).setAction(VpnService.ACTION_SERVICE)
        context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    fun disconnect(context: Context) {
        unregisterCallback()
        if (connectionActive) try {
            context.unbindService(this)
        } catch (e: IllegalArgumentException) {
            // was not bound
        }
        connectionActive = false
        // unlinkToDeath throws NoSuchElementException when the link is not in place, e.g. when
        // linkToDeath failed or the binder has already died.
        if (listenForDeath) try {
            binder?.unlinkToDeath(this, 0)
        } catch (e: NoSuchElementException) {
        }
        binder = null
        service = null
        callback = null
    }
}
