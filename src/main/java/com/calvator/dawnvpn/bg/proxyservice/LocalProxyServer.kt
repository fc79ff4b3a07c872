/*
 * Accepts local TCP clients on listeners that all share one selector, and hands each client on to
 * the direct engine or the tunnel. Each listener carries an attachment that decides how its
 * clients are treated. A port mapping (NetworkConfig) is dispatched at once, with an open request
 * built for the mapping's target. A SOCKS5 or HTTP client is first read through a parser until the
 * parser yields a target. Listeners are bound through listen or mapPort, and start runs the select
 * loop on one daemon thread; when that loop ends, it closes every channel still registered.
 */
package com.calvator.dawnvpn.bg.proxyservice

import com.calvator.dawnvpn.common.DirectChannelPaire
import com.calvator.dawnvpn.database.NetworkConfig
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedSelectorException
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import org.apache.commons.validator.routines.InetAddressValidator
import proxy.DebugLog
import proxy.HttpConnectParser
import proxy.ProxySession
import proxy.Socks5Handshake

/**
 * The local proxy front end: SOCKS5 and HTTP listeners, and fixed port mappings (app_config.json
 * networkConfigs). A client's request is parsed (Socks5Handshake / HttpConnectParser) and the client
 * then goes to the direct engine or into the tunnel, as isDirect says for its target host.
 */
class LocalProxyServer(
    private val isDirect: (String) -> Boolean,
    private val tunnel: TLSVPNEngeer,
    private val direct: DirectVPNEnger
) {
    enum class Protocol { SOCKS5, HTTP }

    private val selector = Selector.open()
    private var thread: Thread? = null
    @Volatile
    private var running = false
    /**
     * Numbers the streams handed to the tunnel; it is only read and incremented on the loop
     * thread, through dispatch.
     */
    private var streamIndex = 0

    fun listen(host: String, port: Int, protocol: Protocol) = bind(host, port, protocol)

    /** Clients of mapping.localPort are connected to mapping.serverIp:serverPort. */
    fun mapPort(host: String, mapping: NetworkConfig) = bind(host, mapping.localPort, mapping)

    /**
     * The attachment is what accept switches on. On any failure the new server socket is closed
     * before the exception is rethrown, so the port is not left bound.
     */
    private fun bind(host: String, port: Int, attachment: Any) {
        val server = ServerSocketChannel.open()
        try {
            server.socket().reuseAddress = true
            server.socket().bind(InetSocketAddress(host, port))
            server.configureBlocking(false)
            server.register(selector, SelectionKey.OP_ACCEPT, attachment)
        } catch (e: Exception) {
            server.close()
            throw e
        }
    }

    fun start() {
        running = true
        thread = Thread({ loop() }, "LocalProxyServer").apply {
            isDaemon = true
            start()
        }
    }

    /** Closes the listeners and the clients not yet handed on; bound but never started, the listeners only. */
    fun stop() {
        running = false
        // Makes a blocked select return now rather than after up to 500 ms, so the loop sees
        // running as false.
        selector.wakeup()
        // With no loop thread, nothing else would release the listeners, so they are released
        // here. Otherwise the loop's finally block releases them, and the join waits at most one
        // second for that.
        if (thread == null) release() else thread?.join(1000)
    }

    private fun release() {
        for (key in selector.keys()) key.channel().close()
        selector.close()
    }

    private fun loop() {
        try {
            while (running) {
                // The timeout lets the loop recheck running even without a wakeup.
                if (selector.select(500) == 0) continue
                val iterator = selector.selectedKeys().iterator()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    // The key is removed from the selected set; otherwise the same key would be
                    // reported again on the next pass.
                    iterator.remove()
                    try {
                        if (key.isAcceptable) accept(key) else if (key.isReadable) read(key)
                    } catch (e: Exception) {
                        DebugLog.instance.logDebug("Core:本地代理:$e")
                        key.cancel()
                        // Only client channels are closed here. A failing listener is cancelled
                        // but stays open until release.
                        if (key.channel() is SocketChannel) key.channel().close()
                    }
                }
            }
        } catch (e: ClosedSelectorException) {
        } finally {
            release()
        }
    }

    private fun accept(key: SelectionKey) {
        // accept returns null when no connection is pending, and then nothing is done.
        val client = (key.channel() as ServerSocketChannel).accept() ?: return
        client.configureBlocking(false)
        when (val kind = key.attachment()) {
            is NetworkConfig -> dispatch(client, kind.serverIp, kind.serverPort, openRequest(kind.serverIp, kind.serverPort), byteArrayOf())
            Protocol.SOCKS5 -> client.register(selector, SelectionKey.OP_READ, Socks5Handshake(client))
            else -> client.register(selector, SelectionKey.OP_READ, HttpConnectParser(client))
        }
    }

    private fun read(key: SelectionKey) {
        val client = key.channel() as SocketChannel
        // A negative status means the client failed. A status of 1 with a result means the request
        // is complete. Any other status waits for more bytes.
        val (status, result) = when (val parser = key.attachment()) {
            is Socks5Handshake -> parser.readHandshake() to parser.result
            is HttpConnectParser -> parser.readRequest() to parser.result
            else -> -1 to null
        }
        if (status < 0) {
            key.cancel()
            client.close()
        } else if (status == 1 && result != null) {
            // Cancelling first stops this selector from reading the client, which now belongs to
            // the direct engine or the tunnel.
            key.cancel()
            val (host, port) = result.second.second to result.second.third
            dispatch(client, host, port, result.third.first, result.third.second)
        }
    }

    /** request is the stream-open payload ATYP ADDR PORT; payload the client's first bytes. */
    private fun dispatch(client: SocketChannel, host: String, port: Int, request: ByteBuffer, payload: ByteArray) {
        if (isDirect(host)) {
            direct.registChannel(DirectChannelPaire(ProxySession(client, host, port, request, payload, false, payload)))
        } else {
            tunnel.registerClient(client, "$host:$port", streamIndex++, request, payload)
        }
    }

    private fun openRequest(host: String, port: Int): ByteBuffer {
        val validator = InetAddressValidator.getInstance()
        // Sized for the longest form: ATYP, a length byte, 255 name bytes and a 2-byte port.
        val buffer = ByteBuffer.allocate(1 + 1 + 255 + 2)
        when {
            validator.isValidInet4Address(host) -> buffer.put(1).put(InetAddress.getByName(host).address)
            validator.isValidInet6Address(host) -> buffer.put(4).put(InetAddress.getByName(host).address)
            else -> host.toByteArray(Charsets.UTF_8).let { buffer.put(3).put(it.size.toByte()).put(it) }
        }
        // The buffer is big-endian, so port 8080 becomes 0x1F 0x90. A port above 32767 turns
        // negative as a short but keeps its two bytes, so 65535 becomes 0xFF 0xFF.
        buffer.putShort(port.toShort())
        // After the flip, the limit is the number of bytes written; for an IPv4 target that is 1 +
        // 4 + 2 = 7.
        buffer.flip()
        return buffer
    }
}
