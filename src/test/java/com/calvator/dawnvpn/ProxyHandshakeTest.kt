package com.calvator.dawnvpn

import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import proxy.HttpConnectParser
import proxy.Socks5Handshake

/** The local proxy front end's request parsers, called directly on a loopback connection. */
class ProxyHandshakeTest {
    /** A client socket and the accepted channel the parser reads (blocking, so each read takes what one write sent). */
    private fun connection(): Pair<Socket, SocketChannel> = ServerSocketChannel.open().use { server ->
        server.bind(InetSocketAddress("127.0.0.1", 0))
        Socket("127.0.0.1", server.socket().localPort) to server.accept()
    }

    /** Sends each part as its own read: every part but the last asks for more (0), the last completes the request (1). */
    private fun handshake(vararg parts: ByteArray): Socks5Handshake {
        val (client, channel) = connection()
        val handshake = Socks5Handshake(channel)
        val codes = parts.map { client.getOutputStream().write(it); handshake.readHandshake() }
        assertEquals(List(parts.size - 1) { 0 } + 1, codes)
        client.close()
        channel.close()
        return handshake
    }

    @Test(timeout = 10_000)
    fun socks5RequestSplitAcrossReads() {
        val name = "example.com".toByteArray()
        // greeting in two reads, the request's header alone, the domain without its port's second byte, then the rest with data
        val domain = handshake(byteArrayOf(5), byteArrayOf(1, 0), byteArrayOf(5, 1), byteArrayOf(0, 3, 11) + name + 1, byteArrayOf(-69) + "GET".toByteArray())
        assertEquals(Triple(3, "example.com", 443), domain.result!!.second)
        val request = domain.result!!.third.first
        assertArrayEquals(byteArrayOf(3, 11) + name + byteArrayOf(1, -69), ByteArray(request.remaining()).also { request.get(it) })
        assertArrayEquals("GET".toByteArray(), domain.payload)
        // an IPv4 request whose address comes in the next read
        val ipv4 = handshake(byteArrayOf(5, 1, 0), byteArrayOf(5, 1, 0, 1, 127, 0), byteArrayOf(0, 1, 0, 80, 1))
        assertEquals(Triple(1, "127.0.0.1", 80), ipv4.result!!.second)
    }

    @Test(timeout = 10_000)
    fun httpConnectToBracketedIpv6Target() {
        val (client, channel) = connection()
        client.getOutputStream().write("CONNECT [::1]:8443 HTTP/1.1\r\nHost: [::1]:8443\r\n\r\n".toByteArray())
        val parser = HttpConnectParser(channel)
        assertEquals(1, parser.readRequest())
        assertEquals(Triple(4, "::1", 8443), parser.result!!.second)
        client.close()
        channel.close()
    }
}
