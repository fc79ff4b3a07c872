package com.calvator.dawnvpn

import android.widget.ProgressBar
import java.net.InetAddress
import java.util.Arrays
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import r2.k0_2

internal class PingUpdater(
    private val scope: CoroutineScope,
    private val servers: List<ProxyServerInfo>,
    private val progressBar: ProgressBar
) : (String, Long, Int) -> Unit {
    override fun invoke(dest: String, time: Long, idx: Int) {
        updatePings(dest, time, idx)
    }

    fun updatePings(dest: String, time: Long, idx: Int) {
        // Progress rises by 5 per result and stays below 100: idx 18 gives 95, and idx 19 onward
        // skips the update.
        if ((idx + 1) * 5 < 100) {
            scope.launch(k0_2.c()) {
                progressBar.progress = (idx + 1) * 5
            }
        }
        // Servers match by resolved address arrays in order, which resolves DNS for every server
        // on each call.
        servers.forEach { server ->
            if (Arrays.equals(
                    InetAddress.getAllByName(server.getServerIPV4()),
                    InetAddress.getAllByName(dest)
                )
            ) {
                // A positive time adds to the total; zero or negative counts as a failure.
                if (time > 0L) {
                    server.setPings(server.getPings() + time)
                } else {
                    server.setPingFals(server.getPingFals() + 1)
                }
            }
        }
    }
}
