package com.calvator.dawnvpn.bg.proxyservice

import android.os.Build
import com.calvator.dawnvpn.Core
import com.calvator.dawnvpn.bg.VpnService
import com.calvator.dawnvpn.utils.decodeValue
import com.google.gson.Gson
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import proxy.ByteUtils
import proxy.DebugLog
import proxy.UnformatPacketDataResult

/**
 * One channel of the tunnel: a TCP connection to the VPN server (VpnService.profile: host,
 * remotePort), protected by TLS (SNI and certificate name hostWebDomain), that carries many streams
 * (RemoteServer), each named by its 8-byte sign.
 *
 * Every frame travels in its own TLS application-data record, in both directions:
 * `type:u8 | sign[8] | seq:u64 BE | payload` (CMD_TYPE codes). The channel opens with a login frame
 * (type 0x01, the channel's own sign, seq 0, JSON {"UserID","UserAuthTicket","IV"}); a stream opens
 * with 0x02 (payload ATYP ADDR PORT), carries 0x03 data and ends with 0x01 from either side. From the
 * server the channel also takes 0x08 / 0x09 (stream failed / unknown: closed), 0x0e (user time
 * expired: the service stops) and 0x0f (payload: the user's country code).
 *
 * A dropped connection closes the channel's streams; the channel reconnects after RETRY_DELAY until
 * the pool stops.
 */
class VPNDataTransV2Channel(private val pools: VPNChannelPools, val index: Int, private val channelMode: Int) : CoroutineScope {
    companion object {
        /** Trust for the server's certificate; null means the platform's trusted CAs. */
        @Volatile
        var trustManager: X509TrustManager? = null

        private val MAGIC = byteArrayOf(0x17, 0x03, 0x03)
        private const val CONNECT_TIMEOUT = 10_000L
        private const val RETRY_DELAY = 3_000L

        /** The key of a stream in remoteServers, made as RemoteServer.bindChannel makes it. */
        fun signKey(sign: ByteArray): String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Base64.getEncoder().encodeToString(sign)
            else android.util.Base64.encodeToString(sign, android.util.Base64.DEFAULT)

        fun encodeFrame(type: CMD_TYPE, sign: ByteArray, sequence: Long, payload: ByteArray): ByteArray =
            byteArrayOf(type.code) + sign + ByteUtils.longToBytes(sequence) + payload
    }

    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()

    val remoteServers: MutableMap<String, RemoteServer> = ConcurrentHashMap()
    private val channelSign = ByteUtils.randomBytes(8)
    @Volatile
    private var socket: SocketChannel? = null
    @Volatile
    private var engine: SSLEngine? = null
    @Volatile
    private var outgoing: Channel<Pair<ByteArray, RemoteServer?>>? = null
    private var readBuffer: ByteBuffer = ByteBuffer.allocate(0)
    private var scratchBuffer: ByteBuffer = ByteBuffer.allocate(0)
    private val pendingCount = AtomicInteger()

    /** Connected, logged in and able to take streams. */
    @Volatile
    var ready = false
        private set
    /** Answers came late while frames piled up: the balancer avoids this channel, and it reconnects once it carries no stream. */
    @Volatile
    var slow = false
        private set

    fun start() {
        launch {
            while (isActive && !pools.stopFlag.get()) {
                try {
                    open()
                    serve()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    DebugLog.instance.logDebug("Core:通道$index:$e")
                } finally {
                    closeConnection()
                }
                if (!pools.stopFlag.get()) delay(RETRY_DELAY)
            }
        }
    }

