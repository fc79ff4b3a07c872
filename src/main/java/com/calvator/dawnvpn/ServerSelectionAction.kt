/*
 * Picks a server and starts the VPN. Invoking the action adjusts ping values, shuffles and sorts
 * the shared server list, takes its minimum, stores it on the activity and writes its JSON config.
 * It then asks for VPN consent or passes consent straight to onActivityResult. Finally it queues
 * the done or failed check stage, then the final stage, on the main dispatcher.
 */
package com.calvator.dawnvpn

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import java.util.Random
import proxy.DebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * The list comes through a Ref.ObjectRef, so invoke reads whatever list the holder points to at
 * call time.
 */
internal class ServerSelectionAction(
    private val serverList: Ref.ObjectRef<List<ProxyServerInfo>>,
    private val activity: MainActivity,
    private val scope: CoroutineScope
) : () -> Unit {

    companion object {
        // Orders by failed pings, then by ping time; ties keep the shuffled order invoke sorts, so
        // they are broken at random.
        private fun compareServers(item1: ProxyServerInfo, item2: ProxyServerInfo): Int {
            if (!(item1.pingFals.compareTo(item2.pingFals) == 0)) {
                return item1.pingFals.compareTo(
                    item2.pingFals)
            }
            return item1.pings.compareTo(
                item2.pings)
        }
    }

    override fun invoke() {
        for (server in serverList.element) {
            // Each reachable server faster than 2000 is raised to 2000, and the objects are
            // changed in place; for example, pings of 150 and 800 both become 2000 and tie, so the
            // shuffle decides between them. Servers with failures keep their values.
            if (server.pingFals == 0L && server.pings < 2000) {
                server.pings = 2000
            }
        }
        // Seeded from nanoTime so that each call shuffles differently.
        val random = Random(System.nanoTime())
        val sorted = serverList.element.shuffled(random).sortedWith { item1, item2 ->
            compareServers(item1, item2)
        }
        activity.selectedServer = sorted.minWithOrNull(PingTieBreakComparator(PingFailComparator()))
        // minWithOrNull gives null only for an empty list; then nothing follows: no config, no
        // consent request and no stages.
        if (activity.selectedServer == null) return
        MainActivity.currentServerIp = activity.selectedServer!!.serverIPV4
        activity.writeServerConfig(activity.selectedServer!!.toJson())
        DebugLog.getInstance().logDebug("Core:选得最佳服务器:${MainActivity.currentServerIp}")
        try {
            // prepare returns null when consent is already held; the direct call with RESULT_OK
            // then proceeds as if granted.
            val intent = VpnService.prepare(activity)
            if (intent != null)
                activity.startActivityForResult(intent, 1)
            else
                activity.onActivityResult(1, Activity.RESULT_OK, null)
            // The done stage is queued only when the consent step did not throw, while the final
            // stage below is queued in both cases.
            scope.launch(Dispatchers.Main, block = CheckStageDone(activity))
        } catch (e: Throwable) {
            scope.launch(Dispatchers.Main, block = CheckStageFailed(activity, e))
        }
        scope.launch(Dispatchers.Main, block = CheckStageFinal(activity))
    }
}
