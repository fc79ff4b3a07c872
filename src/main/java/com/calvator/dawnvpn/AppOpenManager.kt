/*
 * Shows a full-screen app-open ad when the app process comes back to the foreground, at most once
 * every ten minutes. The constructor registers for activity callbacks, which track the activity to
 * show on, and for process lifecycle events, whose ON_START runs onStart. loadAd tries to load an
 * ad, and on failure the first callback starts one more load with the fallback callback. A loaded
 * ad is kept in appOpenAd until it is dismissed or fails to show; then the reference is cleared
 * and a new load starts on the main thread.
 */
package com.calvator.dawnvpn

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import java.util.Calendar
import java.util.Date
import kotlin.ExperimentalStdlibApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import proxy.DebugLog

class AppOpenManager(private val myApplication: App) : Application.ActivityLifecycleCallbacks,
    LifecycleObserver {

    /**
     * Non-null means an ad is ready; isAdAvailable only checks this.
     */
    private var appOpenAd: AppOpenAd? = null
    private var fallbackLoadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var firstLoadCallback: AppOpenAd.AppOpenAdLoadCallback? = null
    private var currentActivity: Activity? = null
    /**
     * Set at construction, so no ad shows in the first ten minutes after the manager is created,
     * and later it holds the time of the last show attempt.
     */
    private var lastAdTime: Date = Date()

    init {
        myApplication.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }


/* -------------------------------------------------------------------------------------------------
 ╔══════════════════════════════════════════════════════════════════════════╗
 ║  loadAd: Intentar recuperar el AD principal, si falla se intenta de nuevo
            con el callback de reintento.
 ╚══════════════════════════════════════════════════════════════════════════╝
----------------------------------------------------------------------------------------------------
    */
    fun loadAd() {
        // Keeps a ready ad from being replaced by a second load.
        if (isAdAvailable()) return

        /*
        Este es el intento principal
         */
        firstLoadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {


            override fun onAdLoaded(appOpenAd: AppOpenAd) {
                DebugLog.getInstance().logDebug("Core:Load AD success fetchAd")
                this@AppOpenManager.appOpenAd = appOpenAd
            }

            // Runs after the load below was issued, by which time fallbackLoadCallback has been
            // assigned, so the non-null assertion holds.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                // Handle the error
                val request: AdRequest = createAdRequest()
                AppOpenAd.load(
                    myApplication,
                    "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                    request,
                    1,
                    fallbackLoadCallback!!
                )
            }
        }
          /*
        Este es el reintento
         */
        fallbackLoadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {

            override fun onAdLoaded(appOpenAd: AppOpenAd) {
                this@AppOpenManager.appOpenAd = appOpenAd
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                val request: AdRequest = createAdRequest()
            }
        }

        val request: AdRequest = createAdRequest()

        // Loads asynchronously; the result arrives in firstLoadCallback.
        AppOpenAd.load(
            myApplication,
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
            request,
            1,
            firstLoadCallback!!
        )
    }

fun createAdRequest():AdRequest
{
// A default request with no extras, built fresh for each load attempt.
return AdRequest.Builder().build()
}
    /*  -------------------------------------------------------------------------------------------------
        ╔══════════════════════════════════════════════════════════════════════════╗
        ║  showAdIfAvailable: Muestra el AD si cumple condiciones
        ║  tiempo > 10 min
        ╚══════════════════════════════════════════════════════════════════════════╝
        ----------------------------------------------------------------------------------------------------
           */

    private fun showAdIfAvailable() {
        // Computes lastAdTime plus ten minutes. Example: last attempt at 12:00 and start at 12:05
        // gives a limit of 12:10, so it returns without showing or loading.
        val cal: Calendar = Calendar.getInstance()
        cal.setTime(this.lastAdTime)
        cal.add(Calendar.MINUTE, 10)

        val now = Date()

        //comprobar si han pasado más de 10 minutos
        if (now < cal.time) return

        if (isAdAvailable()) {

            // Updated before show, so the ten-minute window counts from this attempt even if
            // showing fails.
            this.lastAdTime = Date()

            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {

                    override fun onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null
                        // Reloads on the main thread so the next foreground start can show a fresh
                        // ad.
                        GlobalScope.launch(Dispatchers.Default) {
                            GlobalScope.launch(Dispatchers.Main){
                            loadAd()
                            }
                        }
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        appOpenAd = null
                        GlobalScope.launch(Dispatchers.Main) {
                            loadAd()
                        }
                    }

                    override fun onAdShowedFullScreenContent() {
                    }
                }
            // The callback is attached before show so dismissal and failure events are received.
            appOpenAd!!.fullScreenContentCallback = fullScreenContentCallback
            appOpenAd!!.show(currentActivity!!)
        } else {

            // With no ad ready, this start only begins a load; the ad can show on a later start.
            loadAd()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        currentActivity = null
    }

    override fun onActivityResumed(activity: Activity) {
        // Kept current on both start and resume, so show uses the most recent foreground activity.
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    /**
     * Comes from ProcessLifecycleOwner, so it fires when the app as a whole enters the foreground,
     * not on each activity start.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    @ExperimentalStdlibApi
    fun onStart() {

        // Clears the background flag before any ad is shown.
        MainActivity.inBackground = false
        this.showAdIfAvailable()


    }

    private fun isAdAvailable(): Boolean {
        return appOpenAd != null
    }

    companion object
}
