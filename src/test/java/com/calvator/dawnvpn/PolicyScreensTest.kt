/*
 * Checks the welcome dialog MainActivity shows on a first start, the two policy screens its links
 * open, the up-navigation parent of each screen, and PrivatepolicyActivity's version text and
 * links. Before each test, freshProcess empties SingleInstanceActivity's private activeClasses set
 * by reflection. This lets MainActivity start as it would in a new process, even though earlier
 * tests left activities registered in shared statics. The welcome test also shows that accepting
 * the dialog is remembered, so a second MainActivity shows no new dialog.
 */
package com.calvator.dawnvpn

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.calvator.dawnvpn.utils.SingleInstanceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The welcome dialog of the first start, the two police screens it links to, and PrivatepolicyActivity. */
@RunWith(RobolectricTestRunner::class)
class PolicyScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    companion object {
        /**
         * A new process starts with no MainActivity registered in SingleInstanceActivity; Robolectric keeps
         * the JVM's statics from earlier tests, whose activities were never destroyed.
         */
        fun freshProcess() {
            // The field is private, so it is made accessible; get(null) reads it as a static, and
            // the cast expects a mutable set.
            val active = SingleInstanceActivity::class.java.getDeclaredField("activeClasses").apply { isAccessible = true }
            (active.get(null) as MutableSet<*>).clear()
        }
    }

    @Before
    fun setUp() = freshProcess()

    /**
     * Welcome dialogs are picked out by the txtprivacy view they contain. The count at the end of
     * the welcome test covers every such dialog shown during that test.
     */
    private fun policeDialogs() = ShadowDialog.getShownDialogs().filter { it.findViewById<View>(R.id.txtprivacy) != null }

    @Test
    fun welcomeDialogLinksToThePoliciesAndAcceptIsKept() {
        // The signature is installed before MainActivity starts, so the first start runs with the
        // package signed.
        StartApp.installSignature()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = first.get()
        val dialog = policeDialogs().single()
        assertTrue(dialog.isShowing)

        // Each link is paired with the screen it must start and the asset whose text that screen
        // must show.
        for ((link, screen, asset) in listOf(Triple(R.id.txtprivacy, ShowPrivatePolice::class.java, "privatepolice.txt"),
                Triple(R.id.txtservice, ShowServicePolice::class.java, "servicepolice.txt"))) {
            dialog.findViewById<View>(link).performClick()
            val started = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, started.component?.className)
            val police = Robolectric.buildActivity(screen, started).setup().get()
            val text = app.assets.open(asset).reader().readText()
            // The screen shows the asset text after two ideographic spaces (U+3000).
            assertEquals("\u3000\u3000" + text, police.findViewById<TextView>(R.id.servic_police_text_view).text.toString())
            police.findViewById<Button>(R.id.service_police_close_button).performClick()
            // The close button must finish the policy screen.
            assertTrue(police.isFinishing)
        }

        dialog.findViewById<View>(R.id.surebutton).performClick()
        assertFalse(dialog.isShowing)
        // After accepting, the ShowPolice key must read false in this preferences file, where it
        // otherwise defaults to true.
        assertFalse(app.getSharedPreferences(null as String?, Context.MODE_PRIVATE).getBoolean("ShowPolice", true))
        first.pause().stop().destroy()
        // The first activity is destroyed and a second one is started. Since acceptance was
        // stored, no new welcome dialog appears and the total stays at one.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        assertEquals(1, policeDialogs().size)
    }

    @Test
    fun upArrowReturnsToTheParentScreen() {
        // Each screen is mapped to the parent that its up arrow must lead to.
        val parents = mapOf(LogonMemberShip::class.java to MainActivity::class.java, regist_member::class.java to MainActivity::class.java,
            findPassword::class.java to LogonMemberShip::class.java, changepassword::class.java to findPassword::class.java,
            MembershipSub::class.java to MainActivity::class.java, MemberShipExternal::class.java to MainActivity::class.java,
            weiChatPayQRQ::class.java to MemberShipExternal::class.java, PayByGiftCard::class.java to MainActivity::class.java,
            ServerSelect::class.java to MainActivity::class.java, applist::class.java to SettingsActivity::class.java,
            PortMappingActivity::class.java to MainActivity::class.java, HiddenMe::class.java to MainActivity::class.java,
            PrivatepolicyActivity::class.java to MainActivity::class.java, ShowPrivatePolice::class.java to MainActivity::class.java,
            ShowServicePolice::class.java to MainActivity::class.java, shareappinstallapk::class.java to MainActivity::class.java)
        for ((screen, parent) in parents) {
            // Robolectric carries out no navigateUpTo: the parent AppCompat's up navigation goes to is checked.
            val activity = Robolectric.buildActivity(screen).get()
            // The screen's name is the assertion message, so a failure names the screen that is
            // wrong.
            assertEquals(screen.name, parent.name, activity.supportParentActivityIntent?.component?.className)
        }
    }

    @Test
    fun privacyPolicyScreenShowsVersionAndOpensThePages() {
        // Restored in the finally block, so later tests in the same process do not inherit this
        // host.
        VPNConfigService.configHost = "www.vendor.example"   // as a login leaves it (SupportHomePage)
        try {
            val screen = Robolectric.buildActivity(PrivatepolicyActivity::class.java).setup().get()
            // The app_version label must be followed directly by the version string.
            assertEquals(app.getString(R.string.app_version) + "1.3.9.175", screen.findViewById<TextView>(R.id.textViewAppVer).text.toString())
            // The three views are clicked in order. Each must start an ACTION_VIEW intent, and the
            // opened addresses are collected for the comparison below.
            val opened = listOf(R.id.textViewConhost, R.id.buttonLegal, R.id.buttonPrivy).map {
                screen.findViewById<View>(it).performClick()
                shadowOf(screen).nextStartedActivity.also { i -> assertEquals(Intent.ACTION_VIEW, i.action) }.dataString
            }
            assertEquals(listOf("http://www.vendor.example", "https://www.vendor.example/legal.aspx", "https://www.vendor.example/private.aspx"), opened)
        } finally {
            VPNConfigService.configHost = ""
        }
    }
}
