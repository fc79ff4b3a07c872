/*
 * Resolves the given host names to distinct addresses, runs a HostPinger over them and folds each
 * probe outcome into a per-server Triple of summed RTT, successes and failures. The listener's
 * onResult updates the shared results map. onFinished turns that map into a semicolon-separated
 * string and hands it, with a digest of the app's signing certificates, to a one-time WorkManager
 * job. The map is cleared at the start of each run() and again after the job is queued, so one
 * run's totals never mix with the next.
 */
package com.calvator.dawnvpn.net

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.ping.HostPinger
import com.calvator.dawnvpn.bg.VpnService
import com.calvator.dawnvpn.utils.UploadServerPingWorker
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.MessageDigest
import proxy.DebugLog

/**
 * Pings every resolved host address, reports each result through resultCallback, and totals
 * results per server IP. When the pinger finishes, it queues those totals for upload.
 */
class TCPPingRunnable(private val context: Context, private val hosts: Array<String>, private val enabled: Boolean,
                           private var resultCallback: (String, Long, Int) -> Unit,
                           private var finishedCallback: () -> Unit ): Runnable {
    private val log = StringBuilder()
    /**
     * Adds one entry to log; when an exception is given, its message follows " Error: ", and every
     * entry ends with a newline.
     */
    private fun appendLog(m: String, e: Exception?) {
        log.append(m)
        if (e != null) {
            log.append(" Error: ")
            log.append(e.message)
        }
        log.append('\n')
    }


    /**
     * Feeds every signing certificate of this package into one SHA digest and returns it as
     * lowercase hex. On API 28 and above the certificates come from signingInfo, below that from
     * the older signatures field. Any exception prints its stack trace and yields an empty string.
     */
    fun getAppSignature(context: Context): String {
        var _sign: String
        try {
            val sb = StringBuffer()
            val pkgMgr = context.packageManager
            val packageName = context.packageName
            val digest = MessageDigest.getInstance("SHA")
            if (Build.VERSION.SDK_INT >= 28) {
                val info = pkgMgr.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                for (signature in info.signingInfo.apkContentsSigners) {
                    digest.update(signature.toByteArray())
                }
            } else {
                val info = pkgMgr.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                for (signature in info.signatures) {
                    digest.update(signature.toByteArray())
                }
            }
            for (b in digest.digest()) {
                // Masking with 0xFF keeps a negative byte such as -1 printing as ff rather than
                // ffffffff. A single hex digit gets a leading zero, e.g. 0x0A becomes "0a", so
                // every byte takes exactly two characters.
                if (Integer.toHexString(0xFF and b.toInt()).length == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF and b.toInt()))
                } else {
                    sb.append(Integer.toHexString(0xFF and b.toInt()))
                }
            }
            _sign = sb.toString()
        } catch (e: Exception) {
            // 异常处理逻辑
            _sign = ""
            e.printStackTrace()
        }
        return _sign
    }
    /**
     * Replaced on every run(), so cancellation only reaches the most recently built pinger.
     */
    private var pingTask: HostPinger? =null

    // Each key maps to Triple(totalLatency, successCount, failureCount)
    private val results: MutableMap<String, Triple<Long, Int, Int>> = mutableMapOf()
    override fun run() {
        try {
            val uniqueAddresses = ArrayList<InetAddress>()

            // Names that resolve to null are skipped, and repeated addresses are kept once, so two
            // names for the same address are probed as one target.
            for (hostname in hosts) {
                val address = VpnService.resolveAddress(hostname)
                if (address != null && !uniqueAddresses.contains(address)) {
                    uniqueAddresses.add(address)
                }
            }

            // Clear previous results
            results.clear()

            // Build ping task
            pingTask = HostPinger(

                uniqueAddresses,
                object : HostPinger.Listener {
                    // finishedCallback runs before the upload is built, so the caller is notified
                    // even if building or queuing then fails; such failures are swallowed.
                    override fun onFinished() {
                        finishedCallback()
                        try {
                            // The upload reads the same map this listener filled; the worker
                            // receives it under "postData" and the signature digest under
                            // "AppSign".
                            val postData = buildPostData(getResults())
                            val data = workDataOf("postData" to postData, "AppSign" to getAppSignature(context))
                            val workRequest = OneTimeWorkRequestBuilder<UploadServerPingWorker>().setInputData(data).build()
                            WorkManager.getInstance(context).enqueue(workRequest)
                            DebugLog.getInstance().logAlways("上传服务器连通性完成任务已入池")
                            // Clearing only after enqueue keeps the totals intact while the job's
                            // input is built; an exception earlier leaves the map filled until the
                            // next run().
                            getResults().clear()
                        } catch (_: Exception) {
                        }
                    }

                    // Every probe goes to the caller first, then is folded into results under
                    // ServerIP. Example: probes of 40, -1 and 60 ms for one server give
                    // Triple(40,1,0), then Triple(40,1,1), then Triple(100,2,1).
                    override fun onResult(rtt: Long, ServerIP: String, round: Int) {

                        if(resultCallback!=null){
                            resultCallback(ServerIP,rtt,round)
                        }

                        val current = results[ServerIP]
                        if (current != null) {
                            // HostPinger reports -1 for a failed probe; any other RTT (0 ms on a fast link too) is a success
                            if (rtt >= 0) {
                                results[ServerIP] = Triple(
                                    current.first + rtt, // add RTT latency
                                    current.second + 1,  // increase success count
                                    results[ServerIP]!!.third   // keep failure count
                                )
                            } else {
                                // A failed probe adds no latency, so the first field only ever
                                // sums RTTs of successful probes.
                                results[ServerIP] = Triple(
                                    current.first,        // keep RTT latency
                                    results[ServerIP]!!.second,  // keep success count
                                    results[ServerIP]!!.third + 1 // increase failure count
                                )
                            }
                        } else {
                            // If no previous result exists, initialize accordingly
                            if (rtt >= 0) {
                                results[ServerIP] = Triple(rtt, 1, 0) // RTT, succeed 1, fail 0
                            } else {
                                results[ServerIP] = Triple(0, 0, 1) // No RTT, succeed 0, fail 1

                            }
                        }
                    }

                    override fun onError(e: Exception, v: Int) {
                    }
                }
            )

            pingTask!!.setRounds(5) // Set the number of rounds to ping the hosts
            pingTask!!.run()

        } catch (e: UnknownHostException) {
            // Only an UnknownHostException is caught and recorded in the in-memory log; any other
            // exception propagates out of run().
            appendLog("Unknown host", e)
        }
    }

    fun getResults(): MutableMap<String, Triple<Long, Int, Int>> {
        return results
    }

    /**
     * Forwards the flag to the current pinger; before run() has created one, the call does
     * nothing.
     */
    fun setPingCancelled(cancelled :Boolean){
        pingTask?.setCancelled(cancelled)
    }

    /**
     * Records are joined with ';', e.g. two servers give "hostA,100,2,1;hostB,0,0,5", in the map's
     * iteration order.
     */
    private fun buildPostData(results: Map<String, Triple<Long, Int, Int>>): String {
        return results.entries.joinToString(separator = ";") {
            val host = it.key
            val (totalRTT, successCount, failCount) = it.value
            // 格式化为“域名,总rtt,连成功数,ping超时数”
            "$host,$totalRTT,$successCount,$failCount"
        }
    }
}
