/*
 * Checks the configuration that App.onCreate downloads from the test backend. The config is stored
 * in shared preferences and held in VPNConfigService.configVersion, supplies the contact address
 * on the login screen, and is reloaded from storage on the next start. Forged documents are then
 * set up on the backend: downloading them must return an empty string and leave the in-memory
 * config alone, while a valid document replaces it.
 */
package com.calvator.dawnvpn

import android.content.Context
import android.widget.TextView
import com.calvator.dawnvpn.stubserver.Backend
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import com.calvator.dawnvpn.LoginTest.Companion.waitFor
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Config download at start (App.onCreate -> VPNConfigService.loadConfigInBackground) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    companion object {
        // Up before App.onCreate, which starts the download.
        lateinit var backend: Backend

        @BeforeClass @JvmStatic fun startBackend() {
            backend = Backend().apply { start() }
            // This email is the marker the test waits for in the stored config.
            backend.store().setConfigValue("ServiceEmail", "help@start.example")
        }

        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }

    @Test
    fun configDownloadedAtStartIsStoredAndUsedForgeriesRefused() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("", Context.MODE_PRIVATE)
        // Polls until the stored config text contains the marker, which shows the download was
        // saved and not just parsed.
        waitFor("config downloaded and stored") { prefs.getString("VPNConfig", "")!!.contains("help@start.example") }
        // List equality checks the order of the login URLs as well as their values.
        assertEquals(listOf("https://www.vendor-one.example", "tcp://www.vendor-one.example:8080"), VPNConfigService.configVersion!!.loginUrl.toList())

        StartApp.installSignature()
        val logon = Robolectric.buildActivity(LogonMemberShip::class.java).setup().get()
        assertEquals("Email:help@start.example", logon.findViewById<TextView>(R.id.mailaddress).text.toString())

        // The next start reads the stored config.
        VPNConfigService.configVersion = null
        // configVersion was cleared just above, so this value can only come from the stored copy.
        assertEquals("help@start.example", VPNConfigService().loadConfigVersion("")!!.serviceEmail)

        // A tampered or unsigned document is refused; the next URL's is taken.
        val urls = VPNConfigService().loadConfigVersion("")!!.configUrl
        backend.store().forgeConfig("www.vendor-one.example", true)
        backend.store().forgeConfig("api.github.com", false)
        backend.store().setConfigValue("ServiceEmail", "help@next.example")
        // The URL is the assertion message, so a failure names the forged source. An empty result
        // means the document was refused.
        for (forged in listOf(urls[0], urls[2])) assertEquals(forged, "", VPNConfigService().downloadConfig(forged))
        // The refused documents must leave the in-memory config untouched.
        assertFalse(VPNConfigService.configVersion!!.serviceEmail.startsWith("forged@"))
        assertTrue(VPNConfigService().downloadConfig(urls[4]).isNotEmpty())
        // Only the valid download replaces the config, carrying the email set just before.
        assertEquals("help@next.example", VPNConfigService.configVersion!!.serviceEmail)

        // The system restarts the sticky service with no intent; it loads the config again.
        val service: android.app.Service = Robolectric.buildService(VPNConfigService::class.java).create().get()
        // A null intent is what a sticky restart delivers; the service returns START_STICKY again.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 1))
    }
}
