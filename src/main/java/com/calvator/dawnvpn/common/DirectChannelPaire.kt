package com.calvator.dawnvpn.common

import java.net.SocketAddress
import java.nio.channels.SocketChannel
import proxy.ProxySession

/**
 * A local client and its direct (untunnelled) connection to the target, as DirectVPNEnger splices
 * them. The session's server channel is non-blocking and already protected.
 */
class DirectChannelPaire(private val session: ProxySession) {
    private var connected = false

    fun clientChannel(): SocketChannel = session.clientChannel

    fun serverChannel(): SocketChannel = session.serverChannel

    fun address(): SocketAddress = session.serverSocketAddress

    /**
     * The client's first bytes, written to the target as soon as the connection completes.
     */
    fun pendingData(): ByteArray = session.firstPacket

    fun setConnected(value: Boolean) {
        connected = value
        session.firstPacketSent = value
    }
}
