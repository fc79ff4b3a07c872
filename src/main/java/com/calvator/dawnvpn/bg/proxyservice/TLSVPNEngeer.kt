/*
 * Runs the local end of a tunnel. Accepted client sockets are paired with channels from a
 * VPNChannelPools, and one selector watches those sockets so their bytes can be framed and
 * forwarded. start() clamps the pool size, opens the selector and a one-thread dispatcher, builds
 * the pool and schedules a five-second report through channelCallback. It then launches either a
 * blocking thread loop or a polling coroutine, and both hand ready keys to processReadyKeys.
 * registerClient needs the selector and pool that start() creates. stop() clears running, closes
 * the selector and releases the pool, and a later start() rebuilds them.
 */
package com.calvator.dawnvpn.bg.proxyservice

import com.calvator.dawnvpn.bg.VpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import proxy.DebugLog
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.coroutines.CoroutineContext

class TLSVPNEngeer() : CoroutineScope {

    companion object {
        /**
         * Shared by every engine instance. The timer in start() reads both counters and sets them
         * to zero on each tick.
         */
        var sendBytes: Long = 0  //发送字节
        var recvBytes: Long = 0  //接收字节

    }
    private var selector: Selector? = null
    private var channelPools: VPNChannelPools? = null

    private var threaded = false
    private var dispatcher : ExecutorCoroutineDispatcher? = null
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Default)
    private var serviceJob: Job? = null
    private var timer : Timer? = null
    var started = false
    /**
     * Set this before start(). start() passes the current value to the new pool, so a later
     * assignment reaches the timer reports but not the pool.
     */
    var channelCallback : ((Int?, Any?,Long,Long) -> Unit)? = null
    var reconnectEnabled = true

    /**
     * Both loops check this on each pass. After it goes false, the timer cancels itself on its
     * next tick.
     */
    private var running = true
    override val coroutineContext: CoroutineContext get() = scope.coroutineContext

    private var engineThread : Thread? = null
    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class)
    fun start(threadCount:Int) {
        // Clamps the count to 1..10, so start(0) builds one channel and start(25) builds ten.
        var _threadCount = threadCount
        if (_threadCount<=0) {
            _threadCount = 1
        }
        if (_threadCount>10) {
            _threadCount = 10
        }
        // A start after stop() runs again: stop() cleared running and cancelled the scope.
        running = true
        if (!scope.isActive) scope = CoroutineScope(Dispatchers.Default)
        // An open selector is reused. stop() nulls it, so a restart always opens a new one.
        if (selector == null || !selector!!.isOpen) {
            selector = Selector.open()
        }
        if (dispatcher == null || !dispatcher!!.isActive) {
            dispatcher = newFixedThreadPoolContext(1, UUID.randomUUID().toString())
        }
        DebugLog.getInstance().logDebug("Core:开始初始化Engineer监控")
        timer?.cancel()
        timer = Timer()
        VPNChannelPools.setPoolSize(_threadCount)
        channelPools = VPNChannelPools(_threadCount)
        channelPools!!.setStatusCallback(channelCallback)
        // A failed initPool is only logged, and start continues with whatever channels the pool
        // holds.
        try {
            DebugLog.getInstance().logDebug("Core:开始初始化Pool")
            channelPools?.initPool()
            DebugLog.getInstance().logDebug("Core:初始化Pool结束")
        } catch (e:Exception) {
            DebugLog.getInstance().logDebug("Core:初始化Pool出错:"+e.stackTraceToString())
        }

        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Integer arithmetic on bytes counted since the last tick: 640000 bytes gives
                // 640000*1000*8/5120000 = 1000, and fractions are dropped.
                val down_flow_speed = sendBytes * 1000 * 8 / 5120000
                val up_flow_speed = recvBytes * 1000 * 8 / 5120000
                if (channelPools==null) {
                    DebugLog.getInstance().logDebugFlagged("Core:通道池为空",true)
                } else {
                    channelCallback?.invoke(VpnService.vpnState.get(),channelPools!!.channelStatus(),down_flow_speed,up_flow_speed)
                }
                // Zeroing after each report makes every report cover only the bytes counted since
                // the previous tick.
                sendBytes = 0
                recvBytes = 0
                if (!running) {
                    timer?.cancel()
                }
            }
        }, 0L, 5000L)

        // threaded chooses a dedicated thread that blocks in select(30). Otherwise a coroutine on
        // the single-thread dispatcher polls with selectNow.
        if (threaded) {
            engineThread = Thread { selectLoop() }
            engineThread!!.name = "TLSVPNEngineer_Thread"
            engineThread?.start()
        } else {
            // 在调度器上启动监听协程
            dispatcher?.let {
                // The job is a child of scope, so cancelling the scope in stop() also cancels this
                // loop.
                serviceJob = launch(it) { monitorSockets() }
            }
        }
    }
    /**
     * The stop flag is set before the channels are closed and the pool is cleared. channelPools
     * then becomes null, so a later registerClient gets no channel and closes the client socket.
     */
    private fun releasePools() {
        val pools = channelPools
        if (pools!=null) {
            pools.stopFlag.set(true)
            pools.closeAll()
            DebugLog.getInstance().logDebug("Core:TLSEngineer清理连接池")
            pools.clear()
        }
        channelPools = null
        dispatcher?.close()
        dispatcher = null
    }

    fun stop() {
        running = false
        selector?.close()
        selector = null
        // This cancels the scope's job. start() sees the scope inactive and creates a new one.
        coroutineContext.cancel()
        serviceJob?.cancel()
        channelPools?.closeAll()
        timer?.cancel()
        dispatcher?.close()
        DebugLog.getInstance().logDebug("VPN ENGEER关闭")
        releasePools()
    }

    /**
     * 从连接池取出通道，发送目标服务器信息和开头包，并让选择器监听客户端的读事件
     */
    @Throws(IOException::class)
    fun registerClient(clientSocket: SocketChannel, targetServer: String, index: Int, targetServerInfo: ByteBuffer, firstPacket: ByteArray) {
        // If there is no pool or no free channel, the client socket is closed at once and nothing
        // is registered.
        val channel = channelPools?.acquireChannel()
        if (channel==null) {
            clientSocket.close()
        } else {
            val remoteServer = RemoteServer()
            remoteServer.bindChannel(channel,clientSocket)
            remoteServer.label = targetServer
            remoteServer.index = index
            remoteServer.active = true
            // Copies the buffer's remaining bytes, which moves its position to its limit.
            val socketInfo = ByteArray(targetServerInfo.remaining())
            targetServerInfo.get(socketInfo)
            // The target-server frame is queued before the opening packet, and both are queued
            // before the client is watched for reads. The far side therefore learns the
            // destination before any client data.
            channel.send(remoteServer.encodeType2(socketInfo), remoteServer)  //发送远程服务器信息
            if (firstPacket.isNotEmpty()) { //发送开头包
                channel.send(remoteServer.encodeType3(firstPacket), remoteServer)
            }
            try {
                // The RemoteServer is attached to the key so that processReadyKeys can find the
                // pairing. If registration fails, the pairing is closed.
                remoteServer.selectionKey = clientSocket.register(selector, SelectionKey.OP_READ,remoteServer)
            } catch (e:Exception) {
                DebugLog.getInstance().logDebug("Core:注册监听出错")
                remoteServer.close()
            }

        }
    }
    fun resetPools() {
        // Does nothing before start() or after stop(), because channelPools is then null.
        channelPools?.reset()
    }

    // 协程方式轮询选择器，无就绪事件时按暂停状态延时
    private suspend fun monitorSockets() {
        // One 10 KiB buffer is reused on every pass, so a single read takes at most 10240 bytes.
        var dataBuffer = ByteBuffer.allocate(1024 * 10)
        var logCount = 0
        while (running) {
            logCount++
            if (selector!!.selectNow() == 0) {
                if (VpnService.paused.get()) {
                    delay(10000L)
                } else {
                    delay(30L)
                }
            } else {
                processReadyKeys(dataBuffer)
            }
        }
    }

    // 线程方式阻塞轮询选择器
    private fun selectLoop() {
        var dataBuffer = ByteBuffer.allocate(1024 * 10)
        var logCount = 0
        var logRecvCount = 0
        while (running) {
            // A socket-count log line is written about every 500 passes.
            if (logCount > 500) {
                DebugLog.getInstance().logDebug("DawnVPNCore：Client Channel："+selector!!.keys().size)
                logCount = 0
            }
            logRecvCount++
            logCount++
            if (selector!!.select(30) == 0) {
                continue
            }
            if (logRecvCount > 5000) {
                DebugLog.getInstance().logDebug("DawnVPNCore：收到客户端要求发送的信息:监听通道数："+selector!!.keys().size)
                logRecvCount = 0
            }

            processReadyKeys(dataBuffer)
        }
    }
    private fun processReadyKeys(buffer:ByteBuffer) {
        val iterator: MutableIterator<SelectionKey> = selector!!.selectedKeys().iterator()
        // Errors outside a single key's handling end this pass silently. The calling loop runs
        // again while running is true.
        try {
            while (iterator.hasNext()) {
                val key: SelectionKey = iterator.next()
                // Removing the key from the selected set stops it from being reported again on the
                // next pass.
                iterator.remove()
                if (!key.isValid) {
                    key.cancel()
                    continue
                }
                if (key.isReadable()) {
                    val remoteServer: RemoteServer = key.attachment() as RemoteServer
                    try{ //当远端关闭连接，本地流也要一起关闭
                        if (!remoteServer.active) {
                            key.cancel()
                            remoteServer.socketChannel?.close()
                            remoteServer.selectionKey?.cancel()
                        }
                        // After the first non-empty read is forwarded, bound is true and later
                        // events for this key are passed over here.
                        if (remoteServer.bound) continue
                        buffer.clear()
                        val channel: SocketChannel = key.channel() as SocketChannel
                        // read returns -1 at end of stream and 0 when nothing was read. Both cases
                        // fall into the close branch below.
                        val len = channel.read(buffer)
                        buffer.flip()
                        val data = ByteArray(buffer.remaining())
                        buffer.get(data)
                        if (len > 0) {
                            remoteServer.bound = true
                            remoteServer.channel?.send(
                                remoteServer.encodeType3(data),
                                remoteServer
                            )
                        } else {
                            // The key is cancelled and the pairing closed before the channel is
                            // told. The type-1 frame carries the channel's randomBytes(100,200)
                            // output.
                            key.cancel()
                            remoteServer.selectionKey = null
                            remoteServer.close()
                            remoteServer.channel?.send(
                                remoteServer.encodeType1(remoteServer.channel!!.randomBytes(100,200)),
                                remoteServer
                            )
                        }
                    } catch (e: Exception) {
                        // A failure closes only this pairing, and the loop moves on to the next
                        // key.
                        remoteServer.close()
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
