/*
 * Launches the app's main activity under Robolectric and checks the start screen: a
 * DesktopFragment in fragment_container, the connect button and the not-connected status. It also
 * checks that destroying the activity leaves no pending loginCounter callback on
 * DesktopFragment.counterHandler. A second test taps the rate_app menu entry and waits until
 * ReviewManagerFactory.launchedFlows rises by exactly one. The servers start once for the whole
 * class and stop after it, and StartApp.launch builds each activity.
 */
package com.calvator.dawnvpn

import android.widget.ImageView
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.review.ReviewManagerFactory
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    companion object {
        // As the start command: the stand-ins are up before App.onCreate.
        @BeforeClass @JvmStatic fun startServers() = StartApp.startServers()
        @AfterClass @JvmStatic fun stopServers() = StartApp.stopServers()
    }

    @Test
    fun launcherOpensMainScreenWithConnectButton() {
        val controller = StartApp.launch()
        val main = controller.get()
        val desktop = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(desktop is DesktopFragment)
        assertNotNull(main.findViewById<ImageView>(R.id.connectImgBut))
        assertEquals(main.getString(R.string.status_not_connected), main.findViewById<android.widget.TextView>(R.id.statusTxt).text.toString())
        StartApp.awaitStartWork()
        // loginCounter is private, so it is read by reflection from the fragment found above; it
        // is taken before destroy, so the check below looks for this same Runnable.
        val counter = DesktopFragment::class.java.getDeclaredField("loginCounter").apply { isAccessible = true }.get(desktop) as Runnable
        controller.destroy()
        assertFalse(DesktopFragment.counterHandler.hasCallbacks(counter)) // nothing keeps the destroyed view's fragment
    }

    @Test
    fun rateUsLaunchesTheReviewFlow() {
        val controller = StartApp.launch()
        // The count is taken before the tap, so the wait below needs exactly one new launch and
        // ignores launches from earlier tests.
        val launched = ReviewManagerFactory.launchedFlows
        controller.get().findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.rate_app, 0)
        LoginTest.waitFor("review flow launched") { ReviewManagerFactory.launchedFlows == launched + 1 }
        controller.destroy()
    }
}
