/*
 * Opens shareappinstallapk with a logged-in user whose activation code is lowercase and checks
 * that each place shows it in capitals. Those places are the two QR images (decoded back to text
 * with ZXing), the member number line, the share chooser's send intent, and the clipboard and
 * chooser that a click on the link produces. The @After step clears the login so the next test
 * does not start logged in.
 */
package com.calvator.dawnvpn

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** shareappinstallapk, opened by DesktopFragment's share button. */
@RunWith(RobolectricTestRunner::class)
class ShareAppTest {
    @After
    fun logOut() { VPNUserLogin.loginUserInfo = null }

    /**
     * Copies the bitmap's ARGB pixels row by row (stride = width), lets ZXing turn them into
     * luminance and then black and white with HybridBinarizer, and decodes the QR code. A drawable
     * that is not a BitmapDrawable throws ClassCastException, and an image with no readable code
     * makes QRCodeReader throw.
     */
    private fun qrText(view: ImageView): String {
        val bmp = (view.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels)))).text
    }

    @Test
    fun showsCodesAndSharesTheActivationCode() {
        // The login info as a login leaves it; the screen shows its activation code in capitals.
        VPNUserLogin.loginUserInfo = LoginUserInfo.parseUserInfo("""{"ActiveCode":"ab12cd"}""")
        val screen = Robolectric.buildActivity(shareappinstallapk::class.java).setup().get()
        // The code ab12cd from the login info goes into the Play link's A parameter as AB12CD.
        assertEquals("https://play.google.com/store/apps/details?id=com.calvator.dawnvpn&A=AB12CD",
            qrText(screen.findViewById(R.id.activationcodeqrcode)))
        assertEquals("https://www.vpn-downloads.example/download/dawnvpn.apk", qrText(screen.findViewById(R.id.appinstallpackageqr)))
        assertEquals(screen.getString(R.string.MemberNumber, "AB12CD"), screen.findViewById<TextView>(R.id.activationcode).text.toString())

        screen.findViewById<Button>(R.id.shareapp).performClick()
        val share = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val sent = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(screen.getString(R.string.shareapptext, "AB12CD"), sent.getStringExtra(Intent.EXTRA_TEXT))

        val link = screen.findViewById<TextView>(R.id.shareapplink)
        assertEquals(screen.getString(R.string.shareapplinkmesage, "AB12CD"), link.text.toString())
        link.performClick()
        // One click both fills the clipboard with the code and starts a chooser; both are checked
        // below.
        val clip = (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("AB12CD", clip.getItemAt(0).text.toString())
        val copy = shadowOf(screen).nextStartedActivity
        assertEquals(screen.getString(R.string.description), copy.getStringExtra(Intent.EXTRA_TITLE))
        val copied = copy.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(screen.getString(R.string.sharelinkcontent), copied.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("AB12CD", copied.getStringExtra(Intent.EXTRA_TEXT))
    }
}