    private suspend fun open() {
        val profile = VpnService.profile ?: throw IllegalStateException("no profile")
        val address = VpnService.resolveAddress(profile.host) ?: throw UnknownHostException(profile.host)
        val remote = InetSocketAddress(address, profile.remotePort)
        val channel = SocketChannel.open()
        socket = channel
        channel.configureBlocking(false)
        VpnService.currentService()?.protect(channel.socket())
        if (!connectToServer(remote, channel)) {
            if (!channel.isConnectionPending) throw ConnectException("connect to $remote failed")
            withTimeout(CONNECT_TIMEOUT) {
                while (!channel.finishConnect()) delay(20)
            }
        }

        val context = SSLContext.getInstance("TLS")
        context.init(null, trustManager?.let { arrayOf<TrustManager>(it) }, null)
        val domain = profile.hostWebDomain
        val engine = if (domain.isNullOrEmpty()) context.createSSLEngine() else context.createSSLEngine(domain, profile.remotePort)
        engine.useClientMode = true
        if (!domain.isNullOrEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            engine.sslParameters = engine.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        }
        this.engine = engine
        engine.beginHandshake()
        val handshaker = AsyncToSyncHandler(engine, channel)
        try {
            withTimeout(CONNECT_TIMEOUT) { handshaker.handshake(channel) }
        } finally {
            handshaker.close()
        }
        // handshake() also returns when the server hangs up or a record is refused
        if (engine.handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING ||
            engine.session.cipherSuite == "SSL_NULL_WITH_NULL_NULL") {
            throw SSLException("TLS handshake with $remote failed")
        }
        readBuffer = ByteBuffer.allocate(engine.session.packetBufferSize * 2)
        scratchBuffer = ByteBuffer.allocate(engine.session.applicationBufferSize)

        val login = Gson().toJson(mapOf(
            "UserID" to profile.password,
            "UserAuthTicket" to profile.userAuthTicket,
            "IV" to decodeValue(profile.IV ?: "")))
        val queue = Channel<Pair<ByteArray, RemoteServer?>>(Channel.UNLIMITED)
        pendingCount.set(1)
        queue.trySend(encodeFrame(CMD_TYPE.CMD_REMOTE_SIGN, channelSign, 0, login.toByteArray(Charsets.UTF_8)) to null)
        outgoing = queue
        slow = false
        ready = true
        DebugLog.instance.logDebug("Core:通道$index:已连接$remote")
        pools.onChannelStateChanged()
    }

    private suspend fun serve() = coroutineScope {
        val channel = socket!!
        val queue = outgoing!!
        launch { writeLoop(queue) }
        val selector = Selector.open()
        try {
            val key = channel.register(selector, SelectionKey.OP_READ)
            val lastData = Ref.LongRef()
            while (isActive && !pools.stopFlag.get() && !(slow && remoteServers.isEmpty())) {
                if (selector.select(50) == 0) {
                    yield()
                    continue
                }
                selector.selectedKeys().clear()
                if (!readFromServer(key, this@VPNDataTransV2Channel, lastData)) break
            }
        } finally {
            selector.close()
        }
        coroutineContext.cancelChildren()
    }

    private suspend fun writeLoop(queue: Channel<Pair<ByteArray, RemoteServer?>>) {
        val written = Ref.IntRef()
        for ((frame, rs) in queue) {
            sendPendingData(wrap(frame), this, written)
            TLSVPNEngeer.sendBytes += frame.size
            // the stream's client may be read again (TLSVPNEngeer holds it while bound)
            rs?.bound = false
            pendingCount.decrementAndGet()
        }
    }

    /** One frame makes one record: frames stay below TLS's 16 KiB record size. */
    private fun wrap(frame: ByteArray): ByteBuffer {
        val engine = engine ?: throw SSLException("channel closed")
        val source = ByteBuffer.wrap(frame)
        val out = ByteBuffer.allocate(engine.session.packetBufferSize)
        while (source.hasRemaining()) {
            val result = engine.wrap(source, out)
            if (result.status != SSLEngineResult.Status.OK) throw SSLException("wrap: ${result.status}")
        }
        out.flip()
        return out
    }

    /** Queues a frame; once it is written, rs is no longer bound. A channel that is not ready drops it. */
    fun send(frame: ByteArray, rs: RemoteServer?) {
        val queue = outgoing
        pendingCount.incrementAndGet()
        if (!ready || queue == null || queue.trySend(frame to rs).isFailure) {
            pendingCount.decrementAndGet()
            rs?.bound = false
        }
    }

