/*
 * Runs the server side of a SOCKS5 handshake as a state machine driven by repeated readHandshake
 * calls on one SocketChannel. State 0 takes the three-byte greeting and accepts only version 5
 * with one "no authentication" method. State 1 parses a CONNECT request and replies with success.
 * State 2 waits for the first data packet when the request brought none. Each call returns -1 to
 * end, 0 to wait for more data, or 1 when result holds the command, (address type, host, port),
 * the address record and the first payload. In state 2, a port-443 destination given as an IP
 * address has its first packet parsed as a TLS ClientHello by parseClientHello,
 * findServerNameExtension and parseServerNameList, and a found server name replaces host and the
 * record.
 */
package proxy

import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.nio.charset.Charset

class Socks5Handshake(private val channel: SocketChannel) {
    // 0: 等待握手消息, 1: 等待请求消息, 2: 等待首个数据包
    private var state = 0
    /**
     * command and addressType are kept across calls because state 2 builds result from them.
     */
    private var command = 0
    private var addressType: Byte = 0
    var port = 0
        private set
    var host: String = ""
        private set
    /**
     * The raw port bytes are kept so state 2 can rebuild the record around a server name with the
     * same port.
     */
    private var portBytes: ByteArray = ByteArray(2)
    var payload: ByteArray = byteArrayOf()
        private set
    /**
     * Persists across calls; compact and the position moves below keep partial messages at its
     * front until the rest arrives.
     */
    private val buffer = ByteBuffer.allocate(10240).order(ByteOrder.BIG_ENDIAN)
    var outBuffer = ByteBuffer.allocate(10240)
        private set
    var result: Triple<Int, Triple<Int, String, Int>, Pair<ByteBuffer, ByteArray>>? = null
        private set

