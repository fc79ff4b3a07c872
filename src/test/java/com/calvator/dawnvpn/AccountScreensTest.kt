package com.calvator.dawnvpn

import android.app.Activity
import android.content.Context
import android.widget.TextView
import com.calvator.dawnvpn.LoginTest.Companion.EMAIL
import com.calvator.dawnvpn.LoginTest.Companion.PASSWORD
import com.calvator.dawnvpn.LoginTest.Companion.waitFor
import com.calvator.dawnvpn.LoginTest.Companion.withLoginUrls
import com.calvator.dawnvpn.stubserver.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Register, forgotten password and change password against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    private val backend = Backend()
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() {
        backend.start()
        StartApp.installSignature()
    }

    @After fun stop() = backend.stop()

    private fun Activity.type(id: Int, text: String) { findViewById<TextView>(id).text = text }
    private fun Activity.click(id: Int) { findViewById<TextView>(id).performClick() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * Completes a future from whatever callback the call hands its result to. get fails the test
     * with a timeout if the callback has not fired within 20 seconds.
     */
    private fun <T> answer(call: ((ObjectAjax<T>) -> Unit) -> Unit): ObjectAjax<T> =
        CompletableFuture<ObjectAjax<T>>().also { f -> call { f.complete(it) } }.get(20, TimeUnit.SECONDS)
    /**
     * The fixed password "pw-1" is what registerSucceedsWhenOtherServersFail looks for in the
     * store at its end.
     */
    private fun register(email: String, done: (ObjectAjax<Boolean>) -> Unit) =
        regist_new_user().register(email, "pw-1", "", "1.0", "device", "", "US", "", done)

    @Test
    fun registerCreatesTheAccountAndHandsItToTheLoginScreen() {
        val logon = Robolectric.buildActivity(LogonMemberShip::class.java).setup().get()
        logon.click(R.id.reg)
        // The register screen is started for a result from the login screen, so its result intent
        // can be handed back to logon further down.
        val request = shadowOf(logon).nextStartedActivityForResult
        val register = Robolectric.buildActivity(regist_member::class.java, request.intent).setup().get()
        register.type(R.id.email, "new@example.com")
        register.type(R.id.password, "pw-new")
        register.type(R.id.invitecode, "FRIEND1")
        register.click(R.id.email_registbutton)
        waitFor("success dialog") { register.dialog?.isShowing == true }
        assertEquals(app.getString(R.string.regsuccdetail), register.dialog!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val account = backend.store().account("new@example.com")
        assertEquals("pw-new" to "FRIEND1", account.password to account.invitedBy)
        // Registration also saves the password under Login_Password in the preferences opened with
        // a null name.
        assertEquals("pw-new", app.getSharedPreferences(null as String?, Context.MODE_PRIVATE).getString("Login_Password", ""))

        // Delivering the register screen's result to the login screen must fill in its email and
        // password fields.
        shadowOf(logon).receiveResult(request.intent, shadowOf(register).resultCode, shadowOf(register).resultIntent)
        assertEquals("new@example.com" to "pw-new", logon.text(R.id.emailaddress) to logon.text(R.id.txtpassword))
        logon.click(R.id.button_login)
        // The login screen finishing counts as a successful login.
        waitFor("login with the new account") { logon.isFinishing }
    }

    @Test
    fun registerRefusesEmailWithoutAtAndTakenAccount() {
        backend.store().addUser(EMAIL, PASSWORD)
        val register = Robolectric.buildActivity(regist_member::class.java).setup().get()
        register.type(R.id.password, "other")
        register.type(R.id.email, "no-at.example.com")
        register.click(R.id.email_registbutton)
        assertEquals(app.getString(R.string.invalidEmail), register.text(R.id.mregerror))
        register.type(R.id.email, EMAIL)
        register.click(R.id.email_registbutton)
        // A taken email is refused only after the backend answers, so this waits, and the existing
        // password must still be unchanged.
        waitFor("refusal") { register.text(R.id.mregerror) == app.getString(R.string.notregister) }
        assertEquals(PASSWORD, backend.store().account(EMAIL).password)
        assertNull(backend.store().account("no-at.example.com"))
    }

    @Test
    fun forgottenPasswordMailsTheCodeThatChangesThePassword() {
        backend.store().addUser(EMAIL, PASSWORD)
        val find = Robolectric.buildActivity(findPassword::class.java).setup().get()
        find.type(R.id.etEmail, EMAIL)
        find.click(R.id.btnSendCode)
        waitFor("moves on to changepassword") { find.isFinishing }
        val next = shadowOf(app).nextStartedActivity
        assertEquals(changepassword::class.java.name, next.component!!.className)

        val change = Robolectric.buildActivity(changepassword::class.java, next).setup().get()
        change.type(R.id.etUserID, EMAIL)
        change.type(R.id.etPassword, "pw-changed")
        // The code that the backend put in the mailbox goes in the confirm field, which the
        // change-password screen sends as the check code.
        change.type(R.id.etConfirmPassword, backend.store().mailboxCode(EMAIL))
        change.click(R.id.btnSubmit)
        waitFor("login screen opens") { change.isFinishing }
        assertEquals(app.getString(R.string.tips_update_password_successful), toast())
        assertEquals("pw-changed", backend.store().account(EMAIL).password) // the old one no longer logs in
        val login = shadowOf(app).nextStartedActivity
        val logon = Robolectric.buildActivity(LogonMemberShip::class.java, login).setup().get()
        // The login screen opened after the change must arrive with the new password already
        // filled in.
        assertEquals("pw-changed", logon.text(R.id.txtpassword))
        logon.click(R.id.button_login)
        waitFor("login with the new password") { logon.isFinishing }
    }

    @Test
    fun forgotAndChangePasswordRefuseEmptyOrWrongInput() {
        backend.store().addUser(EMAIL, PASSWORD)
        val find = Robolectric.buildActivity(findPassword::class.java).setup().get()
        for (email in listOf("", "no-at.example.com")) {
            find.type(R.id.etEmail, email)
            find.click(R.id.btnSendCode)
            // Both an empty email and an email without '@' give the same toast, and the screen
            // stays open.
            assertEquals(app.getString(R.string.msg_email_failed), toast())
        }
        assertFalse(find.isFinishing)

        val change = Robolectric.buildActivity(changepassword::class.java).setup().get()
        // Each row holds the user ID, password and code to type, and the toast expected for them.
        // Only the last row fills every field, so its failure comes from the backend rejecting the
        // code "000000".
        for ((fields, toast) in listOf(listOf("", "x", "1") to R.string.tips_need_input_userid,
                listOf(EMAIL, "", "1") to R.string.tips_need_input_password,
                listOf(EMAIL, "x", "") to R.string.tips_need_confirm_login_password,
                listOf(EMAIL, "x", "000000") to R.string.tips_update_password_failed)) {
            // Clearing the toasts makes sure waitFor sees the toast from this click and not one
            // left over from an earlier row.
            ShadowToast.reset()
            listOf(R.id.etUserID, R.id.etPassword, R.id.etConfirmPassword).zip(fields).forEach { (id, text) -> change.type(id, text) }
            change.click(R.id.btnSubmit)
            waitFor("toast for $fields") { toast() == app.getString(toast) }
        }
        assertEquals(PASSWORD, backend.store().account(EMAIL).password)
        assertFalse(change.isFinishing)
    }

    @Test
    fun bareHostAccountRequestsGoOverHttps() {
        backend.stop()
        // This second backend shares the first one's store, so the account calls below only
        // succeed if a bare host is reached on 443.
        val httpsOnly = Backend(backend.store(), 443, 0, 0).apply { start() } // nothing on port 80
        try {
            withLoginUrls(backend.store(), "www.vendor-one.example") {
                assertEquals(true, answer { register("bare@example.com", it) }.`object`)
                assertEquals(true, answer<Any> { Send_Mail_CheckCode().SendMail("bare@example.com", "US", it) }.`object`)
                val code = backend.store().mailboxCode("bare@example.com")
                assertEquals(true, answer<Boolean> { ChangePassword().Change("bare@example.com", "pw-2", code, it) }.`object`)
            }
        } finally { httpsOnly.stop() }
    }

    @Test
    fun tcpAddressWithoutPortAnswersFailure() = withLoginUrls(backend.store(), "tcp://www.vendor-one.example") {
        assertEquals(-4, answer { register("noport@example.com", it) }.status)
        assertEquals(-4, answer<Any> { Send_Mail_CheckCode().SendMail(EMAIL, "US", it) }.status)
        assertEquals(-4, answer<Boolean> { ChangePassword().Change(EMAIL, "pw-2", "1", it) }.status)
    }

    @Test
    fun registerSucceedsWhenOtherServersFail() {
        // Port 0 picks a free loopback port. The socket accepts a single connection, reads up to
        // 4096 bytes of the request and answers with HTML, so that login address fails.
        val busy = ServerSocket(0, 50, InetAddress.getLoopbackAddress()) // answers with a page, not JSON
        thread { busy.accept().use { it.getInputStream().read(ByteArray(4096)); it.getOutputStream().write("<html>busy</html>\n".toByteArray()) } }
        busy.use {
            withLoginUrls(backend.store(), "tcp://127.0.0.1:${busy.localPort}", "www.vendor-one.example:443", "https://www.vendor-one.example") {
                assertEquals(true, answer { register("some@example.com", it) }.`object`)
            }
        }
        // The account lands in the store with the password from the register helper.
        assertEquals("pw-1", backend.store().account("some@example.com").password)
    }
}
