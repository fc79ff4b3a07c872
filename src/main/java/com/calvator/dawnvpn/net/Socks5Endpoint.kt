package com.calvator.dawnvpn.net

import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import org.apache.commons.validator.routines.InetAddressValidator

/**
 * A destination reached through a SOCKS5 proxy (no authentication).
 *
 * TCP: one write of greeting `05 01 00`, CONNECT request `05 01 00 ATYP ADDR PORT` and the DNS
 * message with its 2-byte length; the reply is `05 00`, `05 REP 00 ATYP ADDR PORT`, then the
 * length-prefixed answer. UDP: each datagram starts with `00 00 00 ATYP ADDR PORT`.
 */
class Socks5Endpoint(private val host: String, private val port: Int) {
    /**
     * ATYP ADDR PORT: 1 + 4 bytes for an IPv4 literal, 4 + 16 for IPv6, otherwise 3 + length + name.
     */
    private val destination: ByteArray = run {
        val validator = InetAddressValidator.getInstance()
        val address = when {
            validator.isValidInet4Address(host) -> byteArrayOf(1) + InetAddress.getByName(host).address
            validator.isValidInet6Address(host) -> byteArrayOf(4) + InetAddress.getByName(host).address
            else -> host.toByteArray(Charsets.UTF_8).let { byteArrayOf(3, it.size.toByte()) + it }
        }
        address + byteArrayOf((port shr 8).toByte(), port.toByte())
    }

    private val udpHeaderSize = 3 + destination.size

    fun allocateTcp(size: Int): ByteBuffer = ByteBuffer.allocate(2 + 4 + 1 + 255 + 2 + 2 + size)

    fun encodeTcp(message: ByteBuffer): ByteBuffer {
        val length = message.remaining()
        return ByteBuffer.allocate(3 + 3 + destination.size + 2 + length).apply {
            put(byteArrayOf(5, 1, 0))
            put(byteArrayOf(5, 1, 0))
            put(destination)
            putShort(length.toShort())
            put(message)
            flip()
        }
    }

    /**
     * Reads the whole reply into buffer (read gives -1 at end of stream, 0 when nothing is ready, and
     * then await suspends until the socket is readable) and leaves the buffer positioned on the
     * answer, without its length.
     */
    suspend fun readTcp(buffer: ByteBuffer, read: (ByteBuffer) -> Int, await: suspend () -> Unit) {
        suspend fun fill(size: Int) {
            while (buffer.position() < size) {
                if (!buffer.hasRemaining()) throw IOException("SOCKS5 reply larger than ${buffer.capacity()} bytes")
                val count = read(buffer)
                if (count < 0) throw EOFException("SOCKS5 proxy closed the connection")
                if (count == 0) await()
            }
        }
        fill(2 + 5)
        if (buffer[0] != 5.toByte() || buffer[1] != 0.toByte()) throw IOException("SOCKS5 method refused")
        if (buffer[3] != 0.toByte()) throw IOException("SOCKS5 connect failed: ${buffer[3]}")
        val addressSize = when (buffer[5].toInt()) {
            1 -> 4
            3 -> 1 + (buffer[6].toInt() and 0xFF)
            4 -> 16
            else -> throw IOException("SOCKS5 reply address type ${buffer[5]}")
        }
        val header = 2 + 4 + addressSize + 2
        fill(header + 2)
        val length = buffer.getShort(header).toInt() and 0xFFFF
        fill(header + 2 + length)
        buffer.limit(header + 2 + length)
        buffer.position(header + 2)
    }

    fun allocateUdp(size: Int): ByteBuffer = ByteBuffer.allocate(udpHeaderSize + size)

    fun encodeUdp(message: ByteBuffer): ByteBuffer =
        ByteBuffer.allocate(udpHeaderSize + message.remaining()).apply {
            put(byteArrayOf(0, 0, 0))
            put(destination)
            put(message)
            flip()
        }

    /**
     * Skips the datagram's header, leaving the buffer on the payload.
     */
    fun decodeUdp(datagram: ByteBuffer) {
        if (datagram.remaining() < 4) throw IOException("SOCKS5 datagram too short")
        val start = datagram.position()
        val addressSize = when (datagram.get(start + 3).toInt()) {
            1 -> 4
            3 -> 1 + (datagram.get(start + 4).toInt() and 0xFF)
            4 -> 16
            else -> throw IOException("SOCKS5 datagram address type ${datagram.get(start + 3)}")
        }
        datagram.position(start + 4 + addressSize + 2)
    }
}