    /** min..max random bytes (padding of a close frame). */
    fun randomBytes(min: Int, max: Int): ByteArray = ByteUtils.randomBytes(Random.nextInt(min, max + 1))

    fun getSocketChannel(): SocketChannel? = socket

    fun readBuffer(): ByteBuffer = readBuffer

    fun magicBytes(): ByteArray = MAGIC

    fun getMode(): Int = channelMode

    fun getPendingCount(): Int = pendingCount.get()

    fun getScratchBuffer(): ByteBuffer = scratchBuffer

    /** A record came late: in a pool of several channels this one is marked slow (see clearSlow). */
    fun markSlow() {
        if (pools.size > 1) slow = true
    }

    /** Few frames wait to be sent, so the channel is not congested after all. */
    fun clearSlow() {
        slow = false
    }

    fun onRemoteServerClosed(rs: RemoteServer) {
        remoteServers.remove(signKey(rs.remoteSign))
    }

    /** Decrypts one record and acts on the frame inside it. */
    suspend fun processPacket(record: ByteArray, scratch: ByteBuffer) {
        val engine = engine ?: return
        scratch.clear()
        val result = engine.unwrap(ByteBuffer.wrap(record), scratch)
        if (result.handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            while (true) (engine.delegatedTask ?: break).run()
        }
        scratch.flip()
        // post-handshake messages (session tickets) carry no frame
        if (scratch.remaining() < 17) return
        val packet = unformat(scratch)
        val rs = remoteServers[packet.RemoteSign]
        when (packet.CommandType) {
            CMD_TYPE.CMD_COMMU_SIGN -> if (rs != null) {
                writeToClient(rs, packet.finalData)
                TLSVPNEngeer.recvBytes += packet.finalData.size
            }
            CMD_TYPE.CMD_REMOTE_SIGN, CMD_TYPE.CMD_CONNECTFALSE, CMD_TYPE.CMD_CHANNEL_NOT_EXIST -> rs?.let {
                it.closeSent = true
                it.close()
            }
            CMD_TYPE.CMD_USER_LOCAL_COUNTRY -> VpnService.countryCode = String(packet.finalData, Charsets.UTF_8).trim()
            CMD_TYPE.CMD_USER_TIME_EXPIRED -> {
                DebugLog.instance.logAlways("Core:用户时间到期")
                Core.stopService()
            }
            else -> DebugLog.instance.logDebug("Core:通道$index:未处理的命令${packet.CommandType}")
        }
    }

    private fun unformat(plain: ByteBuffer): UnformatPacketDataResult {
        val code = plain.get()
        val sign = ByteArray(8).also { plain.get(it) }
        plain.getLong() // sequence number
        val data = ByteArray(plain.remaining()).also { plain.get(it) }
        val command = CMD_TYPE.values().firstOrNull { it.code == code }
        return UnformatPacketDataResult(data, command != null, signKey(sign), command ?: CMD_TYPE.CMD_RESTORE_SIGN)
    }

    private suspend fun writeToClient(rs: RemoteServer, data: ByteArray) {
        val client = rs.socketChannel ?: return
        val buffer = ByteBuffer.wrap(data)
        try {
            while (buffer.hasRemaining() && rs.active) {
                if (client.write(buffer) == 0) delay(5)
            }
        } catch (e: IOException) {
            rs.close()
        }
    }

    private fun closeConnection() {
        val wasReady = ready
        ready = false
        outgoing?.close()
        outgoing = null
        for (rs in remoteServers.values.toList()) {
            rs.closeSent = true
            rs.close()
        }
        remoteServers.clear()
        engine?.closeOutbound()
        engine = null
        try {
            socket?.close()
        } catch (e: IOException) {
        }
        socket = null
        pendingCount.set(0)
        if (wasReady) pools.onChannelStateChanged()
    }

    fun close() {
        cancel()
        closeConnection()
    }
}