    fun readHandshake(): Int {
        if (state == 0) {
            // A limit of 3 lets the greeting read take only VER, NMETHODS and one METHOD, so
            // request bytes sent right after it stay in the channel.
            buffer.limit(3)
        } else {
            buffer.limit(10240)
        }
        val bytesRead = channel.read(buffer)
        if (bytesRead < 0) {
            DebugLog.getInstance().logDebug("VPN握手:客户端已关闭握手消息，握手失败")
            return -1
        } else if (bytesRead == 0) {
            // Nothing arrived yet; the caller is expected to call again when the channel is
            // readable.
            return 0
        }
        when (state) {
            0 -> {
                buffer.flip()
                val remaining = buffer.remaining()
                // Partial greeting: compact keeps the bytes read so far at the front for the next
                // read.
                if (remaining < 3) {
                    buffer.compact()
                    return 0
                }
                if (remaining == 3) {
                    val version = buffer.get()
                    val nmethods = buffer.get()
                    val method = buffer.get()
                    if (version != 0x05.toByte() || nmethods != 0x01.toByte() || method != 0x00.toByte()) {
                        DebugLog.getInstance().logDebug("VPN握手:不是符合要求的 Socks5 握手消息，握手失败")
                        // 处理错误
                        buffer.compact()
                        return -1
                    }

                    // 发送握手响应
                    val out = ByteBuffer.allocate(2).apply {
                        put(0x05.toByte())  // VER
                        put(0x00.toByte())  // METHOD
                        flip()
                    }
                    channel.write(out)
                    state = 1
                    // The whole greeting was used, so the buffer starts empty for the request in
                    // state 1.
                    if (!buffer.hasRemaining()) {
                        buffer.clear()
                        return 0
                    }
                    buffer.compact()
                }else{
                    return -1
                }
            }

            1 -> {
                buffer.flip()
                val remaining = buffer.remaining()
                // VER, CMD, RSV and ATYP must all be present before any field is read.
                if (remaining < 4) {
                    buffer.compact()
                    return 0
                }
                val version = buffer.get()
                command = buffer.get().toInt()
                val res = buffer.get()
                // Only command 1 (CONNECT) is accepted.
                if (command != 1) {
                    DebugLog.getInstance().logDebug("VPN握手:不是符合要求的 Socks5 命令类型$command")
                    return -1
                }
                if (version != 0x05.toByte() || res != 0x00.toByte()) {
                    DebugLog.getInstance().logDebug("VPN握手:不是符合要求的 Socks5 请求消息，返回 nul")
                    return -1
                }

                // 解析地址类型
                addressType = buffer.get()
                outBuffer.clear()
                outBuffer.put(addressType)
                when (addressType) {
                    0x01.toByte() -> { // IPv4
                        val ipv4 = ByteArray(4)
                        // 4 header bytes + 4 address bytes + 2 port bytes = 10. Moving position to
                        // the limit keeps the bytes read so far; the next call raises the limit,
                        // appends after them, and after flip re-parses from byte 0.
                        if (remaining < 10) {
                            buffer.position(buffer.limit())
                            return 0
                        }
                        buffer.get(ipv4)
                        host = InetAddress.getByAddress(ipv4).hostAddress
                        outBuffer.put(ipv4)
                    }

                    0x03.toByte() -> { // 域名
                        // Minimum for a domain request: 4 header bytes, the length byte and at
                        // least one more byte.
                        if (remaining < 6) {
                            buffer.position(buffer.limit())
                            return 0
                        }
                        val domainLength = buffer.get().toInt() and 0xFF
                        outBuffer.put(domainLength.toByte())
                        // 4 header bytes + 1 length byte + name + 2 port bytes; for "a.com" (5
                        // bytes) that is 12.
                        if (remaining < 7 + domainLength) {
                            buffer.position(buffer.limit())
                            return 0
                        }
                        val domain = ByteArray(domainLength)
                        buffer.get(domain)
                        host = domain.toString(Charset.forName("UTF-8"))
                        outBuffer.put(domain)
                    }

                    0x04.toByte() -> { // IPv6
                        val ipv6 = ByteArray(16)
                        // 4 header bytes + 16 address bytes + 2 port bytes = 22.
                        if (remaining < 22) {
                            buffer.position(buffer.limit())
                            return 0
                        }
                        buffer.get(ipv6)
                        host = InetAddress.getByAddress(ipv6).hostAddress
                        outBuffer.put(ipv6)
                    }

                    else -> {
                        DebugLog.getInstance().logDebug("VPN握手:目的地址类型不正确")
                        return -1 // 不支持的地址类型
                    }
                }

                if (buffer.remaining() >= 2) {
                    buffer.get(portBytes)
                } else {
                    buffer.compact()
                    return 0
                }
                // Unsigned big-endian port: 0x01 0xBB gives 443.
                port = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)
                outBuffer.put(portBytes)
                // Any bytes after the request are the client's first data and are kept as payload.
                if (buffer.remaining()>0){
                    payload = ByteArray(buffer.remaining())
                    buffer.get(payload)
                }
                outBuffer.flip()
                // An IPv6 destination returns at once, even with an empty payload, so it never
                // reaches state 2.
                if(addressType==4.toByte()){
                    val out = ByteBuffer.allocate(10).apply {
                        put(0x05.toByte())  // VER
                        put(0x00.toByte())  // REP
                        put(0x00.toByte())  // RSV
                        put(0x01.toByte())  // ATYP (IPv4)
                        put(0x00.toByte())  // BND.ADDR (0.0.0.0)
                        put(0x00.toByte())
                        put(0x00.toByte())
                        put(0x00.toByte())
                        put(0x00.toByte())  // BND.PORT
                        put(0x00.toByte())
                        flip()
                    }
                    try {
                        channel.write(out)
                    } catch (e: Exception) {
                        DebugLog.getInstance().logDebug("VPN握手:向客户端返回socks5响应出错")
                        return -1
                    }
                    result = Triple(command,Triple(addressType.toInt(),host,port),Pair(outBuffer,payload))
                    return 1
                }else{
                    val out = ByteBuffer.allocate(10).apply {
                        put(0x05.toByte())  // VER
                        put(0x00.toByte())  // REP
                        put(0x00.toByte())  // RSV
                        put(0x01.toByte())  // ATYP (IPv4)
                        put(0x00.toByte())  // BND.ADDR (0.0.0.0)
                        put(0x00.toByte())
                        put(0x00.toByte())
                        put(0x00.toByte())
                        put(0x00.toByte())  // BND.PORT
                        put(0x00.toByte())
                        flip()
                    }
                    try {
                        channel.write(out)
                    } catch (e: Exception) {
                        DebugLog.getInstance().logDebug("VPN握手:向客户端返回socks5响应出错")
                        return -1
                    }
                    // With no data after the request, state 2 waits for the first packet;
                    // everything has been consumed, so compact leaves the buffer empty.
                    if (payload.isEmpty()) {
                        state = 2
                        buffer.compact()
                        return 0
                    }else{
                        result = Triple(command,Triple(addressType.toInt(),host,port),Pair(outBuffer,payload))
                        return 1
                    }
                }
            }
            2 -> {
                buffer.flip()
                // Whatever a single read delivered is taken as the whole first packet.
                payload = ByteArray(buffer.remaining())
                buffer.get(payload)
                if (port == 443 && ((addressType == 0x01.toByte()) or (addressType == 0x04.toByte()))){
                    try {
                        // Holds "" so parseClientHello's null check passes; parseServerNameList
                        // writes the found name into it.
                        val hostname = arrayOf("")
                        val parseResult = parseClientHello(payload, hostname)
                        when (parseResult) {
                            -5 -> DebugLog.getInstance().logDebug("Core:Parsing error")
                            -4 -> DebugLog.getInstance().logDebug("Core:Memory allocation failure")
                            -3 -> DebugLog.getInstance().logDebug("Core:Hostname array is null")
                            -2 -> DebugLog.getInstance().logDebug("Core:TLS handshake version or type not supported")
                            -1 -> DebugLog.getInstance().logDebug("Core:Incomplete TLS record length")
                            0 -> DebugLog.getInstance().logDebug("Core:SNI not found")
                            else -> {
                                hostname[0]?.let {
                                    val nameBytes = it.toByteArray(Charsets.UTF_8)
                                    // The name must fit in the single length byte of a domain
                                    // record.
                                    if (nameBytes.size <= 0xFF) {
                                        // The record is rebuilt as type 0x03, length, name,
                                        // original port bytes; "a.com" on 443 gives 03 05 'a' '.'
                                        // 'c' 'o' 'm' 01 BB.
                                        outBuffer.clear()
                                        outBuffer.put(0x03.toByte()) // Domain name type
                                        outBuffer.put(nameBytes.size.toByte())
                                        outBuffer.put(nameBytes)
                                        outBuffer.put(portBytes)
                                        outBuffer.flip()
                                        host = it
                                        DebugLog.getInstance().logDebug("Core:域名:$host:$port")
                                    }
                                }
                            }
                        }

                    }catch (e: Exception) {
                    }
                }
                // result is returned whether or not a server name was found or an exception was
                // swallowed; in those cases the IP-based record stays.
                result = Triple(command,Triple(addressType.toInt(),host,port),Pair(outBuffer,payload))
                return 1
            }
            else -> {
                return -1
            }
        }
        // Reached when the state 0 branch ends without returning on its own.
        return -1
    }

    /**
     * Walks a TLS extensions block made of 2-byte type, 2-byte length and body entries. Type 0
     * (server_name) returns parseServerNameList's result. A body that runs past the data gives -5,
     * and a list that ends cleanly without type 0 gives -2; for example the header 00 00 00 0E
     * starts a 14-byte server_name body.
     */
    fun findServerNameExtension(data: ByteArray, hostname: Array<String>): Int {
        var offset = 0
        while (offset + 4 <= data.size) {
            val type = (data[offset].toInt() shl 8) + data[offset + 1].toInt()
            val length = ((data[offset + 2].toInt() and 0xFF) shl 8) + (data[offset + 3].toInt() and 0xFF)
            offset += 4
            if (type == 0) {
                if (offset + length > data.size) {
                    return -5 // not enough data
                }
                return parseServerNameList(data.copyOfRange(offset, offset + length), hostname)
            }
            offset += length
        }
        // One to three trailing bytes too short for an extension header end the loop early and
        // count as truncated data.
        if (offset != data.size) {
            return -5 // not enough data
        }
        return -2 // Server Name Indicator not found
    }

    /**
     * Skips the 2-byte list length, then reads entries of a 1-byte name type, a 2-byte length and
     * the name. Type 0 (host_name) is decoded as UTF-8 into hostname[0], and its length is
     * returned as the success value. For 00 0C 00 00 09 "a.example" the result is 9.
     */
    fun parseServerNameList(data: ByteArray, hostname: Array<String>): Int {
        var offset = 2
        // The strict comparison requires at least one byte after an entry header before it is
        // read.
        while (offset + 3 < data.size) {
            val nameType = data[offset].toInt()
            val nameLength = ((data[offset + 1].toInt() and 0xFF) shl 8) + (data[offset + 2].toInt() and 0xFF)
            offset += 3
            if (offset + nameLength > data.size) {
                return -5 // not enough data
            }
            if (nameType == 0) {
                hostname[0] = String(data.copyOfRange(offset, offset + nameLength))
                return nameLength
            }
            offset += nameLength
        }
        if (offset != data.size) {
            return -5 // not enough data
        }
        return -2 // Server Name Indicator not found
    }

    /**
     * Walks a single TLS record holding a ClientHello: a 5-byte record header, a 4-byte handshake
     * header, a 2-byte client version, a 32-byte random, the session id, cipher suites and
     * compression methods, then passes the extensions block to findServerNameExtension. It returns
     * -1 when the record isn't complete in data, -2 for unsupported versions or formats, and -5
     * when a length runs past the record.
     */
    fun parseClientHello(data: ByteArray, hostname: Array<String>): Int {
        // Check if hostname array is initialized
        if (hostname[0] == null) {
            return -3 // Hostname array is null
        }

        // Ensure there is enough data to read the TLS record header
        if (data.size < 5) {
            return -1 // Incomplete
        }

        val contentType = data[0]
        // An SSLv2-format hello has the high bit of its first byte set and message type 1 in its
        // third byte; any other first byte except 0x16 (handshake) is rejected.
        if (contentType.toInt() and 0x80 != 0 && data[2].toInt() == 0x01) {
            // SSLv2 ClientHello (unsupported)
            return -2
        } else if (contentType.toInt() != 0x16) {
            return -5 // Parsing error
        }

        val recordVersionMajor = data[1]
        val recordVersionMinor = data[2]

        // Check TLS version 3.0 or higher
        if (recordVersionMajor < 0x03) {
            return -2 // Protocol version not supported
        }

        // Ensure there is enough data to read the TLS record length
        val recordLength = ((data[3].toInt() and 0xFF) shl 8) + (data[4].toInt() and 0xFF)
        val expectedDataLength = 5 + recordLength
        // Record length 0x0200 (512) needs 517 bytes; fewer return -1, and bytes past the record
        // are ignored.
        val actualDataLength = minOf(data.size, expectedDataLength)

        if (actualDataLength < expectedDataLength) {
            return -1 // Incomplete
        }

        var offset = 5
        if (offset + 1 > actualDataLength) {
            return -5 // Parsing error
        }

        // Needs the 4-byte handshake header and the 2-byte client version.
        if (offset + 4 + 6 > actualDataLength) {
            return -5 // Parsing error
        }

        // handshake type (1), handshake length (3), client version (2)
        offset += 6

        if (offset + 32 > actualDataLength) {
            return -5 // Parsing error
        }

        offset += 32

        if (offset + 1 > actualDataLength) {
            return -5 // Parsing error
        }

        // Skips the session id and its length byte; a 32-byte id moves offset by 33.
        offset += (1 + (data[offset].toInt() and 0xFF))

        if (offset + 2 > actualDataLength) {
            return -5 // Parsing error
        }

        // Skips the cipher suites and their 2-byte length; 00 20 moves offset by 34.
        offset += (2 + ((data[offset].toInt() and 0xFF) shl 8) + (data[offset + 1].toInt() and 0xFF))

        if (offset + 1 > actualDataLength) {
            return -5 // Parsing error
        }

        // Skips the compression methods and their length byte.
        offset += (1 + (data[offset].toInt() and 0xFF))

        // A hello that ends right here has no extensions; for SSL 3.0 this is reported as
        // unsupported instead of a parsing error.
        if (offset == actualDataLength) {
            // We hit the end of the data without a serverName, but the SSL version is 3.0
            if (recordVersionMajor == 3.toByte() && recordVersionMinor == 0.toByte()) {
                return -2 // Protocol version not supported
            }
        }

        if (offset + 2 > actualDataLength) {
            return -5 // Parsing error
        }

        // The two post-increments read the high and then the low byte and leave offset at the
        // first extension.
        val extensionsLength = ((data[offset++].toInt() and 0xFF) shl 8) + (data[offset++].toInt() and 0xFF)
        if (offset + extensionsLength > actualDataLength) {
            return -5 // Parsing error
        }

        return findServerNameExtension(data.copyOfRange(offset, offset + extensionsLength), hostname)
    }

}
