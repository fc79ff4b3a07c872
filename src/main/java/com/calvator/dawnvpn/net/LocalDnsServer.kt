/*
 * Runs a UDP DNS server on a local address and picks a route for each query. The routes are the
 * DNS server named in DnsConfig, the hosts file, localResolver, or remoteDns reached through the
 * proxy. start binds the socket and registers it with a ChannelMonitor. Each datagram goes through
 * handlePacket, which launches a coroutine that calls resolve and sends the reply back to the
 * sender. resolve first uses the domain cache, the country suffix and the address country to
 * choose forwardlocal; otherwise it races forward against the hosts file and localResolver. The
 * companion sets are shared by every instance: remoteDomains is filled by loadForcedRemoteSites
 * and forwardlocal, and blockedDomains is only read here.
 */
package com.calvator.dawnvpn.net

import android.os.Build
import android.os.UserManager
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import com.google.gson.Gson
import com.calvator.dawnvpn.Core
import com.calvator.dawnvpn.bg.BaseService.ExpectedExceptionWrapper
import com.calvator.dawnvpn.bg.VpnService
import com.calvator.dawnvpn.database.NewProfile
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import org.apache.commons.validator.routines.InetAddressValidator
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Opcode
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import proxy.DebugLog
import proxy.DnsConfig
import rules.IpRule
import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.UnknownHostException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.SocketChannel
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor values drive resolve: localResolver answers A queries when forwardOnly is off,
 * remoteDns frames packets sent to proxy, and hosts is checked before either resolver.
 */
