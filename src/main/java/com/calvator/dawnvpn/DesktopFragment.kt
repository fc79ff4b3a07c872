/*
 * Drives the main connect screen: it inflates the layout, wires each button to a handler that
 * routes to login, server, membership or sharing screens, and binds a ShadowsocksConnection whose
 * callbacks feed updateState. updateState keeps the state field, the status text and the connect
 * image in step, and forwards each state to MainActivity.stateListener. The connect button goes
 * through toggleConnection, which checks for an active VPN transport before calling
 * MainActivity.toggle. A repeating runnable is started on each view creation and removed in
 * onDestroyView, and the service binding is opened in onCreateView and closed in onDestroy.
 */
package com.calvator.dawnvpn

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.common.ConnectionResult
import com.calvator.dawnvpn.aidl.ShadowsocksConnection
import com.calvator.dawnvpn.bg.BaseService.State

import app.vpn.aidl.ShadowsocksService

import com.calvator.dawnvpn.ui.ToolbarFragment

import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.SocketException

import proxy.DebugLog

import kotlin.concurrent.thread

import kotlinx.coroutines.CoroutineScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Implements the connection's service callback so the bound service can report states; the
 * delegated coroutine scope uses Dispatchers.Default with its own Job.
 */
class DesktopFragment : ToolbarFragment(), ShadowsocksConnection.ServiceCallback, CoroutineScope by CoroutineScope(Dispatchers.Default + Job()) {
    companion object {
        /**
         * Both handlers post to the main looper, and because they live in the companion they are
         * shared by every instance of this fragment.
         */
        private val uiHandler = Handler(Looper.getMainLooper())
        val mainHandler get() = uiHandler
        val counterHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Holds the last state passed to updateState; toggleConnection reads its canStop when a VPN
     * transport is already active.
     */
    var state = State.Idle
    /**
     * First posted on counterHandler ten minutes after view creation (10 * 60 * 1000 = 600000 ms),
     * then it reposts itself on handler every 60000 * 20 = 1200000 ms, so it can sit in either
     * handler's queue.
     */
    private val loginCounter = object : Runnable {
        override fun run() {
            // starts an empty worker thread, then reschedules itself every 20 minutes
            thread { }
            handler.postDelayed(this, 60000*20)
        }
    }

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that constructs
     * the fragment; it is handed to the connection and also carries the runnable's repeats.
     */
    private val handler = Handler()
    private val connection = ShadowsocksConnection(handler, true)

    /**
     * Assigned in onCreateView before the first updateState call; updateState touches it without a
     * guard, so a state callback before that point would hit the uninitialized property.
     */
    lateinit var connectImgBut: ImageView

    /**
     * Server selection needs both a stored user id and a stored password in MainActivity;
     * otherwise the login screen opens. NO_HISTORY keeps either screen out of the back stack once
     * the user leaves it.
     */
    fun onServerClick(view: View){
        if(!MainActivity.loginUserId.isNullOrEmpty() && !MainActivity.loginPassword.isNullOrEmpty()){
            val intent = Intent(context, ServerSelect::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }else{
            var intent = Intent(context, LogonMemberShip::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
    }

    /**
     * With no logged-in user, login opens. When Play is available or this is not the first launch,
     * Google pay status 1 opens the subscription screen; otherwise bank or e-coin status 1 opens
     * the external payment screen. On a first launch without Play, the external screen opens only
     * if playServicesStatus is one of the five failure codes checked below and bank or e-coin is
     * enabled. Every other combination does nothing.
     */
    fun onMembershipClick(view: View) {
        if(null == VPNUserLogin.loginUserInfo) {
            var intent = Intent(context, LogonMemberShip::class.java)
            startActivity(intent)
        }else {
            if((MainActivity.googlePlayAvailable == true)|| !MainActivity.isFirstLaunch) {
                if(VPNUserLogin.loginUserInfo!!.googlePayStatus == 1) {
                    var intent = Intent(context, MembershipSub::class.java)
                    startActivity(intent)
                }else {
                    if((VPNUserLogin.loginUserInfo!!.bankPayStatus == 1) ||(VPNUserLogin.loginUserInfo!!.eCoinPayStatus == 1)){
                        var intent = Intent(context, MemberShipExternal::class.java)
                        startActivity(intent)
                    }
                }
            }else {
                var intent = Intent(context, MemberShipExternal::class.java)
                if (MainActivity.playServicesStatus == ConnectionResult.SERVICE_MISSING) {
                    if ((VPNUserLogin.loginUserInfo!!.bankPayStatus == 1) || (VPNUserLogin.loginUserInfo!!.eCoinPayStatus == 1)) {
                        startActivity(intent)
                    }
                }
                if (MainActivity.playServicesStatus == ConnectionResult.SERVICE_UPDATING) {
                    if ((VPNUserLogin.loginUserInfo!!.bankPayStatus == 1) || (VPNUserLogin.loginUserInfo!!.eCoinPayStatus == 1)) {
                        startActivity(intent)
                    }
                }
                if (MainActivity.playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    if ((VPNUserLogin.loginUserInfo!!.bankPayStatus == 1) || (VPNUserLogin.loginUserInfo!!.eCoinPayStatus == 1)) {
                        startActivity(intent)
                    }
                }
                if (MainActivity.playServicesStatus == ConnectionResult.SERVICE_DISABLED) {
                    if ((VPNUserLogin.loginUserInfo!!.bankPayStatus == 1) || (VPNUserLogin.loginUserInfo!!.eCoinPayStatus == 1)) {
                        startActivity(intent)
                    }
                }
                if (MainActivity.playServicesStatus == ConnectionResult.SERVICE_INVALID) {
                    if ((VPNUserLogin.loginUserInfo!!.bankPayStatus == 1) || (VPNUserLogin.loginUserInfo!!.eCoinPayStatus == 1)) {
                        startActivity(intent)
                    }
                }
            }
        }
    }

    fun onTelegramClick(view: View) {
        val url = "https://t.me/example_channel"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * Google pay status takes precedence over bank status; eCoinPayStatus is not checked here, and
     * with neither status set, or no user, the click does nothing.
     */
    fun onCopyrightClick(view: View) {
        if(VPNUserLogin.loginUserInfo != null) {
            if(VPNUserLogin.loginUserInfo!!.googlePayStatus == 1) {
                var intent = Intent(context, MembershipSub::class.java)
                startActivity(intent)
            }else if(VPNUserLogin.loginUserInfo!!.bankPayStatus == 1) {
                var intent = Intent(context, MemberShipExternal::class.java)
                startActivity(intent)
            }
        }
    }

    fun onShareClick(view: View) {
        val intentShare = Intent(context, shareappinstallapk::class.java)
        startActivity(intentShare)
    }

    fun onConnectClick(view: View) {
       toggleConnection()
    }

    /**
     * Returns the host text of the first non-loopback IPv6 address whose text begins with "2",
     * scanning interfaces in enumeration order. For example, "2001:db8::5" is returned, while
     * "fe80::1" is skipped. A SocketException makes it return null, and null also means no address
     * matched.
     */
    fun getIpv6Address(): String? {
        var ipv6Str: String? =null
        try {
            val enumeration = NetworkInterface.getNetworkInterfaces()
            loop@ while (enumeration.hasMoreElements()) {
                val addresses = enumeration.nextElement().inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress) {
                        val sAddr = address.hostAddress
                        val startsWith2 = sAddr.startsWith("2")
                        if (startsWith2) {
                            if(address is Inet6Address) {
                                ipv6Str =  address.getHostAddress()
                                break@loop
                            }else {
                                ipv6Str = null
                            }
                        }
                    }
                }
            }
        } catch (e: SocketException) {
        }
        return ipv6Str
    }

    /**
     * Without an active VPN transport, or when state.canStop is true, it calls MainActivity.toggle
     * directly. When a VPN transport is active but canStop is false, it first broadcasts the
     * custom action "VPNDISCONNECTDOTHERAPP", logging and ignoring any send failure, then toggles.
     * The cast requires the host activity to be MainActivity.
     */
    fun toggleConnection() {
        val context = requireContext()
        val activity = (activity as MainActivity)
        if(hasVpnTransport(context)) {
            if(state.canStop)
            activity.toggle()
            else {
                try {
                    val intent = Intent()
                    intent.action = "VPNDISCONNECTDOTHERAPP"
                    activity.sendBroadcast(intent)
                }catch (e:Exception) {
                    DebugLog.instance.logDebug("NetCore:Other VPN off:"+e.message)
                }
                activity.toggle()
            }
        }else {
            activity.toggle()
        }
    }

    //detecting vpn exits
    fun hasVpnTransport(context: Context): Boolean {
        // Reports whether a network with the VPN transport is present. From API 23 only the active
        // network is checked, and any exception counts as false. On older versions every network
        // from allNetworks is scanned, and the first VPN match ends the loop.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var found = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            try {
                val networkCapabilities =
                    connectivityManager.getNetworkCapabilities(network) ?: return false
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } catch (e: Exception) {
                return false
            }
        } else {
            val networks = connectivityManager.allNetworks
            for (network in networks) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        found = true
                        break
                    }
                }
            }
        }
        return found
    }

    /**
     * Rebinds by disconnecting and then connecting with this fragment as the callback; if the
     * fragment is detached, requireContext throws and the method returns without touching the
     * connection.
     */
    override fun reconnectService() {
        val context = try { requireContext()  } catch (e: Exception) { return }
        connection.disconnect(context); connection.connect(context, this)
    }

    override fun onStateChanged(state: State, profileName: String?, msg: String?) {
        updateState(state, msg, true)
    }

    /**
     * service.state arrives as an ordinal into State.values(); a RemoteException from the binder
     * call falls back to Idle.
     */
    override fun onServiceConnected(service: ShadowsocksService) {

        val state = try {
            State.values()[service.state]
        } catch (_: RemoteException) {
            State.Idle
        }
        updateState(state)

    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The status text starts as not connected here; updateState later rewrites it through the
        // activity's view lookup.
        val view = inflater.inflate(R.layout.fragment_desktop, container, false)
        view.findViewById<TextView>(R.id.statusTxt).text = getString(R.string.status_not_connected)
        view.findViewById<TextView>(R.id.serverTxt).setOnClickListener(::onServerClick)
        val memberShip = view.findViewById<Button>(R.id.memberShipBtn)
        // When someone is logged in, the membership button shows the subscription string formatted
        // with the user's monthPrice and monthTrial; otherwise it shows the login label.
        if(VPNUserLogin.loginUserInfo != null) {
            memberShip?.text= getString(
                R.string.subscription,
                VPNUserLogin.loginUserInfo!!.monthPrice,
                VPNUserLogin.loginUserInfo!!.monthTrial
                )
        }else {
            memberShip?.text= getString(R.string.login)
        }
        if (memberShip != null) {
            memberShip.setOnClickListener(::onMembershipClick)
        }
        val telegram = view.findViewById<TextView>(R.id.telegramBtn)
        if(telegram!= null) {
            telegram.setOnClickListener(::onTelegramClick)
        }

        val copyrightInfo = view.findViewById<TextView>(R.id.NetCoreverInfo)
        try {
            copyrightInfo.text = "CopyRight Example Corp "
            copyrightInfo.setOnClickListener(::onCopyrightClick)
        }catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            copyrightInfo.text = "CopyRight Example Corp"
        }
        val shareApp = view.findViewById<TextView>(R.id.shareApp)
        if(shareApp!= null) {
            shareApp.setOnClickListener(::onShareClick)
        }
        // Shares the banner through the companion, so the listener below reaches it without
        // holding this view.
        MainActivity.bannerAdView = view.findViewById(R.id.adDesktopView)
        // Only onAdLoaded acts: it makes the banner visible, so a failed load leaves the banner as
        // the layout set it. Any exception from loadAd below is swallowed.
        MainActivity.bannerAdView?.adListener = object : AdListener() {
            override fun onAdLoaded() {

                MainActivity.bannerAdView!!.visibility = View.VISIBLE
            }
            override fun onAdFailedToLoad(adError: LoadAdError) {
            }
            override fun onAdOpened() {
            }
            override fun onAdClicked() {
            }
            override fun onAdClosed() {
            }
        }
        val adRequest = AdRequest.Builder().build()
        try{
            MainActivity.bannerAdView!!.loadAd(adRequest)
        }catch (e:Exception){}
        // Reads the same null-named preferences file that HiddenMe opens; without a stored
        // "PlanInfo", the month_price string is shown.
        val prefs =this.context?.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
        val planInfo = prefs?.getString("PlanInfo", getString(R.string.month_price))
        planInfo?.apply {
            view.findViewById<TextView>(R.id.planTxt).text = this
        }
        val ipv6Info = view.findViewById<TextView>(R.id.serverDetailsTxt)
        // This method only ever sets ipv6Supported to true and never sets it back to false.
        if(getIpv6Address() == null) {
            if(ipv6Info != null) {
                ipv6Info.text = getString(R.string.ipv6)
            }
        } else
        {
            MainActivity.ipv6Supported = true
            if(ipv6Info != null) {
                ipv6Info.text = getString(R.string.ipv6success)
            }
        }
        // Scheduled on every view creation; onDestroyView removes it.
        counterHandler.postDelayed(loginCounter, 10 * 60 * 1000)
        connectImgBut = view.findViewById<ImageView>(R.id.connectImgBut)
        connectImgBut.setOnClickListener { onConnectClick(it) }
        // Idle is shown before the service is bound, and onServiceConnected then replaces it with
        // the state the service reports.
        updateState(State.Idle)
        connection.connect(requireContext(), this)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // The binding opened in onCreateView is closed here, on fragment destruction rather than
        // on view destruction.
        val context = requireContext()
        connection.disconnect(context)
    }

    /**
     * Runs after onCreateView has returned the view; the banner reference is assigned again from
     * that same view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.title = (getString(R.string.quick_connect))
        MainActivity.bannerAdView = view.findViewById(R.id.adDesktopView)
    }

    /**
     * Connected gets the disconnect ripple and the connected text, and every other state gets the
     * default ripple and the not-connected text. MainActivity's listener then receives every
     * state, including repeats.
     */
    fun updateState(state: State, msg : String? = null, animate : Boolean = false) {
        this.state = state
        // Looked up through the activity, so the status text is skipped while the fragment is
        // detached; connectImgBut has no such guard.
        val text = activity?.findViewById<TextView>(R.id.statusTxt)
        if(state == State.Connected) {
            connectImgBut.setImageResource(R.drawable.ripple_disconnect)
            text?.text = getString(R.string.status_connected)
        } else {
            text?.text = getString(R.string.status_not_connected)
            connectImgBut.setImageResource(R.drawable.ripple_bg)
        }
        MainActivity.stateListener?.invoke(state)
    }

    override fun resetState() {
        updateState(State.Idle)
    }

    /**
     * Removes the runnable from both handlers, because after its first run it is queued on handler
     * rather than on counterHandler.
     */
    override fun onDestroyView() {
        counterHandler.removeCallbacks(loginCounter)
        handler.removeCallbacks(loginCounter)
        super.onDestroyView()
    }
}
