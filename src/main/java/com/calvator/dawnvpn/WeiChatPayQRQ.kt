package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import http.PayPageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Keep
public data class WeiChatPayQRQ(
    @SerializedName(value = "PayUrl") public var payUrl: String,
    @SerializedName(value = "Img") public var img: String,
    @SerializedName(value = "Status") public var Status: Int
) {
    public companion object {

        /**
         * Returns null for null or empty text, and for any exception Gson throws, so callers test
         * only for null.
         */
        public fun parse(json: String?): WeiChatPayQRQ? {
            if (json != null && json != "") {
                try {
                    return GsonBuilder().create().fromJson(json, WeiChatPayQRQ::class.java)
                } catch (e: Exception) {
                    return null
                }
            } else {
                return null
            }
        }
    }
}

class weiChatPayQRQ : AppCompatActivity() {

    /**
     * Stays null until the background load parses a page; it is written on an IO thread and read
     * on the main thread.
     */
    var payPage : WeiChatPayQRQ?=null

    fun finishOnClick(v: View){
        android.util.Log.i("Shadowsocks", "finished")
        this.finish()
    }

    fun copyPayUrlAndOpenWeChat(v:View)
    {
        var payUrl=payPage?.payUrl
        // A tap before the load fills payPage, or when payUrl is empty, does nothing.
        if(payUrl.isNullOrEmpty())
            return

        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("支付连接",payPage!!.payUrl)
        // The link goes to the clipboard before the other app is launched, so it can be pasted
        // there.
        clipboard.setPrimaryClip(clip)

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("weixin://"))
        this.startActivity(intent)
    }

    lateinit var toolbar: Toolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.layout_dgndvpn_payweixinqr)

        toolbar= findViewById(R.id.toolbar);
        toolbar.title="浏览";
        this.setSupportActionBar(toolbar)
        val actionBar = this.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            try {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_navigation_close);
            }catch (ex:Exception){}

        }


        // A fresh start reads the PayURL extra, and a recreated activity reads the same key from
        // the saved bundle.
        var url=if (savedInstanceState == null) intent.extras?.getString("PayURL") else savedInstanceState.getSerializable("PayURL") as String?
        if(url == null)
            // With no URL the screen shows only its toolbar, and no button listeners are attached.
            return;

        var payImg=this.findViewById<ImageView>(R.id.dgnd_pay_weixinqr_payqr)
        var payUrl=this.findViewById<TextView>(R.id.dgnd_pay_weixinqr_payurl)
        var copyPayUrlBT=this.findViewById<Button>(R.id.dgnd_pay_weixinqr_copyurl_bt)
        var finishBT=this.findViewById<Button>(R.id.dgnd_pay_weixinqr_finished)
        finishBT.setOnClickListener { v->
            finishOnClick(v)
        }

        val waitingpayBar = this.findViewById<ProgressBar>(R.id.dgnd_pay_weixinqr_Progress_bar)
        if (waitingpayBar != null) {
            waitingpayBar.visibility = View.VISIBLE
        }

        GlobalScope.launch(Dispatchers.IO) {
            // ask the pay page for its JSON form
            if(url!!.indexOf("datatype=json")<0)
                url+="&datatype=json"

            var payResult=PayPageLoader().load(url!!)
            payPage=WeiChatPayQRQ.parse(payResult)
            // A page that cannot be parsed shows the abort dialog and ends the coroutine, so the
            // progress bar stays visible.
            if(payPage==null) {
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    val alert = AlertDialog.Builder(this@weiChatPayQRQ)
                    alert.setTitle("支付系统因故中止")
                    alert.setMessage("支付系统因故中止,请稍候再试")
                    val alertDialog = alert.create()
                    alertDialog.show()
                }
                return@launch
            }

            // The same dialog is shown for an empty payUrl, but there is no return here, so image
            // decoding still goes ahead.
            if(payPage!!.payUrl.isNullOrEmpty()){
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    val alert = AlertDialog.Builder(this@weiChatPayQRQ)
                    alert.setTitle("支付系统因故中止")
                    alert.setMessage("支付系统因故中止,请稍候再试")
                    val alertDialog = alert.create()
                    alertDialog.show()
                }
            }

            // Gson has already unescaped the JSON text, so the data-URI prefix carries a plain slash;
            // the rest is the Base64 PNG.
            var qrImgContent = payPage!!.img.replace("data:image/png;base64,","")
            // Flag 0 is Base64.DEFAULT, and decode throws IllegalArgumentException on malformed
            // input.
            val imageBytes: ByteArray =Base64.decode(qrImgContent, 0)
            val decodedImage: Bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            // Views are changed only on the main thread. Hiding the bar, setting the image and
            // setting the link text happen together.
            GlobalScope.launch(Dispatchers.Main.immediate) {
                if (waitingpayBar != null) {
                    waitingpayBar.visibility = View.GONE
                }
                payImg.setImageBitmap(decodedImage)
                payUrl.text = payPage!!.payUrl
            }
        }

        // This listener is attached right after the load starts, so a tap can come before payPage
        // is set. copyPayUrlAndOpenWeChat handles that case.
        copyPayUrlBT.setOnClickListener { v->
            copyPayUrlAndOpenWeChat(v)
        }
    }
}
