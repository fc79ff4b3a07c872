/*
 * Builds and tracks one local DNS server per running proxy service. When a service starts its DNS
 * server, it parses the profile's remote DNS address and creates a LocalDnsServer that reaches
 * that upstream through the local SOCKS port. It configures the server from the profile's route
 * and UDP flag, records it in a weak map keyed by the service, and starts it on the DataStore host
 * and port. Stopping the service's processes removes the entry and shuts the server down before
 * the base cleanup.
 */
package com.calvator.dawnvpn.bg.proxyservice

import android.content.Intent
import android.os.IBinder
import com.calvator.dawnvpn.Core
import com.calvator.dawnvpn.bg.BaseService
import com.calvator.dawnvpn.bg.VpnService
import com.calvator.dawnvpn.R
import com.calvator.dawnvpn.net.HostsFile
import com.calvator.dawnvpn.net.LocalDnsServer
import com.calvator.dawnvpn.net.Socks5Endpoint
import com.calvator.dawnvpn.net.Subnet
import com.calvator.dawnvpn.preference.DataStore
import java.net.InetSocketAddress
import java.net.URI
import java.net.URISyntaxException
import java.util.WeakHashMap
import kotlinx.coroutines.CoroutineScope
import proxy.DebugLog

object LocalDnsService {

    /**
     * Parsed once, on first use; lines that Subnet.fromString cannot parse give null and are
     * dropped, and useLines closes the reader afterwards.
     */
    private val chinaIpList: Lazy<List<Subnet>> = lazy {
        val reader = Core.app.resources
            .openRawResource(R.raw.china_ip_list)
            .reader()
            .buffered()
        reader.useLines { lines -> lines.map { Subnet.fromString(it) }.filterNotNull().toList() }
    }

    private val googleApisRegex =
        "(^|\\.)googleapis(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?){1,2}$".toRegex()
    /**
     * Weak keys let a service be collected even if its entry is never removed.
     */
    private val servers = WeakHashMap<BaseService.Interface, LocalDnsServer>()

    fun getChinaIpList(): List<Subnet> {
        return chinaIpList.value
    }

    interface Interface : BaseService.Interface {
        override suspend fun startProcesses() {
            super.startProcesses()
        }

        override fun prepareCommand(cmd: java.util.ArrayList<String>): java.util.ArrayList<String> {
            return super.prepareCommand(cmd)
        }

        override fun stopProcesses(scope: CoroutineScope) {
            servers.remove(this)?.shutdown(scope)
            super.stopProcesses(scope)
        }

        override fun onBind(intent: Intent): IBinder {
            return super.onBind(intent)
        }

        override suspend fun startDnsServer(hostsFile: HostsFile) {
            super.startDnsServer(hostsFile)

            val profile = data.proxy!!.profile
            val remoteDns: URI
            try {
                remoteDns = URI("dns://${profile.remoteDns}")
            } catch (e: URISyntaxException) {
                throw BaseService.ExpectedExceptionWrapper(e)
            }

            DebugLog.instance.logDebug("当前设备DNS地址${DataStore.localDnsHost}:${DataStore.localDnsPort}")
            DebugLog.instance.logDebug("DNS Server:${remoteDns.host}:${remoteDns.port}")

            // A URI without a port reports -1, so the upstream falls back to DNS port 53; queries
            // to it go through the SOCKS endpoint on loopback.
            @Suppress("BlockingMethodInNonBlockingContext")
            val server = LocalDnsServer(
                ::resolver,
                Socks5Endpoint(remoteDns.host, if (remoteDns.port < 0) 53 else remoteDns.port),
                InetSocketAddress("127.0.0.1", VpnService.SOCKS_PORT),
                hostsFile
            )
            // UDP is used for lookups only when the profile's udpdns flag is on.
            server.useUdp = profile.udpdns
            // china-list keeps the defaults; routes that bypass China get googleapis and China IP rules
            when (profile.route) {
                "china-list" -> Unit
                "gfwlist",
                "bypass-lan-china",
                "bypass-china",
                "custom-rules" -> {
                    server.remoteRegex = googleApisRegex
                    server.ipRules = getChinaIpList()
                }
                else -> server.forwardOnly = true
            }
            server.rejectAAAA = false
            // Registered before start, so stopProcesses can still find and shut the server down if
            // starting fails.
            servers[this] = server

            server.start(InetSocketAddress(DataStore.localDnsHost, DataStore.localDnsPort))
        }

        override fun onDestroy() {
            super.onDestroy()
        }

        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            return super.onStartCommand(intent, flags, startId)
        }

    }
}
