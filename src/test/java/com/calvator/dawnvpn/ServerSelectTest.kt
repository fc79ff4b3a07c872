/*
 * Tests ServerSelect's list, its ping results, its ping report and its server choice, plus
 * MainActivity's automatic choice. A backend runs for each test object and stops in stop().
 * Sockets on port 443 at chosen loopback addresses decide whether a pinged server answers, stays
 * silent or times out, and the VpnServer entries point at them. loggedIn starts the app, logs in
 * through LogonMemberShip's form and waits until the login info is stored. openServerList then
 * opens ServerSelect through MainActivity's server text. Outcomes are read from the server text,
 * the profile files and the serverping_full_v3 report.
 */
package com.calvator.dawnvpn

import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.calvator.dawnvpn.bg.VpnService
import com.calvator.dawnvpn.stubserver.Backend
import com.calvator.dawnvpn.stubserver.Store.VpnServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.calvator.dawnvpn.LoginTest.Companion.waitFor
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.jvm.internal.Ref
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.time.Instant

/** The server list (ServerSelect: ping, report, choice) and MainActivity's automatic choice. */
@RunWith(RobolectricTestRunner::class)
class ServerSelectTest {
    /**
     * Started at construction. JUnit builds one object per test, so each test gets its own
     * backend, which stop() shuts down.
     */
    private val backend = Backend().apply { start() }
    // Servers answering on 443, the port HostPinger probes; nothing listens on 127.0.0.22. 127.0.0.24 never
    // accepts and has a backlog of one: once its queue is full, further probes go unanswered and time out.
    private val listeners = listOf("127.0.0.21" to 50, "127.0.0.23" to 50, "127.0.0.24" to 1).map { (ip, backlog) -> ServerSocket().apply { bind(InetSocketAddress(ip, 443), backlog) } }
    private val up = VpnServer("1", "Up", "us", "127.0.0.21", 8443, "up.example", 1)
    private val down = VpnServer("2", "Down", "jp", "127.0.0.22", 8443, "down.example", 0)
    private val up2 = VpnServer("3", "Up2", "de", "127.0.0.23", 8443, "up2.example", 0)
    private val busy = VpnServer("4", "Busy", "fr", "127.0.0.24", 8443, "busy.example", 0)
    private val gone = VpnServer("5", "Gone", "gb", "gone.invalid", 8443, "gone.invalid", 0)   // never resolves: never pinged

    /**
     * Kept so that stop() can destroy the MainActivity a test launched; it stays null when no test
     * launched one.
     */
    private var mainController: ActivityController<MainActivity>? = null

    /**
     * Runs after every test: the activity is destroyed first, then the listening sockets are
     * closed, then the backend is stopped.
     */
    @After fun stop() { mainController?.destroy(); listeners.forEach { it.close() }; backend.stop() }

    /** Starts the app and logs in on its login screen as a user the test added (paid for [days] days, or unpaid). */
    private fun loggedIn(vararg servers: VpnServer, days: Long = 5): MainActivity {
        backend.store().setServers(servers.toList())
        backend.store().addUser("user@mail.example", "secret")
        // A paid user's membership ends days * 86400 seconds from now, which is 432000 seconds for
        // the default of 5. With days = 0, no end is set at all.
        if (days > 0) backend.store().setMembershipEnd("user@mail.example", Instant.now().plusSeconds(days * 86400))
        val main = StartApp.launch().also { mainController = it }.get()
        val logon = Robolectric.buildActivity(LogonMemberShip::class.java).setup().get()
        logon.findViewById<TextView>(R.id.emailaddress).text = "user@mail.example"
        logon.findViewById<TextView>(R.id.txtpassword).text = "secret"
        logon.findViewById<Button>(R.id.button_login).performClick()
        val prefs = main.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
        // The login counts as done once LoginUserInfo is stored as a non-empty string.
        waitFor("login") { !prefs.getString("LoginUserInfo", "").isNullOrEmpty() }
        return main
    }

    /** DesktopFragment's server button opens ServerSelect. */
    private fun openServerList(main: MainActivity): ServerSelect {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the intents already queued, so the next one read is the intent the server text
        // starts.
        while (app.nextStartedActivity != null) { }
        main.findViewById<TextView>(R.id.serverTxt).performClick()
        return Robolectric.buildActivity(ServerSelect::class.java, app.nextStartedActivity).setup().get()
    }

    /**
     * single() fails unless the backend holds exactly one such report.
     */
    private fun pingReport() = backend.store().reports("serverping_full_v3").single()

    /**
     * The profile files live in Core.app's noBackupFilesDir.
     */
    private fun profile(name: String) = File(Core.app.noBackupFilesDir, name)

