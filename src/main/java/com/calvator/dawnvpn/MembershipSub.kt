/*
 * Runs the subscription screen. In onCreate it sends users without login info to the login screen,
 * fills in the price text, the gift-card button and the support button, checks for Play services,
 * then connects a Play Billing client and queries three subscription product IDs taken from the
 * logged-in user's info. When products come back, the purchase button starts the billing flow with
 * a monthly offer token. Results arrive in purchasesUpdatedListener, which acknowledges purchases,
 * sends them to googlesub().pay and calls login again. logincallback then stores the refreshed
 * account, writes the profile files and finishes the activity. loginState is reset by login() and
 * read by the callback; billing and Play-services failures are reported to a server log endpoint
 * and shown in dialogs.
 */
package com.calvator.dawnvpn

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.gson.Gson
import com.calvator.dawnvpn.database.NewProfile
import com.calvator.dawnvpn.utils.encodeValue

import com.calvator.dawnvpn.logon.LogonCounter

import app.crypto.CipherHelper
import tools.LogToFiles

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.io.File
import java.net.URLEncoder
import java.text.DateFormat
import java.text.SimpleDateFormat

@Suppress("DEPRECATION")
class MembershipSub : AppCompatActivity() {
    /**
     * Used only to send error-report URLs from background coroutines when billing setup or the
     * Play-services check fails.
     */
    val vpnApi = DawnVPNAPI()
    lateinit var toolbar: Toolbar
    /**
     * Built in onCreate, and only after login info exists and Play services are available; the
     * listener and queryProductInfo reach it only through that client, so they never run before it
     * is assigned.
     */
    lateinit var billingClient: BillingClient
    private var unsupportedButton: Button? = null
    var purchaseButton: Button? = null
    var statusText: TextView? = null
    /**
     * Set true once the product query returns at least one product, and false on every failure
     * path in this class.
     */
    var skuAvailable = false
    /**
     * Receives every purchase update from billingClient. The response code picks one of three
     * branches: OK with a list, user cancel, or anything else, which is logged together with the
     * code and debug message.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                LogToFiles.saveLogToFile("Pay Success")
                // Parse purchase
                for (purchase in purchases) {
                    // Only completed purchases that have not yet been acknowledged are
                    // acknowledged here. Pending ones, which enablePendingPurchases allows, are
                    // skipped in this pass.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                        // Acknowledge purchase
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams
                                .newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        // Acknowledgement is asynchronous, so the steps below run later, in the
                        // result callback, and only for the purchase captured by this loop
                        // iteration.
                        billingClient.acknowledgePurchase(
                            acknowledgePurchaseParams
                        ) { result ->
                            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                                MainActivity.adsEnabled = false
                                // Hands the user ID and the raw purchase JSON to googlesub().pay;
                                // the empty trailing lambda means its result is not used here. The
                                // !! throws if no user ID is stored.
                                googlesub().pay(MainActivity.loginUserId!!, purchase.originalJson) {
                                }
                                val ok = MainActivity.loginUserId
                                val ok2 = MainActivity.loginPassword
                                // Logs in again with the stored credentials so the server returns
                                // updated account data. logincallback then saves it and finishes
                                // this activity.
                                login(ok!!, ok2!!)
                                // Records the full purchase record, including order ID, token and
                                // signature, in the app's log file.
                                LogToFiles.saveLogToFile(
                                    "Pay Success,acknowledge success:OrderID:" + purchase.orderId +
                                            " Json:" + purchase.originalJson +
                                            " APPID: " + purchase.packageName +
                                            ":帳号:" + purchase.accountIdentifiers +
                                            ":Token:" + purchase.purchaseToken +
                                            " 状态:" + purchase.purchaseState +
                                            "时间:" + purchase.purchaseTime + " 签名:" + purchase.signature
                                )
                            } else {
                                LogToFiles.saveLogToFile(
                                    "Pay Success,acknowledge false:reason:" + result.responseCode +
                                            "OrderID:" + purchase.orderId +
                                            " Json:" + purchase.originalJson +
                                            " APPID: " + purchase.packageName +
                                            ":帳号:" + purchase.accountIdentifiers +
                                            ":Token:" + purchase.purchaseToken +
                                            " 状态:" + purchase.purchaseState +
                                            "时间:" + purchase.purchaseTime + " 签名:" + purchase.signature
                                )
                            }
                        }
                    }

                    // Posted once for each purchase in the list, right away, without waiting for
                    // the acknowledgement above. Main.immediate runs it inline when already on the
                    // main thread and posts it otherwise.
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        showMessage(
                            getString(R.string.SubmitSuccessTitle),
                            getString(R.string.SubSuccessContent)
                        )
                        MainActivity.adsEnabled = false
                    }
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // A cancelled purchase is only logged and answered with a dialog; no state
                // changes.
                LogToFiles.saveLogToFile("Pay User Cancel")
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    showMessage(
                        "\u6709\u4ec0\u4e48\u7591\u95ee?",
                        "\u5982\u679c\u60a8\u6709\u4efb\u4f55\u5173\u4e8e\u4f1a\u5458\u7684\u7591\u95ee\uff0c\u8bf7\u8054\u7cfb\u6211\u4eec\u7684\u7535\u62a5\u5ba2\u670d,\u8c22\u8c22"
                    )
                }
            } else {
                // Any other response code, such as a network or item-already-owned error, ends up
                // here; the dialog repeats the code and debug message.
                LogToFiles.saveLogToFile(
                    "Pay something wrong:" + billingResult.responseCode + ",Message:" + billingResult.debugMessage
                )
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    showMessage(
                        "\u652f\u4ed8\u51fa\u9519\u4e86",
                        "\u51fa\u9519\u4ee3\u7801:" + billingResult.responseCode +
                                ",\u4fe1\u606f:" + billingResult.debugMessage +
                                "\u60a8\u53ef\u4ee5\u91cd\u8bd5\u8ba2\u9605\uff0c\u6216\u8054\u7cfb\u6211\u4eec\u7684\u7535\u62a5\u5ba2\u670d"
                    )
                }
            }
        }
    /**
     * Shared between login(), which resets its counters, and logincallback, which uses finished to
     * ignore every answer after the first one it handles.
     */
    var loginState = LogonCounter()
    /**
     * Handles the answer to a login() call. Status 0 stores the account and finishes the activity;
     * the listed negative codes only mark the attempt finished.
     */
    private var logincallback: (LogonEventArgs) -> Unit = { args ->
        if (!loginState.finished) {
            // Directory that holds the profile files written below; the branch picks deviceStorage
            // on API 24 and later and the app's own directory on older versions.
            val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Core.deviceStorage.noBackupFilesDir
            } else {
                Core.app.noBackupFilesDir
            }
            Gson().toJson(args.loginUserInfo, LoginUserInfo::class.java)
            Log.i("Login", args.status.toString())
            if (args.status == 0) {
                loginState.finished = true
                loginState.successCount += 1
                VPNUserLogin.loginUserInfo = args.loginUserInfo
                try {
                    // Tries a full timestamp first and falls back to a date-only pattern. A value
                    // with only year, month and day fails the first format and is read by the
                    // second as midnight. If both fail, membershipExpiryDate keeps its previous
                    // value.
                    val format: DateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
                    MainActivity.membershipExpiryDate = format.parse(VPNUserLogin.loginUserInfo!!.expireDate)
                } catch (e: Exception) {
                    try {
                        val format: DateFormat = SimpleDateFormat("yyyy-MM-dd")
                        MainActivity.membershipExpiryDate = format.parse(VPNUserLogin.loginUserInfo!!.expireDate)
                    } catch (ee: Exception) {
                    }
                }
                // Preferences opened with a null name and mode 0, the private mode. The same keys
                // are written on every successful login.
                var prefs = getSharedPreferences(null as String?, 0)
                var editor = prefs?.edit()
                val jsonString = Gson().toJson(args.loginUserInfo, LoginUserInfo::class.java)
                editor?.putString("Login_UserID", MainActivity.loginUserId)
                editor?.putString("Login_Password", MainActivity.loginPassword)
                editor?.putString("LoginUserInfo", jsonString)
                editor?.putBoolean("Account_Login", true)
                editor?.putBoolean("user_Login", true)

                // The ticket from the user info is stored under the key "Expired".
                val s = args.loginUserInfo?.ticket
                editor?.putString("Expired", s)
                // Falls back to a fixed home page when the config service has no host yet.
                if (!VPNConfigService.configHost.isNullOrEmpty())
                    editor?.putString("SupportHomePage", VPNConfigService.configHost)
                else
                    editor?.putString("SupportHomePage", "https://www.google.com")

                // commit writes synchronously, so the values are on disk before the USER_LOGON
                // broadcast lets other components read them.
                editor?.commit()
                val actkey = Intent()
                actkey.action = "USER_LOGON"
                // A local broadcast reaches only receivers inside this app process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(actkey)
                // The profile is built only when user info is present, so finish() is skipped if
                // it is null.
                VPNUserLogin.loginUserInfo?.let { loginData ->
                    val profile = NewProfile()

                    MainActivity.pendingUrl = loginData.supportHomePage
                    profile.ipv6 = false
                    profile.IV = encodeValue(loginData.IV)
                    profile.password = loginData.userID
                    profile.userAuthTicket = loginData.userAuthTicket
                    // Server addresses and domain names are joined in server order with ';'. For
                    // example, two servers give "ipA;ipB" and "domA;domB".
                    profile.servers = loginData.servers.joinToString(";") { it.serverIPV4 }
                    profile.domains = loginData.servers.joinToString(";") { it.domainName }
                    var json = profile.toJson()
                    // The same profile is written twice, as its toJson form and as a Gson
                    // serialization, and each write replaces the file.
                    var file = File(path, "privateprovpn.conf")
                    file.writeText(json.toString())
                    file = File(path, "shadowsocks.conf")
                    file.writeText(Gson().toJson(profile))
                    VPNConfigService.configHost = loginData.supportHomePage
                    finish()
                }
            } else {
                // Statuses -2, -3, -4, -10, -20 and -30 count as failures and end the attempt. -7,
                // -5 and -1 end it without counting. Any other non-zero status leaves finished
                // false, so a later answer is still handled.
                if (args.status == -2 && !loginState.finished) {
                    loginState.failedCount += 1
                    loginState.finished = true
                }
                if (args.status == -3 && !loginState.finished) {
                    loginState.failedCount += 1
                    loginState.finished = true
                }
                if ((args.status == -4 || args.status == -10) && !loginState.finished) {
                    loginState.failedCount += 1
                    // VPNUserLogin hands over one answer per login, a -4 only once every URL has failed
                    loginState.finished = true
                }
                if ((args.status == -7
                            || args.status == -5
                            || args.status == -1) && !loginState.finished
                ) {
                    loginState.finished = true
                    val temp = args.loginUserInfo
                }
                if (args.status == -20 && !loginState.finished) {
                    loginState.failedCount += 1
                    loginState.finished = true
                }
                if (args.status == -30 && !loginState.finished) {
                    loginState.failedCount += 1
                    loginState.finished = true
                }
            }
        }
    }

    /**
     * Starts a login with stored device and app data. It returns silently when no config or login
     * URL list can be loaded. Otherwise it resets loginState, with totalCount set to the number of
     * login URLs, before calling VPNUserLogin.
     */
    fun login(userId: String, password: String) {
        val login = VPNUserLogin()
        val subadr = VPNConfigService().loadConfigVersion("")
        if (subadr == null || subadr.loginUrl == null) {
            return
        }

        loginState.totalCount = subadr.loginUrl!!.size
        loginState.failedCount = 0
        loginState.successCount = 0
        loginState.finished = false
        val context = this
        val pm = packageManager
        val info = pm.getPackageInfo(packageName, 0)
        val versionName = info.versionName
        val ct = MainActivity
        // A null signature hash is replaced with "Not Sign" and stored back on MainActivity; the
        // value is passed as two arguments.
        if (ct.signatureHash == null) {
            ct.signatureHash = "Not Sign"
        }
        // Digest of the installed package file from CipherHelper.fileMd5Base64. A null or empty
        // result is sent as an empty string.
        var fingerprint = CipherHelper.fileMd5Base64(packageResourcePath)
        if (fingerprint == null || fingerprint.isNullOrEmpty()) fingerprint = ""
        login.login(
            userId,
            password,
            ct.randomKey,
            versionName,
            ct.signatureHash,
            ct.signatureHash,
            "9",
            App.deviceId,
            App.appChannel,
            fingerprint,
            getAppLabel(context),
            ct.loginOption,
            ct.googlePlayAvailable,
            "",
            logincallback
        )
    }

    /**
     * The order matters: views are set up first, the screen bails out to login when there is no
     * account, and billing is built only after the Play-services check passes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_membership_sub)

        toolbar = findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.action_subscription)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        statusText = findViewById(R.id.status_text)
        val actionBar = supportActionBar
        actionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            try {
                it.setHomeAsUpIndicator(R.drawable.ic_menu_back)
            } catch (ex: Exception) {
            }
        }
        // Without login info it opens the login screen with no history and returns before
        // billingClient is built. This screen stays open behind it.
        if (VPNUserLogin.loginUserInfo == null) {
            val intent = Intent(this, LogonMemberShip::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            this.startActivity(intent)
            return
        }

        val website: TextView? = findViewById<TextView>(R.id.subscription_webovan)
        website?.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vpnvendor.example")))
        }
        // Fills the monthly price text from the account's price and trial values. Any exception,
        // such as missing login data, is swallowed so the screen still opens.
        try {
            val monthlyPayMoney = findViewById<TextView>(R.id.monlypay_text)
            monthlyPayMoney?.let { ok ->
                ok.text = getString(
                    R.string.monthly_pay_text,
                    VPNUserLogin.loginUserInfo!!.monthPrice.toString(),
                    VPNUserLogin.loginUserInfo!!.monthTrial
                )
            }
            val subscribeButton = findViewById<Button>(R.id.purchase_button)
            subscribeButton?.let { button ->
                button.text = getString(R.string.subscribe_button_text)
            }
        } catch (ex: Exception) {
        }
        var giftCard: Button? = findViewById<Button>(R.id.giftcard_button)
        // Hidden with INVISIBLE, which keeps its layout space, when the account does not allow
        // gift-card payment. The click handler is attached either way.
        if (VPNUserLogin.loginUserInfo != null && !VPNUserLogin.loginUserInfo!!.payGiftCard && giftCard != null)
            giftCard.visibility = View.INVISIBLE
        giftCard?.setOnClickListener {
            val intent = Intent(this, PayByGiftCard::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
        }
        var telgram = findViewById<Button>(R.id.telgram_button)
        // Opens the account's Telegram service URI when one is set. If that URI cannot be started,
        // for example when no app can handle it, a fixed support link is opened instead. The
        // fallback launch is not guarded.
        telgram?.setOnClickListener {
            if (VPNUserLogin.loginUserInfo != null && VPNUserLogin.loginUserInfo!!.telgramService != null) {
                try {
                    val uri = Uri.parse(VPNUserLogin.loginUserInfo!!.telgramService)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                } catch (e: Exception) {
                    val uri = Uri.parse("https://t.me/examplesupport")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }
            } else {
                val uri = Uri.parse("https://t.me/examplesupport")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }
        // Stops here when Play services are missing, so no billing client is created and the
        // purchase button gets no handler.
        if (!onCheckGooglePlayServices()) {
            return
        }
        // Every purchase result on this client goes to purchasesUpdatedListener.
        billingClient = BillingClient
            .newBuilder(this)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(
            object : BillingClientStateListener {
                // On a successful setup it queries the monthly, yearly and half-yearly product IDs
                // from the account.
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        var products = ArrayList<String>()
                        products.add(VPNUserLogin.loginUserInfo!!.googleProductID)
                        products.add(VPNUserLogin.loginUserInfo!!.googleYearProductID)
                        products.add(VPNUserLogin.loginUserInfo!!.googleHalfYearProductID)
                        queryProductInfo(products)
                    } else {
                        // Report the billing setup failure to the server
                        GlobalScope.launch {
                            // Reports the setup failure as a GET request with the URL-encoded user
                            // ID and the billing response code, sent from a background coroutine.
                            val url = "https://www.vpnvendor.example/api/paylog.aspx?UserID=" +
                                    URLEncoder.encode(MainActivity.loginUserId) +
                                    "&PayErrorType=" + billingResult.responseCode
                            vpnApi.execute(url)
                        }
                        skuAvailable = false
                        // BILLING_UNAVAILABLE and all other failure codes lead to the same dialog
                        // and status text.
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                            GlobalScope.launch(Dispatchers.Main.immediate) {
                                showMessage(
                                    getString(R.string.GoogleNotSupport),
                                    getString(R.string.GoogleSupportError)
                                )
                                statusText?.text =
                                    getString(R.string.GoogleSupportError) + ",Code:" + billingResult.responseCode + ":" + billingResult.debugMessage
                            }
                        } else {
                            GlobalScope.launch(Dispatchers.Main.immediate) {
                                showMessage(
                                    getString(R.string.GoogleNotSupport),
                                    getString(R.string.GoogleSupportError)
                                )
                                statusText?.text =
                                    getString(R.string.GoogleSupportError) + ",Code:" + billingResult.responseCode + ":" + billingResult.debugMessage
                            }
                        }
                    }
                }

                // A lost connection only shows a toast; this class makes no reconnect attempt.
                override fun onBillingServiceDisconnected() {
                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        Toast.makeText(
                            this@MembershipSub,
                            "Connect Bill Disconnected:",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        )
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it reports the status code in
     * the background, ignores any exception from that request, and returns false.
     */
    private fun onCheckGooglePlayServices(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(this)
        if (status != ConnectionResult.SUCCESS) {
            // Report the missing Play services to the server
            GlobalScope.launch {
                try {
                    var url = "https://www.vpnvendor.example/api/paylog.aspx?UserID=" +
                            URLEncoder.encode(MainActivity.loginUserId) +
                            "&PayErrorType=" + status
                    vpnApi.execute(url)
                } catch (ex: Exception) {
                }
            }
            skuAvailable = false
            return false
        }
        return true
    }

    /**
     * Builds one subscription ("subs") product entry per ID and queries them in one asynchronous
     * call. The callback either binds the purchase button or sets up the unsupported button.
     */
    private fun queryProductInfo(productIds: List<String>) {
        // For use with querying products
        val querySkuDetailsParams =
            QueryProductDetailsParams.newBuilder()
        // Create a product object for each SKU defined
        val productList = ArrayList<QueryProductDetailsParams.Product>()
        for (productId in productIds) {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    // Product ID and product type (fixed type)
                    .setProductId(productId)
                    .setProductType("subs")
                    .build()
            )
        }
        // Build request object
        billingClient.queryProductDetailsAsync(
            querySkuDetailsParams.setProductList(productList).build()
        ) { skuDetailsResult, skuDetailsList ->
            if (skuDetailsResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList.isNotEmpty()) {
                // For each product returned, a coroutine sets the purchase button's click handler,
                // and each one replaces the one before. With three products returned, the button
                // buys the last one in the list.
                for (skuDetails in skuDetailsList) {
                    skuAvailable = true
                    // Every offer is scanned, and each offer that has a phase with billing period
                    // "P1M" overwrites the token, so the last match wins. If no offer matches, the
                    // token stays empty.
                    var offerToken: String = ""
                    // The last offer that has a monthly pricing phase is used
                    for (offerDetails in skuDetails.subscriptionOfferDetails!!) {
                        for (pricingDetails in offerDetails.pricingPhases.pricingPhaseList) {
                            if (pricingDetails.billingPeriod == "P1M") {
                                offerToken = offerDetails.offerToken
                            }
                        }
                    }
                    skuDetails.subscriptionOfferDetails?.get(0)?.offerToken

                    GlobalScope.launch(Dispatchers.Main.immediate) {
                        purchaseButton = findViewById(R.id.purchase_button)
                        // Assign purchase launch flow to button
                        purchaseButton?.setOnClickListener {
                            // Launch the built in purchase flow
                            val subscription = listOf(
                                BillingFlowParams.ProductDetailsParams
                                    .newBuilder()
                                    .setProductDetails(skuDetails)
                                    .setOfferToken(offerToken)
                                    .build()
                            )
                            // The account ID is the user ID in URL-safe Base64 without line
                            // wrapping, which ties the purchase to this account. The profile ID is
                            // a fixed string.
                            val billingflow = BillingFlowParams.newBuilder().setProductDetailsParamsList(subscription)
                            val flowParams = billingflow
                                .setObfuscatedAccountId(
                                    Base64.encodeToString(
                                        MainActivity.loginUserId!!.toByteArray(),
                                        Base64.URL_SAFE or Base64.NO_WRAP
                                    )
                                )
                                .setIsOfferPersonalized(true)
                                .setObfuscatedProfileId("SubMi")
                                .build()
                            // The toast only warns the user; the flow is launched on the next line
                            // either way.
                            if (!billingClient.isReady) {
                                Toast.makeText(
                                    this@MembershipSub, getString(R.string.billing_unknown_error),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            val response: BillingResult =
                                billingClient.launchBillingFlow(this@MembershipSub, flowParams)
                            // Only launch errors are shown here. The actual purchase outcome
                            // arrives later in purchasesUpdatedListener.
                            if (response.responseCode != BillingClient.BillingResponseCode.OK) {
                                Toast.makeText(
                                    this@MembershipSub, response.debugMessage,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            } else {
                // An error code or an empty product list leaves the purchase button without a
                // handler. The unsupported button instead shows the response code and a dialog
                // when tapped.
                skuAvailable = false
                unsupportedButton = findViewById(R.id.unsupported_button)
                unsupportedButton?.setOnClickListener {
                    statusText?.text = getString(R.string.GoogleSupportError) + skuDetailsResult.responseCode
                    showMessage(
                        getString(R.string.GoogleNotSupport),
                        getString(R.string.GoogleNotSupport)
                    )
                }
            }
        }
    }

    /**
     * A labelRes of 0 means the manifest label is literal text, so nonLocalizedLabel is returned;
     * otherwise the resource string is loaded.
     */
    fun getAppLabel(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
    }

    /**
     * Shows a dialog that can't be cancelled and has a single OK button. It does nothing once the
     * activity is finishing or destroyed, because showing a dialog on a dead window throws.
     */
    private fun showMessage(title: String, message: String) {
        if (!isFinishing && !isDestroyed) {
            val alertBuilder = AlertDialog.Builder(this)

            alertBuilder.setMessage(message)
                .setTitle(title)
            var alert: Dialog? = null
            alertBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.relogin_ok)
                ) { _, _ ->
                    if (alert != null && !isFinishing) {
                        // The button closure reads alert when clicked, after the create() below
                        // has assigned it; it dismisses only a dialog that is still showing and
                        // then clears the reference.
                        if (alert!!.isShowing && !isDestroyed) {
                            alert?.dismiss()
                            alert = null
                        }
                    }
                }
            // Assigned after the builder is configured so the OK handler above can reach the
            // created dialog.
            alert = alertBuilder.create()
            alert?.setTitle(title)
            alert?.show()
        }
    }
}
