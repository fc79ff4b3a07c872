/*
 * Core.startService leads to onStartCommand, which calls startRunner only when the service is idle
 * or stopped. startRunner calls loadProfile and then startProcesses on the IO scope. The tunnel's
 * channel callback later moves Connecting to Connected in onTunnelReady. stopRunner, triggered by
 * the close/reload broadcasts, onRevoke or a start failure, goes to Stopping, tears down through
 * stopProcesses, reports Stopped, and either restarts or leaves the foreground. The companion
 * holds process-wide state that outlives one service instance and is read by other code: the
 * current instance, the state ordinal, the screen-off flag, the profile, the country trees and the
 * domain cache.
 */
package com.calvator.dawnvpn.bg

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ProxyInfo
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.UserManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.calvator.dawnvpn.Core
import com.calvator.dawnvpn.R
import com.calvator.dawnvpn.bg.proxyservice.DirectVPNEnger
import com.calvator.dawnvpn.bg.proxyservice.LocalDnsService
import com.calvator.dawnvpn.bg.proxyservice.LocalProxyServer
import com.calvator.dawnvpn.bg.proxyservice.PowerChangeReceiver
import com.calvator.dawnvpn.bg.proxyservice.TLSVPNEngeer
import com.calvator.dawnvpn.database.AppConfig
import com.calvator.dawnvpn.database.ByPassApp
import com.calvator.dawnvpn.database.ConfigFileManager
import com.calvator.dawnvpn.database.NewProfile
import com.calvator.dawnvpn.database.Profile
import com.calvator.dawnvpn.net.HostsFile
import com.calvator.dawnvpn.preference.DataStore
import com.calvator.dawnvpn.utils.broadcastReceiver
import com.google.gson.Gson
import java.io.File
import java.io.FileNotFoundException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import proxy.DebugLog
import rules.DomainRouteCache
import rules.IpRuleTree

/**
 * The VPN service. It reads the profile the UI wrote (noBackupFilesDir/privateprovpn.conf) and
 * app_config.json, runs the local proxy front end (SOCKS5 on 9999, HTTP on 8888, port mappings), the
 * tunnel (TLSVPNEngeer) and the direct engine (DirectVPNEnger), and the local DNS server; in "vpn"
 * mode it also sets up the TUN interface. It broadcasts VPNSERVER_CONNECTED once the tunnel has a
 * channel, or VPNSERVER_CONNECT_TIMEOUT if none opens in time, and reports its state to bound
 * clients (aidl.ShadowsocksConnection).
 */