class LocalDnsServer(
    private val localResolver: suspend (String) -> Array<InetAddress>,
    private val remoteDns: Socks5Endpoint,
    private val proxy: SocketAddress,
    private val hosts: HostsFile
) : CoroutineScope {
    companion object {
        /**
         * Holds domains, as a root or a full name, that resolve keeps off the local route; it is
         * filled from the downloaded list and by forwardlocal when an answer's country differs
         * from VpnService.countryCode.
         */
        val remoteDomains: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
        /**
         * Matched against the query name without its trailing dot; a hit is answered with SERVFAIL
         * before any forwarding.
         */
        val blockedDomains: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

         /**
          * Builds a reply to query holding one A or AAAA record per address, each with a TTL of
          * 120 seconds; an empty list gives an answer with no records. Any other address type
          * throws, which resolve turns into SERVFAIL.
          */
         private fun cookDnsResponse(query: Message, answers: Iterable<InetAddress>): ByteBuffer {
             val response = prepareDnsResponse(query).apply {
                 header.setFlag(Flags.RA.toInt())
                 for (answer in answers) {
                     addRecord(
                         when (answer) {
                            is Inet4Address -> ARecord(question.name, DClass.IN, 120, answer)
                            is Inet6Address -> AAAARecord(question.name, DClass.IN, 120, answer)
                            else -> error("dns server:Unsupported address $answer")
                         },
                     Section.ANSWER
                       )
                  }
             }
             return ByteBuffer.wrap(response.toWire())
         }

        /**
         * Makes a blocking HTTP call, so start runs it on Dispatchers.IO. Each line of a
         * successful body is trimmed, lowercased and added to remoteDomains; a failed status adds
         * nothing, and network errors propagate to the caller.
         */
        fun loadForcedRemoteSites() {
            val request: Request = Request.Builder().url("https://www.vpn-vendor.example/download/ForceRemoteSites.txt").build()
            val client = OkHttpClient()
            val response = client.newCall(request).execute()
            response.use {
                if (!response.isSuccessful) return
                val responseBody = response.body?.string()
                responseBody?.lines()?.forEach { line -> val newline = line.trim().lowercase(); if (!remoteDomains.contains(newline)) remoteDomains.add(newline)

                }
            }

        }


        /**
         * Reuses the query's ID so the client can match the reply to its request.
         */
        private fun prepareDnsResponse(query: Message) = Message(query.header.id).apply {
            header.setFlag(Flags.QR.toInt())  // Response
            if (query.header.getFlag(Flags.RD.toInt())) {
                header.setFlag(Flags.RD.toInt())     // if query is in recursive mode then keep it
            }

            query.question?.let {
                addRecord(it, Section.QUESTION)     // echo the question
            }
        }

    }


    fun readQueryName(queryBytes: ByteBuffer): String {
        val start = queryBytes.position();

        queryBytes.mark();
        if (queryBytes.remaining() < 12) {
            queryBytes.reset();
            DebugLog.getInstance().logDebug("Core:长度小于12");
            return "";
        }
        // Skips the 2-byte ID and the 2-byte flags to reach the question count.
        queryBytes.position(queryBytes.position() + 4);

        val questionCount = queryBytes.short.toInt() and 0xFFFF;
        if (questionCount != 1) {
            DebugLog.getInstance().logDebug("Core:数量为" + questionCount);
            queryBytes.reset();
            return "";
        }
        // wind to the domain name
        queryBytes.position(queryBytes.position() + 6);

        // Read the domain name
        val domainName = StringBuilder()



        while (queryBytes.hasRemaining()) {
            // Each label starts with its length byte; labels are joined with dots, and a zero
            // length ends the name.
            val s = queryBytes.get().toInt() and 0xFF
            if(s == 0) {
                break;
            }
            if (domainName.isNotEmpty()) {
                domainName.append('.')
            }

            val bs = ByteArray(s)
            queryBytes.get(bs)

            domainName.append(String(bs, Charsets.US_ASCII))
        }
        queryBytes.position(start);

        return domainName.toString();
    }
    /**
     * Defaults to true; setting it false lets resolve try localResolver for A queries that the
     * hosts file and remoteRegex do not settle.
     */
    var forwardOnly = true
    /**
     * Sends the whole query, starting at position 0, to remoteDns through proxy, over UDP when
     * useUdp is set and over TCP otherwise, and returns the response buffer; resolve wraps the
     * call in a 10 second timeout.
     */
    private suspend fun forward(query: ByteBuffer, host: String): ByteBuffer {
        query.position(0)
        if (useUdp) {
            DatagramChannel.open().use { client ->
                client.configureBlocking(false)
                VpnService.getInstance()?.protect(client.socket())
                monitor.awaitReady(client, SelectionKey.OP_WRITE)
                // send returns 0 when the datagram could not be queued, and check turns that into
                // an IllegalStateException.
                check(client.send(remoteDns.encodeUdp(query), proxy) > 0)
                val responsePacket = remoteDns.allocateUdp(1024)
                while (isActive) {
                    monitor.awaitReady(client, SelectionKey.OP_READ)
                    // Datagrams from any address other than proxy are dropped, and the buffer is
                    // cleared before waiting again.
                    if (client.receive(responsePacket) == proxy) break
                    responsePacket.clear()
                }
                responsePacket.flip();

                remoteDns.decodeUdp(responsePacket)
                return responsePacket

            }
        } else {
            SocketChannel.open().use { clientTcp ->
                VpnService.getInstance()?.protect(clientTcp.socket())
                clientTcp.configureBlocking(false)
                clientTcp.connect(proxy)


                // write query to remote server
                val request = remoteDns.encodeTcp(query)
                // The socket is non-blocking, so connect can return before the connection is
                // complete; finishConnect is retried after each OP_CONNECT readiness.
                while (!clientTcp.finishConnect()) monitor.awaitReady(clientTcp, SelectionKey.OP_CONNECT)
                // Writes until the framed request is drained, waiting for OP_WRITE between partial
                // writes; a negative count ends the loop.
                while (true) {
                    if (clientTcp.write(request) < 0) break
                    if (!request.hasRemaining()) break
                    monitor.awaitReady(clientTcp, SelectionKey.OP_WRITE)
                }

                // read response from remote server
                val response = remoteDns.allocateTcp(1024)

                // readTcp pulls bytes through clientTcp::read and calls the lambda to suspend
                // until more data is readable.
                remoteDns.readTcp(response, clientTcp::read, { monitor.awaitReady(clientTcp, SelectionKey.OP_READ) })

                return response
            }
        }
    }


    /**
     * Sends the raw query over UDP to port 53 of DnsConfig.dnsServer and waits up to 10 seconds
     * for a reply from that address. It then checks the first A record to see whether the domain
     * belongs abroad.
     */
    private suspend fun forwardlocal(query: ByteBuffer, host: String): ByteBuffer {
        query.position(0)
        val localDnsAddr = InetSocketAddress(DnsConfig.dnsServer, 53);
        DatagramChannel.open().use { client ->
            client.configureBlocking(false)
            VpnService.getInstance()?.protect(client.socket())
            monitor.awaitReady(client, SelectionKey.OP_WRITE)
            check(client.send(query, localDnsAddr) > 0)
            val responsePacket = ByteBuffer.allocateDirect(1024)
            // A timeout throws TimeoutCancellationException out of forwardlocal; the catch in
            // handlePacket logs it, and no reply is sent.
            withTimeout(10000) {
                while (isActive) {
                    monitor.awaitReady(client, SelectionKey.OP_READ)
                    if (client.receive(responsePacket) == localDnsAddr) break
                    responsePacket.clear()
                }
            }
            responsePacket.flip()
            try {

                // parseIPv4FromDNSResponse moves the position forward, so the rewind below is
                // needed before the buffer is sent.
                val ip = parseIPv4FromDNSResponse(responsePacket)
                if (ip != null) {
                    // remember domains whose address lies outside the home country
                    val rule = VpnService.ipv4Tree.lookup(ip)
                    if (rule != null) {
                        // Example: with countryCode 'JP', an address whose rule country is 'us'
                        // adds host, the root domain passed by resolve, to remoteDomains; a rule
                        // with a null country also counts as different.
                        if (rule.country?.lowercase(Locale.ROOT) != VpnService.countryCode.lowercase(Locale.ROOT)) {
                            if ( !remoteDomains.contains(host)) {
                                DebugLog.getInstance().logDebug("Core:Add Domia:$host")
                                remoteDomains.add(host)
                            }
                        }
                    }
                }
                responsePacket.rewind()

            } catch (e: Exception) {
                DebugLog.getInstance().logDebug("DNSCore:"+e.stackTraceToString())
            }
            return responsePacket
        }
    }

    /**
     * For these suffixes only two labels form the root; for any other ending, three labels are
     * kept.
     */
    private val domainSuffixes = listOf(".com", ".org", ".net", ".edu", ".gov", ".info", ".biz",".app", ".blog", ".dev", ".digital", ".io", ".ai", ".co", ".uk", ".eu", ".us", ".ca", ".au", ".de", ".nl", ".fr", ".it", ".es", ".ru", ".ch", ".sg", ".jp", ".cn", ".hk", ".in", ".br", ".za", ".se", ".fi", ".be", ".dk", ".no", ".me", ".nz", ".tv", ".cc", ".xyz", ".club",".online")
    /**
     * Example: 'mail.example.com' ends in '.com' and gives 'example.com', while 'a.b.example.ly'
     * gives 'b.example.ly'. A name the regex cannot match, such as a single label or an empty
     * string, is returned unchanged.
     */
    fun getRootDomain(domain: String): String {
        val regex: Regex
        if (domainSuffixes.any { domain.endsWith(it) }) {
            regex = "([\\w-]+\\.\\w+)$".toRegex()
        } else {
            regex = "([\\w-]+\\.\\w+\\.\\w+)$".toRegex()
        }

        return regex.find(domain)?.value?: domain
    }



    /**
     * Called by the monitor when the socket is readable. Each datagram gets its own 1024-byte
     * buffer and coroutine, so a slow resolution does not hold up later queries. If receive
     * returns null, the !! throws, and the error is only logged.
     */
    private fun handlePacket(client: DatagramChannel) {
        val data = ByteBuffer.allocateDirect(1024)
        try {
            val source = client.receive(data)!!
            data.flip()

            launch {
                try {
                    val response = resolve(data)
                    // send returns 0 while the socket buffer is full, so the loop waits for
                    // OP_WRITE and retries until the reply is queued.
                    while (client.send(response, source) <= 0) monitor.awaitReady(
                        client,
                        SelectionKey.OP_WRITE
                    )
                } catch (e: Exception) {
                    DebugLog.getInstance().logDebug("Core:DNS:Error:" + e.message + " ")
                }
            }
        } catch (e: Exception) {

            DebugLog.getInstance().logDebug("Core:DNS:Error:" + e.message + " ")
        }
    }

    fun parseIPv4FromDNSResponse(data: ByteBuffer): String? {
        try {
            // Skip header (12 bytes)
            if (data.remaining() < 12) return null
            data.position(data.position() + 12)

            // Skip question section
            while (data.hasRemaining() && data.get() != 0.toByte()) {
                // Skip name
            }

            if (data.remaining() < 4) return null
            data.position(data.position() + 4) // Skip Type and Class

            // Parse answer section
            while (data.remaining() > 10) {
                data.short // Skip name pointer

                val recordType = data.short.toInt() and 0xFFFF
                if (recordType == 1) { // IPv4
                    data.short // Skip class
                    data.int   // Skip TTL

                    val dataLength = data.short.toInt() and 0xFFFF
                    if (dataLength == 4 && data.remaining() >= dataLength) { // IPv4 address length, if is ipv4
                        val ipBytes = ByteArray(dataLength)
                        data.get(ipBytes)
                        return ipBytes.joinToString(".") { (it.toInt() and 0xFF).toString() }
                    } else {
                        return null
                    }

                } else {
                    data.short // Skip class
                    data.int   // Skip TTL
                    val dataLength = data.short.toInt() and 0xFFFF
                    if (data.remaining() < dataLength) return null
                    data.position(data.position() + dataLength)
                }
            }
        } catch (e: BufferUnderflowException) {
            // Ignore malformed packets
        }
        return null
    }

    /**
     * Set in start when the stored profile's fullRedirect value equals 1.
     */
    var fullRedirect: Boolean = false;
    /**
     * Chooses a route for each query. When domainCache has no entry for the root, forwardlocal
     * handles a root ending in the lowercased country code. It also handles a .com or .net root
     * that lacks 'vpn' and 'dns', is not in remoteDomains, and resolves to a home-country address.
     * A cached true also goes to forwardlocal. Otherwise the query is parsed, blocked names get
     * SERVFAIL, and the remote forward starts at once while the hosts file and localResolver are
     * tried.
     */
    private suspend fun resolve(query: ByteBuffer): ByteBuffer {
        val host = readQueryName(query)

        val root = getRootDomain(host)

        var isLocalRoute = VpnService.domainCache.lookup(root)
        if (isLocalRoute == null) {
            val countryCode = VpnService.countryCode.lowercase()
            // Example: countryCode 'jp' and root 'example.jp' send the query to the local DNS
            // server.
            if (root.endsWith(".$countryCode")) {
                DebugLog.getInstance().logDebug("域名路由:本地:$host:$root")
                return forwardlocal(query, root)
            } else {
                if ( !remoteDomains.contains(root) && !remoteDomains.contains(host)) {
                    // for .com/.net domains, route locally if the resolved address belongs to the home country
                    if ((root.endsWith(".com") || root.endsWith(".net")) && !(root.contains("vpn") || root.contains("dns"))) {
                        // resolveAddress looks up the full host; a null result leaves isLocalRoute
                        // null, and the query continues to the remote path.
                        val address = VpnService.resolveAddress(host)
                        if (address != null) {
                            // The address family decides which tree is searched, and a match
                            // counts as local only when its country equals the lowercased country
                            // code.
                            val tree = if (InetAddressValidator.getInstance().isValidInet4Address(address.hostAddress)) {
                                VpnService.ipv4Tree
                            } else {
                                VpnService.ipv6Tree
                            }
                            val rule = tree.lookup(address.hostAddress)
                            isLocalRoute = rule.country != null && countryCode == rule.country!!.lowercase()
                        }
                        if (isLocalRoute != null && isLocalRoute == true) {
                            return forwardlocal(query, root)
                        }
                    }
                }
            }
        }


        if (isLocalRoute != null && isLocalRoute == true) {
                return forwardlocal(query, root)
        }

        val message = try {
            Message(query.duplicate())
        } catch (e: IOException) {
            DebugLog.getInstance().logDebug("域名路由:VPN:$host:$root"+"出错:"+e.message)
            // A query that cannot be parsed is still forwarded unchanged to the remote DNS.
            return forward(query, "")
        }


        // toString(true) drops the trailing dot, so entries must be stored without it.
        if (blockedDomains.contains(message.question.name.toString(true))) {
            DebugLog.getInstance().logDebug("域名路由:Block:$host:$root")
            val response = prepareDnsResponse(message)
            response.header.rcode = Rcode.SERVFAIL
            return ByteBuffer.wrap(response.toWire())
        }
        val qname = message.question.name.toString(true)
        // supervisorScope keeps a failing remote task from cancelling this block, so the failure
        // surfaces only through await and reaches the catch below.
        return supervisorScope {
            // Starts before any local decision so the remote answer is already in flight; each
            // early local reply cancels it.
            val remote = async {
                withTimeout(10000) {
                    forward(query, qname)
                }
            }
            try {
                if (message.header.opcode != Opcode.QUERY) return@supervisorScope remote.await()
                val question = message.question
                // While rejectAAAA is set, an AAAA query gets an empty answer.
                if (rejectAAAA && question?.type == Type.AAAA) {
                    remote.cancel()
                    return@supervisorScope cookDnsResponse(message, emptyList())
                }
                // Only A questions go on to the hosts file and localResolver; other types take the
                // remote answer.
                if (question == null || question.type != Type.A) return@supervisorScope remote.await()
                val host = question.name.toString(true)
                hosts.lookup(host).run {
                    if (isNotEmpty()) {
                        remote.cancel()
                        return@supervisorScope cookDnsResponse(message, this)
                    }
                }
                // While forwardOnly is true, the local resolver is never consulted.
                if (forwardOnly) return@supervisorScope remote.await()
                if (remoteRegex?.containsMatchIn(host) == true) return@supervisorScope remote.await()

                val localResults: Array<InetAddress>
                try {
                    // A timeout or unknown host in localResolver falls back to the remote answer
                    // instead of failing the query.
                    localResults = withTimeout(10000) {
                        DebugLog.getInstance().logDebug("localResolver:" + question.name)
                        localResolver(host)
                    }
                } catch (_: TimeoutCancellationException) {
                    return@supervisorScope remote.await()
                } catch (_: UnknownHostException) {
                    return@supervisorScope remote.await()
                }

                if (localResults.isEmpty()) return@supervisorScope remote.await()
                // Example: when ipRules is set and no rule matches any local address, the remote
                // answer is used; when ipRules is empty, any non-empty local result is used.
                if (ipRules.isNotEmpty() && !ipRules.any { rule -> localResults.any(rule::matches) }) {
                    return@supervisorScope remote.await()
                }
                remote.cancel()
                return@supervisorScope cookDnsResponse(message, localResults.asIterable())

            } catch (e: Exception) {
                remote.cancel()
                if (e is TimeoutCancellationException) {
                    DebugLog.getInstance().logDebug("Remote resolving timed out:" + message.question.name)
                }
                val response = prepareDnsResponse(message)
                response.header.rcode = Rcode.SERVFAIL
                ByteBuffer.wrap(response.toWire())
            }
        }
    }

    /**
     * With a SupervisorJob, one failed query coroutine ends without cancelling the server, and
     * SilentExceptionHandler discards whatever those coroutines throw uncaught.
     */
    override val coroutineContext =
        SupervisorJob() + SilentExceptionHandler(CoroutineExceptionHandler)

    /**
     * Cancels this scope and its query coroutines, closes the monitor through scope, and cancels
     * the list download. It then joins the server job inside scope, so that scope waits for the
     * coroutines to finish.
     */
    fun shutdown(scope: CoroutineScope) {
        cancel()
        monitor.close(scope)
        startJob?.cancel()

        val job = coroutineContext[Job]!!
        scope.launch { job.join() }
    }


    /**
     * Shared by start, handlePacket, forward and forwardlocal to suspend until a channel is ready;
     * it is closed in shutdown.
     */
    private val monitor = ChannelMonitor()

    private var startJob: Job? = null

    /**
     * Opens the listening UDP socket, protects it through VpnService when an instance exists,
     * reads the stored profile, launches the list download, binds to source and registers the
     * socket for reads. A BindException, for example from a port already in use, is rethrown as
     * ExpectedExceptionWrapper.
     */
    suspend fun start(source: SocketAddress): SelectionKey {
        val client = DatagramChannel.open()
        VpnService.getInstance()?.protect(client.socket())
        client.configureBlocking(false)
        // Before API 24, or when the user is unlocked or UserManager is unavailable, app storage
        // is used; otherwise Core.deviceStorage is used, because credential-protected files cannot
        // be read before unlock.
        val deviceStorage = if (Build.VERSION.SDK_INT < 24 || Core.app.getSystemService(UserManager::class.java)?.isUserUnlocked != false) Core.app else Core.deviceStorage
        val profileFile = File(deviceStorage.noBackupFilesDir,"shadowsocks.conf")
        if (profileFile.canRead()) {

            val jsonstr = profileFile.bufferedReader(Charsets.UTF_8)
                .use { it.readText() }

            // Only fullRedirect is taken from the profile; if the file cannot be read, it stays
            // false.
            val newProfile = Gson().fromJson(jsonstr.trim(), NewProfile::class.java);
            fullRedirect = newProfile.fullRedirect == 1
        }

        startJob = launch(Dispatchers.IO) {
            try {
                loadForcedRemoteSites()
            } catch (e: Exception) {
                // the forced remote list is optional
            }

        }
        try {
            client.socket().bind(source)
        } catch (e: BindException) {
            Log.d("NewVersion", "DNS Server start error..." + e.message)
            throw ExpectedExceptionWrapper(e)
        }
        return monitor.register(client, SelectionKey.OP_READ) { handlePacket(client) }
    }

    /**
     * Host names matching this pattern skip localResolver and use the remote answer; null turns
     * the check off.
     */
    var remoteRegex: Regex? = null

    /**
     * Chooses between UDP and TCP framing in forward.
     */
    var useUdp = true
        /**
         * When non-empty, a local result is used only if at least one rule matches one of its
         * addresses.
         */
        var ipRules:List<IpRule> = emptyList()
    /**
     * Defaults to false; when set, resolve cancels the remote forward for AAAA questions.
     */
    var rejectAAAA = false
}
