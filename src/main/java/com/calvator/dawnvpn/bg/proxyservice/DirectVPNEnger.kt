/*
 * Relays TCP traffic directly between pairs of socket channels through one NIO selector, with no
 * pooling. start opens the selector, creates a one-thread dispatcher and runs a polling loop,
 * either as a coroutine on that dispatcher or on its own thread. registChannel adds each pair: it
 * first waits for the outbound connect, then watches both channels for reads. Each pair ends up
 * with two selection keys sharing one DirectChannelPaire attachment, and data read from one side
 * is written in full to the other. stop clears the running flag, closes the selector and shuts the
 * dispatcher down, after which registChannel registers nothing.
 */
package com.calvator.dawnvpn.bg.proxyservice

import android.net.TrafficStats
import android.os.Build
import com.calvator.dawnvpn.bg.VpnService
import com.calvator.dawnvpn.common.CoreLogger
import com.calvator.dawnvpn.common.DirectChannelPaire
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext

/**
 * The class is itself a coroutine scope on Dispatchers.IO, but every launch in it passes the
 * single-thread dispatcher, so registration coroutines and the coroutine-mode loop all share one
 * thread.
 */
class DirectVPNEnger : CoroutineScope by CoroutineScope(Dispatchers.IO) {

    /**
     * Shared by registChannel, which registers channels with it, and by the polling loop, which
     * selects on it. It is opened in start and closed in stop.
     */
    private var selector: Selector? = null
    /**
     * Created with one thread in start. While it is null, registChannel launches nothing.
     */
    private var dispatcher: ExecutorCoroutineDispatcher? = null
    private var thread: Thread? = null
    private var job: Job? = null
    /**
     * Read by the polling loops on each pass and by each registration coroutine before it touches
     * the selector. stop sets it to false.
     */
    private var running = false
    /**
     * Chooses in start between the blocking listenLocal thread and the suspending moniterSocket
     * coroutine.
     */
    private var threadMode = false