class VpnService : android.net.VpnService(), LocalDnsService.Interface, CoroutineScope {
    companion object {
        const val ACTION_SERVICE = "com.calvator.dawnvpn.SERVICE"
        const val ACTION_CLOSE = "com.calvator.dawnvpn.CLOSE"
        const val ACTION_RELOAD = "com.calvator.dawnvpn.RELOAD"
        /**
         * Both are sent to this package only. The UI waits on them to learn whether the first
         * channel opened.
         */
        const val ACTION_CONNECTED = "VPNSERVER_CONNECTED"
        const val ACTION_CONNECT_TIMEOUT = "VPNSERVER_CONNECT_TIMEOUT"
        const val SOCKS_PORT = 9999
        const val HTTP_PORT = 8888
        private const val NOTIFICATION_ID = 1
        private const val VPN_MTU = 1500
        /**
         * The TUN interface is a /30 network. The device side gets .1, and .2 is the DNS server
         * address handed to the system.
         */
        private const val PRIVATE_VLAN4_CLIENT = "172.19.0.1"
        private const val PRIVATE_VLAN4_ROUTER = "172.19.0.2"

        /** How long the tunnel has to open its first channel. */
        @Volatile
        var connectTimeoutMillis = 15_000L

        @Volatile
        var instance: VpnService? = null
            private set
        /**
         * Keeps the JVM name of this getter apart from the accessor generated for the instance
         * property.
         */
        @JvmName("instanceOf")
        fun getInstance(): VpnService? = instance
        fun currentService(): VpnService? = instance

        /** The running service's BaseService.State ordinal. */
        val vpnState = AtomicInteger(BaseService.State.Idle.ordinal)
        /** Screen off: the tunnel polls its clients less often. */
        val paused = AtomicBoolean(false)
        /** When the tunnel connected; 0 while not connected. */
        @Volatile
        var startTimeMillis = 0L
            private set
        /** The home country: with a bypass route its addresses are reached directly. */
        @Volatile
        var countryCode = "CN"
        /** The profile the running service connects with. */
        @Volatile
        var profile: NewProfile? = null
            private set
        /**
         * Filled once per process by loadCountryRules and queried by isDirect, one tree per
         * address family.
         */
        val ipv4Tree = IpRuleTree()
        val ipv6Tree = IpRuleTree()
        /** Domains whose route (true = direct) is already known. */
        val domainCache = DomainRouteCache()
        private val countryRulesLoaded = AtomicBoolean(false)
        @Volatile
        private var debug = false

        /** app_config.json debugEnable. */
        fun isDebug(): Boolean = debug

        fun isStopping(): Boolean = vpnState.get() == BaseService.State.Stopping.ordinal

        /** Resolves with the system resolver (this app's own traffic bypasses the VPN); null if it fails. */
        fun resolveAddress(host: String): InetAddress? = try {
            InetAddress.getByName(host)
        } catch (e: UnknownHostException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. onDestroy
     * cancels the whole scope.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + SupervisorJob()
    override val data = BaseService.Data()

    private var config = AppConfig()
    private var conn: ParcelFileDescriptor? = null
    private var frontEnd: LocalProxyServer? = null
    private var tlsEngine: TLSVPNEngeer? = null
    private var directEngine: DirectVPNEnger? = null
    private var connectWatch: Job? = null
    private var receiversRegistered = false
    /**
     * A reload stops and then starts again with the current profile. Every other action stops the
     * service for good.
     */
    private val closeReceiver = broadcastReceiver { _, intent ->
        if (intent.action == ACTION_RELOAD) stopRunner(restart = true) else stopRunner()
    }
    private val powerReceiver = PowerChangeReceiver().apply {
        onScreenOff = { paused.set(true) }
        onScreenOn = { paused.set(false) }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * The system binds with SERVICE_INTERFACE and gets the platform VPN binder. Bound clients use
     * ACTION_SERVICE and get the state binder from data.
     */
    override fun onBind(intent: Intent): IBinder =
        if (intent.action == SERVICE_INTERFACE) super<android.net.VpnService>.onBind(intent)
        else super<LocalDnsService.Interface>.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val state = data.state
        // A start request that arrives while Connecting, Connected or Stopping is ignored, so
        // repeated startService calls do not run a second runner.
        if (state == BaseService.State.Idle || state == BaseService.State.Stopped) startRunner()
        return super<LocalDnsService.Interface>.onStartCommand(intent, flags, startId)
    }

    override fun onRevoke() {
        stopRunner()
    }

    /**
     * Only Connecting and Connected refresh the notification. During Stopping and Stopped the last
     * one stays until stopForeground removes it.
     */
    private fun changeState(state: BaseService.State, msg: String? = null) {
        vpnState.set(state.ordinal)
        data.changeState(state, msg, profile?.hostWebDomain)
        if (state == BaseService.State.Connecting || state == BaseService.State.Connected) {
            ContextCompat.getSystemService(this, android.app.NotificationManager::class.java)
                ?.notify(NOTIFICATION_ID, buildNotification(state))
        }
    }

    private fun buildNotification(state: BaseService.State): Notification {
        val immutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // The Stop action sends ACTION_CLOSE to this package, and closeReceiver turns it into
        // stopRunner.
        val stop = PendingIntent.getBroadcast(this, 0, Intent(ACTION_CLOSE).setPackage(packageName), immutable)
        return NotificationCompat.Builder(this, Core.NOTIFICATION_CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getText(R.string.service_vpn))
            .setContentText(getText(if (state == BaseService.State.Connected) R.string.status_connected else R.string.connecting))
            .setOngoing(true)
            .setContentIntent(Core.configureIntent(this))
            .addAction(0, getText(R.string.stop), stop)
            .build()
    }

    /** Broadcasts of this app and of the system only. */
    private fun registerPrivateReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
    }

    private fun startRunner() {
        // Receivers are registered once per service instance. A reload restart reuses them, and
        // onDestroy unregisters them.
        if (!receiversRegistered) {
            registerPrivateReceiver(closeReceiver, IntentFilter().apply {
                addAction(ACTION_CLOSE)
                addAction(ACTION_RELOAD)
            })
            registerPrivateReceiver(powerReceiver, IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            })
            receiversRegistered = true
        }
        // Core starts this service with startForegroundService, so the service goes to the
        // foreground before any slow work.
        startForeground(NOTIFICATION_ID, buildNotification(BaseService.State.Connecting))
        changeState(BaseService.State.Connecting)
        launch {
            try {
                loadProfile()
                startProcesses()
                // This is a child of the start coroutine. For example, with the default of 15000
                // ms, if no channel has opened by then, only the timeout broadcast is sent and the
                // service keeps running.
                connectWatch = launch {
                    delay(connectTimeoutMillis)
                    if (data.state == BaseService.State.Connecting) {
                        DebugLog.instance.logDebug("Core:连接超时")
                        sendBroadcast(Intent(ACTION_CONNECT_TIMEOUT).setPackage(packageName))
                    }
                }
            } catch (e: CancellationException) {
            } catch (e: BaseService.ExpectedExceptionWrapper) {
                // A wrapped error's message becomes the Stopped status message. The state is still
                // Connecting here, so stopRunner goes ahead.
                stopRunner(e.localizedMessage)
            } catch (e: Exception) {
                DebugLog.instance.logDebug("Core:服务启动出错:" + e.stackTraceToString())
                stopRunner("${getString(R.string.service_failed)}: ${e.message}")
            }
        }
    }

