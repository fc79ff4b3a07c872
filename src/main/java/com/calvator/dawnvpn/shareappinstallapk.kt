/*
 * Shows a share screen for the logged-in user's activation code, with two QR images: one encodes a
 * store link carrying the code and one encodes a fixed APK download link. onCreate builds each
 * image through qrBitmap, which encodes with ZXing into a BitMatrix and converts it with toBitmap.
 * The share button sends a formatted text through a chooser. Tapping the download text copies the
 * code to the clipboard and opens a second chooser with only the code. With no loaded user info,
 * the code is an empty string everywhere.
 */
package com.calvator.dawnvpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URLEncoder
import java.util.HashMap
import java.util.Locale

class shareappinstallapk : AppCompatActivity() {

    var toolbar: Toolbar? = null

    /**
     * Maps each matrix cell to one pixel, black when set and white otherwise; RGB_565 has no
     * alpha, which is enough for two colours.
     */
    fun toBitmap(matrix: BitMatrix): Bitmap {
        val width: Int = matrix.width
        val height: Int = matrix.height
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        for (x in 0 until width) {
            for (y in 0 until height) {
                bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
            }
        }
        return bmp
    }

    /**
     * Returns null when encoding throws WriterException; setImageBitmap then receives null and the
     * image view shows nothing.
     */
    fun qrBitmap(link: String): Bitmap? {
        val w = 200 // width in pixel
        val h = 200 // height in pixel
        val hint = HashMap<EncodeHintType, Any?>()
        // The UTF-8 hint makes non-ASCII content encode as UTF-8 bytes instead of ZXing's default
        // charset.
        hint.put(EncodeHintType.CHARACTER_SET, "UTF-8")
        val qrCodeWriter = QRCodeWriter()
        val bitMatrix: BitMatrix
        try {
            // QRCodeWriter scales the code to at least 200 by 200 including its quiet margin, so
            // the bitmap is at least that size.
            bitMatrix = qrCodeWriter.encode(link, BarcodeFormat.QR_CODE, w, h, hint)
        } catch (e: WriterException) {
            e.printStackTrace()
            return null
        }
        return toBitmap(bitMatrix)
    }

    fun copyToClipboard(context: Context, text: String?)
    {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "Copied Text" is only the clip's label; the pasted content is text.
        val clip: ClipData = ClipData.newPlainText("Copied Text", text)
        clipboard.setPrimaryClip(clip)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sharemylicensedlayout)

        toolbar = findViewById(R.id.toolbar)
        toolbar?.title = getString(R.string.int_share_app)
        setSupportActionBar(findViewById(R.id.toolbar))

        val actionbar: ActionBar? = supportActionBar
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true)
            try
            {
                actionbar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material)
            }catch(ex:Exception)
            {}
        }

        // Uppercasing with Locale.ROOT keeps the result the same on every device locale; a missing
        // user or code yields an empty string.
        val activationCode = VPNUserLogin.loginUserInfo?.activeCode?.uppercase(Locale.ROOT) ?: ""
        var txtactivationcode = findViewById<TextView>(R.id.activationcode)
        val qrCodecontent =
            "https://play.google.com/store/apps/details?id=com.calvator.dawnvpn&A=${URLEncoder.encode(activationCode)}"
        val activationQrBitmap  = qrBitmap(qrCodecontent)
        val imgQRActivation = findViewById<ImageView>(R.id.activationcodeqrcode)
        imgQRActivation.setImageBitmap(activationQrBitmap)

        var txtdownloadapp = findViewById<TextView>(R.id.shareapplink)
        val qrCodeAPKcontent = "https://www.vpn-downloads.example/download/dawnvpn.apk"
        val apkQrBitmap = qrBitmap(qrCodeAPKcontent)
        val imgQRDownloadAPP = findViewById<ImageView>(R.id.appinstallpackageqr)
        imgQRDownloadAPP.setImageBitmap(apkQrBitmap)

        val shareapp = findViewById<Button>(R.id.shareapp)
        shareapp?.setOnClickListener(){
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                // The shareapptext resource receives the activation code as its format argument.
                putExtra(Intent.EXTRA_TEXT, getString(R.string.shareapptext, activationCode))
                type = "text/plain"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val shareIntent = Intent.createChooser(sendIntent, "Share to")
            startActivity(shareIntent)
        }

        txtactivationcode?.setText(
            getString(R.string.MemberNumber, activationCode))

        // This text works as a button: tapping it copies the code and opens the share chooser
        // below.
        txtdownloadapp?.setText(getString(R.string.shareapplinkmesage, activationCode))
        txtdownloadapp?.setOnClickListener(){
            // The code is copied first, so it can be pasted even if the chooser is dismissed.
            copyToClipboard(this, activationCode)

            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharelinkcontent))
            share.putExtra(Intent.EXTRA_TEXT, activationCode)

            startActivity(Intent.createChooser(share, getString(R.string.description)))
        }
    }
}