    /**
     * 没有复用池，直接协程开流量的
     * 直连添加通道
     */
    fun registChannel(oDirectChannelPaire: DirectChannelPaire) {
        // The try covers only the work done on the calling thread; failures inside the launched
        // coroutine are not caught here.
        try {
            // Both sockets are passed to protect on the current service, if there is one, before
            // any connect is attempted.
            VpnService.currentService()?.protect(oDirectChannelPaire.clientChannel().socket())
            VpnService.currentService()?.protect(oDirectChannelPaire.serverChannel().socket())
            // Registration runs on the same single thread as the coroutine-mode loop, so the two
            // interleave only while moniterSocket is suspended in delay.
            dispatcher?.let {
                launch(it) {
                    // A coroutine that starts after stop has cleared running leaves the pair
                    // untouched.
                    if (running) {
                        // The channel is registered for OP_CONNECT before connect is called. If a
                        // non-blocking connect returns false, the loop's isConnectable branch
                        // finishes it later.
                        oDirectChannelPaire.serverChannel()
                            .register(selector, SelectionKey.OP_CONNECT, oDirectChannelPaire)
                        // A connect that throws closes only the client side and ends the
                        // coroutine; the server channel is left as it is.
                        val connect = try {
                            oDirectChannelPaire.serverChannel().connect(oDirectChannelPaire.address())
                        } catch (e: IOException) {
                            oDirectChannelPaire.clientChannel().close()
                            return@launch
                        }
                        // True means the connection completed at once, so the loop's connect
                        // branch will not run for this pair. Its steps are repeated here: mark
                        // connected, flush pending data, and watch both sides for reads.
                        if (connect) {
                            oDirectChannelPaire.setConnected(true)
                            // 检查并发送pending数据
                            if (oDirectChannelPaire.pendingData().isNotEmpty()) {
                                // The buffered bytes are written with a single write call; any
                                // part it does not accept is not retried here.
                                oDirectChannelPaire.serverChannel()
                                    .write(ByteBuffer.wrap(oDirectChannelPaire.pendingData()))
                            }
                            // Registering an already registered channel with the same selector
                            // replaces its interest set, so the OP_CONNECT key becomes a read key
                            // with the same attachment.
                            oDirectChannelPaire.serverChannel()
                                .register(selector, SelectionKey.OP_READ, oDirectChannelPaire)
                            oDirectChannelPaire.clientChannel()
                                .register(selector, SelectionKey.OP_READ, oDirectChannelPaire)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure on the calling thread, such as from protect or from launch, closes the
            // client channel.
            if (!VpnService.isDebug())
                CoreLogger.instance.d("直连:出错" + e.stackTraceToString())
            oDirectChannelPaire.clientChannel().close()
        }
    }

    /**
     * 关闭
     */
    fun stop() {
        // Each step tolerates a null field, so stop also runs before start or a second time.
        CoreLogger.instance.d("直连:直连引擎关闭")
        // Clearing the flag first lets both loops leave at their next check.
        running = false
        // Closing the selector makes the next select or selectedKeys call throw
        // ClosedSelectorException. Each loop's outer catch turns that into an exit, even in the
        // middle of a pass.
        selector?.close()
        // Cancelling the job makes a suspended delay in moniterSocket throw CancellationException,
        // which its outer catch Exception also absorbs.
        job?.cancel()
        // Closing the dispatcher shuts down its thread. Nulling it afterwards makes later
        // registChannel calls launch nothing.
        dispatcher?.close()
        job = null
        dispatcher = null
        // This cancels the coroutines launched in the class scope; the scope itself stays usable,
        // so registChannel and a later start() still run.
        coroutineContext.cancelChildren()
        // Clears the traffic stats tag only for the thread that calls stop.
        TrafficStats.clearThreadStatsTag()
    }

    /**
     * 收发数据
     * 此处为高频代码
     *
     */
    private suspend fun moniterSocket() {
        // One 10240-byte buffer is reused for every key and cleared before each one, so a single
        // read moves at most 10240 bytes per event.
        val buffer = ByteBuffer.allocate(10240)
        try {
            while (running) {
                // selectNow never blocks, which keeps the dispatcher thread free for registration
                // coroutines.
                val count = selector!!.selectNow()
                if (count == 0) {
                    // With nothing ready, the loop suspends for 30 ms instead of spinning.
                    // Registration coroutines queued on the same thread run during that pause.
                    delay(30)
                    continue
                }
                val keys = selector!!.selectedKeys()
                val iterator = keys.iterator()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    // A handled key must be removed from the selected set by hand, or the selector
                    // would report it again on the next pass.
                    iterator.remove()
                    buffer.clear()
                    // Closing a channel cancels its key. So when closeChannels has closed both
                    // sides of a pair, the partner key still waiting in this pass is skipped here.
                    if (!key.isValid) {
                        continue
                    }
                    if (key.isReadable) {
                        val socketChannelPaire = key.attachment() as DirectChannelPaire
                        // Both keys carry the same attachment, so the channel identity decides the
                        // direction of the copy.
                        if (key.channel() == socketChannelPaire.serverChannel()) {
                            // 处理服务器端到本地的数据
                            val readCount = try {
                                (key.channel() as SocketChannel).read(buffer)
                            } catch (e: IOException) {
                                key.cancel()
                                closeChannels(socketChannelPaire)
                                continue
                            } catch (e: Exception) {
                                if (!VpnService.isDebug())
                                    CoreLogger.instance.d("直连:出错了" + e.stackTraceToString())
                                key.cancel()
                                closeChannels(socketChannelPaire)
                                continue
                            }
                            // readCount is -1 at end of stream. A read of 0 bytes takes the same
                            // else branch, so both cases close the pair.
                            if (readCount > 0) {
                                buffer.flip()
                                if (socketChannelPaire.clientChannel().isConnected) {
                                    try {
                                        while (buffer.hasRemaining()) {
                                            if (!socketChannelPaire.clientChannel().isConnected) {
                                                key.cancel()
                                                closeChannels(socketChannelPaire)
                                                break
                                            }
                                            // The write loop runs until all read bytes are sent.
                                            // For example, if 10240 bytes are read and 4096
                                            // accepted, 6144 remain for the next turn. A write of
                                            // 0 suspends for 30 ms while this key keeps the loop.
                                            val writeCount =
                                                socketChannelPaire.clientChannel().write(buffer)
                                            if (writeCount < 0) {
                                                key.cancel()
                                                closeChannels(socketChannelPaire)
                                                break
                                            } else if (writeCount == 0) {
                                                // 缓冲区已满，等待writable
                                                delay(30)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // Any write failure, including the client closing
                                        // mid-write, cancels the key and closes both sides.
                                        if (!VpnService.isDebug())
                                            CoreLogger.instance.d("直连：写数据出错" + e.stackTraceToString() + "写到客户端")
                                        key.cancel()
                                        closeChannels(socketChannelPaire)
                                    }
                                } else {
                                    key.cancel()
                                    closeChannels(socketChannelPaire)
                                }
                            } else {
                                key.cancel()
                                closeChannels(socketChannelPaire)
                            }
                        } else {
                            // 处理本地到服务器的数据
                            val readCount = try {
                                (key.channel() as SocketChannel).read(buffer)
                            } catch (e: IOException) {
                                key.cancel()
                                closeChannels(socketChannelPaire)
                                continue
                            } catch (e: Exception) {
                                // Non-IO exceptions on the client read also close the pair, but
                                // without logging.
                                key.cancel()
                                closeChannels(socketChannelPaire)
                                continue
                            }
                            if (readCount > 0) {
                                // The server side must already be connected. A client read that
                                // arrives before that closes the pair instead of being kept.
                                if (socketChannelPaire.serverChannel().isConnected) {
                                    buffer.flip()
                                    try {
                                        while (buffer.hasRemaining()) {
                                            // A write returning 0 means the send buffer is full;
                                            // as in the server-to-client path, it waits and retries.
                                            val writeCount = socketChannelPaire.serverChannel().write(buffer)
                                            if (writeCount == 0) delay(30)
                                            // Any non-negative count keeps looping until the
                                            // buffer is empty; only a negative count falls through
                                            // to closing the pair.
                                            if (writeCount >= 0) continue
                                            key.cancel()
                                            closeChannels(socketChannelPaire)
                                            break
                                        }
                                    } catch (e: Exception) {
                                        // A failed write toward the server is only logged; its
                                        // keys and channels are left as they are.
                                        CoreLogger.instance.d("直连:写数据为：${e}写到服务器端出错")
                                    }
                                } else {
                                    key.cancel()
                                    closeChannels(socketChannelPaire)
                                }
                            } else {
                                key.cancel()
                                closeChannels(socketChannelPaire)
                            }
                        }
                    } else if (key.isConnectable) {
                        val socketChannelPaire = key.attachment() as DirectChannelPaire
                        // isConnectionPending is false if no connect was started or it has already
                        // finished. In either case both channels are closed.
                        if (socketChannelPaire.serverChannel().isConnectionPending) {
                            try {
                                // finishConnect returning false means the connect is still in
                                // progress. This code closes the pair rather than waiting for
                                // another OP_CONNECT event.
                                if (!socketChannelPaire.serverChannel().finishConnect()) {
                                    key.cancel()
                                    socketChannelPaire.clientChannel().close()
                                    socketChannelPaire.serverChannel().close()
                                    continue
                                }
                            } catch (e: Exception) {
                                key.cancel()
                                socketChannelPaire.clientChannel().close()
                                socketChannelPaire.serverChannel().close()
                                continue
                            }
                            // 如果Channel已完成连接，关闭OP_CONNECT事件
                            key.interestOps(SelectionKey.OP_READ)
                            // Marks the pair connected right after the interest set switches to
                            // reads, as registChannel does for an immediate connect.
                            socketChannelPaire.setConnected(true)
                            // 检查并发送pending数据
                            if (socketChannelPaire.pendingData().isNotEmpty()) {
                                // The pending bytes are written with a single write call, and
                                // nothing is done with a partial write.
                                socketChannelPaire.serverChannel()
                                    .write(
                                        ByteBuffer.wrap(socketChannelPaire.pendingData())
                                    )
                            }
                            // The client channel is registered for reads only now, so nothing from
                            // the client is relayed before the server connect completes.
                            socketChannelPaire.clientChannel()
                                .register(selector, SelectionKey.OP_READ, socketChannelPaire)
                        } else {
                            key.cancel()
                            socketChannelPaire.serverChannel().close()
                            socketChannelPaire.clientChannel().close()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception that escapes a pass ends the loop for good, including those caused by
            // stop. Only a new start call launches it again.
            if (!VpnService.isDebug())
                CoreLogger.instance.d("DawnVPNCore:监听退出" + e.stackTraceToString())
        }
    }

    /**
     * 收发数据
     * 此处为高频代码
     */
    private fun listenLocal() {
        // Thread-mode counterpart of moniterSocket: the same per-key handling, but it blocks its
        // own thread instead of suspending.
        CoreLogger.instance.d("直连:本地直连服务开始监听本地数据")
        val buffer = ByteBuffer.allocate(10240)
        try {
            while (running) {
                // select(30) blocks for up to 30 ms. register calls from the dispatcher thread can
                // wait while a select is in progress, so this timeout bounds that wait.
                val count = selector!!.select(30)
                if (count == 0) {
                    // An idle pass sleeps another 30 ms after the timed select, so idle polls can
                    // be up to about 60 ms apart.
                    Thread.sleep(30)
                    continue
                }
                val keys = selector!!.selectedKeys()
                val iterator = keys.iterator()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    iterator.remove()
                    buffer.clear()
                    if (!key.isValid) continue
                    if (key.isReadable) {
                        val socketChannelPaire = key.attachment() as DirectChannelPaire
                        if (key.channel() == socketChannelPaire.serverChannel()) {
                            // 处理服务器端到本地的数据
                            val readCount = try {
                                (key.channel() as SocketChannel).read(buffer)
                            } catch (e: IOException) {
                                CoreLogger.instance.d("直连:出错$e")
                                key.cancel()
                                closeChannels(socketChannelPaire)
                                continue
                            } catch (e: Exception) {
                                CoreLogger.instance.d("直连:出错$e")
                                key.cancel()
                                closeChannels(socketChannelPaire)
                                continue
                            }
                            // Unlike moniterSocket, the end-of-stream check and the connected
                            // check each leave the key early with continue.
                            if (readCount <= 0) {
                                key.cancel()
                                closeChannels(socketChannelPaire)
                                continue
                            }
                            buffer.flip()
                            if (!socketChannelPaire.clientChannel().isConnected) {
                                key.cancel()
                                closeChannels(socketChannelPaire)
                                continue
                            }
                            try {
                                while (buffer.hasRemaining()) {
                                    // A write of 0 means the send buffer is full: wait and retry.
                                    // A write below 0 closes the pair.
                                    val writeCount = socketChannelPaire.clientChannel().write(buffer)
                                    // Thread.sleep blocks the whole thread, so no other key is
                                    // served until this buffer drains.
                                    if (writeCount == 0) Thread.sleep(30)
                                    else if (writeCount < 0) {
                                        key.cancel()
                                        closeChannels(socketChannelPaire)
                                        break
                                    }
                                }
                            } catch (e: Exception) {
                                CoreLogger.instance.d("直连：写数据出错" + e.stackTraceToString() + "写到客户端")
                                key.cancel()
                                closeChannels(socketChannelPaire)
                            }
                        } else {
                            // 处理本地到服务器的数据
                            val readCount = try {
                                (key.channel() as SocketChannel).read(buffer)
                            } catch (e: IOException) {
                                key.cancel()
                                closeChannels(socketChannelPaire)
                                continue
                            } catch (e: Exception) {
                                key.cancel()
                                closeChannels(socketChannelPaire)
                                continue
                            }
                            if (readCount <= 0) {
                                key.cancel()
                                closeChannels(socketChannelPaire)
                                continue
                            }
                            // The server side must be connected before any client bytes are
                            // forwarded; otherwise the pair is closed.
                            if (!socketChannelPaire.serverChannel().isConnected) {
                                key.cancel()
                                closeChannels(socketChannelPaire)
                                continue
                            }
                            buffer.flip()
                            try {
                                while (buffer.hasRemaining()) {
                                    val writeResult = socketChannelPaire.serverChannel().write(buffer)
                                    if (writeResult == 0) Thread.sleep(30)
                                    else if (writeResult < 0) {
                                        CoreLogger.instance.d("直连:写数据为：${writeResult}写到服务器端出错")
                                        key.cancel()
                                        closeChannels(socketChannelPaire)
                                        break
                                    }
                                }
                            } catch (e: Exception) {
                                // As in moniterSocket, a failed write toward the server is only
                                // logged and the channels stay open.
                                CoreLogger.instance.d("直连:写数据为：${e}写到服务器端出错")
                            }
                        }
                    } else if (key.isConnectable) {
                        val socketChannelPaire = key.attachment() as DirectChannelPaire
                        if (socketChannelPaire.serverChannel().isConnectionPending) {
                            try {
                                // A connect still in progress closes both channels instead of
                                // waiting for a later OP_CONNECT event.
                                if (!socketChannelPaire.serverChannel().finishConnect()) {
                                    key.cancel()
                                    socketChannelPaire.clientChannel().close()
                                    socketChannelPaire.serverChannel().close()
                                    continue
                                }
                            } catch (e: Exception) {
                                CoreLogger.instance.d("直连:连接出错$e")
                                key.cancel()
                                socketChannelPaire.clientChannel().close()
                                socketChannelPaire.serverChannel().close()
                                continue
                            }
                            // 如果Channel已完成连接，关闭OP_CONNECT事件
                            key.interestOps(SelectionKey.OP_READ)
                            socketChannelPaire.setConnected(true)
                            // 检查并发送pending数据
                            if (socketChannelPaire.pendingData().isNotEmpty()) {
                                socketChannelPaire.serverChannel()
                                    .write(
                                        ByteBuffer.wrap(socketChannelPaire.pendingData())
                                    )
                            }
                            // Client reads start only after the server connect has finished and
                            // the pending data is written.
                            socketChannelPaire.clientChannel()
                                .register(selector, SelectionKey.OP_READ, socketChannelPaire)
                        } else {
                            key.cancel()
                            socketChannelPaire.serverChannel().close()
                            socketChannelPaire.clientChannel().close()
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // A CancellationException ends the loop without logging; any other exception is logged
            // before the thread finishes.
            return
        } catch (e: Exception) {
            if (!VpnService.isDebug())
                CoreLogger.instance.d("直连:监听退出" + e.stackTraceToString())
        }
    }

    /**
     * Closes each side only if it still reports connected, so an unconnected channel is left open
     * here. On API 24 and up each side is shut down for output and input before close; below that,
     * only close runs.
     */
    private fun closeChannels(socketChannelPaire: DirectChannelPaire) {
        // 处理服务器端关闭
        if (socketChannelPaire.serverChannel().isConnected) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                socketChannelPaire.serverChannel().shutdownOutput()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                socketChannelPaire.serverChannel().shutdownInput()
            }
            socketChannelPaire.serverChannel().close()
        }

        // 处理客户端关闭
        if (socketChannelPaire.clientChannel().isConnected) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                socketChannelPaire.clientChannel().shutdownOutput()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                socketChannelPaire.clientChannel().shutdownInput()
            }
            socketChannelPaire.clientChannel().close()
        }
    }

    /**
     * 启动直连
     */
    fun start() {
        // setThreadStatsTag tags only the calling thread, so the dispatcher and loop threads are
        // not tagged by this call.
        TrafficStats.setThreadStatsTag(1000)
        // The selector and dispatcher are set before running becomes true and before the loop
        // starts, because the loop dereferences selector with !! on its first pass.
        selector = Selector.open()
        dispatcher = newFixedThreadPoolContext(1, "DirectVPN")
        running = true
        if (threadMode) {
            // Thread mode runs listenLocal on a dedicated thread. The dispatcher is still created
            // because registChannel launches its registrations on it.
            thread = Thread { listenLocal() }
            thread!!.setName("DirectVPN_Thread")
            //线程模式
            thread?.start()
        } else {
            //协程模式
            job = launch(dispatcher!!) {
                // The loop's job is kept so stop can cancel it; moniterSocket already catches its
                // own exceptions, so this catch sees little.
                try {
                    moniterSocket()
                } catch (e: Exception) {
                    if (!VpnService.isDebug())
                        CoreLogger.instance.d("直连:协程出错外部效" + e.stackTraceToString())
                }
            }
        }

    }
}