    @Test
    fun listsPingsReportsAndSwitchesServer() {
        val main = loggedIn(up, down, busy)
        val screen = openServerList(main)
        val list = screen.findViewById<ListView>(R.id.servers)
        fun row(i: Int) = list.adapter.getView(i, null, list)
        fun loss(i: Int) = row(i).findViewById<TextView>(R.id.text_ping).text.toString().substringAfter("Packet Loss:")
        // The list is checked only after the toast announces that the ping run has finished.
        waitFor("ping") { ShadowToast.getTextOfLatestToast() == "Server Check Finished" }
        assertEquals("Up", row(0).findViewById<TextView>(R.id.text_server_name).text.toString())
        assertNotNull(row(0).findViewById<ImageView>(R.id.image_server_country).drawable)
        // Rows follow the order given: Up answers every probe, while Down, with nothing listening,
        // loses all of them.
        assertEquals(listOf("0.00%", "100.00%"), listOf(loss(0), loss(1)))

        // UploadServerPingWorker posts "ip,totalRtt,answered,lost" per server, signed with the app's signature.
        waitFor("ping report") { backend.store().reports("serverping_full_v3").isNotEmpty() }
        // StartApp.installSignature's certificate, as TCPPingRunnable.getAppSignature hashes it.
        val sign = MessageDigest.getInstance("SHA-1").digest("DawnVPN test signing certificate".toByteArray()).joinToString("") { "%02x".format(it) }
        // The report's APPSign must equal the hex SHA-1 computed above.
        assertEquals(sign, pingReport().fields()["APPSign"])
        // The body is split on ";" and each entry is keyed by its IP. The value keeps the rest,
        // "totalRtt,answered,lost".
        val entries = pingReport().body().split(";").associate { it.substringBefore(",") to it.substringAfter(",") }
        // Down answered none of the 5 probes, so its round-trip total is 0 and all 5 are lost.
        assertEquals("0,0,5", entries["127.0.0.22"])
        assertTrue(entries.toString(), entries.getValue("127.0.0.21").endsWith(",5,0"))
        // The round-trip field is dropped to read Busy's answered and lost counts.
        val (answered, lost) = entries.getValue("127.0.0.24").split(",").drop(1).map { it.toInt() }
        assertEquals(entries.toString(), 5, answered + lost)      // each of the 5 rounds counted once
        assertTrue(entries.toString(), lost > 0)
        // Each of the 5 rounds is worth 20 percent, so 2 lost gives 40.00% in Busy's row.
        assertEquals("%.2f%%".format(lost * 20f), loss(2))

        // Choosing Up must close the list, show Up on MainActivity, and write Up's address into
        // both profile files.
        row(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screen.isFinishing)
        assertEquals("Up", main.findViewById<TextView>(R.id.serverTxt).text.toString())
        for (name in listOf("privateprovpn.conf", "shadowsocks.conf")) {
            assertTrue(name, profile(name).readText().contains("\"host\":\"127.0.0.21\""))
        }
    }

    @Test
    fun notLoggedInOpensTheLoginScreen() {
        // With no login, setup alone makes ServerSelect hand over to the login screen.
        Robolectric.buildActivity(ServerSelect::class.java).setup()
        assertEquals(LogonMemberShip::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className)
    }

    @Test
    fun automaticChoiceSortsManyServersThatTie() {
        // The app is launched without a login; the selection action below is called directly.
        val main = StartApp.launch().also { mainController = it }.get()
        // The sort's check of the comparator's contract trips on some shuffles only, so it runs often.
        repeat(100) {
            // 200 answering servers under 2000 ms: raised to 2000, all tie.
            val servers = (1..200).map { ProxyServerInfo.parse("{\"ServerIPV4\":\"127.0.1.$it\",\"Pings\":$it}")!! }
            // The action is given 200 servers whose pings are 1 through 200.
            ServerSelectionAction(Ref.ObjectRef<List<ProxyServerInfo>>().apply { element = servers }, main, main).invoke()
            // Because all of them are raised to 2000, whichever server is chosen must report 2000.
            assertEquals(2000L, main.selectedServer!!.pings)
        }
    }

    @Test
    fun membersOnlyServerIsRefused() {
        val main = loggedIn(up, down, days = 0)             // unpaid: the backend hides Up's address as 0.0.0.0
        val screen = openServerList(main)
        val list = screen.findViewById<ListView>(R.id.servers)
        // The server text is recorded before the click, to prove the refusal changed nothing.
        val before = main.findViewById<TextView>(R.id.serverTxt).text.toString()
        // Row 0 is Up, the server this unpaid user may not use.
        list.adapter.getView(0, null, list).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.getString(R.string.unaccess), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertEquals(before, main.findViewById<TextView>(R.id.serverTxt).text.toString())
        // A refused choice must write no profile.
        assertFalse(profile("privateprovpn.conf").exists())
    }

    @Test
    fun automaticChoiceSkipsFailedServersAndPicksAnAnsweringOne() {
        // Up is marked as failed below, Down does not answer, and Gone never resolves, which
        // leaves Up2.
        val main = loggedIn(up, down, gone, up2)
        // Idling lets startup work finish before the test writes ConnectFalseIP.
        shadowOf(Looper.getMainLooper()).idle()
        // A connect timeout on Up earlier: MainActivity lists it in ConnectFalseIP.
        main.getSharedPreferences(null as String?, Context.MODE_PRIVATE).edit().putString("ConnectFalseIP", ";127.0.0.21").commit()
        // The connect button starts the automatic choice; the wait ends when that choice writes
        // its profile.
        main.findViewById<ImageView>(R.id.connectImgBut).performClick()
        waitFor("automatic choice") { profile("privateprovpn.conf").exists() }
        // The ping dialog gave way to the connect dialog.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<TextView>(R.id.msgtitle)?.text == main.getString(R.string.connecting) })
        // Up is skipped, so the choice lands on Up2's address.
        assertEquals("127.0.0.23", MainActivity.currentServerIp)
        assertTrue(profile("privateprovpn.conf").readText().contains("\"host\":\"127.0.0.23\""))
        // The choice must also start the VPN service.
        assertEquals(VpnService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        waitFor("ping report") { backend.store().reports("serverping_full_v3").isNotEmpty() }
        // Only Down and Up2 were pinged: Up is on the failed list and Gone never resolves.
        assertEquals(setOf("127.0.0.22", "127.0.0.23"), pingReport().body().split(";").map { it.substringBefore(",") }.toSet())
    }
}
