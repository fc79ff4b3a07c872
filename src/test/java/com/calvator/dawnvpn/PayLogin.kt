package com.calvator.dawnvpn

import com.android.billingclient.api.BillingClient
import com.calvator.dawnvpn.stubserver.Backend
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.junit.rules.ExternalResource
import java.util.concurrent.atomic.AtomicReference

/** Shared steps of the payment tests: a logged-in user as the app's login path leaves it, and the logged-out state. */
object PayLogin {
    /** Adds the user to the stand-in and logs in through VPNUserLogin with MembershipSub.login's arguments,
     * then keeps the answer where LogonMemberShip (user id, password, login info) and MainActivity.onResume
     * (MainActivity.loginUserInfo) keep it. */
    fun login(backend: Backend, email: String, password: String): LoginUserInfo {
        backend.store().addUser(email, password)
        val answer = AtomicReference<LogonEventArgs>()
        VPNUserLogin().login(email, password, MainActivity.randomKey, "1.0", "Not Sign", "Not Sign", "9",
            App.deviceId, App.appChannel, "", "DawnVPN", false, false, "") { answer.compareAndSet(null, it) }
        LoginTest.waitFor("login answer") { answer.get() != null }
        check(answer.get().status == 0) { "login failed: ${answer.get().status} ${answer.get().errorMsg}" }
        val info = answer.get().loginUserInfo!!
        VPNUserLogin.loginUserInfo = info
        MainActivity.loginUserInfo = info
        MainActivity.loginUserId = info.userID
        MainActivity.loginPassword = password
        return info
    }

    /** Logged out, ads on, no config loaded, no Play services, no product or purchase in the billing stand-in. */
    fun reset() {
        VPNConfigService.configVersion = null
        VPNUserLogin.loginUserInfo = null
        MainActivity.loginUserInfo = null
        MainActivity.loginUserId = ""
        MainActivity.loginPassword = ""
        MainActivity.adsEnabled = true
        GoogleApiAvailability.setTestStatus(ConnectionResult.SERVICE_MISSING)
        BillingClient.setTestProductDetails(emptyList())
        BillingClient.setTestPurchases(emptyList())
    }
}

/** The payment tests' fixture: logged out, the backend stand-in up and the package signed; after the test, stopped and reset. */
class PayBackend : ExternalResource() {
    lateinit var backend: Backend

    override fun before() {
        PayLogin.reset()
        backend = Backend().apply { start() }
        StartApp.installSignature()
    }

    override fun after() {
        backend.stop()
        PayLogin.reset()
    }
}
