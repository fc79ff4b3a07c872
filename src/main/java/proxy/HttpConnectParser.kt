/*
 * Parses the first request a proxy client sends on a SocketChannel, either an HTTP CONNECT or a
 * plain HTTP request, into a destination host and port plus a SOCKS5-style address record: type
 * byte, address bytes, two-byte big-endian port. readRequest reads once, keeps the raw bytes in
 * payload, decodes them as UTF-8 and picks a handler by the "CONNECT" prefix. Both handlers fill
 * host, port and result in the same shape that Socks5Handshake produces. CONNECT also answers the
 * client with 200 and empties payload, while a plain request keeps its raw bytes as payload so
 * they can be forwarded.
 */
package proxy

import java.net.InetAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import org.apache.commons.validator.routines.InetAddressValidator

class HttpConnectParser(private val channel: SocketChannel) {
    private val buffer = ByteBuffer.allocate(10240).order(ByteOrder.BIG_ENDIAN)
    /**
     * handleConnect appends the address record here and flips it; handleHttpRequest builds its own
     * array and leaves this field untouched.
     */
    var outBuffer = ByteBuffer.allocate(10240)
        private set
    var port = 0
        private set
    var host: String = ""
        private set
    var payload: ByteArray = byteArrayOf()
        private set
    /**
     * First element is the command (0x01 from both handlers), second is (address type, host,
     * port), third is (address record, bytes to forward).
     */
    var result: Triple<Int, Triple<Int, String, Int>, Pair<ByteBuffer, ByteArray>>? = null
        private set

    /**
     *  返回负数则结束
     *  返回1则成功读取到了socks5信息 可以从result读取
     */
    fun readRequest(): Int {
        // Restores the full limit so each call can read up to 10240 bytes.
        buffer.limit(10240)
        val bytesRead = channel.read(buffer)
        // End of stream and an empty read both return -1, so the caller stops in either case.
        if (bytesRead < 0) {
            return -1
        } else if (bytesRead == 0) {
            return -1
        }
        buffer.flip()
        // The raw bytes are copied before decoding because decode consumes the buffer; the rewind
        // lets the decoder read the same bytes again.
        payload = ByteArray(buffer.limit())
        buffer.get(payload)
        buffer.rewind()
        val charset = Charset.forName("UTF-8")
        val decodedBuffer = charset.decode(buffer)
        buffer.clear()
        val request = decodedBuffer.toString()
        if (request.startsWith("CONNECT")) {
            return handleConnect(channel, request)
        }else {
            return handleHttpRequest(channel, request)
        }
    }

    fun handleConnect(clientChannel: SocketChannel, request: String): Int {
        val addressType: Int
        // For "CONNECT example.com:443 HTTP/1.1" hostPort is "example.com:443"; splitting at the
        // last colon keeps IPv6 literals whole, so "[::1]:8443" gives host "::1" and port 8443.
        val hostPort = request.lines().first().split(" ")[1]
        host = hostPort.substringBeforeLast(":").removeSurrounding("[", "]")
        port = hostPort.substringAfterLast(":").toInt()

        // putShort writes big-endian, so 443 becomes 0x01 0xBB.
        val portBuffer = ByteBuffer.allocate(2).putShort(port.toShort()).array()
        val destAddressBuffer: ByteArray

        if (InetAddressValidator.getInstance().isValidInet4Address(host)) {
            destAddressBuffer = host.split(".").map { it.toInt().toByte() }.toByteArray()
            addressType = 0x01
        } else if(InetAddressValidator.getInstance().isValidInet6Address(host)){
            destAddressBuffer = InetAddress.getByName(host).address
            addressType = 0x04
        }else{
            destAddressBuffer = ByteBuffer
                .allocate(1 + host.toByteArray().size)
                .put(host.length.toByte())
                .put(host.toByteArray())
                .array()
            addressType = 0x03
        }
        outBuffer.put(addressType.toByte())
        outBuffer.put(destAddressBuffer)
        outBuffer.put(portBuffer)
        outBuffer.flip()
        // The CONNECT request is meant for the proxy, so no bytes are forwarded from it.
        payload  = byteArrayOf()
        result = Triple(0x01, Triple(addressType,host,port), Pair(outBuffer,payload))
        val responseContent = "HTTP/1.1 200 Connection Established\r\n\r\n"
        val response = ByteBuffer.wrap(responseContent.toByteArray(StandardCharsets.UTF_8))
        // The loop repeats until the whole reply is written, since one write may send only part of
        // it.
        while (response.hasRemaining()) {
            clientChannel.write(response)
        }
        return 1
    }
    fun handleHttpRequest(clientChannel: SocketChannel, request: String): Int {
        val lines = request.lines()
        val startLine = lines.first()
        // Headers end at the first blank line and are split at their first colon only, so "Host:
        // a.com:8080" keeps the value "a.com:8080"; a header line without a colon throws during
        // destructuring.
        val headers = lines.drop(1).takeWhile {
            it.isNotEmpty()
        }.map {
            val split = it.split(":", limit = 2)
            val (key, value) = split
            key.trim() to value.trim()
        }.toMap().toSortedMap(String.CASE_INSENSITIVE_ORDER)

        val method = startLine.split(" ")[0]
        val uri = URI.create(startLine.split(" ")[1])

        val hostHeader = headers["Host"] ?: uri.host ?: throw IllegalArgumentException("No Host header present")

        val (hostname, port) = if (uri.host == null) {
            // Host "a.com:8080" gives "a.com" and 8080; without a port, or with one that isn't a
            // number, the port is 80.
            val hn = hostHeader.split(":").first()
            val po = hostHeader.split(":").getOrNull(1)?.toIntOrNull() ?: 80
            this.port = po
            hn to po
        } else {
            val hn = uri.host
            val po = when {
                uri.port == -1 -> {
                    if (uri.scheme == "https") 443 else 80
                }
                else -> uri.port
            }
            this.port = po
            hn to po
        }
        host = hostname
        val portBuffer = ByteBuffer.allocate(2).putShort(port.toShort()).array()

        val addressType: Int
        // Only dotted-quad hostnames get type 0x01; every other name, IPv6 literals included, is
        // sent as a length-prefixed domain of type 0x03.
        val destAddressBuffer = if (hostname.matches("""\d+\.\d+\.\d+\.\d+""".toRegex())) {
            addressType = 0x01
            hostname.split(".").map { it.toInt().toByte() }.toByteArray()
        } else {
            addressType = 0x03
            ByteBuffer.allocate(1 + hostname.toByteArray().size).put(hostname.length.toByte()).put(hostname.toByteArray()).array()
        }
        val outBuffer = ByteBuffer.allocate(destAddressBuffer.size + 1 + portBuffer.size)
            .put(addressType.toByte())
            .put(destAddressBuffer)
            .put(portBuffer)
            .array()
        // wrap leaves position 0, so the record is readable without a flip; payload still holds
        // the whole raw request.
        result = Triple(0x01, Triple(addressType,host,port), Pair(ByteBuffer.wrap(outBuffer),payload))
        return 1
    }

}
