/*
 * Each test starts a test backend and a VPN server, adds a user with 30 days of membership, stores
 * that user's credentials, and routes bindService for VpnService to a service built here. Only
 * this class's waitFor turns recorded service starts into onStartCommand calls, so anything that
 * needs the service to advance must go through it. Traffic is checked with SOCKS5 and HTTP CONNECT
 * clients against local echo servers and with a DNS query over UDP. The last tests drive
 * DirectVPNEnger directly, without the service.
 */
package com.calvator.dawnvpn

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.UserManager
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.startup.InitializationProvider
import com.calvator.dawnvpn.bg.BaseService
import com.calvator.dawnvpn.bg.VpnService
import com.calvator.dawnvpn.bg.proxyservice.DirectVPNEnger
import com.calvator.dawnvpn.bg.proxyservice.TLSVPNEngeer
import com.calvator.dawnvpn.common.DirectChannelPaire
import com.calvator.dawnvpn.database.ConfigFileManager
import com.calvator.dawnvpn.database.NetworkConfig
import com.calvator.dawnvpn.preference.DataStore
import com.calvator.dawnvpn.stubserver.Backend
import com.calvator.dawnvpn.stubserver.Store
import com.calvator.dawnvpn.stubserver.VpnServer
import java.io.InputStream
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import proxy.ProxySession

