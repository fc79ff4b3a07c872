/*
 * Tests the MemberShipExternal pay screen and the weiChatPayQRQ page against the backend of the
 * PayBackend rule. Prices and pay URLs are set in the backend store and the screen is built.
 * choose clicks a plan button and one button of the dialog that opens, and each resulting intent
 * is popped with nextStarted and compared. The QR page test loads a pay page, reads the pay order
 * it made from the store, and checks that the shown URL, the decoded QR image and the clipboard
 * all carry that order's payUrl. A third test gives a pay URL the page must abort on.
 */
package com.calvator.dawnvpn

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calvator.dawnvpn.LoginTest.Companion.waitFor
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URLEncoder

/** Issue 6, jobs 2 and 3: the external pay screen and its WeChat QR page. */
@RunWith(RobolectricTestRunner::class)
class MemberShipExternalTest {
    private val email = "ext+1@user.example"
    /**
     * The email holds + and @, so encoding matters: the parameter becomes
     * userid=ext%2B1%40user.example, and the expected pay URLs must contain exactly that.
     */
    private val userParam = "userid=" + URLEncoder.encode(email, "UTF-8")

    @get:Rule val pay = PayBackend()
    private val backend get() = pay.backend

    /**
     * Each call pops one intent from the application's started-activity queue, so the calls must
     * follow the clicks in the same order.
     */
    private fun nextStarted(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Clicks a plan's button and then one choice of the dialog it opens; returns the dialog's texts. */
    private fun choose(screen: MemberShipExternal, plan: Int, which: Int?): List<String> {
        screen.findViewById<Button>(plan).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The texts are read before any click, because clicking a dialog button dismisses the
        // dialog.
        val texts = StartApp.texts(dialog.window!!.decorView)
        // A null which only opens the dialog and reads it, leaving it open.
        if (which != null) dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the dialog hands the click on through its handler
        return texts
    }

    @Test fun pricesAndPayChoicesCarryTheLoginInfosUrls() {
        val store = backend.store()
        store.setProductValue("HalfYearPrice", "45.00")
        store.setProductValue("HalfYearTrial", 3)
        store.setProductValue("MonthAliPayUrl", "https://pay.example/alipay.aspx")
        store.setProductValue("MonthBankUrl", "https://pay.example/bank.aspx?plan=Month")
        store.setProductValue("HalfYearWeiChatUrl", "")
        store.setProductValue("YearWeiChatUrl", "")
        store.setProductValue("YearUSDTUrl", "https://pay.example/usdt.aspx?plan=Year")
        PayLogin.login(backend, email, "pw2")
        val screen = Robolectric.buildActivity(MemberShipExternal::class.java).setup().get()
        // Month and year prices are not set in this test, so 9.99, 89.99 and a trial of 0 come
        // from the store as it starts; the half year uses the 45.00 and 3 set above.
        assertEquals(screen.getString(R.string.month_text_member, "9.99", 0), screen.findViewById<TextView>(R.id.monthPrice).text.toString())
        assertEquals(screen.getString(R.string.halfyear_member, "45.00", 3), screen.findViewById<TextView>(R.id.halfyearPrice).text.toString())
        assertEquals(screen.getString(R.string.year_member, "89.99", 0), screen.findViewById<TextView>(R.id.yearPrice).text.toString())

        // The positive button shows the warning text and opens the month plan's alipay URL with
        // type=alipay and the user parameter appended.
        assertTrue(choose(screen, R.id.mDyes, DialogInterface.BUTTON_POSITIVE).contains(screen.getString(R.string.warn_info)))
        assertEquals("https://pay.example/alipay.aspx?type=alipay&$userParam", nextStarted().dataString)
        // The negative button opens weiChatPayQRQ and passes a pay URL with plan=Month,
        // type=weixin and the user parameter.
        choose(screen, R.id.mDyes, DialogInterface.BUTTON_NEGATIVE)
        val weChat = nextStarted()
        assertEquals(weiChatPayQRQ::class.java.name, weChat.component?.className)
        assertEquals("https://pay.example/api/wxpay.aspx?plan=Month&type=weixin&$userParam", weChat.getStringExtra("PayURL"))
        // The neutral button opens the bank URL exactly as stored, with nothing appended; the year
        // plan's neutral button does the same with its USDT URL.
        choose(screen, R.id.mDyes, DialogInterface.BUTTON_NEUTRAL)
        assertEquals("https://pay.example/bank.aspx?plan=Month", nextStarted().dataString)
        choose(screen, R.id.mYyes, DialogInterface.BUTTON_NEUTRAL)
        assertEquals("https://pay.example/usdt.aspx?plan=Year", nextStarted().dataString)
        // no pay URL for the plan: the pay information dialog
        assertEquals(listOf(screen.getString(R.string.text_declare), screen.getString(R.string.pay_information)), choose(screen, R.id.mHyes, null))
    }

    @Test fun weChatPageShowsTheQrCodeAndCopiesItsUrl() {
        backend.store().addUser(email, "pw2")
        val intent = Intent(RuntimeEnvironment.getApplication(), weiChatPayQRQ::class.java)
            .putExtra("PayURL", "https://pay.example/api/wxpay.aspx?plan=Month&type=weixin&$userParam")
        val page = Robolectric.buildActivity(weiChatPayQRQ::class.java, intent).setup().get()
        val urlView = page.findViewById<TextView>(R.id.dgnd_pay_weixinqr_payurl)
        waitFor("pay page") { urlView.text.isNotEmpty() }
        // single() also checks that loading the page made exactly one pay order.
        val order = backend.store().payOrders().single()
        assertEquals(email, order.email())
        assertEquals(order.payUrl(), urlView.text.toString())
        val qr = (page.findViewById<ImageView>(R.id.dgnd_pay_weixinqr_payqr).drawable as BitmapDrawable).bitmap
        // getPixels fills the array row by row with a stride of width, which is the packed ARGB
        // layout RGBLuminanceSource reads.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // ZXing decodes the shown bitmap, so the test proves that the image itself encodes the
        // order URL, and not only the text view.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals(order.payUrl(), decoded.text)

        page.findViewById<Button>(R.id.dgnd_pay_weixinqr_copyurl_bt).performClick()
        val clip = (page.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(order.payUrl(), clip.getItemAt(0).text.toString())
        assertEquals("weixin://", nextStarted().dataString)
    }

    @Test fun unparsablePayPageAborts() {
        val intent = Intent(RuntimeEnvironment.getApplication(), weiChatPayQRQ::class.java)
            .putExtra("PayURL", "https://www.vendor.example/?type=weixin&$userParam")
        val page = Robolectric.buildActivity(weiChatPayQRQ::class.java, intent).setup().get()
        // This PayURL points at another host and has no plan, so the test expects the abort dialog
        // with the fixed text checked below and an empty URL view.
        waitFor("abort dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("支付系统因故中止,请稍候再试"))
        assertEquals("", page.findViewById<TextView>(R.id.dgnd_pay_weixinqr_payurl).text.toString())
    }
}
