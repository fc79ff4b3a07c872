/*
 * Displays a message screen built from the launching intent's extras. The title and body are shown
 * directly. An optional image named by the ImgFile extra is downloaded on a background coroutine
 * and then posted back to the main thread for display. A close button finishes the activity.
 */
package com.calvator.dawnvpn

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.net.URL

class displaynotifymsg : AppCompatActivity() {
    lateinit var toolbar: androidx.appcompat.widget.Toolbar
    var entries = mutableMapOf<Any?, Any?>()
    private fun closeOnClick(view: View) {
        finish()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_displaynotifymsg)
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.message)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.hamburger)
        }
        val imageView=findViewById<ImageView>(R.id.imageView)
        // With no extras the method returns here, so the title, body and close button below are
        // never set up; only the toolbar above is configured.
        val bundle = intent.extras ?: return
        var imgurl:String?=bundle.getString("ImgFile")
        // A download starts only when ImgFile is present and non-empty; otherwise the image view
        // is left as the layout declares it.
        if ((imgurl != "") && (imgurl!=null)) {
            // The network read runs on the Default dispatcher, keeping blocking I/O off the main
            // thread.
            GlobalScope.launch(Dispatchers.Default) {
                val bmp: Bitmap?
                try {
                    // Any exception while opening or decoding is caught below and ignored, so a
                    // failed download leaves the image view unchanged.
                    val stream = URL(imgurl).openStream()
                    // use closes the stream after decoding, even if decoding throws.
                    bmp = stream.use { BitmapFactory.decodeStream(it) }
                    //輸出到ImageView
                    GlobalScope.launch(Dispatchers.Main) {
                        // Views may only be touched on the main thread, so a Main-dispatcher
                        // coroutine sets the bitmap and reveals the view.
                        imageView.setImageBitmap(bmp)
                        imageView.visibility=View.VISIBLE
                    }
                } catch (e: Exception) {
                }
            }
        }
        val msgtitle = bundle.getString("notifymsgtitle")
        val etmsgtitle= findViewById<TextView>(R.id.tvmsgtitle)
        etmsgtitle.text= msgtitle
        val etmsg= findViewById<TextView>(R.id.etmsg)
        val msgcontent = bundle.getString("notifymsgcontent")
        val msgtype= bundle.getInt("notifymsgtype", 0)
        // Two full-width spaces indent the first line of the body text.
        etmsg.text="　　$msgcontent"
        val btnClose = findViewById<Button>(R.id.btnClose)
        btnClose.setOnClickListener {
                v: View -> closeOnClick(v)
        }
    }
}
