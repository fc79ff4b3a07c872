/*
 * Drives SettingsActivity and supportactivity in Robolectric and checks that what a user changes
 * there reaches the code that reads it. The first test flips switches and radio buttons, then
 * looks for the effect elsewhere: VpnService started by boot broadcasts, DataStore.serviceMode,
 * MainActivity.multiPathSupport after a new MainActivity runs, ConfigFileManager's config, and the
 * activity the app list row starts. The second test starts a Backend and puts a Twitter link in
 * its config. It waits until VPNConfigService holds that config, then checks the intents the
 * support contacts start.
 */
package com.calvator.dawnvpn

import android.content.Intent
import android.os.Looper
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.calvator.dawnvpn.bg.VpnService
import com.calvator.dawnvpn.database.ConfigFileManager
import com.calvator.dawnvpn.preference.DataStore
import com.calvator.dawnvpn.stubserver.Backend
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** SettingsActivity (drawer "Setting") and supportactivity (drawer "supportactivity"). */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The config download the app runs at start (and on the config service's start), from [backend]. */
    private fun loadConfig(backend: Backend) {
        // Read before the download, so the wait below ends only when the stored config version
        // carries this backend's ticket, not a ticket left by an earlier load.
        val ticket = backend.store().config()["ConfigTimeTicket"]
        VPNConfigService().loadConfigInBackground()
        LoginTest.waitFor("the config") { VPNConfigService.configVersion?.configTimeTicket == ticket }
    }

    @Test
    fun changedSettingsAreReadByTheirReaders() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun switch(id: Int, on: Boolean) { settings.findViewById<SwitchCompat>(id).isChecked = on }
        // Clears the services Robolectric has recorded, so the check sees only what this broadcast
        // starts. It idles the main looper so the receiver runs before the check, and gives true
        // only when the first service started is VpnService.
        fun bootStartsService(action: String): Boolean {
            shadowOf(app).clearStartedServices()
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService?.component?.className == VpnService::class.java.name
        }
        try {
            switch(R.id.directBootAware, false)
            switch(R.id.startOnBoot, false)
            // With directBootAware off, plain BOOT_COMPLETED starts the service only while
            // startOnBoot is on. Once directBootAware is on, the locked-boot broadcast starts it
            // and plain BOOT_COMPLETED no longer does.
            assertFalse(bootStartsService(Intent.ACTION_BOOT_COMPLETED))
            switch(R.id.startOnBoot, true)
            assertTrue(bootStartsService(Intent.ACTION_BOOT_COMPLETED))
            switch(R.id.directBootAware, true)
            assertTrue(bootStartsService(Intent.ACTION_LOCKED_BOOT_COMPLETED))
            assertFalse(bootStartsService(Intent.ACTION_BOOT_COMPLETED))
            // A second, new SettingsActivity shows the switch on, so the value was stored and not
            // just held by the first screen's view.
            assertTrue(Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<SwitchCompat>(R.id.startOnBoot).isChecked)

            // The service mode, as MainActivity.toggle() and VpnService read it.
            settings.findViewById<RadioButton>(R.id.modeProxy).performClick()
            assertEquals("proxy", DataStore.serviceMode)
            settings.findViewById<RadioButton>(R.id.modeVpn).performClick()
            assertEquals("vpn", DataStore.serviceMode)

            switch(R.id.multiPath, true)
            // MainActivity is built only after a signature is installed and freshProcess has run,
            // and its multiPathSupport is expected to follow the switch turned on above.
            StartApp.installSignature()
            PolicyScreensTest.freshProcess()
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
            assertTrue(MainActivity.multiPathSupport)
            switch(R.id.shareVpn, true)
            assertTrue(ConfigFileManager.getConfig(app).shareVPN)   // as VpnService loads it

            settings.findViewById<TextView>(R.id.appList).performClick()
            // The click is expected to start the applist activity, compared by class name.
            assertEquals(applist::class.java.name, shadowOf(settings).nextStartedActivity.component?.className)
        } finally {
            // The service settings outlive the test in the JVM (DataStore, app_config.json): leave them off.
            listOf(R.id.startOnBoot, R.id.directBootAware, R.id.shareVpn).forEach { switch(it, false) }
        }
    }

    @Test
    fun supportContactsOpenTheLinksOfTheConfig() {
        val backend = Backend().apply { start() }
        try {
            backend.store().setConfigValue("ServiceTwitter", "https://twitter.com/dawnvpn_support")
            loadConfig(backend)
            val screen = Robolectric.buildActivity(supportactivity::class.java).setup().get()
            val twitter = screen.findViewById<TextView>(R.id.twitter)
            assertEquals(screen.getString(R.string.twitter) + "https://twitter.com/dawnvpn_support", twitter.text.toString())
            twitter.performClick()
            val opened = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://twitter.com/dawnvpn_support", opened.dataString)

            screen.findViewById<TextView>(R.id.mailaddress).performClick()
            val mail = shadowOf(screen).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("mailto:", mail.dataString)
            assertArrayEquals(arrayOf("support@vendor.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        } finally {
            backend.stop()
        }
    }
}