    /** privateprovpn.conf (NewProfile JSON) and app_config.json, from device-protected storage while locked. */
    private fun loadProfile() {
        // Before the first unlock only device-protected storage is readable, so the profile is
        // read from Core.deviceStorage.
        val locked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getSystemService(UserManager::class.java)?.isUserUnlocked == false
        val file = File((if (locked) Core.deviceStorage else this).noBackupFilesDir, "privateprovpn.conf")
        if (!file.canRead()) throw BaseService.ExpectedExceptionWrapper(FileNotFoundException(getString(R.string.profile_empty)))
        // Gson returns null for empty text, and that is reported the same as a missing profile.
        val newProfile = Gson().fromJson(file.readText(), NewProfile::class.java)
            ?: throw BaseService.ExpectedExceptionWrapper(IllegalStateException(getString(R.string.profile_empty)))
        if (newProfile.host.isNullOrEmpty()) {
            throw BaseService.ExpectedExceptionWrapper(IllegalArgumentException(getString(R.string.invalid_server)))
        }
        config = ConfigFileManager.getConfig(this)
        debug = config.debugEnable
        // An empty byPassLocalCountry leaves the previous countryCode, which lives in the
        // companion and so survives restarts.
        if (!newProfile.byPassLocalCountry.isNullOrEmpty()) countryCode = newProfile.byPassLocalCountry
        profile = newProfile
        // A profile without a route is treated as route "all".
        data.proxy = BaseService.ProxyInstance(Profile().apply { route = newProfile.route ?: "all" })
    }

    override suspend fun startProcesses() {
        super.startProcesses()
        loadCountryRules()
        // With shareVPN the listeners accept connections from other hosts on the network, not only
        // loopback.
        val bindHost = if (config.shareVPN) "0.0.0.0" else "127.0.0.1"
        val tls = TLSVPNEngeer()
        // Any positive Int status counts as an opened channel. A status that is not an Int counts
        // as 0.
        tls.channelCallback = { _, status, _, _ -> if ((status as? Int ?: 0) > 0) onTunnelReady() }
        tlsEngine = tls
        tls.start(config.MaxChannel)
        val direct = DirectVPNEnger()
        directEngine = direct
        direct.start()
        // isDirect is asked per host, which lets the front end choose between the direct engine
        // and the tunnel.
        val proxy = LocalProxyServer(::isDirect, tls, direct)
        frontEnd = proxy
        proxy.listen(bindHost, SOCKS_PORT, LocalProxyServer.Protocol.SOCKS5)
        proxy.listen(bindHost, HTTP_PORT, LocalProxyServer.Protocol.HTTP)
        // Each configured NetworkConfig gets its own listener on the same bind host.
        config.networkConfigs.forEach { proxy.mapPort(bindHost, it) }
        proxy.start()
        val hosts = File("/system/etc/hosts")
        // An unreadable system hosts file yields an empty HostsFile, so DNS still starts.
        startDnsServer(HostsFile(if (hosts.canRead()) hosts.readText() else ""))
        // In the "proxy" and "transproxy" modes no TUN interface is created, only the local
        // listeners.
        if (DataStore.serviceMode == "vpn") startVpn()
    }

    /**
     * The TUN interface: the device's traffic is routed to it, the app itself, the apps of
     * deviceappbypass.json and those of res/raw/bypassapp (which applist shows outside) stay
     * outside, and (API 29+) the device's HTTP proxy is the front end.
     * Without a TUN device (no consent, or a host without one) the service runs the front end only.
     */
    private fun startVpn() {
        val builder = Builder()
            .setConfigureIntent(Core.configureIntent(this))
            .setSession(profile?.hostWebDomain ?: "")
            .setMtu(VPN_MTU)
            .addAddress(PRIVATE_VLAN4_CLIENT, 30)
            .addDnsServer(PRIVATE_VLAN4_ROUTER)
            .addRoute("0.0.0.0", 0)
        val shownOutside = resources.openRawResource(R.raw.bypassapp).bufferedReader().use { it.readLines() }.filter { it.isNotBlank() }
        // distinct adds each package once. A package that is not installed throws
        // NameNotFoundException, is logged and skipped, and the rest still apply.
        for (app in (listOf(packageName) + ByPassApp.readArrayFromFile(this) + shownOutside).distinct()) try {
            builder.addDisallowedApplication(app)
        } catch (e: PackageManager.NameNotFoundException) {
            DebugLog.instance.logDebug("Core:绕过应用不存在:$app")
        }
        // setHttpProxy exists from API 29, so older devices get no proxy setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", HTTP_PORT))
        conn = builder.establish()
        if (conn == null) DebugLog.instance.logDebug("Core:没有TUN接口，只运行本地代理")
    }

