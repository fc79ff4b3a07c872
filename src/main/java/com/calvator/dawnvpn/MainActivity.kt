package com.calvator.dawnvpn

import android.app.backup.BackupManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.PowerManager
import android.os.RemoteException
import android.os.UserManager
import android.provider.Settings
import android.util.Log
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.gson.Gson
import com.calvator.dawnvpn.aidl.ShadowsocksConnection
import com.calvator.dawnvpn.bg.BaseService
import com.calvator.dawnvpn.database.AppConfig
import com.calvator.dawnvpn.database.ConfigFileManager
import com.calvator.dawnvpn.database.NewProfile
import com.calvator.dawnvpn.net.TCPPingRunnable
import com.calvator.dawnvpn.preference.DataStore
import com.calvator.dawnvpn.utils.SingleInstanceActivity
import com.calvator.dawnvpn.utils.DirectBoot
import com.calvator.dawnvpn.utils.encodeValue
import com.calvator.dawnvpn.logon.LogonCounter
import com.calvator.dawnvpn.ui.ToolbarFragment
import app.crypto.CipherHelper
import app.vpn.aidl.ShadowsocksService
import proxy.DebugLog
import java.io.File
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One object serves as the service-connection callback, the reward listener, the drawer item
 * listener and the billing listener. It is also the CoroutineScope, so a bare launch in this class
 * runs on Dispatchers.Default, and any view change inside it has to go through runOnUiThread or
 * Dispatchers.Main.
 */
