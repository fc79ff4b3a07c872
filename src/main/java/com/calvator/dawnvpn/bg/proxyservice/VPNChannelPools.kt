package com.calvator.dawnvpn.bg.proxyservice

import com.calvator.dawnvpn.bg.VpnService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The tunnel's pool of channels (long-lived TLS connections to the VPN server). Each channel keeps
 * itself connected until the pool stops; streams go to the channel the balancer picks.
 */
class VPNChannelPools(val size: Int) {
    companion object {
        @Volatile
        private var configuredSize = 1

        fun setPoolSize(size: Int) {
            configuredSize = size
        }
    }

    /**
     * Spreads new streams over the ready channels. A pool of one channel runs in MODE_SINGLE, a
     * larger one in MODE_SPREAD.
     */
    object TunnelLoadBalancer {
        const val MODE_SINGLE = 0
        const val MODE_SPREAD = 1

        fun currentMode(): Int = if (configuredSize > 1) MODE_SPREAD else MODE_SINGLE

        /** The ready channel with the fewest streams; a channel marked slow only if no other is ready. */
        fun pick(channels: Collection<VPNDataTransV2Channel>): VPNDataTransV2Channel? =
            channels.filter { it.ready }.minWithOrNull(compareBy({ it.slow }, { it.remoteServers.size }))
    }

    val stopFlag = AtomicBoolean(false)
    private val channels = CopyOnWriteArrayList<VPNDataTransV2Channel>()
    @Volatile
    private var statusCallback: ((Int?, Any?, Long, Long) -> Unit)? = null

    /** Called with (service state, channelStatus(), 0, 0) whenever a channel opens or drops. */
    fun setStatusCallback(callback: ((Int?, Any?, Long, Long) -> Unit)?) {
        statusCallback = callback
    }

    /** Starts size channels; each connects in the background with VpnService.profile. */
    fun initPool() {
        checkNotNull(VpnService.profile) { "no profile to connect with" }
        stopFlag.set(false)
        repeat(size) { index ->
            channels.add(VPNDataTransV2Channel(this, index, TunnelLoadBalancer.currentMode()).also { it.start() })
        }
    }

    /** The number of channels ready to carry streams. */
    fun channelStatus(): Any? = channels.count { it.ready }

    fun acquireChannel(): VPNDataTransV2Channel? = if (stopFlag.get()) null else TunnelLoadBalancer.pick(channels)

    fun closeAll() {
        channels.forEach { it.close() }
    }

    fun clear() {
        channels.clear()
    }

    /** Drops every channel and its streams, then connects a fresh set. */
    fun reset() {
        closeAll()
        clear()
        initPool()
    }

    internal fun onChannelStateChanged() {
        statusCallback?.invoke(VpnService.vpnState.get(), channelStatus(), 0L, 0L)
    }
}
