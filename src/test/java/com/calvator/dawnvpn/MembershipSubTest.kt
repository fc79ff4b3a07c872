/*
 * Drives the subscription screen MembershipSub under Robolectric against a local backend that the
 * PayBackend rule starts and resets around each test. Each test first sets up login, Play services
 * status and the billing product and purchase lists, and only then builds the activity, because
 * the screen reads them as it starts. Results are checked in three places: the reports the backend
 * stored, the screen's views and dialogs, and the pay.log file in the app's files folder.
 * Asynchronous steps are awaited with LoginTest.waitFor rather than assumed finished.
 */
package com.calvator.dawnvpn

import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.calvator.dawnvpn.LoginTest.Companion.waitFor
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Issue 6, job 1: the Google Play subscription screen. */
@RunWith(RobolectricTestRunner::class)
class MembershipSubTest {
    private val email = "sub@user.example"

    @get:Rule val pay = PayBackend()
    /**
     * This is a getter, not a stored value, because the rule assigns pay.backend in before(),
     * which runs after this object is constructed. Reading it at construction would hit an
     * uninitialized lateinit.
     */
    private val backend get() = pay.backend

    /**
     * Reads the texts of the most recently shown dialog, and throws if no dialog has been shown
     * yet.
     */
    private fun dialogTexts(): List<String> = StartApp.texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * The rule resets the login, so setup alone makes the screen hand over to LogonMemberShip.
     * nextStartedActivity reads the application-wide queue of started intents.
     */
    @Test fun loggedOutOpensTheLoginScreen() {
        Robolectric.buildActivity(MembershipSub::class.java).setup()
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LogonMemberShip::class.java.name, next.component?.className)
    }

    /**
     * The rule leaves Play services as SERVICE_MISSING. The screen therefore files a paylog report
     * with that code under the user's id and shows GoogleNotSupport.
     */
    @Test fun withoutPlayServicesThePayErrorIsReported() {
        PayLogin.login(backend, email, "pw1")
        val sub = Robolectric.buildActivity(MembershipSub::class.java).setup().get()
        waitFor("paylog report") { backend.store().reports("paylog").isNotEmpty() }
        val report = backend.store().reports("paylog")[0].fields
        assertEquals(email, report["UserID"])
        assertEquals(ConnectionResult.SERVICE_MISSING.toString(), report["PayErrorType"])
        assertTrue(StartApp.texts(sub.window.decorView).contains(sub.getString(R.string.GoogleNotSupport)))
    }

    @Test fun purchaseIsAcknowledgedReportedAndLogsInAgain() {
        // These backend product values feed the price line: 4.99 and 7 must come back formatted
        // through monthly_pay_text.
        backend.store().setProductValue("MonthPrice", "4.99")
        backend.store().setProductValue("MonthTrial", 7)
        PayLogin.login(backend, email, "pw1")
        // SUCCESS is set after login so that the screen takes the billing path instead of
        // reporting a pay error.
        GoogleApiAvailability.setTestStatus(ConnectionResult.SUCCESS)
        BillingClient.setTestProductDetails(listOf(ProductDetails("dawnvpn_month", "subs",
            listOf(ProductDetails.SubscriptionOfferDetails("offer-month", listOf(ProductDetails.PricingPhase("P1M")))))))
        // This is an unacknowledged purchase of the product above. The whole JSON string must come
        // back unchanged as the report's submitdata.
        val json = """{"orderId":"GPA.1","packageName":"com.calvator.dawnvpn","productId":"dawnvpn_month","purchaseTime":1,""" +
            """"purchaseState":0,"purchaseToken":"token-1","acknowledged":false}"""
        BillingClient.setTestPurchases(listOf(Purchase(json, "sig")))
        // The session count is taken before the screen opens, so that the final wait can detect
        // the additional login.
        val sessions = backend.store().sessions().size

        val sub = Robolectric.buildActivity(MembershipSub::class.java).setup().get()
        assertEquals(sub.getString(R.string.monthly_pay_text, "4.99", 7), sub.findViewById<TextView>(R.id.monlypay_text).text.toString())
        // The purchase button gets its listener only after the product query answers, so a click
        // made earlier would do nothing.
        waitFor("product query") { sub.findViewById<Button>(R.id.purchase_button).hasOnClickListeners() }
        sub.findViewById<Button>(R.id.purchase_button).performClick()

        waitFor("googlepay report") { backend.store().reports("googlepay").isNotEmpty() }
        val report = backend.store().reports("googlepay")[0].fields
        assertEquals(email, report["userid"])
        assertEquals(json, report["submitdata"])
        // A completed purchase must switch ads off and record the acknowledged order id in
        // pay.log.
        assertFalse(MainActivity.adsEnabled)
        assertTrue(File(sub.filesDir, "pay.log").readText().contains("acknowledge success:OrderID:GPA.1"))
        assertTrue(dialogTexts().contains(sub.getString(R.string.SubSuccessContent)))
        // The flow ends with a fresh login, seen as one more backend session, and with the screen
        // finishing.
        waitFor("login again") { backend.store().sessions().size > sessions && sub.isFinishing }
    }

    /**
     * This test calls googlesub().pay directly, with no screen, for a user who was only added to
     * the backend and never logged in. The answer's PayList must name the account.
     */
    @Test fun googlePayAnswerCarriesItsPayList() {
        backend.store().addUser(email, "pw1")
        var answer: ObjectAjax<PayList>? = null
        googlesub().pay(email, "{}") { answer = it }
        waitFor("googlepay answer") { answer != null }
        assertEquals(email, answer!!.`object`.account)
    }

    @Test fun unpaidAccountGetsNoPurchase() {
        PayLogin.login(backend, email, "pw1")
        GoogleApiAvailability.setTestStatus(ConnectionResult.SUCCESS)
        // no product known to Play: the unsupported button explains
        var sub = Robolectric.buildActivity(MembershipSub::class.java).setup().get()
        // The rule cleared the product list, so the query finds nothing and the unsupported button
        // is wired instead of the purchase button.
        waitFor("product query") { sub.findViewById<Button>(R.id.unsupported_button).hasOnClickListeners() }
        sub.findViewById<Button>(R.id.unsupported_button).performClick()
        assertTrue(dialogTexts().contains(sub.getString(R.string.GoogleNotSupport)))
        // a product but no purchase: the flow ends cancelled, nothing is reported, ads stay on
        BillingClient.setTestProductDetails(listOf(ProductDetails("dawnvpn_month", "subs",
            listOf(ProductDetails.SubscriptionOfferDetails("offer-month", listOf(ProductDetails.PricingPhase("P1M")))))))
        // A second screen is built, now with a product known to Play but still no purchase set.
        sub = Robolectric.buildActivity(MembershipSub::class.java).setup().get()
        waitFor("product query") { sub.findViewById<Button>(R.id.purchase_button).hasOnClickListeners() }
        sub.findViewById<Button>(R.id.purchase_button).performClick()
        // The appearance of pay.log shows that the cancelled flow has been written down.
        waitFor("cancel dialog") { File(sub.filesDir, "pay.log").exists() }
        assertTrue(File(sub.filesDir, "pay.log").readText().contains("Pay User Cancel"))
        assertTrue(backend.store().reports("googlepay").isEmpty())
        // Ads stay on because nothing was bought.
        assertTrue(MainActivity.adsEnabled)
    }
}