/**
 * Connect and disconnect as the user does it, against the backend and VPN server stand-ins: the app
 * logs in with stored credentials, the connect button runs MainActivity.toggle() with its own ticket
 * and time-left checks, the server ping, VpnService.prepare (the test answers the system's consent
 * dialog) and Core.startService(). Android's part is played here: binding creates the service,
 * startForegroundService runs its onStartCommand. There is no TUN device; traffic enters through the
 * local proxy front end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConnectTest.ShadowDatagramVpnService::class, ConnectTest.ShadowVpnBuilder::class])
class ConnectTest {
    /** Robolectric's VpnService protects Sockets only; the DNS server also protects its DatagramSockets. */
    @Implements(android.net.VpnService::class)
    class ShadowDatagramVpnService : ShadowVpnService() {
        /**
         * Always reports the datagram socket as protected.
         */
        @Implementation
        protected fun protect(socket: DatagramSocket): Boolean = true
    }

    /** VpnService.Builder: its String overloads parse with InetAddress.parseNumericAddress, which only Android's runtime has. */
    @Implements(android.net.VpnService.Builder::class)
    class ShadowVpnBuilder {
        /**
         * The builder being shadowed. Each String overload resolves its address with
         * InetAddress.getByName and passes it to this builder's InetAddress overload.
         */
        @RealObject
        lateinit var builder: android.net.VpnService.Builder

        @Implementation
        fun addAddress(address: String, prefix: Int): android.net.VpnService.Builder = builder.addAddress(InetAddress.getByName(address), prefix)

        @Implementation
        fun addRoute(address: String, prefix: Int): android.net.VpnService.Builder = builder.addRoute(InetAddress.getByName(address), prefix)

        @Implementation
        fun addDnsServer(address: String): android.net.VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

        /** No TUN device here: the built configuration is kept for the test. */
        @Implementation
        fun establish(): ParcelFileDescriptor? {
            // Reads the builder's internal config by reflection and keeps its disallowed
            // applications for the assertions. Returning null means no file descriptor is handed
            // back.
            excluded = ReflectionHelpers.getField<Any>(builder, "mConfig").let { ReflectionHelpers.getField<List<String>>(it, "disallowedApplications") }
            return null
        }

        companion object {
            /**
             * Static, so a test can read what the last establish call saw; no test resets it.
             */
            var excluded: List<String> = emptyList()
        }

        /** The framework asks the system's package manager service, which Robolectric leaves out. */
        @Implementation
        protected fun verifyApp(packageName: String) {
            // getApplicationInfo throws for a package that is not installed, so an unknown package
            // still fails here.
            RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: Backend
    private lateinit var vpn: VpnServer
    private lateinit var service: ServiceController<VpnService>
    /**
     * Each delivered start gets the next id.
     */
    private var startId = 0
    private var mainController: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        VPNUserLogin.loginUserInfo = null // the previous test's login (static)
        backend = Backend().apply { start() }
        vpn = VpnServer(backend.store()).apply { start() }
        // The password must match the one stored in preferences below.
        backend.store().addUser(USER, "secret")
        // The membership ends 30 days from now, so the time-left check lets connect go ahead.
        backend.store().setMembershipEnd(USER, Instant.now().plus(30, ChronoUnit.DAYS))
        // credentials as a past login on LogonMemberShip stored them; MainActivity logs in with them
        app.getSharedPreferences(null as String?, Context.MODE_PRIVATE).edit()
            .putString("Login_UserID", USER).putString("Login_Password", "secret").commit()
        // One service instance per test. Binding to VpnService hands back this instance's binder,
        // so the activity talks to the same object the test inspects.
        service = Robolectric.buildService(VpnService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnService::class.java),
            service.get().onBind(Intent(VpnService.ACTION_SERVICE)))
    }

    @After
    fun tearDown() {
        // Null-safe, because a test that never launched the activity leaves it null.
        mainController?.pause()?.stop()?.destroy()
        service.destroy()
        vpn.stop()
        backend.stop()
    }

    /** Runs the main looper and delivers the service's starts until check() holds. */
    private fun waitFor(what: String, check: () -> Boolean) {
        // Each pass idles the main looper, delivers at most one pending service start, then
        // checks. It polls every 50 ms until the 25-second deadline.
        val deadline = System.currentTimeMillis() + 25_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let {
                // A recorded start is delivered only if it targets VpnService and its action is
                // not the bind action; anything else is taken off the queue and dropped.
                if (it.component?.className == VpnService::class.java.name && it.action != VpnService.ACTION_SERVICE) {
                    service.withIntent(it).startCommand(0, ++startId)
                }
            }
            if (check()) return
            Thread.sleep(50)
        }
        // The message includes the service's state and status text, so a timeout shows where the
        // connect stopped.
        throw AssertionError("timed out waiting for $what (service ${service.get().data.state} ${service.get().data.statusMessage})")
    }

    private fun state() = service.get().data.state
    private fun status(main: MainActivity) = main.findViewById<TextView>(R.id.statusTxt)!!.text.toString()

    /** StartApp.launch(), then the login the app starts with the stored credentials. */
    private fun launchLoggedIn(): MainActivity {
        mainController = StartApp.launch()
        val main = mainController!!.get()
        waitFor("login") { VPNUserLogin.loginUserInfo?.userAuthTicket?.isNotEmpty() == true }
        return main
    }

    /** Taps the connect button and agrees to the VPN consent dialog. */
    private fun tapConnect(main: MainActivity) {
        main.findViewById<ImageView>(R.id.connectImgBut)!!.performClick()
        var consent: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        // Request code 1 marks the consent request. The intent is kept from the same poll, because
        // nextStartedActivityForResult removes it from the queue.
        waitFor("VPN consent request") { shadowOf(main).nextStartedActivityForResult?.also { consent = it }?.requestCode == 1 }
        // RESULT_OK plays the user accepting the system's VPN dialog.
        shadowOf(main).receiveResult(consent!!.intent, Activity.RESULT_OK, null)
    }

    private fun connect(main: MainActivity) {
        tapConnect(main)
        waitFor("connected") { status(main) == main.getString(R.string.status_connected) }
    }

    /** A SOCKS5 CONNECT (no authentication) to 127.0.0.1:port through the local front end. */
    private fun socks(port: Int): Socket = Socket("127.0.0.1", VpnService.SOCKS_PORT).also { s ->
        s.soTimeout = 10_000
        // SOCKS5 greeting: version 5, one method, method 0 (no authentication). The server must
        // reply with version 5 and method 0.
        s.getOutputStream().write(byteArrayOf(5, 1, 0))
        assertArrayEquals(byteArrayOf(5, 0), s.getInputStream().readNBytes(2))
        s.getOutputStream().write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
        // The reply for an IPv4 address is 10 bytes long; byte 1 is the status, and 0 means
        // success.
        assertEquals(0, s.getInputStream().readNBytes(10)[1].toInt())
    }

    private fun assertRefused(port: Int) {
        try {
            // Only ConnectException counts as the port being closed; any other failure propagates.
            Socket("127.0.0.1", port).close()
            throw AssertionError("port $port still listens")
        } catch (e: ConnectException) {
        }
    }

    /** An echo server on this machine; data goes out through the client and must come back unchanged. */
    private fun assertEchoes(data: ByteArray, open: (port: Int) -> Socket) {
        // Port 0 picks a free port. The echo thread copies input to output until the client's side
        // closes.
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { echo ->
            thread { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
            open(echo.localPort).use { s ->
                thread { s.getOutputStream().write(data) }
                // readNBytes waits for every byte, so a shortened or reordered stream fails here
                // or hits the socket timeout.
                assertArrayEquals(data, s.getInputStream().readNBytes(data.size))
            }
        }
    }

    @Test
    fun connectCarriesSocksHttpAndDnsThroughTheTunnel() {
        // A package the builder is expected to leave out of the VPN must be installed for it to
        // appear in the excluded list.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        val main = launchLoggedIn()
        connect(main)
        assertEquals(BaseService.State.Connected, state())
        // applist shows the apps of res/raw/bypassapp outside the VPN: the builder leaves them out
        assertTrue(ShadowVpnBuilder.excluded.toString(), "com.google.android.gms" in ShadowVpnBuilder.excluded)
        assertTrue(ShadowToast.showedToast(main.getString(R.string.serverconnected))) // VPNSERVER_CONNECTED reached MainActivity

        // 200,000 bytes of a repeating pattern, in which a dropped or shifted byte would change
        // the contents.
        assertEchoes(ByteArray(200_000) { (it * 7).toByte() }) { socks(it) }
        assertEchoes("GET / HTTP/1.1\r\n\r\n".toByteArray()) { port ->
            Socket("127.0.0.1", VpnService.HTTP_PORT).also { s ->
                s.soTimeout = 10_000
                s.getOutputStream().write("CONNECT 127.0.0.1:$port HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n\r\n".toByteArray())
                // The front end must send exactly this 39-byte status line and blank line before
                // tunnelled data.
                assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", String(s.getInputStream().readNBytes(39)))
            }
        }

        // the local DNS server answers; www.google.com resolves only in this machine's hosts file
        val query = Message.newQuery(Record.newRecord(Name.fromString("www.google.com."), Type.A, DClass.IN)).toWire()
        // Raw DNS wire bytes sent to the local DNS address and port from DataStore.
        val answer = DatagramSocket().use { udp ->
            udp.soTimeout = 15_000
            udp.send(DatagramPacket(query, query.size, InetSocketAddress(DataStore.localDnsHost, DataStore.localDnsPort)))
            DatagramPacket(ByteArray(1024), 1024).also { udp.receive(it) }
        }
        // Only the received length is parsed; the rest of the 1024-byte buffer is ignored.
        val records = Message(answer.data.copyOf(answer.length)).getSection(Section.ANSWER)
        assertEquals("127.0.0.1", (records.single() as ARecord).address.hostAddress)

        // a stream the target closes closes its client
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { closing ->
            thread { closing.accept().use { it.getOutputStream().write("bye".toByteArray()) } }
            socks(closing.localPort).use { s ->
                s.getOutputStream().write("hello".toByteArray())
                val input: InputStream = s.getInputStream()
                assertEquals("bye", String(input.readNBytes(3)))
                // Once "bye" has been read, read returns -1: the target's close reached the client
                // as end of stream.
                assertEquals(-1, input.read())
            }
        }
    }

    @Test
    fun disconnectStopsEverythingAndConnectingAgainWorks() {
        val main = launchLoggedIn()
        connect(main)
        // A second tap while connected.
        main.findViewById<ImageView>(R.id.connectImgBut)!!.performClick() // toggle(): Core.stopService()
        waitFor("stopped") { state() == BaseService.State.Stopped && status(main) == main.getString(R.string.status_not_connected) }
        // Both local proxy ports must refuse connections once the service has stopped.
        listOf(VpnService.SOCKS_PORT, VpnService.HTTP_PORT).forEach { assertRefused(it) }
        // The server's side is polled, since its connection may close after the local stop.
        waitFor("tunnel closed") { vpn.connectionCount() == 0 }
        // Binding the DNS address succeeds only if the app's DNS server has released it; otherwise
        // this line throws.
        DatagramSocket(InetSocketAddress(DataStore.localDnsHost, DataStore.localDnsPort)).close() // DNS server gone

        connect(main)
        assertEchoes("again".toByteArray()) { socks(it) }
    }

    @Test
    fun failedStartFreesItsPortsAndTheNextConnectWorks() {
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { held ->
            // a port mapping whose local port another program holds
            ConfigFileManager.saveConfig(app, ConfigFileManager.getConfig(app).apply { networkConfigs = arrayListOf(NetworkConfig(held.localPort, 22, "127.0.0.1")) })
            val main = launchLoggedIn()
            tapConnect(main)
            // Stopped with that status message means the start failed and was reported.
            waitFor("failed start") { state() == BaseService.State.Stopped && service.get().data.statusMessage?.contains("Address already in use") == true }
            // The SOCKS port must be free again after the failed start.
            assertRefused(VpnService.SOCKS_PORT)
            // The mapping is cleared before connecting again, or the same bind would fail.
            ConfigFileManager.saveConfig(app, ConfigFileManager.getConfig(app).apply { networkConfigs = arrayListOf() })
            connect(main)
            assertEchoes("after the failed start".toByteArray()) { socks(it) }
        }
    }

    @Test
    fun reloadReadsTheChosenServerAndBootStartsTheService() {
        val main = launchLoggedIn()
        connect(main)
        // ServerSelect's choice: MainActivity writes the profile for the other server; a reload connects to it
        val other = VPNUserLogin.loginUserInfo!!.servers.first { it.serverIPV4 != VpnService.profile!!.host }
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("SERVER_CHANGE").putExtra("ServerInfo", other.toJson()))
        // Delivers the broadcast to MainActivity, which writes the profile, before reloadService
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()
        Core.reloadService()
        // Done only once the service is connected and its profile host is the newly chosen server.
        waitFor("reconnected to ${other.serverIPV4}") { state() == BaseService.State.Connected && VpnService.profile?.host == other.serverIPV4 }
        assertEchoes("reloaded".toByteArray()) { socks(it) }

        Core.stopService()
        waitFor("stopped") { state() == BaseService.State.Stopped }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BaseService.State.Stopped, state()) // start on boot is off
        DataStore.startOnBoot = true
        val users = shadowOf(app.getSystemService(UserManager::class.java))
        try {
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            // With start-on-boot on, the same broadcast now brings the service up.
            waitFor("started on boot") { state() == BaseService.State.Connected }
            // direct boot: before the unlock the service reads the device-protected profile
            Core.stopService()
            waitFor("stopped") { state() == BaseService.State.Stopped }
            DataStore.directBootAware = true
            // Marks the user as locked, so the profile must come from device-protected storage,
            // and it must still name the chosen server.
            users.setUserUnlocked(false)
            app.sendBroadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
            waitFor("started on the locked boot") { state() == BaseService.State.Connected && VpnService.profile?.host == other.serverIPV4 }
        } finally {
            // In finally, the user is unlocked and both flags are reset for later tests.
            users.setUserUnlocked(true)
            DataStore.startOnBoot = false
            DataStore.directBootAware = false
        }
    }

    @Test
    fun unreachableServerGivesTheConnectTimeout() {
        // the ping (port 443) answers, the server's tunnel port does not
        backend.store().setServers(listOf(Store.VpnServer("9", "Closed", "US", "127.0.0.2", 8444, "vpn1.dawnvpn.example", 1)))
        // Shortened to 3 seconds so the timeout path runs quickly; restored to 15 seconds in
        // finally.
        VpnService.connectTimeoutMillis = 3_000
        try {
            val main = launchLoggedIn()
            tapConnect(main)
            // MainActivity's receiver marks the server as failed and stops the service
            waitFor("timeout handled") {
                // The failed server's address has to be added to ConnectFalseIP in the
                // preferences, and the service has to be stopped.
                main.getSharedPreferences(null as String?, Context.MODE_PRIVATE).getString("ConnectFalseIP", "")!!.contains("127.0.0.2") &&
                    state() == BaseService.State.Stopped
            }
            assertTrue(ShadowToast.showedToast(main.getString(R.string.serverconnecttimeout)))
        } finally {
            VpnService.connectTimeoutMillis = 15_000
        }
    }

    @Test
    fun vpnUpWithOwnServiceConnectedStopsTheOwnService() {
        // The activity is built but not created; only its connectState field is used.
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        main.connectState = BaseService.State.Connected
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Reports the active network as a VPN transport while the app's own state says Connected.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        // runBlocking runs the job synchronously; its last broadcast must be the close action.
        runBlocking { SystemDataUpdateJob(main).run(null) }
        assertEquals(VpnService.ACTION_CLOSE, shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun tunnelEngineStoppedAndStartedAgainCarriesTraffic() {
        connect(launchLoggedIn())
        // The service's private engine, read by reflection.
        val engine = ReflectionHelpers.getField<TLSVPNEngeer>(service.get(), "tlsEngine")
        engine.stop()
        val ready = AtomicBoolean()
        // A status that is a positive Int counts as ready, and any non-Int status counts as 0. The
        // flag is atomic because the callback may run on another thread.
        engine.channelCallback = { _, status, _, _ -> if ((status as? Int ?: 0) > 0) ready.set(true) }
        engine.start(1)
        waitFor("tunnel channel ready again") { ready.get() }
        assertEchoes(ByteArray(50_000) { (it * 7).toByte() }) { socks(it) } // more than the first packet the front end reads
    }

    @Test
    fun clientResetClosesItsStreamAtTheTarget() {
        connect(launchLoggedIn())
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { target ->
            target.soTimeout = 10_000
            // One byte is written so the target can confirm the stream works before the reset.
            val client = socks(target.localPort).apply { getOutputStream().write(1) }
            target.accept().use {
                it.soTimeout = 10_000
                assertEquals(1, it.getInputStream().read())
                // SO_LINGER with a zero timeout makes close send a TCP reset instead of a normal
                // close.
                client.apply { setSoLinger(true, 0) }.close() // the local app resets its connection
                // The reset must close the target's stream too, which shows here as end of stream.
                assertEquals(-1, it.getInputStream().read())
            }
        }
    }

    /** A direct (untunnelled) pair for a client connected to the local front end. */
    private fun directPair(front: ServerSocketChannel, host: String, port: Int): DirectChannelPaire {
        // The accepted client channel is made non-blocking before the engine gets it.
        val client = front.accept().apply { configureBlocking(false) }
        return DirectChannelPaire(ProxySession(client, host, port, ByteBuffer.allocate(0), byteArrayOf(), false, byteArrayOf()))
    }

    @Test
    fun directConnectThatFailsClosesTheClient() {
        // Started, stopped and started again, so the cases run against a restarted engine.
        val engine = DirectVPNEnger().apply { start(); stop(); start() } // an engine started again
        // The port is released right after binding, so nothing listens on it during the test.
        val closedPort = ServerSocket(0).use { it.localPort }
        try {
            ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0)).use { front ->
                // network unreachable at once (a broadcast address), and refused after the connect began
                for ((host, port) in listOf("255.255.255.255" to 80, "127.0.0.1" to closedPort)) {
                    // Opening a client to the front end gives directPair a connection to accept.
                    // The test's end closes after each case.
                    SocketChannel.open(front.localAddress).use {
                        val pair = directPair(front, host, port)
                        engine.registChannel(pair)
                        // The engine must close the client's channel when the connect to the
                        // target fails.
                        waitFor("$host:$port: client closed") { !pair.clientChannel().isOpen }
                    }
                }
            }
        } finally {
            engine.stop()
        }
    }

    @Test
    fun directUploadWaitsForATargetThatReadsLate() {
        val data = ByteArray(4_000_000) { (it * 7).toByte() }
        val engine = DirectVPNEnger().apply { start() }
        try {
            // A 4096-byte receive buffer keeps the target's window small, so 4,000,000 bytes
            // cannot all be taken in while the target is not reading.
            ServerSocket().apply { receiveBufferSize = 4096; soTimeout = 10_000; bind(InetSocketAddress("127.0.0.1", 0)) }.use { target ->
                ServerSocketChannel.open().bind(InetSocketAddress("127.0.0.1", 0)).use { front ->
                    SocketChannel.open(front.localAddress).socket().use { app ->
                        engine.registChannel(directPair(front, "127.0.0.1", target.localPort))
                        // runCatching, because the write may fail once the sockets close at the
                        // end of the test.
                        thread { runCatching { app.getOutputStream().write(data) } }
                        target.accept().use {
                            Thread.sleep(1_000) // meanwhile the engine's writes to the target return 0
                            it.soTimeout = 10_000
                            // Every byte must arrive in order after the pause, so writes that
                            // returned 0 were retried and not dropped.
                            assertArrayEquals(data, it.getInputStream().readNBytes(data.size))
                        }
                    }
                }
            }
        } finally {
            // In finally, so the engine stops even when an assertion fails.
            engine.stop()
        }
    }

    companion object {
        const val USER = "user@dawnvpn.example"
    }
}
