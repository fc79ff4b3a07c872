/*
 * Acts as a per-result callback for a ping sweep. It advances a progress bar and adds the result
 * to each server whose resolved addresses match the destination. Latencies accumulate in pings and
 * failures in pingFals, which the ping comparators later sort on.
 */
package com.calvator.dawnvpn

import android.widget.ProgressBar
import java.net.InetAddress
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

internal class PingUpdater(
    private val scope: CoroutineScope,
    private val servers: List<ProxyServerInfo>,
    private val progressBar: ProgressBar
) : (String, Long, Int) -> Unit {
    override fun invoke(dest: String, time: Long, idx: Int) {
        updatePings(dest, time, idx)
    }

    fun updatePings(dest: String, time: Long, idx: Int) {
        // The progress is (idx + 1) * 5 and must stay below 100, so idx 0 to 18 gives 5 to 95. At
        // idx 19 the value is 100 and no update is posted.
        if ((idx + 1) * 5 < 100) {
            scope.launch(Dispatchers.Main) {
                progressBar.progress = (idx + 1) * 5
            }
        }
        // Both names are resolved on the calling thread, and the two address arrays must match
        // element by element in order.
        servers.forEach { server ->
            if (Arrays.equals(
                    InetAddress.getAllByName(server.serverIPV4),
                    InetAddress.getAllByName(dest)
                )
            ) {
                // A time of zero or less counts as a failed ping.
                if (time > 0L) {
                    server.pings = server.pings + time
                } else {
                    server.pingFals = server.pingFals + 1
                }
            }
        }
    }
}
