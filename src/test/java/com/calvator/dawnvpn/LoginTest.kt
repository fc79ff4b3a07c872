/*
 * Drives the login paths against a Backend started fresh for each test: the LogonMemberShip
 * screen, the login MainActivity makes at start from stored credentials, logout, and
 * VPNUserLogin.login with one login URL at a time. Tests read the results from shared preferences,
 * ConfigFileManager, the profile file in no-backup storage and the backend store's users and
 * sessions. Activity work and server replies arrive asynchronously, so each wait goes through
 * waitFor, which idles the main looper between polls. Tests that change the login URLs save
 * VPNConfigService.configVersion first and restore it in finally.
 */
package com.calvator.dawnvpn

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.calvator.dawnvpn.database.ConfigFileManager
import com.calvator.dawnvpn.stubserver.Backend
import com.calvator.dawnvpn.stubserver.Store
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Login from LogonMemberShip, login again at start, logout - against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val backend = Backend()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tests read Login_UserID, Login_Password and LoginUserInfo from this object, and the
     * start-up test writes credentials into it before MainActivity starts.
     */
    private val prefs = app.getSharedPreferences(null as String?, Context.MODE_PRIVATE)

    /**
     * Runs before each test, so the backend is up and knows EMAIL/PASSWORD and the signature is
     * installed before any activity is built.
     */
    @Before fun start() {
        backend.start()
        backend.store().addUser(EMAIL, PASSWORD)
        StartApp.installSignature()
    }

    /**
     * Set only by startMain; a test that never opens MainActivity leaves it null, and teardown
     * then skips it.
     */
    private var main: ActivityController<MainActivity>? = null

    // MainActivity lets one instance live at a time (SingleInstanceActivity): close it after the test.
    @After fun stop() {
        // The finally block stops the backend even when tearing down the activity throws.
        try { main?.pause()?.stop()?.destroy() } finally { backend.stop() }
    }

    /**
     * setup() takes the activity through create, start and resume until it is visible, and keeps
     * the controller for teardown.
     */
    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().also { main = it }

    @Test
    fun loginScreenSavesTheAccountMainShowsItLogoutClearsIt() {
        val main = startMain().get()
        val logon = logon(EMAIL, PASSWORD)
        waitFor("login screen closes") { logon.isFinishing }
        assertEquals(EMAIL, prefs.getString("Login_UserID", ""))
        assertEquals(PASSWORD, prefs.getString("Login_Password", ""))
        assertEquals(EMAIL, LoginUserInfo.parseUserInfo(prefs.getString("LoginUserInfo", ""))!!.userID)
        assertEquals(EMAIL, ConfigFileManager.getConfig(app).Login_UserID)
        // The login writes a profile that holds both server names and the ticket of the login just
        // made.
        val profile = File(Core.deviceStorage.noBackupFilesDir, "privateprovpn.conf").readText()
        assertTrue(profile, profile.contains("vpn1.dawnvpn.example;vpn2.dawnvpn.example"))
        val ticket = VPNUserLogin.loginUserInfo!!.userAuthTicket
        // The ticket in the profile must also name a backend session owned by EMAIL.
        assertTrue(profile.contains(ticket) && backend.store().sessionByTicket(ticket)!!.email == EMAIL)
        val userName = main.findViewById<TextView>(R.id.UserName)
        waitFor("main screen shows the account") { userName.text.toString() == EMAIL }
        val level = main.findViewById<TextView>(R.id.nav_user_level)
        waitFor("free-user level") { level.text.toString() == app.getString(R.string.Free_User) }
        assertTrue(MainActivity.adsEnabled)
        // Paid time given by the store: the next login shows the paid level and turns the ads off.
        backend.store().setMembershipEnd(EMAIL, Instant.now().plus(30, ChronoUnit.DAYS))
        val again = logon(EMAIL, PASSWORD)
        waitFor("login screen closes again") { again.isFinishing }
        waitFor("paid-user level") { level.text.toString() == app.getString(R.string.Paid_User) }
        assertFalse(MainActivity.adsEnabled)

        val started = shadowOf(app)
        // Drains the activities started so far, so the next one read after logout is the one that
        // logout started.
        while (started.nextStartedActivity != null) { }
        main.findViewById<TextView>(R.id.logout).performClick()
        // The null default tells a key that was cleared to "" apart from a key that was removed.
        assertEquals("", prefs.getString("Login_Password", null))
        assertEquals("", prefs.getString("LoginUserInfo", null))
        assertEquals(LogonMemberShip::class.java.name, started.nextStartedActivity.component!!.className)
    }

    @Test
    fun refusedLoginsShowTheirMessageEmptyFieldsSendNothing() {
        // An unknown email and a wrong password both expect the same LoginErrorNotExistUser text
        // in the login dialog, and the screen stays open.
        for ((email, password) in listOf("nobody@example.com" to PASSWORD, EMAIL to "wrong")) {
            val logon = logon(email, password)
            waitFor("message for $email/$password") {
                logon.loginDialog?.findViewById<TextView>(R.id.text_message)?.text == app.getString(R.string.LoginErrorNotExistUser)
            }
            assertFalse(logon.isFinishing)
        }
        // An empty email or an empty password gives a toast and opens no dialog; the session check
        // at the end shows that no attempt in this test made a session.
        for ((email, password, toast) in listOf(Triple("", PASSWORD, R.string.please_input_contactinfo), Triple(EMAIL, "", R.string.invalid_password))) {
            val logon = logon(email, password)
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast())
            assertNull(logon.loginDialog)
        }
        assertTrue(backend.store().sessions().isEmpty())
    }

    @Test
    fun storedCredentialsLogInAtStartOverTcpAndAgainOnReturn() {
        // Saved so that finally can restore the config version after the TCP login URL below
        // replaces it.
        val config = VPNConfigService.configVersion
        backend.store().setConfigValue("LoginUrl", arrayOf(VPNConfigService.loginTcp))
        assertTrue(VPNConfigService().downloadConfig("https://www.vendor-one.example/api/PrivateProInfo.aspx?android").isNotEmpty())
        try {
            // commit writes synchronously, so the credentials are stored before MainActivity
            // starts.
            prefs.edit().putString("Login_UserID", EMAIL).putString("Login_Password", PASSWORD).commit()
            val main = startMain()
            waitFor("account shown") { main.get().findViewById<TextView>(R.id.UserName).text.toString() == EMAIL }
            val logins = backend.store().sessions()
            assertTrue(logins.isNotEmpty() && logins.all { it.transport == "tcp" })
            // A stop and restart brings the activity back, and the test expects this to trigger
            // one more login, so the session count grows.
            main.pause().stop().restart().start().resume()
            waitFor("logged in again") { backend.store().sessions().size > logins.size }
        } finally {
            VPNConfigService.configVersion = config
        }
    }

    @Test
    fun eachLoginUrlAnswersOrFails() {
        // Each pair is a login URL and the status the test expects: -4 for the http and tcp URLs,
        // 0 for the upper-case HTTPS one.
        for ((url, status) in listOf("http://www.vendor-one.example" to -4, "tcp://www.vendor-one.example" to -4, "HTTPS://www.vendor-one.example" to 0)) {
            withLoginUrls(backend.store(), url) {
                val answer = CompletableFuture<LogonEventArgs>()
                // The callback completes the future, and get waits at most 20 seconds, so a login
                // that never answers fails the test instead of hanging it.
                VPNUserLogin().login(EMAIL, PASSWORD, MainActivity.randomKey, "1.0", "Not Sign", "Not Sign", "9",
                    App.deviceId, App.appChannel, "", "DawnVPN", false, false, "") { answer.complete(it) }
                assertEquals(url, status, answer.get(20, TimeUnit.SECONDS).status)
            }
        }
    }

    /**
     * Opens a fresh login screen, fills both fields and clicks login without waiting; callers wait
     * for the outcome themselves.
     */
    private fun logon(email: String, password: String): LogonMemberShip {
        val logon = Robolectric.buildActivity(LogonMemberShip::class.java).setup().get()
        logon.findViewById<TextView>(R.id.emailaddress).text = email
        logon.findViewById<TextView>(R.id.txtpassword).text = password
        logon.findViewById<TextView>(R.id.button_login).performClick()
        return logon
    }

    companion object {
        const val EMAIL = "ann@example.com"
        const val PASSWORD = "secret1"

        /**
         * Polls cond until it is true or until seconds*1000 ms have passed, which is 20000 ms by
         * default. cond is tested first, so a condition that is already true returns at once.
         * After each failed poll it asserts the deadline, runs pending main-looper work so posted
         * UI callbacks happen, then sleeps 50 ms so background threads can progress. The timeout
         * message names what was awaited.
         */
        fun waitFor(what: String, seconds: Int = 20, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!cond()) {
                assertTrue("timed out: $what", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }

        /** Runs with the stand-in's config listing these login URLs, then puts the app's config back. */
        fun withLoginUrls(store: Store, vararg urls: String, run: () -> Unit) {
            // Restored in finally, so later code sees the app's config again even if run throws.
            val config = VPNConfigService.configVersion
            store.setConfigValue("LoginUrl", arrayOf(*urls))
            assertTrue(VPNConfigService().downloadConfig("https://www.vendor-one.example/api/PrivateProInfo.aspx?android").isNotEmpty())
            try { run() } finally { VPNConfigService.configVersion = config }
        }
    }
}