class MainActivity :
    AppCompatActivity(),
    ShadowsocksConnection.ServiceCallback,
    OnUserEarnedRewardListener,
    NavigationView.OnNavigationItemSelectedListener,
    PurchasesUpdatedListener,
    CoroutineScope {

    /**
     * Every launch without an explicit dispatcher inherits Dispatchers.Default from this context,
     * so those blocks run on a background thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * These strings must match the action the sender sets. The first seven arrive through
     * LocalBroadcastManager, registered in onCreate; the two VPN server actions arrive through a
     * context registration made in startConnect. onLogonSuccess sends the literal "USER_LOGON",
     * which equals userLogonAction.
     */
    val coinAdvEnableAction: String = "COIN_ADV_ENABLE"
    val coinAdvDisableAction: String = "COIN_ADV_DISABLE"
    val userLogonAction: String = "USER_LOGON"
    val userLogoffAction: String = "USER_LOGOFF"
    val adShowAction: String = "AD_SHOW"
    val adCoinShowAction: String = "AD_COIN_SHOW"
    val serverChangeAction: String = "SERVER_CHANGE"
    val vpnServerConnectedAction: String = "VPNSERVER_CONNECTED"
    val vpnServerConnectTimeoutAction: String = "VPNSERVER_CONNECT_TIMEOUT"

    var requestPending: Boolean = false
    private var isConnectRequested: Boolean = false
    /**
     * Set by showInterstitialAd while an interstitial is on screen. showAdvDialog and
     * showInterstitialIfNeeded both return early while it is true.
     */
    var interstitialSuppressed = false
    var rewardedAd: RewardedInterstitialAd? = null
    /**
     * Server waiting to be connected. startConnect uses it and then sets it to null, so the next
     * toggle runs the ping search again unless SERVER_CHANGE or the ping result sets it first.
     */
    var selectedServer: ProxyServerInfo? = null
    lateinit var drawer: DrawerLayout
    private var navigationView: NavigationView? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    /**
     * Copy of the server that startConnect last used; selectedServer is cleared right after this
     * is set.
     */
    var pendingServer: ProxyServerInfo? = null
    /**
     * One slot shared by the connect progress dialog, the ad prompt, the connect warning and the
     * message-with-link dialogs. showAdvDialog and showBuilderDialogIfIdle show nothing while it
     * is non-null, so any dialog held here blocks the ad prompt.
     */
    var connectDialog: AlertDialog? = null
    private var firstPingTime: Long = 0
    private var secondPingTime: Long = 0
    private var thirdPingTime: Long = 0
    private var secondaryDialog: AlertDialog? = null
    /**
     * Holds the login progress dialog from showUpgradeDialog and also the subscription prompt from
     * showBuilderDialog. updateLoginProgress writes into its views by id and does nothing while it
     * is null.
     */
    var loginDialog: AlertDialog? = null
    private var loginBar: View? = null
    /**
     * Set while the subscription prompt or a message-with-link dialog is up.
     * showInterstitialIfNeeded and showMessageDialogWithLink return at once while it is true; the
     * dialogs' buttons and onDestroy clear it.
     */
    var interstitialShown = false
    /**
     * Expiry parsed from the ticket by isTicketValid. onResume compares it against three minutes
     * ago to decide whether the progress dialog accompanies the login.
     */
    private var memberExpiry: Date? = null
    /**
     * Tracks only the LocalBroadcastManager registration, so onDestroy unregisters it at most
     * once.
     */
    private var receiverRegistered: Boolean = false
    /**
     * Tracks the separate context registration of actionReceiver made in startConnect. Every
     * unregisterReceiver call checks and clears it first, because unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    private var connectRequested: Boolean = false
    /**
     * Gate for showRenewDialog: while true, no new renew or tips dialog is built. It becomes true
     * only once a dialog has actually been shown.
     */
    var tipsDialogShowing = false
    var tipsDialog: AlertDialog? = null
    /**
     * Set in onCreate and onResume. showInterstitialIfNeeded offers nothing while it is false.
     */
    private var isActive: Boolean = false
    lateinit var billingClient: BillingClient
    /**
     * Set by onUserEarnedReward when a rewarded ad pays out, because showRewardedAdClick passes
     * this activity as the reward listener.
     */
    var rewardEarned: Boolean = false
    var adPending: Boolean = false

    /**
     * Built lazily on first use, when the activity context is ready for ContextCompat.getColor.
     * The toolbar color follows the system light or dark scheme, with a separate color set for
     * each.
     */
    private val customTabsIntent by lazy {
        CustomTabsIntent.Builder().apply {
            setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
            setColorSchemeParams(
                CustomTabsIntent.COLOR_SCHEME_LIGHT,
                CustomTabColorSchemeParams.Builder().apply {
                    setToolbarColor(ContextCompat.getColor(this@MainActivity, R.color.customtab_light))
                }.build()
            )
            setColorSchemeParams(
                CustomTabsIntent.COLOR_SCHEME_DARK,
                CustomTabColorSchemeParams.Builder().apply {
                    setToolbarColor(ContextCompat.getColor(this@MainActivity, R.color.customtab_dark))
                }.build()
            )
        }.build()
    }

    /**
     * Last service state pushed through updateConnectState. toggle reads isConnected from it to
     * choose between stopping and connecting.
     */
    var connectState = BaseService.State.Idle
    /**
     * Gets a fresh random UUID on every startConnect call.
     */
    private var connectSessionId: String = ""
    /**
     * Time of the last startConnect call. The setter is private, so only this class updates it.
     */
    var connectStartMillis: Long = System.currentTimeMillis()
        private set
    /**
     * Empty callback handed to startConnect. It is passed on to showCheckProcess, which does not
     * call it.
     */
    val connectProc: () -> Unit = {}
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, here the main
     * thread during construction. onDestroy removes its pending callbacks, including the delayed
     * login-dialog dismissal.
     */
    private val handler = Handler()
    /**
     * Bound at the end of onCreate, unbound in onDestroy and rebound in onBinderDied; this
     * activity receives its state callbacks.
     */
    private val shadowsocksConnection = ShadowsocksConnection(handler, true)
    /**
     * Reset together with the three ping times at the start of each showCheckProcess round.
     */
    private var pingResultA: String = ""
    private var pingResultB: String = ""
    private var pingResultC: String = ""
    private var loginBarMessage: String = ""

    /**
     * One receiver object serves both registrations and dispatches on the intent's action. Inside
     * onReceive, this refers to the receiver itself, which is why unregisterReceiver(this) removes
     * actionReceiver.
     */
    private val actionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            if (action == userLogonAction) {
                // adsEnabled is true only when showADV is set and the level is neither "10001" nor
                // "00003". Clearing ConnectFalseIP makes servers that timed out earlier candidates
                // again after a fresh login.
                if (VPNUserLogin.loginUserInfo != null) {
                    currentUserId = VPNUserLogin.loginUserInfo!!.userID
                    adsEnabled = VPNUserLogin.loginUserInfo!!.userLevel != "10001" &&
                        VPNUserLogin.loginUserInfo!!.showADV &&
                        VPNUserLogin.loginUserInfo!!.userLevel != "00003"
                    // Every preference access in this class passes the same null name, so all of
                    // them read and write one shared preferences file.
                    val editor = getSharedPreferences(null as String?, MODE_PRIVATE)?.edit()
                    editor?.putString("ConnectFalseIP", "")
                    editor?.commit()
                    // The expiry is tried first as a plain date and then with a 12-hour time
                    // pattern (hh). If both fail, membershipExpiry keeps its previous value.
                    try {
                        membershipExpiry = SimpleDateFormat("yyyy-MM-dd").parse(VPNUserLogin.loginUserInfo!!.memberShipExpired)
                    } catch (e1: Exception) {
                        try {
                            membershipExpiry = SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(VPNUserLogin.loginUserInfo!!.memberShipExpired)
                        } catch (e2: Exception) {
                        }
                    }
                }
                refreshNavigationHeader()
            } else if (action == userLogoffAction) {
                updateDrawerHeader()
            } else if (action == coinAdvDisableAction) {
                hideCoinAdv()
            } else if (action == coinAdvEnableAction) {
                showCoinAdv()
            } else if (action == adShowAction) {
                try {
                    showInterstitialIfNeeded(false)
                } catch (exp: Exception) {
                    if (exp.message != null) {
                        Log.i("ADV", "ShowADCV Error" + exp.message)
                    } else {
                        Log.i("ADV", "ShowADCV Error")
                    }
                }
            } else if (action == adCoinShowAction) {
                showCoinAdvDialog()
            } else if (action == serverChangeAction) {
                // The ServerInfo extra is parsed into a server that becomes selectedServer, so the
                // next startConnect connects to it directly instead of pinging.
                val stringExtra = intent!!.getStringExtra("ServerInfo")
                val proxyServer = ProxyServerInfo.parse(stringExtra)
                selectedServer = proxyServer
                val serverselect = findViewById<TextView>(R.id.serverTxt)
                // Broadcasts are delivered on the main thread, but the text is still posted
                // through runOnUiThread, which then runs it at once.
                runOnUiThread {
                    serverselect.text = proxyServer?.serverName
                }
                if (proxyServer != null) {
                    val sp = getSharedPreferences(null as String?, MODE_PRIVATE)
                    val loginInfoJson = sp?.getString("LoginUserInfo", "")
                    val loginInfo = LoginUserInfo.parseUserInfo(loginInfoJson)
                    if (loginInfo != null) {
                        currentUserId = loginInfo.userID
                        val newProfile = NewProfile()
                        // servers and domains list every server of the login, joined with ';'.
                        // Only host, host2, host3 and hostWebDomain name the chosen server.
                        newProfile.servers = VPNUserLogin.loginUserInfo!!.servers.joinToString(";") { it.serverIPV4 }
                        newProfile.domains = VPNUserLogin.loginUserInfo!!.servers.joinToString(";") { it.domainName }
                        newProfile.ipv6 = false
                        newProfile.IV = encodeValue(loginInfo.IV)
                        // The profile password is the user id.
                        newProfile.password = loginInfo.userID
                        if (loginInfo.byPassCountry != null) {
                            // Without a country from the login, the bypass falls back to the
                            // literal "CN".
                            newProfile.byPassLocalCountry = loginInfo.byPassCountry
                        } else {
                            newProfile.byPassLocalCountry = "CN"
                        }
                        // Only this branch copies the server's packet head into the profile;
                        // writeServerConfig does not.
                        if (proxyServer.packetHead != null) {
                            newProfile.packetHead = encodeValue(proxyServer.packetHead.packet)
                        }
                        newProfile.UDPHead = encodeValue(newProfile.UDPHead)
                        newProfile.remotePort = proxyServer.serverTCPPort
                        try {
                            newProfile.userAuthTicket = loginInfo.userAuthTicket
                        } catch (e1: Exception) {
                        }
                        newProfile.host = proxyServer.serverIPV4
                        newProfile.host2 = newProfile.host
                        newProfile.host3 = newProfile.host
                        newProfile.hostWebDomain = proxyServer.domainName
                        // On Android N and later, credential-protected storage is locked until the
                        // user unlocks the device. In that state the files go to
                        // Core.deviceStorage, otherwise to Core.app.
                        val deviceContext: Context = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val userManager = ContextCompat.getSystemService(Core.app, UserManager::class.java)
                            if (userManager != null && !userManager.isUserUnlocked) Core.deviceStorage else Core.app
                        } else {
                            Core.app
                        }
                        // noBackupFilesDir is excluded from automatic backup.
                        val localPath = deviceContext.noBackupFilesDir
                        val profiles = newProfile.toJson()
                        // writeText replaces each file's contents. The first file gets the
                        // profile's own toJson, the second a Gson dump of the whole object;
                        // DirectBoot.saveProfile runs after both are written.
                        File(localPath, "privateprovpn.conf").writeText(profiles.toString())
                        File(localPath, "shadowsocks.conf").writeText(Gson().toJson(newProfile))
                        DirectBoot.saveProfile()
                    }
                }
            } else if (action == vpnServerConnectedAction) {
                // A connect success closes the progress dialog and reports success. If the dialog
                // is already gone, no toast appears.
                if (connectDialog != null && !isFinishing) {
                    if (connectDialog!!.isShowing && !isDestroyed) {
                        connectDialog?.setCanceledOnTouchOutside(true)
                        connectDialog?.dismiss()
                        connectDialog = null
                        Toast.makeText(this@MainActivity, getString(R.string.serverconnected), Toast.LENGTH_LONG).show()
                    }
                }
                // The store's update flow is tried first. Only when it could not start does the
                // app load its own version config, and a version code above 175 then shows a
                // download link dialog.
                if (!checkGoogleStoreUpdate()) {
                    val cfg = VPNConfigService().loadConfigVersion(appSign)
                    if (cfg != null && cfg.androidLiteClientVersionCode > 175) {
                        val msg = getString(R.string.Update_Version).replace(";", "\r\n")
                        val iso = Locale.getDefault().language
                        val country = Locale.getDefault().country
                        val msgTitle = getString(R.string.Update_New_Version_Found).replace(";", "\r\n")
                        val url = "https://www.vendor.example/downloadgostore.aspx?AppSign=" + appSign + "&languagename=" + iso +
                            "&country=" + country + "&InstalledFrom=" + App.getInstalledFrom()
                        val btnText = getString(R.string.btn_update_now).replace(";", "\r\n")
                        showMessageDialogWithLink(msgTitle, msg, url, btnText)
                    }
                }
                // After the first outcome, the context registration is dropped, so a later success
                // or timeout broadcast for the same attempt is not received.
                if (connectRequested) {
                    connectRequested = false
                    unregisterReceiver(this)
                }
                // Runs on Dispatchers.Default; refreshNavigationHeader posts the view work to the
                // UI thread.
                launch {
                    refreshNavigationHeader()
                }
            } else if (action == vpnServerConnectTimeoutAction) {
                // The failing server IP is appended to ConnectFalseIP. Example: the stored value
                // "" becomes ";A", and a second timeout on B gives ";A;B". showCheckProcess splits
                // this on ';' and skips those IPs until the next USER_LOGON clears the list.
                val sp = getSharedPreferences(null as String?, MODE_PRIVATE)
                val falseIps = sp?.getString("ConnectFalseIP", "")
                val edit = sp?.edit()
                val newFalseIps = if (falseIps == null) currentServerIp else "$falseIps;$currentServerIp"
                edit?.putString("ConnectFalseIP", newFalseIps)
                edit?.commit()
                DebugLog.getInstance().logDebug("Core:\u8fde\u63a5\u5931\u8d25:" + newFalseIps)
                // The service is stopped only when the progress dialog is still showing; without a
                // dialog, only the IP is recorded.
                if (connectDialog != null && !isFinishing) {
                    if (connectDialog!!.isShowing && !isDestroyed) {
                        connectDialog?.setCanceledOnTouchOutside(true)
                        connectDialog?.dismiss()
                        connectDialog = null
                        Toast.makeText(this@MainActivity, getString(R.string.serverconnecttimeout), Toast.LENGTH_LONG).show()
                        Core.stopService()
                    }
                }
                if (connectRequested) {
                    connectRequested = false
                    unregisterReceiver(this)
                }
                launch {
                    refreshNavigationHeader()
                }
            }
        }
    }

    /**
     * Counts the answers of one login round. startLogin resets it, and once finished is set,
     * logonCallback ignores further answers.
     */
    var logonCounter: LogonCounter = LogonCounter()

    /**
     * Status 0 is success and any negative status is failure; positive statuses change nothing.
     */
    var logonCallback: (LogonEventArgs) -> Unit = { eventArgs ->
        if (!logonCounter.finished) {
            if (eventArgs.status == 0) {
                onLogonSuccess(eventArgs)
            } else if (eventArgs.status < 0) {
                onLogonFailed(eventArgs)
            }
        }
    }

    private fun dismissLoginDialogDelayed() {
        // Both branches do the same work. Off the main thread it is posted to
        // Dispatchers.Main.immediate, because dialogs may only be touched on the UI thread.
        if (isMainThread()) {
            if (loginDialog != null && !this.isFinishing) {
                if (loginDialog!!.isShowing && !isDestroyed) {
                    loginDialog?.dismiss()
                    loginDialog = null
                }
            }
        } else {
            launch(Dispatchers.Main.immediate) {
                if (loginDialog != null && !this@MainActivity.isFinishing) {
                    if (loginDialog!!.isShowing && !isDestroyed) {
                        loginDialog?.dismiss()
                        loginDialog = null
                    }
                }
            }
        }
    }

    fun hideCoinAdv() {
        // The safe cast gives null when the container holds another fragment type, and then
        // nothing changes. INVISIBLE keeps the button's layout space.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? ToolbarFragment
        val coinAdv = fragment?.view?.findViewById<TextView>(R.id.CoinAdv)
        runOnUiThread {
            coinAdv?.visibility = View.INVISIBLE
        }
    }

    fun recordInterstitialShown() {
        // Both cooldown times are reset in memory, but only the 3-minute one is saved, under
        // last_Show_InteNetfastV, in the 24-hour pattern that isNetfastCooldownPassed parses back.
        lastNetfastShowTime = Date()
        val sp = getSharedPreferences(null as String?, MODE_PRIVATE)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        lastInterstitialShowTime = Date()
        val formatted = dateFormat.format(lastNetfastShowTime)
        try {
            val edt = sp?.edit()
            edt?.putString("last_Show_InteNetfastV", formatted)
            edt?.commit()
        } catch (ex: Exception) {
        }
    }

    /**
     * The ad prompt passes several gates in order: the 3-minute cooldown, a logged-in user, no
     * interstitial on screen, a non-paid user with ads enabled, and an empty connectDialog. OK
     * plays the rewarded ad if one is loaded; No plays the interstitial.
     */
    fun showAdvDialog() {
        if (!isNetfastCooldownPassed()) return
        if (VPNUserLogin.loginUserInfo == null) return
        if (interstitialSuppressed) return
        val info = VPNUserLogin.loginUserInfo!!
        if (!info.paidUser && adsEnabled && connectDialog == null) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(getString(R.string.netfast))
            dialogBuilder.setMessage(getString(R.string.adsump))
            dialogBuilder.setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                if (rewardedAd != null) {
                    launch(Dispatchers.Main) {
                        showRewardedAdClick(null)
                    }
                }
            }
            dialogBuilder.setNegativeButton(android.R.string.no) { dialog: DialogInterface, which: Int ->
                showInterstitialAd(dialog, which)
            }
            // showBuilderDialogIfIdle checks connectDialog again on the UI thread, since another
            // dialog may have filled the slot after the first check.
            runOnUiThread {
                showBuilderDialogIfIdle(dialogBuilder)
            }
        }
    }

    private fun showBuilderDialogIfIdle(builder: AlertDialog.Builder) {
        if (!isFinishing && !isDestroyed && connectDialog == null) {
            connectDialog = builder.show()
        }
    }

    /**
     * While an interstitial is shown, interstitialSuppressed stays set until InterstitialAdCallback
     * clears it on dismissal, so showAdvDialog and showInterstitialIfNeeded skip meanwhile. The used
     * ad is cleared and a new one is loaded, so the same ad object is never shown twice.
     */
    private fun showInterstitialAd(dialog: DialogInterface?, which: Int) {
        if (interstitialAd != null) {
            try {
                // adShowing is a companion flag. onCreate, onResume and toggle clear it before a
                // login starts.
                adShowing = true
                interstitialSuppressed = true
                recordInterstitialShown()
                interstitialAd?.fullScreenContentCallback = InterstitialAdCallback(this)
                interstitialAd?.show(this)
                interstitialAd = null
                // When this new ad loads, its callback calls showInterstitialIfNeeded, which stays
                // quiet while interstitialSuppressed is set.
                loadInterstitialAd()
            } catch (exp: Exception) {
            }
        }
    }

    fun showCoinAdv() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? ToolbarFragment
        val coinAdv = fragment?.view?.findViewById<TextView>(R.id.CoinAdv)
        // Lets key or D-pad focus reach the coin button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && coinAdv != null) {
            coinAdv.isFocusable = true
        }
        // A click plays the rewarded ad, which also hides this button until the next ad loads.
        coinAdv?.setOnClickListener { view -> showRewardedAdClick(view) }
        runOnUiThread {
            coinAdv?.visibility = View.VISIBLE
        }
    }

    private fun showRewardedAdClick(view: View?) {
        if (rewardedAd != null) {
            recordInterstitialShown()
            rewardedAd?.fullScreenContentCallback = RewardedAdCallback(this)
            // Passing this activity as the reward listener routes a payout to onUserEarnedReward.
            rewardedAd?.show(this, this)
            rewardedAd = null
            // The button stays hidden until loadRewardedAd's success broadcasts COIN_ADV_ENABLE,
            // which runs showCoinAdv.
            hideCoinAdv()
            loadRewardedAd()
        }
    }

    /**
     * The failure message appears once failedCount reaches totalCount. VPNUserLogin answers each
     * login() call once, after trying its URLs, so startLogin sets totalCount to 1.
     */
    private fun onLogonFailed(eventArgs: LogonEventArgs) {
        logonCounter.failedCount = logonCounter.failedCount + 1
        if (logonCounter.failedCount == logonCounter.totalCount) {
            logonCounter.finished = true
            // Examples: status -20 gets the SystemLockDown text under the SystemLockDownNewsUser
            // title, while -30 gets the same text under UpdateServerListError. A status such as -6
            // maps to no text, so only errorMsg is shown.
            val messageRes: Int? = when (eventArgs.status) {
                -30, -20 -> R.string.SystemLockDown
                -7 -> R.string.LoginErrorStopUse
                -5 -> R.string.LoginErrorExpired
                -4 -> R.string.LoginFalseIVNotRight
                -3, -2 -> R.string.LoginErrorNotExistUser
                -1 -> R.string.LoginErrorExpired
                else -> null
            }
            val reason = if (messageRes == null) "" else getString(messageRes)
            val msg = reason + (eventArgs.errorMsg ?: "")
            val status = eventArgs.status
            val titleRes = if (status in -29..-20) R.string.SystemLockDownNewsUser else R.string.UpdateServerListError
            // dismissLater is false, so the failure stays visible until the user cancels or the
            // 15-second close from showUpgradeDialog runs.
            updateLoginProgress(getString(titleRes), msg, false)
        }
    }

    /**
     * Returns true when a warning was queued; startConnect then skips the ad prompt. The warning
     * replaces whatever connectDialog holds, including the connect progress dialog, and OK opens
     * connectSuccessUrl.
     */
    fun showConnectSuccessWarning(): Boolean {
        if (VPNUserLogin.loginUserInfo == null) return false

        if (VPNUserLogin.loginUserInfo!!.showConnectSuccessWarning) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(getString(R.string.Importantinformation))
            dialogBuilder.setMessage(VPNUserLogin.loginUserInfo!!.connectSuccessWarning)

            dialogBuilder.setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse(VPNUserLogin.loginUserInfo!!.connectSuccessUrl))
                startActivity(openIntent)
            }
            dialogBuilder.setNegativeButton(android.R.string.no) { _: DialogInterface, _: Int -> }

            runOnUiThread {
                if (!isFinishing && !isDestroyed) {
                    if (connectDialog != null && connectDialog!!.isShowing) {
                        connectDialog!!.dismiss()
                    }
                    connectDialog = dialogBuilder.show()
                }
            }
            return true
        } else return false
    }

    private fun onLogonSuccess(eventArgs: LogonEventArgs) {
        // Setting finished first makes logonCallback ignore any later answer of this round.
        logonCounter.finished = true
        logonCounter.successCount = logonCounter.successCount + 1
        VPNUserLogin.loginUserInfo = eventArgs.loginUserInfo
        val sp = getSharedPreferences(null as String?, MODE_PRIVATE)
        val edit = sp?.edit()
        // commit writes synchronously, so startConnect, writeServerConfig and showCheckProcess
        // reparse the new LoginUserInfo from preferences right away.
        val loginInfoJson = Gson().toJson(eventArgs.loginUserInfo, LoginUserInfo::class.java)
        edit?.putString("LoginUserInfo", loginInfoJson)
        edit?.putBoolean("user_Login", true)
        edit?.putString("Expired", eventArgs.loginUserInfo?.ticket)
        edit?.commit()
        val info = VPNUserLogin.loginUserInfo
        if (info != null) {
            if (eventArgs.loginUserInfo != null) {
                // Credentials and channel count are copied into AppConfig only when the event
                // carries user info.
                val config: AppConfig = ConfigFileManager.getConfig(this)
                config.Login_UserID = eventArgs.loginUserInfo!!.userID
                config.Login_Password = eventArgs.loginUserInfo!!.password
                config.MaxChannel = eventArgs.loginUserInfo!!.VPNChannelCount
                ConfigFileManager.saveConfig(this, config)
            }
            VPNConfigService.configHost = info.supportHomePage
            // At 36000 or less, an expiry reminder appears at most once per calendar day. The
            // stored day is read before today is written, so with a stored day D a second login on
            // day D shows nothing, and the first login on day D+1 shows it.
            if (info.leftsecond <= 36000L) {
                val remindPrefs = getSharedPreferences(null as String?, MODE_PRIVATE)
                val lastRemindDate = remindPrefs.getString("lastRemindDate", null)
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                val remindEdit = remindPrefs.edit()
                remindEdit.putString("lastRemindDate", today)
                remindEdit.apply()
                if (lastRemindDate == null || lastRemindDate != today) {
                    showMembershipExpiryReminder()
                }
            }
            // A non-"Tips" notice appears once per distinct title, remembered under
            // lastrenewtitle. A "Tips" notice never writes that key, so it appears at most once
            // per day through lastTips.
            if (info.renewfeealert) {
                if (!info.renewtitle.isNullOrEmpty()) {
                    if (!info.renewcontentline1.isNullOrEmpty()) {
                        val renewPrefs = getSharedPreferences(null as String?, MODE_PRIVATE)
                        val lastRenewTitle = renewPrefs?.getString("lastrenewtitle", "")
                        if (lastRenewTitle != info.renewtitle && !info.renewtitle!!.startsWith("Tips")) {
                            val renewEdit = renewPrefs?.edit()
                            renewEdit?.putString("lastrenewtitle", info.renewtitle)
                            renewEdit?.commit()
                            showRenewDialog(info.renewtitle!!, info.renewcontentline1!!, info.renewurl, info.renewOperTitle)
                        }
                        if (info.renewtitle!!.startsWith("Tips") && lastRenewTitle != info.renewtitle) {
                            val lastTips = renewPrefs?.getString("lastTips", "")
                            val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                            if (lastTips != dateFormat.format(Date())) {
                                val tipsEdit = renewPrefs?.edit()
                                tipsEdit?.putString("lastTips", dateFormat.format(Date()))
                                tipsEdit?.commit()
                                showRenewDialog(info.renewtitle!!, info.renewcontentline1!!, info.renewurl, info.renewOperTitle)
                            }
                        }
                    }
                }
            }
        }
        val logonIntent = Intent()
        logonIntent.action = "USER_LOGON"
        // actionReceiver receives this as well and refreshes the drawer header and the ad flags.
        LocalBroadcastManager.getInstance(this).sendBroadcast(logonIntent)
        // dismissLater is true, so the progress dialog closes 2 s after showing success.
        updateLoginProgress(getString(R.string.ServerListUpdateSuccess), getString(R.string.ServerListUpdated), true)
        updateLoginProgress(getString(R.string.ServerListUpdateSuccess), getString(R.string.ServerListUpdated), true)
    }

    fun isIgnoringBatteryOptimizations(): Boolean {
        // Returns true only on Android M and later when the package is exempt; earlier versions
        // always return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                return pm.isIgnoringBatteryOptimizations(packageName)
            }
        }
        return false
    }

    fun loadInterstitialAd() {
        try {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(
                this,
                AD_High_InteV_ID,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    // The loaded ad goes into the companion field, with a callback that reloads a
                    // fresh ad after dismissal. showInterstitialAd replaces that callback before
                    // showing.
                    override fun onAdLoaded(ad: InterstitialAd) {
                        DebugLog.getInstance().logDebug("Core:Load AD success AD_High_InteV_ID")
                        interstitialAd = ad
                        interstitialAd?.fullScreenContentCallback =
                            object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    interstitialAd = null
                                    loadInterstitialAd()
                                }
                            }
                        try {
                            // A freshly loaded ad is offered at once, but the prompt still has to
                            // pass the gates and the 20-minute cooldown.
                            showInterstitialIfNeeded(false)
                        } catch (exp: Exception) {
                            if (exp.message != null) {
                                Log.i("ADV", "ShowADCV Error" + exp.message)
                            } else {
                                Log.i("ADV", "ShowADCV Error")
                            }
                        }
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        DebugLog.getInstance().logDebug("Core:Load AD Error loadInterstitialAd:" + adError.message)
                        reportAdLoadError(AD_High_InteV_ID, adError)
                    }
                }
            )
        } catch (exp: Exception) {
            if (exp.message != null) {
                Log.i("ADV", "load ADV Error" + exp.message)
            }
        }
    }

    // A failed ad load is reported (ADSReport) with the ad unit and the SDK's error code and message.
    private fun reportAdLoadError(adsId: String, error: LoadAdError) {
        // getPackageInfo looks up this app's own package; a null versionName is sent as "".
        ADSReport().sendADSReport(currentUserId, appSign, packageManager.getPackageInfo(packageName, 0).versionName ?: "",
            packageName, getAppLabel(this), adsId, error.code, error.message)
    }

    /**
     * The link "MembershipSub" opens the subscription screen through handleDialogLink or
     * handleOperUrl, whichever showMessageDialogWithLink picks for the current thread.
     */
    fun showMembershipExpiryReminder() {
        val msgTitle = getString(R.string.memberaboutexpired)
        val msg = getString(R.string.memberwish)
        showMessageDialogWithLink(msgTitle, msg, "MembershipSub", "")
    }

    fun loadRewardedAd() {
        RewardedInterstitialAd.load(
            this, AD_REWARDED_INTERSTITIAL_ID,
            AdRequest.Builder().build(),
            object : RewardedInterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedInterstitialAd) {
                    DebugLog.getInstance().logDebug("Core:Load AD success loadRewardedVideoAd")
                    rewardedAd = ad
                    val info = VPNUserLogin.loginUserInfo
                    if (info != null) {
                        // With server-side verification, reward callbacks sent to a server carry
                        // this user id. The id is added only when someone is logged in at load
                        // time.
                        val options = ServerSideVerificationOptions.Builder().setUserId(info.userID).build()
                        rewardedAd?.setServerSideVerificationOptions(options)
                    }
                    rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            rewardedAd = null
                            loadRewardedAd()
                        }
                    }
                    // This local broadcast makes actionReceiver call showCoinAdv, so the coin
                    // button appears only while a rewarded ad is ready.
                    val enableIntent = Intent()
                    enableIntent.action = coinAdvEnableAction
                    LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(enableIntent)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    DebugLog.getInstance().logDebug("Core:Load AD Error loadRewardedVideoAd:" + loadAdError.message)
                    reportAdLoadError(AD_REWARDED_INTERSTITIAL_ID, loadAdError)
                }
            }
        )
    }

    fun showUpgradeDialog() {
        // If a login dialog already exists, nothing happens, so repeated login starts do not stack
        // dialogs.
        if (loginDialog != null) return
        if (!isFinishing && !isDestroyed) {
            loginBar = LayoutInflater.from(this).inflate(R.layout.connect_process, null)
            val dialogBuilder = AlertDialog.Builder(this, R.style.Theme_Dialog2).setView(loginBar)
            val titleTV = loginBar?.findViewById<TextView>(R.id.msgtitle)
            titleTV?.text = getString(R.string.Dataupdating)
            val cancelBtn = loginBar?.findViewById<Button>(R.id.CancelConnect)
            cancelBtn?.text = getString(R.string.CanceLogon)
            val progressBar = loginBar?.findViewById<ProgressBar>(R.id.connectprocess)
            progressBar?.visibility = View.GONE
            val progressText = loginBar?.findViewById<TextView>(R.id.connectprocessstatus)
            progressText?.text = getString(R.string.downloading)
            // In night mode, the cancel text is drawn in a fixed grey.
            if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                loginBar?.findViewById<Button>(R.id.CancelConnect)?.setTextColor(Color.parseColor("#696969"))
            }
            loginBarMessage = ""
            if (!isFinishing && !isDestroyed) {
                loginDialog = dialogBuilder.show()
                val closeBtn = loginBar?.findViewById<TextView>(R.id.CancelConnect)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && closeBtn != null) {
                    closeBtn.isFocusable = true
                }
                closeBtn?.setOnClickListener { view -> onLoginDialogCancelClick(view) }

                loginDialog?.setCanceledOnTouchOutside(false) // 按dialog主内容以外，无动作.
                // After 15 s the dialog closes even if the login has not answered. GlobalScope
                // outlives the activity, so the finishing and destroyed checks keep it from
                // touching a dead window.
                GlobalScope.launch(Dispatchers.Default) {
                    delay(15000L)
                    withContext(Dispatchers.Main.immediate) {
                        if (loginDialog != null && !isFinishing && loginDialog!!.isShowing && !isDestroyed) {
                            loginDialog?.dismiss()
                            loginDialog = null
                        }
                    }
                }
            }
        }
    }

    private fun onLoginDialogCancelClick(view: View) {
        // Only the dialog closes; the login request keeps going. Its answer still updates
        // logonCounter and the stored login, but updateLoginProgress then returns early because
        // loginDialog is null.
        if (loginDialog != null && !this.isFinishing) {
            if (loginDialog!!.isShowing && !isDestroyed) {
                loginDialog?.setCanceledOnTouchOutside(true)
                loginDialog?.dismiss()
                loginDialog = null
            }
        }
    }

    fun checkGooglePlayServices() {
        // googlePlayAvailable is set synchronously, so onCreate can rely on it right after this
        // call when deciding whether to start billing.
        playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            googlePlayAvailable = true
            // The reachability probe runs on Dispatchers.Default because checkUrlReachable blocks.
            // This method never sets googleReachable back to true.
            launch {
                if (!checkUrlReachable("https://play.google.com/")) {
                    googleReachable = false
                }
            }
        } else {
            googlePlayAvailable = false
        }
    }

    fun showMessageDialog(title: String, content: String) {
        // A login is started every time, before the dialog.
        startLogin()
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(title)
        dialogBuilder.setMessage(content)
        dialogBuilder.setPositiveButton(android.R.string.yes) { _: DialogInterface, _: Int -> }

        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                // An already visible dialog in connectDialog wins, and this message is dropped.
                if (connectDialog != null && connectDialog!!.isShowing) {
                    return@runOnUiThread
                }
                connectDialog = dialogBuilder.show()
            }
        }
    }

    fun requestBatteryExemption() {
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            // Any exception, such as no activity handling the settings request, is only printed.
            startActivityForResult(intent, 0)
        } catch (exp: Exception) {
            exp.printStackTrace()
        }
    }

    /**
     * When force is true, the 20-minute cooldown is skipped. loginUserInfo must be set or this throws,
     * and callers catch that. Paid users, users without ads, and the two excluded levels get
     * nothing. Cancelling or declining the subscription offer then shows the interstitial.
     */
    fun showInterstitialIfNeeded(force: Boolean) {
        if (interstitialShown) {
            return
        }
        // Both the 20-minute cooldown and the force flag are ignored while an interstitial is
        // suppressed or the activity is not active.
        if (!interstitialSuppressed && isActive) {
            if (isInterstitialCooldownPassed() || force) {
                // This reads the companion loginUserInfo, while the level checks below read
                // VPNUserLogin.loginUserInfo; onCreate and onResume keep the two equal.
                val info = loginUserInfo!!
                if (!info.paidUser && adsEnabled) {
                    if (VPNUserLogin.loginUserInfo!!.userLevel != "10001") {
                        if (VPNUserLogin.loginUserInfo!!.userLevel != "00003") {
                            val dialogBuilder = AlertDialog.Builder(this)
                            dialogBuilder.setTitle(getString(R.string.InviteSubscribe))
                            dialogBuilder.setMessage(getString(R.string.subsum))
                            // Subscribing opens MembershipSub without an ad. Declining or
                            // cancelling leads to showInterstitialAd.
                            dialogBuilder.setPositiveButton(
                                getString(R.string.submitnow)
                            ) { dialog: DialogInterface, which: Int -> openMembershipSubPage(dialog, which) }
                            dialogBuilder.setOnCancelListener { dialog: DialogInterface -> onAdDialogCancel(dialog) }
                            dialogBuilder.setNegativeButton(
                                getString(R.string.watchads)
                            ) { dialog: DialogInterface, which: Int -> onAdDialogDeclined(dialog, which) }
                            // The prompt goes into loginDialog through showBuilderDialog, and only
                            // when connectDialog is empty.
                            runOnUiThread {
                                showBuilderDialog(dialogBuilder)
                            }
                            return
                        }
                    }
                }
            }
            Log.i("ADV", "Not ShowADV")
        }
    }

    private fun openMembershipSubPage(dialog: DialogInterface, which: Int) {
        // Clearing the flag lets later offers and link dialogs appear again.
        interstitialShown = false
        startActivity(Intent(this, MembershipSub::class.java))
    }

    private fun onAdDialogCancel(dialog: DialogInterface) {
        // Unlike a decline, a cancel does not save last_Show_InteV. If an ad then shows,
        // recordInterstitialShown still resets the in-memory time.
        interstitialShown = false
        if (loginUserInfo != null) {
            if (!loginUserInfo!!.paidUser && adsEnabled) {
                if (VPNUserLogin.loginUserInfo!!.userLevel != "10001" &&
                    VPNUserLogin.loginUserInfo!!.userLevel != "00003"
                ) {
                    launch(Dispatchers.Main) {
                        showInterstitialAd(null, 0)
                    }
                }
            }
        }
    }

    private fun onAdDialogDeclined(dialog: DialogInterface, which: Int) {
        interstitialShown = false
        val sp = getSharedPreferences(null as String?, MODE_PRIVATE)
        // Saving the time keeps the 20-minute cooldown across restarts, because
        // isInterstitialCooldownPassed loads last_Show_InteV when nothing is in memory.
        lastInterstitialShowTime = Date()
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastInterstitialShowTime)
        try {
            val edit = sp?.edit()
            edit?.putString("last_Show_InteV", time)
            edit?.commit()
        } catch (ex: Exception) {
        }
        if (loginUserInfo != null) {
            if (!loginUserInfo!!.paidUser && adsEnabled) {
                if (VPNUserLogin.loginUserInfo!!.userLevel != "10001" &&
                    VPNUserLogin.loginUserInfo!!.userLevel != "00003"
                ) {
                    launch(Dispatchers.Main) {
                        showInterstitialAd(null, 0)
                    }
                }
            }
        }
    }

    private fun showBuilderDialog(builder: AlertDialog.Builder) {
        // The prompt is kept in loginDialog, not connectDialog, and is shown only while
        // connectDialog is empty.
        if (!isDestroyed && !isFinishing) {
            interstitialShown = true
            if (connectDialog == null) {
                loginDialog = builder.show()
            }
        }
    }

    fun showRenewDialog(title: String, msgContent: String, operUrl: String?, operTitle: String?) {
        // Only one renew or tips dialog at a time; the flag stays set until the Cancel button
        // clears it.
        if (tipsDialogShowing) return

        // On the main thread, OK goes to handleDialogLink. Off the main thread, OK goes to
        // handleOperUrl, which needs a logged-in user and can choose the external payment screen.
        if (isMainThread()) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(title)
            dialogBuilder.setMessage(msgContent)
            dialogBuilder.setPositiveButton(
                android.R.string.ok
            ) { _: DialogInterface, _: Int -> handleDialogLink(operUrl) }
            dialogBuilder.setNegativeButton(
                android.R.string.cancel
            ) { dialog: DialogInterface, which: Int -> dismissTipsDialog(dialog, which) }

            if (!isFinishing && !isDestroyed) {
                tipsDialogShowing = true
                // Any earlier tips dialog still on screen is closed before the new one is
                // assigned, so the field always refers to the visible one.
                if (tipsDialog != null && tipsDialog!!.isShowing) {
                    tipsDialog!!.dismiss()
                }
                tipsDialog = dialogBuilder.show()
                tipsDialog?.setCanceledOnTouchOutside(true)
            }
        } else {
            launch(Dispatchers.Main.immediate) {
                val dialogBuilder = AlertDialog.Builder(this@MainActivity)
                dialogBuilder.setTitle(title)
                dialogBuilder.setMessage(msgContent)
                dialogBuilder.setPositiveButton(
                    android.R.string.ok
                ) { _: DialogInterface, _: Int -> handleOperUrl(operUrl) }
                dialogBuilder.setNegativeButton(
                    android.R.string.cancel
                ) { _: DialogInterface, _: Int ->
                    tipsDialogShowing = false
                    tipsDialog!!.dismiss()
                    tipsDialog = null
                }
                if (!isFinishing && !isDestroyed) {
                    tipsDialogShowing = true
                    if (tipsDialog != null && tipsDialog!!.isShowing) {
                        tipsDialog!!.dismiss()
                    }
                    tipsDialog = dialogBuilder.show()
                    tipsDialog?.setCanceledOnTouchOutside(true)
                }
            }
        }
    }

    private fun dismissTipsDialog(dialog: DialogInterface, which: Int) {
        // Clears the gate so the next notice can show.
        tipsDialogShowing = false
        tipsDialog!!.dismiss()
        tipsDialog = null
    }

    // Opens a web link or one of the app pages named by the link.
    private fun handleDialogLink(link: String?) {
        if (!isFinishing && !isDestroyed) {
            if (link == null) return
            val lower = link.lowercase(Locale.ROOT)
            if (lower.indexOf("http") > -1) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            } else {
                when (link) {
                    "Setting" -> {
                        startActivity(Intent(this, SettingsActivity::class.java))
                        return
                    }
                    "MembershipSub" -> {
                        startActivity(Intent(this, MembershipSub::class.java))
                        return
                    }
                    "camouvpn" -> {
                        startActivity(Intent(this, HiddenMe::class.java))
                        return
                    }
                    "howto" -> {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")))
                        return
                    }
                    "portmapping" -> {
                        startActivity(Intent(this, PortMappingActivity::class.java))
                        return
                    }
                    "regist_member" -> {
                        startActivity(Intent(this, regist_member::class.java))
                        return
                    }
                    "supportactivity" -> {
                        startActivity(Intent(this, supportactivity::class.java))
                        return
                    }
                    "alwayson" -> {
                        // Opens the system VPN settings screen.
                        startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                        return
                    }
                }
                if (link.startsWith("https:")) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                }
            }
        }
    }

    // Like handleDialogLink, but needs a logged-in user and picks the external payment page when enabled.
    private fun handleOperUrl(link: String?) {
        if (!isFinishing && !isDestroyed) {
            // This handler is the OK action of the off-main-thread link dialog, so it also clears
            // interstitialShown.
            interstitialShown = false
            if (link != null && VPNUserLogin.loginUserInfo != null) {
                DebugLog.getInstance().logDebug("OperUrl:" + link)
                val lower = link.lowercase(Locale.ROOT)
                if (lower.indexOf("http") > -1) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } else {
                    when (link) {
                        "Setting" -> {
                            startActivity(Intent(this, SettingsActivity::class.java))
                            return
                        }
                        "MembershipSub" -> {
                            // Example: with bankPayStatus 1, or eCoinPayStatus 1,
                            // MemberShipExternal opens. With both unequal to 1, MembershipSub
                            // opens.
                            if (VPNUserLogin.loginUserInfo!!.bankPayStatus != 1 &&
                                VPNUserLogin.loginUserInfo!!.eCoinPayStatus != 1
                            ) {
                                startActivity(Intent(this, MembershipSub::class.java))
                                return
                            }
                            startActivity(Intent(this, MemberShipExternal::class.java))
                            return
                        }
                        "camouvpn" -> {
                            startActivity(Intent(this, HiddenMe::class.java))
                            return
                        }
                        "howto" -> {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")))
                            return
                        }
                        "portmapping" -> {
                            startActivity(Intent(this, PortMappingActivity::class.java))
                            return
                        }
                        "regist_member" -> {
                            startActivity(Intent(this, regist_member::class.java))
                            return
                        }
                        "supportactivity" -> {
                            startActivity(Intent(this, supportactivity::class.java))
                            return
                        }
                        "alwayson" -> {
                            startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                            return
                        }
                    }
                    if (link.startsWith("https:")) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                    }
                }
            }
        }
    }

    fun addMoreDays() {
        // The call runs on Dispatchers.Default with the session's random key, the stored
        // credentials and the app signature; its result is not used here.
        val api = DawnVPNAPI()
        launch {
            api.addMoreDays(randomKey, loginUserId, loginPassword, appSign)
        }
    }

    fun updateConnectState(state: BaseService.State, msg: String?, animate: Boolean) {
        // Stores the state and notifies whatever listener is set in the companion's stateListener.
        // msg and animate are not used.
        connectState = state
        stateListener?.invoke(state)
    }

    override fun onBinderDied() {
        // Dropping and rebuilding the binding after the remote binder dies makes
        // onServiceConnected report a fresh state.
        shadowsocksConnection.disconnect(this)
        shadowsocksConnection.connect(this, this)
    }

    fun showCheckProcess(checkCallback: () -> Unit) {
        pingResultA = ""
        firstPingTime = 0
        pingResultB = ""
        secondPingTime = 0
        pingResultC = ""
        thirdPingTime = 0
        // The ping progress dialog goes into connectDialog, where startConnect later replaces it
        // with the connect dialog.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.connect_process, null)
        val dialogBuilder = AlertDialog.Builder(this, R.style.Theme_Dialog2).setView(dialogView)
        val cancelBtn = dialogView.findViewById<TextView>(R.id.CancelConnect)
        val progressText = dialogView.findViewById<TextView>(R.id.connectprocessstatus)
        val titleText = dialogView.findViewById<TextView>(R.id.msgtitle)
        val progressView = dialogView.findViewById<TextView>(R.id.connectprocessip)
        titleText.text = getString(R.string.connecting)
        progressText.text = getString(R.string.findingbesetservers)
        if (!isFinishing && !isDestroyed) {
            connectDialog = dialogBuilder.show()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && cancelBtn != null) {
                cancelBtn.isFocusable = true
            }
            cancelBtn.setOnClickListener { view -> dismissConnectDialog(view) }
            connectDialog!!.setCanceledOnTouchOutside(false)
        }
        val prefs: SharedPreferences? = getSharedPreferences(null as String?, MODE_PRIVATE)
        if (prefs != null) {
            // Login data is reparsed from preferences, not taken from memory, and the result also
            // replaces the companion loginUserInfo.
            val raw = prefs.getString("LoginUserInfo", "")
            val info = LoginUserInfo.parseUserInfo(raw)
            if (info != null) {
                loginUserInfo = info
                // Example: a stored ";A;B" splits into {"", "A", "B"}, so servers A and B are
                // skipped, and a stored "" gives only {""}.
                val badIps: Set<String> = prefs.getString("ConnectFalseIP", "")?.split(";")?.toSet() ?: emptySet()

                // Build list of servers not in ConnectFalseIP
                val candidates = ArrayList<ProxyServerInfo>()
                for (si in info.servers) {
                    if (!badIps.contains(si.serverIPV4)) {
                        candidates.add(si)
                    }
                }

                // Clear latency info for candidates
                for (c in candidates) {
                    // Each call parses info fresh from preferences, so resetting these counters
                    // only affects this round. pings -1 marks a server that has not answered.
                    c.pings = -1L
                    c.pingFals = 0L
                }

                val serverIps = candidates.map { it.serverIPV4 }.toTypedArray()
                // The ping round runs on Dispatchers.Default; every view change from it is posted
                // to Dispatchers.Main.
                launch {
                    TCPPingRunnable(this@MainActivity, serverIps, true,
                        { serverIp: String, pingTime: Long, _: Int ->
                            for (candidate in candidates) {
                                if (candidate.serverIPV4 == serverIp) {
                                    if (pingTime >= 0) {
                                        candidate.pings = pingTime
                                    } else {
                                        candidate.pingFals = candidate.pingFals + 1
                                    }
                                }
                            }
                            launch(Dispatchers.Main) {
                                // The dialog shows the IP that just answered, as progress.
                                progressView.text = serverIp
                            }
                        },
                        {
                            // Only servers that answered with zero failed pings qualify; among them
                            // the lowest ping wins. Example: A pings 80 with no failures, B pings 40
                            // with one failure, C pings 60 with no failures, so C is chosen. B is
                            // ruled out despite the lower ping, and a server never pinged is too.
                            val best = candidates.filter { it.pingFals == 0L && it.pings >= 0L }.minByOrNull { it.pings }
                            launch(Dispatchers.Main) {
                                if (best != null) {
                                    selectedServer = best
                                    // best is now in selectedServer, so startConnect takes its
                                    // connect branch instead of pinging again. When no server
                                    // qualifies, nothing is started.
                                    startConnect(connectProc)
                                }
                            }
                        }).run()
                }
                return
            }
            launch(Dispatchers.Main) {
                // Shown when the stored login data cannot be parsed.
                progressText.text = getString(R.string.tips_noservers_msg)
            }
        } else {
            launch(Dispatchers.Main) {
                progressText.text = getString(R.string.tips_link_fail_connect1)
            }
        }
    }

    private fun dismissConnectDialog(view: View) {
        // Cancelling during the ping search drops the context receiver registration made by
        // startConnect and closes the dialog.
        if (connectRequested) {
            connectRequested = false
            unregisterReceiver(actionReceiver)
        }
        if (connectDialog != null && !this.isFinishing && !isDestroyed && !isFinishing) {
            if (connectDialog!!.isShowing && !isDestroyed) {
                connectDialog?.setCanceledOnTouchOutside(true)
                connectDialog?.dismiss()
                connectDialog = null
            }
        }
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        updateConnectState(state, msg, true)
    }

    fun isInterstitialCooldownPassed(): Boolean {
        // Returns false when nobody is logged in. When nothing is in memory, the saved
        // last_Show_InteV is loaded; if it is missing or unparsable, the time becomes now and this
        // call returns true, so the next call within 20 minutes fails.
        if (loginUserInfo == null) return false

        if (lastInterstitialShowTime == null) {
            val sp = getSharedPreferences(null as String?, MODE_PRIVATE)
            val loadS = sp?.getString("last_Show_InteV", "")
            try {
                lastInterstitialShowTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(loadS)
            } catch (ex: Exception) {
                lastInterstitialShowTime = Date()
                return true
            }
        }
        val refreshCalendar = Calendar.getInstance()
        refreshCalendar.time = lastInterstitialShowTime
        refreshCalendar.add(Calendar.MINUTE, 20)

        // Strictly later is required. Example: for an ad at minute 0, a check at exactly minute 20
        // returns false, and one a millisecond later returns true.
        return Date().compareTo(refreshCalendar.time) > 0
    }

    fun checkGoogleStoreUpdate(): Boolean {
        // Returns true as soon as the info listener is attached, before knowing whether an update
        // exists. Callers fall back to their own version check only on false, that is, when Play
        // services are missing or the call throws.
        var started = false
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
                return false
            }
            val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(this)
            val updateInfoTask = appUpdateManager.appUpdateInfo
            if (updateInfoTask == null) {
                Log.e("UpdateCheck", "AppUpdateManager not available.")
                return false
            }
            // The listener holds the activity only weakly, so a late answer does not keep a
            // destroyed activity alive and then does nothing.
            val activityRef = WeakReference(this)
            val onUpdateInfo: (AppUpdateInfo) -> Unit = { updateInfo ->
                val activity = activityRef.get()
                if (activity != null &&
                    updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    // Starts the blocking immediate update flow, with request code 0.
                    appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.IMMEDIATE, activity, 0)
                }
            }
            updateInfoTask.addOnSuccessListener { onUpdateInfo(it) }
            started = true
        } catch (exp: Exception) {
            Log.e("UpdateCheck", "Exception in checking update: " + exp.message, exp)
        }
        return started
    }

    override fun onServiceConnected(service: ShadowsocksService) {
        // The remote state integer is used as an index into State.values(). A RemoteException
        // falls back to Idle.
        val state: BaseService.State = try {
            BaseService.State.values()[service.state]
        } catch (e1: RemoteException) {
            BaseService.State.Idle
        }
        updateConnectState(state, null, false)
    }

    fun isNetfastCooldownPassed(): Boolean {
        // Same scheme as isInterstitialCooldownPassed, with a 3-minute window and the
        // last_Show_InteNetfastV key that recordInterstitialShown writes.
        if (loginUserInfo == null) return false

        if (lastNetfastShowTime == null) {
            val sp = getSharedPreferences(null as String?, MODE_PRIVATE)
            val loadS = sp?.getString("last_Show_InteNetfastV", "")
            try {
                lastNetfastShowTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(loadS)
            } catch (ex: Exception) {
                lastNetfastShowTime = Date()
                return true
            }
        }
        val refreshCalendar = Calendar.getInstance()
        refreshCalendar.time = lastNetfastShowTime
        refreshCalendar.add(Calendar.MINUTE, 3)
        return Date().compareTo(refreshCalendar.time) > 0
    }

    /**
     * The suspend modifier does not make this non-blocking: execute() blocks the calling thread,
     * so callers run it on a background dispatcher. It returns true only for a successful response
     * whose body can be read.
     */
    suspend fun checkUrlReachable(url: String): Boolean {
        val client = OkHttpClient()

        val request = Request.Builder().url(url).build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return false
                val body = response.body?.string()
                body != null
            }
        } catch (exp: Exception) {
            // Any exception means the check failed
            false
        }
    }

    fun startConnect(checkCallback: () -> Unit) {
        val filter = IntentFilter()
        filter.addAction(vpnServerConnectedAction)            // VPN连接成功
        filter.addAction(vpnServerConnectTimeoutAction)       // VPN连接超时失败

        connectStartMillis = System.currentTimeMillis()
        // Registers once per outstanding attempt. The registration is dropped by the first success
        // or timeout broadcast, by the cancel buttons or by onDestroy.
        if (!connectRequested) {
            connectRequested = true
            val mainHandler = Handler(Looper.getMainLooper())
            val checkStatusRunnable = Runnable { checkConnectStatus() }
            // From API 33 on, a context-registered receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(actionReceiver, filter)
            // After 15 s the connect dialog becomes dismissable by touching outside. This uses its
            // own Handler, so onDestroy's removal of the handler field's callbacks does not cancel
            // it.
            mainHandler.postDelayed(checkStatusRunnable, 15000L)
        }
        connectSessionId = UUID.randomUUID().toString()
        // Preloads a rewarded ad for the prompt that follows the connect.
        if (rewardedAd == null) {
            loadRewardedAd()
        }
        if (selectedServer != null) {
            pendingServer = selectedServer
            // currentServerIp is what the timeout branch appends to ConnectFalseIP. All three
            // companion server slots point at this one server.
            currentServerIp = pendingServer!!.serverIPV4
            primaryServer = pendingServer!!
            secondaryServer = pendingServer!!
            tertiaryServer = pendingServer!!
            DebugLog.getInstance().logDebug("Core:\u9009\u5f97\u6700\u4f73\u670d\u52a1\u5668:" + pendingServer!!.serverIPV4)
            // The server is passed through JSON into writeServerConfig, which builds and writes
            // the profile files before the service starts.
            writeServerConfig(selectedServer!!.toJson())
            selectedServer = null
            val serverselect = findViewById<TextView>(R.id.serverTxt)
            runOnUiThread {
                // After a connect starts, the label shows the auto-select text rather than the
                // server name.
                setServerNameTextOnUi(serverselect)
            }
            try {
                val dialogView = LayoutInflater.from(this).inflate(R.layout.connect_process, null)
                val dialogBuilder = AlertDialog.Builder(this, R.style.Theme_Dialog2).setView(dialogView)
                val cancelBtn = dialogView.findViewById<TextView>(R.id.CancelConnect)
                val progressText = dialogView.findViewById<TextView>(R.id.connectprocessstatus)
                val titleText = dialogView.findViewById<TextView>(R.id.msgtitle)

                launch(Dispatchers.Main) {
                    titleText.text = getString(R.string.connect_vpn_title)
                    progressText.text = currentServerIp
                }

                if (!isFinishing && !isDestroyed) {
                    // The ping dialog of showCheckProcess may still be open in this slot.
                    connectDialog?.dismiss()
                    // The dialog is only shown when the activity is alive; otherwise connectDialog
                    // keeps its old value.
                    connectDialog = dialogBuilder.show()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && cancelBtn != null) {
                        cancelBtn.isFocusable = true
                    }
                    cancelBtn.setOnClickListener { view -> cancelConnection(view) }
                    connectDialog!!.setCanceledOnTouchOutside(false)
                }
                // VpnService.prepare returns an intent when the user still has to grant VPN
                // consent, and null when consent exists. The null case calls onActivityResult
                // directly with RESULT_OK, so both paths end in Core.startService.
                val intent = VpnService.prepare(this)
                if (intent != null) {
                    startActivityForResult(intent, 1)
                } else {
                    onActivityResult(1, RESULT_OK, null)
                }

                launch(Dispatchers.Main) {
                    // Either the connect warning or the ad prompt follows, never both;
                    // showAdvDialog itself returns while connectDialog holds a dialog.
                    if (!isFinishing && !isDestroyed && !showConnectSuccessWarning()) {
                        showAdvDialog()
                    }
                }
            } catch (f: Throwable) {
                // Any failure while building the dialog or starting the service only shows its
                // message as a toast.
                launch(Dispatchers.Main) {
                    if (!isFinishing && !isDestroyed) {
                        Toast.makeText(this@MainActivity, f.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else if (isMainThread()) {
            // With no server chosen, the ping search runs, and its result calls back into
            // startConnect.
            showCheckProcess(checkCallback)
        } else {
            launch(Dispatchers.Main) {
                showCheckProcess(checkCallback)
            }
        }
    }

    private fun checkConnectStatus() {
        // Only if the attempt is still pending does the dialog become closable by an outside
        // touch.
        if (connectRequested) {
            launch(Dispatchers.Main) {
                if (connectDialog != null && connectDialog!!.isShowing) {
                    connectDialog?.setCanceledOnTouchOutside(true)
                }
            }
        }
    }

    private fun setServerNameTextOnUi(serverselect: TextView) {
        val title: CharSequence? = getString(R.string.autoselectserver)
        // Falls back to fixed English text when the string resource is empty.
        if (title.isNullOrEmpty()) {
            serverselect.text = "Auto Select Server"
        } else {
            serverselect.text = getString(R.string.autoselectserver)
        }
    }

    private fun cancelConnection(view: View) {
        // Cancel only drops the receiver registration and the dialog; the service started through
        // onActivityResult keeps running.
        if (connectRequested) {
            connectRequested = false
            unregisterReceiver(actionReceiver)
        }
        if (connectDialog != null && !isFinishing && !isDestroyed && !isFinishing) {
            if (connectDialog!!.isShowing && !isDestroyed) {
                connectDialog?.dismiss()
                connectDialog = null
            }
        }
    }

    fun updateDrawerHeader() {
        // membershipInfo and versionInfo are searched in the whole activity view tree, which
        // includes the current fragment's views.
        val header = (findViewById<NavigationView>(R.id.navigation)).getHeaderView(0)
        val userName = header?.findViewById<TextView>(R.id.UserName)
        val levelInfo = header?.findViewById<TextView>(R.id.nav_user_level)
        val expiredInfo = header?.findViewById<TextView>(R.id.ExpireInfo)
        val membershipInfo = findViewById<TextView>(R.id.MembershipInfo)
        val versionInfo = findViewById<TextView>(R.id.MemberVersion)
        runOnUiThread {
            updateLoginStatusViews(userName, levelInfo, membershipInfo, versionInfo, expiredInfo)
        }
    }

    private fun updateLoginStatusViews(
        userName: TextView?,
        levelInfo: TextView?,
        membershipInfo: TextView?,
        versionInfo: TextView?,
        expiredInfo: TextView?,
    ) {
        // Writes the logged-out texts into the drawer header and the membership views.
        if (userName != null) {
            userName.text = "User Not Logon"
        } else {
            membershipInfo?.text = ""
        }
        levelInfo?.text = "Not Logon"
        membershipInfo?.text = ""
        versionInfo?.text = "Logon First"
        expiredInfo?.text = getString(R.string.watchads)
    }

    fun showWelcomeDialog(text: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.police_confirm, null)
        val dialogBuilder = AlertDialog.Builder(this, R.style.Theme_Dialog2).setView(dialogView)
        dialogView.findViewById<TextView>(R.id.confirmtitle).text = getString(R.string.serviceandpolice)
        dialogView.findViewById<TextView>(R.id.connectprocessstatus).text = getString(R.string.servicewarg)
        dialogView.findViewById<TextView>(R.id.cancelbutton).text = getString(R.string.disaggree)
        dialogView.findViewById<TextView>(R.id.surebutton).text = getString(R.string.aggree)
        if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            dialogView.findViewById<TextView>(R.id.cancelbutton).setTextColor(Color.parseColor("#696969"))
            dialogView.findViewById<TextView>(R.id.surebutton).setTextColor(Color.parseColor("#696969"))
        }
        if (!isFinishing && !isDestroyed) {
            // This dialog is kept in a local variable, not in connectDialog, so it does not block
            // other dialogs.
            var policyDialog: AlertDialog? = dialogBuilder.show()
            val exitButton = dialogView.findViewById<TextView>(R.id.cancelbutton)
            val acceptButton = dialogView.findViewById<TextView>(R.id.surebutton)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && acceptButton != null) {
                acceptButton.isFocusable = true
            }
            // Refusing the terms closes the dialog and finishes the activity.
            exitButton.setOnClickListener {
                if (policyDialog != null && !isFinishing) {
                    if (policyDialog!!.isShowing && !isDestroyed) {
                        policyDialog?.setCanceledOnTouchOutside(true)
                        policyDialog?.dismiss()
                        policyDialog = null
                    }
                }
                finish()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && acceptButton != null) {
                acceptButton.isFocusable = true
            }
            acceptButton.setOnClickListener {
                val sp = getSharedPreferences(null as String?, MODE_PRIVATE)
                val edit = sp?.edit()
                // Saving ShowPolice as false stops the policy dialog on later launches, and from
                // then on onCreate may request the battery exemption or offer an interstitial.
                edit?.putBoolean("ShowPolice", false)
                edit?.commit()
                if (policyDialog != null && !isFinishing && policyDialog!!.isShowing && !isDestroyed) {
                    policyDialog?.setCanceledOnTouchOutside(true)
                    policyDialog?.dismiss()
                    policyDialog = null
                }
            }

            val privacyButton = dialogView.findViewById<TextView>(R.id.txtprivacy)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && privacyButton != null) {
                privacyButton.isFocusable = true
            }
            privacyButton.setOnClickListener { view -> openPrivatePolicy(view) }

            val serviceButton = dialogView.findViewById<TextView>(R.id.txtservice)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && serviceButton != null) {
                serviceButton.isFocusable = true
            }
            serviceButton.setOnClickListener { view -> openServicePolicy(view) }

            policyDialog!!.setCanceledOnTouchOutside(false) // Clicking outside the dialog content has no effect
        }
    }

    private fun openPrivatePolicy(view: View) {
        val dialogIntent = Intent(this, ShowPrivatePolice::class.java)
        // NO_HISTORY removes the policy screen from the back stack as soon as the user leaves it.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivityForResult(dialogIntent, 0)
    }

    private fun openServicePolicy(view: View) {
        val dialogIntent = Intent(this, ShowServicePolice::class.java)
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivityForResult(dialogIntent, 0)
    }

    fun showMessageDialogWithLink(title: String, msgContent: String, operUrl: String?, operTitle: String?) {
        // Returns while a subscription prompt or another link dialog is up.
        if (interstitialShown) return

        // On the main thread, OK goes to handleDialogLink. Off the main thread it goes to
        // handleOperUrl, which also clears interstitialShown and needs a logged-in user. Either
        // way the new dialog replaces what connectDialog held.
        if (isMainThread()) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(title)
            dialogBuilder.setMessage(msgContent)
            dialogBuilder.setPositiveButton(
                android.R.string.ok
            ) { _: DialogInterface, _: Int -> handleDialogLink(operUrl) }
            dialogBuilder.setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, which: Int ->
                dismissDialogNegative(dialog, which)
            }

            if (!isFinishing && !isDestroyed) {
                interstitialShown = true
                if (connectDialog != null && connectDialog!!.isShowing) {
                    connectDialog!!.dismiss()
                }
                connectDialog = dialogBuilder.show()
            }
        } else {
            launch(Dispatchers.Main.immediate) {
                val dialogBuilder = AlertDialog.Builder(this@MainActivity)
                dialogBuilder.setTitle(title)
                dialogBuilder.setMessage(msgContent)
                dialogBuilder.setPositiveButton(
                    android.R.string.ok
                ) { _: DialogInterface, _: Int -> handleOperUrl(operUrl) }
                dialogBuilder.setNegativeButton(android.R.string.cancel) { _: DialogInterface, _: Int ->
                    interstitialShown = false
                    connectDialog?.dismiss()
                    connectDialog = null
                }
                if (!isFinishing && !isDestroyed) {
                    interstitialShown = true
                    connectDialog?.dismiss()
                    connectDialog = dialogBuilder.show()
                }
            }
        }
    }

    private fun dismissDialogNegative(dialog: DialogInterface, which: Int) {
        // Clears the gate and empties the shared slot so other dialogs can use it.
        interstitialShown = false
        connectDialog?.dismiss()
        connectDialog = null
    }

    fun replaceFragment(fragment: ToolbarFragment) {
        // commit is asynchronous. drawer must already be assigned, which is why onCreate sets
        // drawer before its first replaceFragment.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
        drawer.closeDrawers()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the VPN consent from startConnect; every other code goes to the
        // default handling. Only RESULT_OK starts the service, and a start failure is swallowed.
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data)
        } else if (resultCode == RESULT_OK) {
            try {
                DebugLog.getInstance().logDebug("Core:Begin Start Service")
                Core.startService()
            } catch (ex: Exception) {
            }
        }
    }

    override fun onBackPressed() {
        // Back first closes the drawer, then lets the fragment handle it. An unhandled back
        // returns to DesktopFragment, and only on DesktopFragment does it leave the activity. The
        // cast assumes the container holds a ToolbarFragment.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers()
        } else {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as ToolbarFragment
            if (!currentFragment.onBackPressed()) {
                if (currentFragment is DesktopFragment) {
                    super.onBackPressed()
                } else {
                    replaceFragment(DesktopFragment())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLog.getInstance().logDebug("NetCore:Create")

        // 先要记录 referId, 再处理别的.
        val data: Uri? = intent?.data

        // A referral id comes from the "A" query parameter of the launching link and is recorded
        // before any other setup.
        if (data != null) {
            val referId = data.getQueryParameter("A")
            if (referId != null) App.setReferId(referId)
        }

        setContentView(R.layout.activity_main)

        try {
            // Must run before the billing check below, which depends on googlePlayAvailable.
            checkGooglePlayServices()
        } catch (ex: Exception) {
        }

        // 检查是否要强制升级：
        val cfg = VPNConfigService().loadConfigVersion(appSign)
        if (!checkGoogleStoreUpdate()) {
            if (cfg != null && cfg.androidLiteClientVersionCode > 175) {
                val msg = getString(R.string.Update_Version).replace(";", "\r\n")
                val iso = Locale.getDefault().language
                val country = Locale.getDefault().country
                val msgTitle = getString(R.string.Update_New_Version_Found).replace(";", "\r\n")
                val url = "https://www.vendor.example/downloadgostore.aspx?AppSign=" + appSign + "&languagename=" + iso +
                    "&country=" + country + "&InstalledFrom=" + App.getInstalledFrom()
                val btnText = getString(R.string.btn_update_now).replace(";", "\r\n")
                showMessageDialogWithLink(msgTitle, msg, url, btnText)
            }
        }

        if (googlePlayAvailable) {
            // Pending purchases are enabled, and this activity receives purchase updates.
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Existing subscriptions are acknowledged, as Play Billing requires for
                        // every purchase. A successful acknowledgment turns ads off and, when a
                        // user id is known, passes the purchase JSON to googlesub().pay.
                        billingClient.queryPurchasesAsync("subs") { _, activeSubsList ->
                            for (purchase in activeSubsList) {
                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                                    val params = AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken).build()
                                    billingClient.acknowledgePurchase(params) { result ->
                                        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                            adsEnabled = false
                                            if (!currentUserId.isNullOrEmpty()) {
                                                try {
                                                    googlesub().pay(currentUserId, purchase.originalJson) {}
                                                } catch (ex: Exception) {
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {}
            })
        }

        isActive = true
        // The MD5 hex of the signing certificate fills three companion fields that are sent with
        // login and reports.
        val signature = getSignatureMd5()
        signatureHash = signature
        appSign = signature
        signatureText = signature.toString()

        // The deprecated Date constructor counts years from 1900 and months from 0, so this is
        // February 1 of year 3921. onResume sees it as a future expiry until isTicketValid
        // replaces it with the ticket date.
        memberExpiry = Date(2021, 1, 1)

        // Fills the 16-byte companion key anew on each create; startLogin and addMoreDays send it.
        SecureRandom.getInstance("SHA1PRNG").nextBytes(randomKey)

        val sp: SharedPreferences? = getSharedPreferences(null as String?, MODE_PRIVATE)
        var alreadyLoggedIn: Boolean? = sp?.getBoolean("user_Login", false)
        val showPolicePrompt: Boolean = sp?.getBoolean("ShowPolice", true) ?: true
        val showBatteryPrompt: Boolean? = sp?.getBoolean("ShowBattle", true)
        loginUserId = sp?.getString("Login_UserID", "")
        loginPassword = sp?.getString("Login_Password", "")
        advKey = sp?.getString("ADVKey", "")

        // The stored login is restored into both holders, and its expiry is parsed twice, into
        // membershipExpiry and membershipExpiryDate. An expired or unparsable date clears only the
        // local alreadyLoggedIn; the stored preferences stay as they are.
        if (alreadyLoggedIn == true) {
            val loginInfoJson = sp?.getString("LoginUserInfo", "")
            VPNUserLogin.loginUserInfo = Gson().fromJson(loginInfoJson, LoginUserInfo::class.java)
            loginUserInfo = VPNUserLogin.loginUserInfo
            if (VPNUserLogin.loginUserInfo != null) {
                try {
                    val date = SimpleDateFormat("yyyy-MM-dd").parse(VPNUserLogin.loginUserInfo!!.memberShipExpired)
                    membershipExpiry = date
                    if (date!!.compareTo(Date()) < 0) alreadyLoggedIn = false
                } catch (ex: Exception) {
                    try {
                        val date = SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(VPNUserLogin.loginUserInfo!!.memberShipExpired)
                        membershipExpiry = date
                        if (date!!.compareTo(Date()) < 0) alreadyLoggedIn = false
                    } catch (ex: Exception) {
                        alreadyLoggedIn = false
                    }
                }

                try {
                    val date = SimpleDateFormat("yyyy-MM-dd").parse(VPNUserLogin.loginUserInfo!!.memberShipExpired)
                    membershipExpiryDate = date
                    if (date!!.compareTo(Date()) < 0) alreadyLoggedIn = false
                } catch (ex: Exception) {
                    try {
                        val date = SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(VPNUserLogin.loginUserInfo!!.memberShipExpired)
                        membershipExpiryDate = date
                        if (date!!.compareTo(Date()) < 0) alreadyLoggedIn = false
                    } catch (ex: Exception) {
                        alreadyLoggedIn = false
                    }
                }
            }
        }

        // An interstitial is offered at startup only after the policy is accepted, with a stored
        // login and a valid ticket. With no ad loaded, the ad is loaded and its callback makes the
        // offer; otherwise the offer is made now with force set, which skips the 20-minute
        // cooldown.
        if (!showPolicePrompt && alreadyLoggedIn == true && isTicketValid()) {
            adShowing = false
            if (interstitialAd == null && App.isAdEnabled()) {
                loadInterstitialAd()
            } else {
                try {
                    showInterstitialIfNeeded(true)
                } catch (ex: Exception) {
                }
            }
        }

        if (!loginPassword.isNullOrEmpty() && !loginUserId.isNullOrEmpty()) {
            // No progress dialog exists at this point, so updateLoginProgress does nothing for
            // this login.
            startLogin()
        }

        if (App.isAdEnabled()) {
            loadRewardedAd()
        }

        // The first launch shows only the policy dialog. The battery exemption request comes on a
        // later launch, at most once, because ShowBattle is then saved as false.
        if (showPolicePrompt) {
            val welcomeText = getString(R.string.weltouse)
            showWelcomeDialog(welcomeText)
        } else if (showBatteryPrompt == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isIgnoringBatteryOptimizations()) {
            requestBatteryExemption()
            val edt = getSharedPreferences(null as String?, MODE_PRIVATE)?.edit()
            edt?.putBoolean("ShowBattle", false)
            edt?.commit()
        }

        // When registerActivity returns null, the rest of setup is skipped: no receivers, drawer
        // or fragment, and no service binding.
        if (SingleInstanceActivity.registerActivity(this) == null) return

        val filter = IntentFilter()
        filter.addAction(userLogonAction)
        filter.addAction(coinAdvDisableAction)
        filter.addAction(coinAdvEnableAction)
        filter.addAction(userLogoffAction)
        filter.addAction(adShowAction)
        filter.addAction(adCoinShowAction)
        filter.addAction(serverChangeAction)

        // The local receiver is registered once; onDestroy removes it through the same flag.
        if (!receiverRegistered) {
            receiverRegistered = true
            LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter)
        }

        coordinatorLayout = findViewById(R.id.start_content)
        coordinatorLayout?.setOnApplyWindowInsetsListener(WindowInsetsHandler)

        drawer = findViewById(R.id.drawer)

        // These flags let the content lay out behind the navigation bar while keeping the layout
        // stable when the bars change.
        drawer.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

        navigationView = findViewById(R.id.navigation)
        navigationView?.setNavigationItemSelectedListener(this)

        // Only on a fresh create; after recreation, the fragment manager restores the previous
        // fragment.
        if (savedInstanceState == null) replaceFragment(DesktopFragment())
        if (alreadyLoggedIn == true) {
            refreshNavigationHeader()
        }
        // The state starts as Idle until onServiceConnected reports the real one.
        updateConnectState(BaseService.State.Idle, null, false)
        shadowsocksConnection.connect(this, this)
    }

    override fun onDestroy() {
        DebugLog.getInstance().logDebug("NetCore:Destroy")
        // Dialogs are closed before destruction so their windows do not outlive the activity.
        connectDialog?.dismiss()
        connectDialog = null
        loginDialog?.dismiss()
        loginDialog = null
        interstitialShown = false
        secondaryDialog?.dismiss()
        secondaryDialog = null
        tipsDialogShowing = false
        tipsDialog?.dismiss()
        tipsDialog = null
        super.onDestroy()
        shadowsocksConnection.disconnect(this)
        // Tells the backup service that app data changed, so a backup is scheduled.
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
        // Each of the two registrations is removed only if its flag says it is active.
        if (receiverRegistered) {
            receiverRegistered = false
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver)
        }
        if (connectRequested) {
            connectRequested = false
            unregisterReceiver(actionReceiver)
        }
    }

    override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
        val handled: Boolean
        // Ctrl+G toggles the VPN, and Ctrl+T is consumed without action. Any other key goes to the
        // toolbar menu's shortcuts, using qwerty mode unless the keyboard is numeric; the cast
        // assumes a ToolbarFragment in the container.
        if (keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON)) {
            toggle()
            handled = true
        } else if (keyCode != KeyEvent.KEYCODE_T || !event.hasModifiers(KeyEvent.META_CTRL_ON)) {
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            val menu = (fragment as ToolbarFragment).toolbar.menu
            menu.setQwertyMode(KeyCharacterMap.load(event.deviceId).keyboardType != KeyCharacterMap.NUMERIC)
            handled = menu.performShortcut(keyCode, event, 0)
        } else {
            handled = true
        }
        return handled
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Tapping the already checked item only closes the drawer.
        if (item.isChecked) {
            drawer.closeDrawers()
            return true
        }
        return when (item.itemId) {
            R.id.UserSupport -> {
                startActivityForResult(Intent(this, supportactivity::class.java), 0)
                // Returning false keeps NavigationView from marking the item as selected, since
                // each of these opens another screen.
                false
            }
            R.id.rate_app -> {
                val manager = ReviewManagerFactory.create(this)
                // The in-app review needs two steps: requestReviewFlow fetches a ReviewInfo, and
                // onReviewResult launches the flow only when that succeeded.
                val task = manager.requestReviewFlow()
                task.addOnCompleteListener { completed -> onReviewResult(completed) }
                false
            }
            R.id.read_policy -> {
                startActivityForResult(Intent(this, PrivatepolicyActivity::class.java), 0)
                false
            }
            R.id.vpn_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                startActivityForResult(intent, 0)
                false
            }
            else -> false
        }
    }

    private fun onReviewResult(task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            val reviewInfo: ReviewInfo = task.result
            ReviewManagerFactory.create(this).launchReviewFlow(this, reviewInfo)
        }
    }

    override fun onResume() {
        super.onResume()
        DebugLog.getInstance().logDebug("NetCore:Resume")

        // Set again on every resume, so showInterstitialIfNeeded may offer ads.
        isActive = true

        val sp = getSharedPreferences(null as String?, MODE_PRIVATE)
        val loginInfoJson = sp?.getString("LoginUserInfo", "")
        multiPathSupport = sp != null && sp.getBoolean("MultiPathSupport", false)

        // The login is reread from preferences on each resume, so a logout or login done on
        // another screen takes effect here.
        VPNUserLogin.loginUserInfo = Gson().fromJson(loginInfoJson, LoginUserInfo::class.java)
        loginUserInfo = VPNUserLogin.loginUserInfo
        appSign = getSignatureMd5()
        signatureText = appSign.toString()

        // With no interstitial loaded, a load starts, and the rewarded prompt appears only if a
        // rewarded ad is already waiting. With an interstitial loaded, the subscription and
        // interstitial prompt is tried, subject to its cooldown.
        if (interstitialAd == null) {
            loadInterstitialAd()
            if (rewardedAd != null) {
                loadRewardedAd()
                showAdvDialog()
            }
        } else {
            try {
                showInterstitialIfNeeded(false)
            } catch (ex: Exception) {
            }
        }
        if (rewardedAd == null) {
            loadRewardedAd()
        }
        // Example: while memberExpiry is null or earlier than three minutes ago, the login runs
        // with the progress dialog; when it lies later, the login runs silently. A missing
        // password or user id skips the login.
        val refreshCalendar = Calendar.getInstance()
        refreshCalendar.time = Date()
        refreshCalendar.add(Calendar.MINUTE, -3)
        if (!loginPassword.isNullOrEmpty()) {
            if (!loginUserId.isNullOrEmpty()) {
                val memberExpiryTime = memberExpiry
                if (memberExpiryTime == null) {
                    adShowing = false
                    showUpgradeDialog()
                    startLogin()
                } else if (memberExpiryTime.compareTo(refreshCalendar.time) < 0) {
                    adShowing = false
                    showUpgradeDialog()
                    startLogin()
                } else {
                    startLogin()
                }
            }
        }
        drawer.closeDrawers()
    }

    override fun onUserEarnedReward(rewardItem: RewardItem) {
        rewardEarned = true
    }

    /**
     * Lowercase hex of the MD5 digest, two characters per byte: byte 0x0A gives "0a", byte -1
     * gives "ff", so 16 bytes give 32 characters.
     */
    private fun md5Hex(byteStr: ByteArray): String {
        val resultBuffer = StringBuffer()
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.reset()
            digest.update(byteStr)
            val hexChars = digest.digest()
            for (c in hexChars) {
                // Masking with 0xFF turns a negative byte into 0 to 255 before hex conversion.
                val byteVal = (c.toInt()) and 0xFF
                val hexStr = Integer.toHexString(byteVal)
                if (hexStr.length == 1) {
                    resultBuffer.append("0").append(hexStr)
                } else {
                    resultBuffer.append(hexStr)
                }
            }
        } catch (ex: NoSuchAlgorithmException) {
            ex.printStackTrace()
        }
        return resultBuffer.toString()
    }

    // Fills empty pay/stop notices with defaults.
    private fun fillDefaultNotices() {
        // The defaults are written into the shared LoginUserInfo object itself, which is why
        // toggle may use !! on forcePayTitle and forcePaySummary.
        val info = loginUserInfo
        if (info != null) {
            if (info.forcePayTitle.isNullOrEmpty()) info.forcePayTitle = "Please subscribe member"
            if (info.forcePaySummary.isNullOrEmpty()) info.forcePaySummary = "The system trial period has ended, please subscribe through Google, Apple Store or our official website: www.vendor.example."
            if (info.forcePayUrl.isNullOrEmpty()) info.forcePayUrl = "MembershipSub"
            if (info.stopUseTitle.isNullOrEmpty()) info.stopUseTitle = "Please subscribe member"
            if (info.stopUseSummary.isNullOrEmpty()) info.stopUseSummary = "The system trial period has ended, please subscribe through Google, Apple Store or our official website: www.vendor.example."
            if (info.stopUseUrl.isNullOrEmpty()) info.stopUseUrl = "MembershipSub"
        }
    }

    fun toggle() {
        // A connected service is stopped. Otherwise both modes try to connect, but only VPN mode
        // first blocks with the pay notice.
        if (connectState.isConnected) {
            Core.stopService()
        } else {
            if (DataStore.serviceMode == "vpn") {
                fillDefaultNotices()
                if (loginUserInfo != null) {
                    // Example: at 180 or less, the pay notice appears and no connect is attempted;
                    // at 181 the connect goes ahead.
                    if (loginUserInfo!!.leftsecond <= 180L) {
                        showMessageDialogWithLink(loginUserInfo!!.forcePayTitle!!, loginUserInfo!!.forcePaySummary!!, loginUserInfo!!.forcePayUrl, getString(R.string.submitpay))
                        return
                    }
                }

                // With a valid ticket, the three companion server slots get empty IPs and a
                // connect starts, either to a server picked through SERVER_CHANGE or through a
                // ping search.
                if (isTicketValid()) {
                    isConnectRequested = true
                    primaryServer.serverIPV4 = ""
                    secondaryServer.serverIPV4 = ""
                    tertiaryServer.serverIPV4 = ""
                    startConnect(connectProc)
                } else {
                    // With stored credentials, the login is retried under the progress dialog
                    // instead of connecting; without them, the login screen opens.
                    if (!loginPassword.isNullOrEmpty() && !loginUserId.isNullOrEmpty()) {
                        adShowing = false
                        showUpgradeDialog()
                        startLogin()
                        return
                    }
                    startActivityForResult(Intent(this, LogonMemberShip::class.java), 0)
                }
            } else {
                fillDefaultNotices()

                if (isTicketValid()) {
                    isConnectRequested = true
                    primaryServer.serverIPV4 = ""
                    secondaryServer.serverIPV4 = ""
                    tertiaryServer.serverIPV4 = ""
                    startConnect(connectProc)
                } else {
                    if (!loginPassword.isNullOrEmpty() && !loginUserId.isNullOrEmpty()) {
                        adShowing = false
                        showUpgradeDialog()
                        startLogin()
                        return
                    }
                    startActivityForResult(Intent(this, LogonMemberShip::class.java), 0)
                }
            }
        }
    }

    fun getSignatureMd5(): String {
        try {
            // From Android P on, the signing certificates come from signingInfo; earlier versions
            // use the deprecated signatures field. Only the first certificate is hashed.
            val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.apkContentsSigners
            } else {
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }
            return md5Hex(signatures[0].toByteArray())
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // An empty string means the package lookup failed.
        return ""
    }

    /**
     * Resets logonCounter for one answer, as VPNUserLogin reports once per login() call after all
     * its URLs. Without a login URL list, it reports an error and sends nothing. It also sends
     * nothing unless both a user id and a password are stored.
     */
    fun startLogin() {
        val loginService = VPNUserLogin()
        val configService = VPNConfigService()

        // Without a loaded config and login URL, the error is written into any open progress
        // dialog and nothing is sent.
        val config = configService.loadConfigVersion(appSign)

        if (config?.loginUrl == null) {
            val title = getString(R.string.UpdateServerListError)
            updateLoginProgress(title, "LoginUrl is null", false)
            return
        }

        // The counter is reset before the request so that a late answer from an earlier round
        // cannot finish this one.
        logonCounter.totalCount = 1
        logonCounter.failedCount = 0
        logonCounter.successCount = 0
        logonCounter.finished = false

        val pi = packageManager.getPackageInfo(packageName, 0)
        val versionName = pi.versionName
        val channel = App.appChannel

        if (appSign == null) appSign = "Not Sign"

        // The installed package file is hashed and sent with the login, "" when no hash is
        // produced.
        val fileHash = CipherHelper.fileMd5Base64(packageResourcePath)
        val apkHash = if (fileHash.isNullOrEmpty()) "" else fileHash

        if (!loginUserId.isNullOrEmpty() && !loginPassword.isNullOrEmpty()) {
            // Both the plain signature and signatureHash are sent, along with the install source,
            // app label, Play availability and logonCallback for the answer.
            loginService.login(
                loginUserId!!,
                loginPassword!!,
                randomKey,
                versionName,
                appSign,
                signatureHash,
                "9",
                channel,
                App.getInstalledFrom(),
                apkHash,
                getAppLabel(this),
                loginOption,
                googlePlayAvailable,
                "",
                logonCallback
            )
        }
    }

    fun getAppLabel(context: Context): String {
        val applicationInfo: ApplicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        // A label given as a resource is resolved in the current locale; otherwise the raw label
        // from the manifest is used.
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }

    fun writeServerConfig(strServerInfo: String) {
        // Same profile as the SERVER_CHANGE branch of actionReceiver, with these differences:
        // route is "all", UDPHead comes from the login info and no packet head is set. Nothing is
        // written when the server or the stored login cannot be parsed.
        val serverInfo = ProxyServerInfo.parse(strServerInfo)
        if (serverInfo != null) {
            val sp = getSharedPreferences(null as String?, MODE_PRIVATE)
            val loginInfoJson = sp?.getString("LoginUserInfo", "")
            val loginInfo = LoginUserInfo.parseUserInfo(loginInfoJson)
            if (loginInfo != null) {
                val newProfile = NewProfile()

                newProfile.ipv6 = false
                newProfile.IV = encodeValue(loginInfo.IV)
                newProfile.password = loginInfo.userID
                if (loginInfo.byPassCountry != null) {
                    newProfile.byPassLocalCountry = loginInfo.byPassCountry
                } else {
                    newProfile.byPassLocalCountry = "CN"
                }

                newProfile.UDPHead = encodeValue(loginInfo.UDPHead)
                newProfile.userAuthTicket = loginInfo.userAuthTicket
                newProfile.servers = VPNUserLogin.loginUserInfo!!.servers.joinToString(";") { it.serverIPV4 }
                newProfile.domains = VPNUserLogin.loginUserInfo!!.servers.joinToString(";") { it.domainName }
                newProfile.route = "all"
                newProfile.remotePort = serverInfo.serverTCPPort
                newProfile.host = serverInfo.serverIPV4
                newProfile.host2 = newProfile.host
                newProfile.host3 = newProfile.host
                newProfile.hostWebDomain = serverInfo.domainName
                // Before the device is unlocked, credential-protected storage is unavailable, so
                // the files go to the device storage from Core.
                val deviceContext: Context = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val userManager = ContextCompat.getSystemService(Core.app, UserManager::class.java)
                    if (userManager != null && !userManager.isUserUnlocked) Core.deviceStorage else Core.app
                } else {
                    Core.app
                }
                val localPath = deviceContext.noBackupFilesDir
                val profiles = newProfile.toJson()
                File(localPath, "privateprovpn.conf").writeText(profiles.toString())
                File(localPath, "shadowsocks.conf").writeText(Gson().toJson(newProfile))
                DirectBoot.saveProfile()
            }
        }
    }

    fun isTicketValid(): Boolean {
        if (VPNUserLogin.loginUserInfo == null) return false

        val compareResult: Int
        try {
            // A ticket containing '-' is parsed as yyyy-MM-dd, any other as yyyyMMdd. The parsed
            // date is also stored in memberExpiry, which onResume reads.
            if (VPNUserLogin.loginUserInfo!!.ticket.indexOf("-") > -1) {
                memberExpiry = SimpleDateFormat("yyyy-MM-dd").parse(VPNUserLogin.loginUserInfo!!.ticket)
            } else {
                memberExpiry = SimpleDateFormat("yyyyMMdd").parse(VPNUserLogin.loginUserInfo!!.ticket)
            }

            val refreshCalendar = Calendar.getInstance()
            refreshCalendar.time = Date()
            refreshCalendar.add(Calendar.HOUR, 24)      // 24 hours ahead
            val expiry = memberExpiry ?: return false
            // Valid means the expiry is at least 24 hours ahead. Example: a ticket for day D,
            // parsed as midnight of D, is valid at 10:00 on D-2, since now plus 24 hours is 10:00
            // on D-1, but invalid at 10:00 on D-1.
            compareResult = expiry.compareTo(refreshCalendar.time)
        } catch (ex: Exception) {
            // A ticket that cannot be parsed counts as invalid.
            return false
        }
        return compareResult >= 0
    }

    /**
     * Does nothing without a login dialog. With dismissLater set, the dialog closes 2 s later so the final
     * message can be read.
     */
    fun updateLoginProgress(msgTitle: String, msg: String, dismissLater: Boolean) {
        if (loginDialog == null) return
        if (isMainThread()) {
            if (loginDialog != null && !isFinishing) {
                if (loginDialog!!.isShowing && !isDestroyed) {
                    // The ids belong to the connect_process layout that showUpgradeDialog
                    // inflates.
                    loginDialog?.findViewById<TextView>(R.id.msgtitle)?.text = msgTitle
                    loginDialog?.findViewById<TextView>(R.id.connectprocessstatus)?.text = msg
                }
            }
        } else {
            launch(Dispatchers.Main) {
                if (loginDialog != null && !isFinishing) {
                    if (loginDialog!!.isShowing && !isDestroyed) {
                        loginDialog?.findViewById<TextView>(R.id.msgtitle)?.text = msgTitle
                        loginDialog?.findViewById<TextView>(R.id.connectprocessstatus)?.text = msg
                    }
                }
            }
        }

        if (dismissLater) {
            // handler runs on the main thread, and onDestroy removes this pending dismissal.
            handler.postDelayed({ dismissLoginDialogDelayed() }, 2000L)
        }
    }

    fun isMainThread(): Boolean {
        // Compares threads, so it works from any thread, including coroutine workers.
        return Looper.getMainLooper().thread == Thread.currentThread()
    }

    fun showCoinAdvDialog() {
        // Reached from the AD_COIN_SHOW broadcast; all the gates of showAdvDialog still apply.
        showAdvDialog()
    }

    override fun onServiceDisconnected() {
        // Losing the binding shows the service as Idle until it binds again.
        updateConnectState(BaseService.State.Idle, null, false)
    }

    fun refreshNavigationHeader() {
        // Can be called from any thread, since the work is posted to the UI thread.
        runOnUiThread {
            updateNavigationHeader()
        }
    }

    private fun updateNavigationHeader() {
        val navView = findViewById<NavigationView>(R.id.navigation)
        val headerView = navView?.getHeaderView(0)
        val userName = headerView?.findViewById<TextView>(R.id.UserName)
        val toolbarFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? ToolbarFragment
        val levelInfo = headerView?.findViewById<TextView>(R.id.nav_user_level)
        val expiredInfo = headerView?.findViewById<TextView>(R.id.ExpireInfo)
        val logoutView = headerView?.findViewById<TextView>(R.id.logout)
        val membershipInfo = toolbarFragment?.view?.findViewById<TextView>(R.id.MembershipInfo)
        val versionInfo = toolbarFragment?.view?.findViewById<TextView>(R.id.MemberVersion)
        if (logoutView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                logoutView.isFocusable = true
            }
            // Logout clears the stored password and LoginUserInfo but keeps the user id, then
            // opens the login screen with request code 99.
            logoutView.setOnClickListener {
                val edit = getSharedPreferences(null as String?, MODE_PRIVATE).edit()
                edit.putString("Login_Password", "")
                edit.putString("LoginUserInfo", "")
                edit.apply()
                loginPassword = ""
                userName?.text = ""
                startActivityForResult(Intent(this, LogonMemberShip::class.java), 99)
            }
        }
        if (!loginUserId.isNullOrEmpty() && !loginPassword.isNullOrEmpty()) {
            userName?.text = loginUserId
            if (levelInfo != null) {
                val userlevel: String? = VPNUserLogin.loginUserInfo?.userLevel
                // Levels "00001" and "00002" show as free, "00003", "00004" and "10001" as paid,
                // and any other level shows empty.
                levelInfo.text = when (userlevel) {
                    "00001", "00002" -> getString(R.string.Free_User)
                    "00003", "00004", "10001" -> getString(R.string.Paid_User)
                    else -> ""
                }
            }
            // The receiver's expiry is used first, and the one parsed in onCreate is used when
            // that is null; with neither set, the old text stays.
            val expiredDate = membershipExpiry ?: membershipExpiryDate
            if (expiredDate != null) {
                val expiredTimeStr = SimpleDateFormat("yyyy-MM-dd").format(expiredDate)
                expiredInfo?.text = getString(R.string.Expire) + expiredTimeStr
                membershipInfo?.text = getString(R.string.Expire) + expiredTimeStr
            }
        } else {
            userName?.text = getString(R.string.anonymouse_user)
            levelInfo?.text = getString(R.string.Logon_tips)
            membershipInfo?.text = getString(R.string.VPN_Game_Fast) + "SSSS"
            expiredInfo?.text = getString(R.string.Not_Logon)
        }
        try {
            val versionName = packageManager.getPackageInfo(packageName, 0).versionName
            if (versionInfo != null) {
                versionName.startsWith("1.")
                versionInfo.text = getString(R.string.VPN_Game_Fast)
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            versionInfo?.text = getString(R.string.VPN_Game_Fast)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    fun setLoginBar(view: View?) {
        loginBar = view
    }

    /**
     * Companion fields are shared by every instance of this activity and by other screens. They
     * survive activity recreation but not the end of the process.
     */
    companion object {
        private const val AD_High_InteV_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_AD_UNIT"
        private const val AD_REWARDED_INTERSTITIAL_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_INTERSTITIAL_AD_UNIT"

        /**
         * Refreshed from the MultiPathSupport preference on every resume.
         */
        var multiPathSupport: Boolean = false
        var statusText: String? = null
        var bannerAdView: AdView? = null
        var adShowing: Boolean = false
        /**
         * The loaded interstitial. It is set to null once shown or dismissed, and every null
         * triggers a reload.
         */
        var interstitialAd: InterstitialAd? = null
        /**
         * Kept next to VPNUserLogin.loginUserInfo. onCreate and onResume set both, while
         * showCheckProcess sets only this one.
         */
        var loginUserInfo: LoginUserInfo? = null
        /**
         * In-memory cooldown times. They are loaded lazily from preferences when null and reset by
         * recordInterstitialShown and onAdDialogDeclined.
         */
        var lastInterstitialShowTime: Date? = null
        var lastNetfastShowTime: Date? = null
        /**
         * Two expiry copies: the one here comes from onCreate's parse, the next from the receiver
         * and onCreate; updateNavigationHeader prefers the next one.
         */
        var membershipExpiryDate: Date? = null
        var membershipExpiry: Date? = null
        var statusFlag: Boolean = false
        var stateListener: ((BaseService.State) -> Unit)? = null
        var loginOption: Boolean = false
        var googlePlayAvailable: Boolean = false
        var playServicesStatus: Int = 0
        var googleReachable: Boolean = true
        var advKey: String? = ""
        /**
         * Cleared by USER_LOGON for the excluded levels or when showADV is off, and by a
         * successful subscription acknowledgment; every ad prompt requires it.
         */
        var adsEnabled: Boolean = true
        var appStartDate: Date = Date()
        /**
         * Set from the login on USER_LOGON and SERVER_CHANGE; ad reports and subscription
         * forwarding use it.
         */
        var currentUserId: String = ""
        var loginUserId: String? = ""
        var loginPassword: String? = ""
        var confuseSettings: Confuse = Confuse(0L, 0L, 0L)
        val defaultPacketHead: PacketHead = PacketHead(Confuse(0L, 0L, 0L), 0, "", "")
        val defaultShakePacket: ShakePacket = ShakePacket(confuseSettings, 0, "", "")
        /**
         * Each server slot starts with empty strings and port 443. startConnect points all three
         * at the chosen server, and toggle empties their IPs before a connect.
         */
        var primaryServer: ProxyServerInfo = ProxyServerInfo(0, true, "", "", "", 0, "", 0, "", "", "", defaultPacketHead, "", 0, 0, "", 443, 0, "", "", 0, 0L, 0L, 0)
        var secondaryServer: ProxyServerInfo = ProxyServerInfo(0, true, "", "", "", 0, "", 0, "", "", "", defaultPacketHead, "", 0, 0, "", 443, 0, "", "", 0, 0L, 0L, 0)
        var tertiaryServer: ProxyServerInfo = ProxyServerInfo(0, true, "", "", "", 0, "", 0, "", "", "", defaultPacketHead, "", 0, 0, "", 443, 0, "", "", 0, 0L, 0L, 0)
        /**
         * Holds 16 bytes, filled by SecureRandom in onCreate.
         */
        var randomKey: ByteArray = ByteArray(16)
        var primaryConfig: String = ""
        var secondaryConfig: String = ""
        var tertiaryConfig: String = ""
        var signatureText: String = ""
        /**
         * Set by startConnect and appended to ConnectFalseIP when the connect times out.
         */
        var currentServerIp: String = ""
        /**
         * The signing-certificate MD5 hex. onCreate and onResume refresh it, and startLogin and
         * the version check send it.
         */
        var appSign: String = ""
        var signatureHash: String = ""
        // State other screens read
        var isRealDevice: Boolean = true
        var pendingUrl: String? = null
        var isFirstLaunch: Boolean = true
        var ipv6Supported: Boolean = false
        var inBackground: Boolean = false
        fun isIpv6Supported(): Boolean = ipv6Supported
    }
}