    /** China's address blocks (R.raw.china_ip_list) are the country table, loaded once. */
    private fun loadCountryRules() {
        // Guarded process-wide because the trees live in the companion, so a restart or a new
        // instance does not insert the blocks again.
        if (!countryRulesLoaded.compareAndSet(false, true)) return
        for (subnet in LocalDnsService.getChinaIpList()) {
            // Every block of this list is tagged "CN". This tag is what isDirect compares
            // countryCode against.
            subnet.country = "CN"
            (if (subnet.address is Inet4Address) ipv4Tree else ipv6Tree).add(subnet, subnet.prefixSize)
        }
    }

    /**
     * Route "all" (and the list routes) tunnels everything. "bypass-china" reaches home-country
     * addresses directly, "bypass-lan-china" also private and loopback ones.
     */
    private fun isDirect(host: String): Boolean {
        val route = profile?.route
        // Any other route returns false before resolving, so those routes trigger no DNS lookup.
        if (route != "bypass-china" && route != "bypass-lan-china") return false
        // A host that does not resolve is tunnelled.
        val address = resolveAddress(host) ?: return false
        // On bypass-lan-china, private, loopback and link-local addresses go direct before any
        // tree lookup, and this answer is not cached.
        if (route == "bypass-lan-china" && (address.isSiteLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress)) return true
        val tree = if (address is Inet4Address) ipv4Tree else ipv6Tree
        // For example, if the address falls in a block tagged "CN" and countryCode is "cn", the
        // comparison ignores case and the host goes direct.
        val local = tree.lookup(address.hostAddress ?: return false).country.equals(countryCode, ignoreCase = true)
        // Both outcomes are remembered for the host name, true meaning direct.
        domainCache.remember(host, local)
        return local
    }

    /**
     * Several channels can report readiness, possibly from different threads. Only the first call
     * made while Connecting moves to Connected, and later calls return.
     */
    @Synchronized
    private fun onTunnelReady() {
        if (data.state != BaseService.State.Connecting) return
        connectWatch?.cancel()
        startTimeMillis = System.currentTimeMillis()
        changeState(BaseService.State.Connected)
        sendBroadcast(Intent(ACTION_CONNECTED).setPackage(packageName))
    }

    /** Stops everything; with restart, starts again with the profile as it is now. */
    fun stopRunner(msg: String? = null, restart: Boolean = false) {
        // The check and the move to Stopping happen under one lock, so when revoke, broadcast and
        // failure race, only one stop runs.
        synchronized(this) {
            val state = data.state
            if (state == BaseService.State.Stopping || state == BaseService.State.Idle || state == BaseService.State.Stopped) return
            changeState(BaseService.State.Stopping)
        }
        launch {
            connectWatch?.cancel()
            // coroutineScope waits for any coroutines stopProcesses starts in the scope it is
            // given.
            coroutineScope { stopProcesses(this) } // the listeners are closed before a restart binds them again
            startTimeMillis = 0
            profile = null
            changeState(BaseService.State.Stopped, msg)
            // A restart goes through startRunner again, which calls startForeground anew and keeps
            // the registered receivers.
            if (restart) startRunner() else {
                ServiceCompat.stopForeground(this@VpnService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * Listeners close first, then the tunnel and direct engines, then the TUN descriptor. super
     * clears data.proxy.
     */
    override fun stopProcesses(scope: CoroutineScope) {
        frontEnd?.stop()
        frontEnd = null
        tlsEngine?.stop()
        tlsEngine = null
        directEngine?.stop()
        directEngine = null
        conn?.close()
        conn = null
        super.stopProcesses(scope)
    }

    /**
     * Destroyed without a finished stop, the service tears down synchronously here. The new IO
     * scope is only the argument stopProcesses requires.
     */
    override fun onDestroy() {
        if (data.state != BaseService.State.Idle && data.state != BaseService.State.Stopped) {
            stopProcesses(CoroutineScope(Dispatchers.IO))
            startTimeMillis = 0
            profile = null
            changeState(BaseService.State.Stopped)
        }
        if (receiversRegistered) {
            unregisterReceiver(closeReceiver)
            unregisterReceiver(powerReceiver)
            receiversRegistered = false
        }
        super<LocalDnsService.Interface>.onDestroy()
        super<android.net.VpnService>.onDestroy()
        // Cancels any start or stop coroutine still running in this service's scope.
        cancel()
        // The identity check leaves instance alone if a newer service object has already taken its
        // place.
        if (instance === this) instance = null
    }
}
