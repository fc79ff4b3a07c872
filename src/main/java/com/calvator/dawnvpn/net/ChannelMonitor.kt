package com.calvator.dawnvpn.net

import java.io.IOException
import java.nio.channels.ClosedSelectorException
import java.nio.channels.SelectableChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import proxy.DebugLog

/**
 * One selector thread for many non-blocking channels. Every key carries a listener that the thread
 * calls when the key is ready. Registrations are queued and run on the thread itself, because a
 * register call would block while the thread sits in select().
 */
class ChannelMonitor : Thread("ChannelMonitor") {
    private val selector = Selector.open()
    private val pending = ConcurrentLinkedQueue<() -> Unit>()
    @Volatile
    private var running = true

    init {
        isDaemon = true
        start()
    }

    private fun enqueue(action: () -> Unit) {
        pending.add(action)
        selector.wakeup()
    }

    /**
     * listener runs on the monitor thread each time the channel is ready for ops.
     */
    suspend fun register(channel: SelectableChannel, ops: Int, listener: (SelectionKey) -> Unit): SelectionKey =
        suspendCancellableCoroutine { continuation ->
            enqueue {
                try {
                    continuation.resume(channel.register(selector, ops, listener))
                } catch (e: Exception) {
                    continuation.resumeWithException(e)
                }
            }
        }

    /**
     * Suspends until the channel is ready for ops. The channel's interest then drops to none until
     * the next wait.
     */
    suspend fun awaitReady(channel: SelectableChannel, ops: Int) = suspendCancellableCoroutine<Unit> { continuation ->
        val listener: (SelectionKey) -> Unit = { key ->
            key.interestOps(0)
            if (continuation.isActive) continuation.resume(Unit)
        }
        enqueue {
            try {
                val key = channel.keyFor(selector)
                if (key == null) channel.register(selector, ops, listener) else {
                    key.interestOps(ops)
                    key.attach(listener)
                }
            } catch (e: Exception) {
                if (continuation.isActive) continuation.resumeWithException(e)
            }
        }
        continuation.invokeOnCancellation {
            enqueue { channel.keyFor(selector)?.takeIf { it.isValid }?.interestOps(0) }
        }
    }

    override fun run() {
        try {
            while (running) {
                val count = selector.select()
                while (true) (pending.poll() ?: break)()
                if (count == 0) continue
                val iterator = selector.selectedKeys().iterator()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    iterator.remove()
                    if (!key.isValid) continue
                    @Suppress("UNCHECKED_CAST")
                    try {
                        (key.attachment() as (SelectionKey) -> Unit)(key)
                    } catch (e: Exception) {
                        DebugLog.instance.logDebug("ChannelMonitor: listener failed: $e")
                    }
                }
            }
        } catch (e: IOException) {
            DebugLog.instance.logDebug("ChannelMonitor: select failed: $e")
        } catch (e: ClosedSelectorException) {
        }
        for (key in selector.keys()) key.channel().close()
        selector.close()
    }

    /**
     * Stops the monitor and closes its channels; scope waits for the thread to end.
     */
    fun close(scope: CoroutineScope) {
        running = false
        selector.wakeup()
        scope.launch(Dispatchers.IO) { join() }
    }
}
