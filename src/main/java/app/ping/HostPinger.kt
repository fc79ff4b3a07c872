package app.ping

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import proxy.DebugLog

class HostPinger(private val addresses: List<InetAddress>, private val listener: Listener) : Runnable {
    @Volatile
    private var cancelled = false
    private var timeoutMs = 1500
    private var rounds = 5
    private val results: MutableMap<InetAddress, Int> = mutableMapOf()

    /**
     * A simple selector based ping. This uses socket channels to establish connections to port 443 and then measures latency. This does not send ICMP packets,
     * so hosts that block tcp port 443 will show unreachable.
     */
    override fun run() {
        // Opened outside the try, so a failure here leaves run without calling onFinished.
        val selector = Selector.open(); DebugLog.getInstance().logDebug("Core:Ping Begin")
        try {
            addresses.forEach { address -> this.results[address] = 0 }
            // One start time serves every round: all rounds connect at once, and each latency
            // includes the time spent opening earlier channels.
            val start = System.currentTimeMillis()
            repeat(rounds) { round ->
                addresses.forEach { address ->
                    try {
                        SocketChannel.open().apply {
                            configureBlocking(false)
                            // The attachment pairs host and round, so each result reports which
                            // round it belongs to.
                            register(selector, SelectionKey.OP_CONNECT, Pair(address, round))
                            connect(InetSocketAddress(address, 443))
                        }
                    } catch (e: Exception) { listener.onResult(-1, address.hostAddress, round) }
                }
            }
            while (!cancelled && !Thread.currentThread().isInterrupted) {
                // timeoutMs bounds the whole run, not each connect; unless cancelled or
                // interrupted, the loop ends only here, even after every key is handled.
                if ((System.currentTimeMillis() - start) > timeoutMs) { failPending(selector); break }
                // The 10 ms select timeout lets the cancel and deadline checks run while nothing
                // is ready.
                val count = selector.select(10)
                if (count <= 0) continue
                val iterator = selector.selectedKeys().iterator()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    // Selected keys stay in the set until removed, so removing the key keeps it
                    // from being handled twice.
                    iterator.remove()
                    when {
                        key.isConnectable -> handleConnect(key, start)
                        else -> handleUnreachable(key, start)
                    }
                }
            }
        } catch (e: Exception) { listener.onError(e, this.addresses.size) }
        finally {
            // Errors while failing the remaining keys are ignored; the selector is always closed.
            try { failPending(selector) } catch (e: Exception) { }
            finally { selector.close() }
        }
        // Also called after onError, since that failure is caught above.
        listener.onFinished()
    }

    /**
     * Handle a connection attempt. If the connection is established, the latency is calculated and the result is sent to the listener.
     * @param key The selection key that has completed the connection process.
     * @param start The starting timestamp of the selector loop
     */
    private fun handleConnect(key: SelectionKey, start: Long) {
        val channel = key.channel() as SocketChannel
        val payload = key.attachment() as Pair<InetAddress, Int>
        try {
            // false means the connect is still pending; it is reported as unreachable rather than
            // waited on.
            if (channel.finishConnect()) {
                val duration = System.currentTimeMillis() - start
                listener.onResult(duration, payload.first.hostAddress, payload.second)
            } else { listener.onResult(-1, payload.first.hostAddress, payload.second) }
        } catch (e: IOException) { listener.onResult(-1, payload.first.hostAddress, payload.second) }
        finally { channel.close() }
    }

    /**
     * Handle a connection attempt that was blocked or unreachable. If the connection is not established, the result is sent to the listener.
     * @param key The selection key that has completed the connection process.
     * @param start The starting timestamp of the selector loop
     */
    private fun handleUnreachable(key: SelectionKey, start: Long) {
        val channel = key.channel() as SocketChannel
        val payload = key.attachment() as Pair<InetAddress, Int>
        try { listener.onResult(-1, payload.first.hostAddress, payload.second) }
        catch (e: IOException) { listener.onResult(-1, payload.first.hostAddress, payload.second) }
        finally { channel.close() }
    }

    /**
     * Any remaining keys are considered unreachable and a result is sent to the listener.
     * @param selector The selector that was used to establish connections and handle unreachable connections.
     */
    private fun failPending(selector: Selector) {
        // Every key still registered becomes a -1 result for its host and round.
        for (key in selector.keys()) {
            // A closed channel's key stays in keys() until the next select: it was reported already.
            if (!key.isValid) continue
            val channel = key.channel() as SocketChannel
            val attachment = key.attachment() as Pair<InetAddress, Int>
            listener.onResult(-1, attachment.first.hostAddress, attachment.second)
            channel.close()
        }
    }

    /**
     * Set the number of rounds to ping the provided hosts.
     * @param count How many times to ping.
     */
    fun setRounds(count: Int) { this.rounds = count }

    /**
     * Stop the pinger. The pinger stops at its next check and sends a failure result for any remaining keys set for the pinger.
     * @param value true stops pinging, false lets it finish.
     */
    fun setCancelled(value: Boolean) { this.cancelled = value }

    /**
     * The listener for the ping results. This is called for each host pinged and is called once for each round.
     */
    interface Listener {
        fun onResult(latencyMs: Long, host: String, round: Int)
        fun onFinished()
        fun onError(error: Exception, count: Int)
    }

    companion object

}
