/*
 * Tests the gift card screen PayByGiftCard, opened the way MemberShipExternal's gift card button
 * opens it, against the backend that the PayBackend rule starts and resets. Cards are registered
 * on the backend with a serial, a password and a number of days. The test fills the two fields and
 * clicks the pay button, and the answer shows up in tvError. A redemption is confirmed by the
 * membership end date stored on the backend. A direct PayBuGiftCard().Pay call is checked by the
 * account in its PayList.
 */
package com.calvator.dawnvpn

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.calvator.dawnvpn.LoginTest.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.temporal.ChronoUnit

/** Issue 6, job 4: gift cards (PayBuGiftCard to Pay.aspx). */
@RunWith(RobolectricTestRunner::class)
class PayByGiftCardTest {
    private val email = "card@user.example"

    @get:Rule val pay = PayBackend()
    private val backend get() = pay.backend

    /** The gift card screen as MemberShipExternal's gift card button opens it. */
    private fun openGiftCardScreen(): PayByGiftCard {
        val external = Robolectric.buildActivity(MemberShipExternal::class.java).setup().get()
        // Clicking mGyes only queues an intent; that captured intent is then used to build the
        // gift card screen, so the screen receives whatever the button put in it.
        external.findViewById<Button>(R.id.mGyes).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(PayByGiftCard::class.java, intent).setup().get()
    }

    private fun pay(screen: PayByGiftCard, serial: String, password: String) {
        screen.findViewById<TextView>(R.id.etSerialNumber).text = serial
        screen.findViewById<TextView>(R.id.etPasswordNumber).text = password
        screen.findViewById<Button>(R.id.btnPayByGiftCard).performClick()
    }

    @Test fun knownCardIsRedeemedAndVendorLinkCarriesTheUserId() {
        // This is a 30-day card, so after redemption the membership end must be more than 29 days
        // ahead. The extra day absorbs the time the test itself takes.
        backend.store().putGiftCard("GC-100", "7788", 30)
        PayLogin.login(backend, email, "pw3")
        // the config document as the app loads it (PayCardByAddress)
        VPNConfigService().downloadConfig("https://www.vendor-one.example/api/PrivateProInfo.aspx?android")
        val screen = openGiftCardScreen()
        pay(screen, "GC-100", "7788")
        val message = screen.findViewById<TextView>(R.id.tvError)
        waitFor("pay answer") { message.text.isNotEmpty() }
        assertEquals("Success", message.text.toString())
        assertTrue(backend.store().membershipEnd(email).isAfter(Instant.now().plus(29, ChronoUnit.DAYS)))

        // The vendor link must carry the logged-in email as its UserID parameter.
        screen.findViewById<TextView>(R.id.tvImNoVendor).performClick()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://www.vendor.example/paycard.aspx?UserID=$email", opened.dataString)
    }

    @Test fun unknownCardShowsTheBackendsMessageAndEmptyFieldsSendNothing() {
        // a card whose password is empty: sent with the empty field, it would be redeemed
        backend.store().putGiftCard("GC-200", "", 30)
        PayLogin.login(backend, email, "pw3")
        val screen = openGiftCardScreen()
        pay(screen, "GC-200", "")
        // The progress bar is not visible right after the click, which shows that no request was
        // started for the empty password.
        assertNotEquals(View.VISIBLE, screen.findViewById<View>(R.id.progressBar).visibility)
        // This card is unknown to the backend, so the backend's own error text must reach tvError
        // unchanged.
        pay(screen, "GC-404", "1234")
        val message = screen.findViewById<TextView>(R.id.tvError)
        waitFor("pay answer") { message.text.isNotEmpty() }
        assertEquals("unknown, used or wrong gift card", message.text.toString())
        // Neither attempt moved the membership end into the future.
        assertTrue(backend.store().membershipEnd(email).isBefore(Instant.now()))
    }

    @Test fun redeemedCardAnswerCarriesItsPayList() {
        backend.store().putGiftCard("GC-300", "5566", 30)
        backend.store().addUser(email, "pw3")
        var answer: ObjectAjax<*>? = null
        // This is a direct call with the user only added to the backend, not logged in. Its
        // answer's object must be a PayList for that account.
        PayBuGiftCard().Pay(email, "GC-300", "5566") { answer = it }
        waitFor("pay answer") { answer != null }
        assertEquals(email, (answer!!.`object` as PayList).account)
    }
}
