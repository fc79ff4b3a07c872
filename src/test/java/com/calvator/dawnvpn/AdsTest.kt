package com.calvator.dawnvpn

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.calvator.dawnvpn.stubserver.Backend
import com.calvator.dawnvpn.utils.SingleInstanceActivity
import com.google.android.gms.ads.appopen.AppOpenAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The ads of a signed-in user without a paid membership, through the Mobile Ads stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app = RuntimeEnvironment.getApplication()
    private var backend: Backend? = null
    private var controller: ActivityController<MainActivity>? = null

    // The process ends with the test: MainActivity allows one live instance per process, the
    // process lifecycle keeps its observers.
    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        backend?.stop()
        ProcessLifecycleOwner.get().lifecycle.removeObserver((app as App).appOpenManager)
    }

    @Test
    fun subscribeOfferComesBackAfterItsCooldownAndWatchingShowsTheInterstitial() {
        val controller = launchAsFreeUser()
        val main = controller.get()
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(offer.isShowing && texts(offer).contains(main.getString(R.string.InviteSubscribe)))

        val interstitial = MainActivity.interstitialAd!!
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() // "watch ads"
        idle()
        assertTrue(interstitial.fullScreenContentCallback is InterstitialAdCallback)
        assertFalse(main.interstitialSuppressed)

        // Back in the app within 20 minutes: no offer. Once they have passed, the offer is back.
        controller.pause().resume()
        idle()
        assertSame(offer, ShadowDialog.getLatestDialog())
        MainActivity.lastInterstitialShowTime = Date(System.currentTimeMillis() - Duration.ofMinutes(21).toMillis())
        controller.pause().resume()
        idle()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotSame(offer, again)
        assertTrue(again.isShowing && texts(again).contains(main.getString(R.string.InviteSubscribe)))
    }

    @Test
    fun rewardedOfferWatchedAndTappedClaimsTheExtraDayAndReportsTheClick() {
        val store = startBackend()
        val main = launchAsFreeUser().get()
        awaitLogin()
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("AD_COIN_SHOW"))
        idle()
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(offer).contains(main.getString(R.string.netfast)))

        val ad = main.rewardedAd!!
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        while (ad.fullScreenContentCallback !is RewardedAdCallback) shadowOf(Looper.getMainLooper()).runOneTask() // the ad goes up
        ad.fullScreenContentCallback!!.onAdClicked() // the user taps it
        idle() // watched to the end, then closed

        waitFor { store.reports("morecoin").isNotEmpty() && store.reports("adsclientreport").isNotEmpty() }
        assertEquals(USER, store.reports("morecoin").single().fields()["UserID"])
        assertEquals(listOf(app.packageName, USER), store.reports("adsclientreport").single().fields().let { listOf(it["ApplicationID"], it["UserID"]) })
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(main.getString(R.string.adv_1day)))
    }

    @Test
    fun coinButtonShowsTheRewardedAdAndComesBackWithTheNextOne() {
        val main = launchAsFreeUser().get()
        val coin = main.findViewById<TextView>(R.id.CoinAdv)
        assertEquals(View.VISIBLE, coin.visibility)

        val ad = main.rewardedAd!!
        coin.performClick()
        assertEquals(View.INVISIBLE, coin.visibility)
        assertTrue(ad.fullScreenContentCallback is RewardedAdCallback)
        idle()
        // Watched without a tap: thanks only (the extra day needs a tap).
        assertTrue(texts(ShadowDialog.getLatestDialog()).any { it.contains(main.getString(R.string.supportdays)) })
        assertNotSame(ad, main.rewardedAd)
        assertEquals(View.VISIBLE, coin.visibility)
    }

    @Test
    fun appOpenAdIsShownWhenTheAppReturnsAfterItsInterval() {
        val controller = launchAsFreeUser()
        val manager = (app as App).appOpenManager
        assertNull(field(manager, "appOpenAd")) // nothing during the first ten minutes

        field(manager, "lastAdTime", Date(System.currentTimeMillis() - Duration.ofMinutes(11).toMillis()))
        leaveAndReturn(controller) // loads one
        val ad = field(manager, "appOpenAd") as AppOpenAd
        leaveAndReturn(controller) // shows it, and loads the next once it is closed
        assertNotNull(ad.fullScreenContentCallback)
        waitFor { field(manager, "appOpenAd").let { it != null && it !== ad } }

        val next = field(manager, "appOpenAd")
        leaveAndReturn(controller) // within the interval again
        assertSame(next, field(manager, "appOpenAd"))
    }

    @Test
    fun adThatFailsToLoadIsReported() {
        val store = startBackend()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val controller = launchAsFreeUser()
        val main = controller.get()

        // One report for each of the two ad units that could not load.
        waitFor { store.reports("adsreport").map { it.fields()["ADSID"] }.distinct().size == 2 }
        assertTrue(store.reports("adsreport").all { it.fields()["ErrorCode"] == "2" && it.fields()["ApplicationID"] == app.packageName })
        assertNull(MainActivity.interstitialAd)
        assertEquals(View.INVISIBLE, main.findViewById<TextView>(R.id.CoinAdv).visibility)

        // Once the login at start is done, a failed load reports the signed-in user.
        awaitLogin()
        leaveAndReturn(controller)
        waitFor { store.reports("adsreport").any { it.fields()["UserID"] == USER } }
    }

    /** The backend stand-in, with the free account whose credentials the app has stored; the app logs in with them at start. */
    private fun startBackend() = Backend().also { backend = it; it.start() }.store().also {
        it.addUser(USER, PASSWORD)
        // today's membership reminder already seen
        app.getSharedPreferences(null as String?, 0).edit().putString("Login_Password", PASSWORD)
            .putString("lastRemindDate", SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())).commit()
    }

    private fun awaitLogin() = waitFor { VPNUserLogin.loginUserInfo?.userAuthTicket?.isNotEmpty() == true }

    /** A user signed in before (the saved login of a free account); the app started from the launcher. */
    private fun launchAsFreeUser(): ActivityController<MainActivity> {
        app.getSharedPreferences(null as String?, 0).edit()
            .putString("LoginUserInfo", """{"UserID":"$USER","PaidUser":false,"ShowADV":true,"UserLevel":"1"}""")
            .putString("Login_UserID", USER).putBoolean("ShowPolice", false).putBoolean("ShowBattle", false).commit()
        // Ads state lives in the process (MainActivity's companion, the process lifecycle, the one
        // live MainActivity); a new process starts without it.
        (field(SingleInstanceActivity, "activeClasses") as MutableSet<*>).clear()
        MainActivity.interstitialAd = null
        MainActivity.lastInterstitialShowTime = null
        MainActivity.lastNetfastShowTime = null
        MainActivity.adsEnabled = true
        val process = ProcessLifecycleOwner.get()
        (process.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)
            .forEach { (name, value) -> field(process, name, value) }

        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calvator.dawnvpn.androidx-startup")
        StartApp.installSignature()
        Robolectric.buildActivity(NetDirect::class.java).create().destroy() // it finishes in onCreate
        val started = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(MainActivity::class.java, started).setup()
        this.controller = controller
        idle()
        return controller
    }

    private fun leaveAndReturn(controller: ActivityController<MainActivity>) {
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the process stops 700 ms later
        controller.restart().resume()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            idle()
            Thread.sleep(50)
        }
    }

    private fun texts(dialog: android.app.Dialog) = StartApp.texts(dialog.window!!.decorView)

    private fun field(target: Any, name: String): Any? =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

    private fun field(target: Any, name: String, value: Any?) =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)

    companion object {
        const val USER = "ads@user.example"
        const val PASSWORD = "secret"
    }
}
