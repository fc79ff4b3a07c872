package com.calvator.dawnvpn

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.calvator.dawnvpn.stubserver.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

/** The screens nothing in the tree opens, opened by intent: howto, displaynotifymsg, logactivity. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    companion object {
        /** Idles the main looper until [done] holds (background work posts its results there). */
        fun waitFor(what: String, seconds: Long = 20, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + seconds * 1000
            while (!done()) {
                check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }

        /** The config download the app runs at start (and on the config service's start), from [backend]. */
        fun loadConfig(backend: Backend) {
            val ticket = backend.store().config()["ConfigTimeTicket"]
            VPNConfigService().loadConfigInBackground()
            waitFor("the config") { VPNConfigService.configVersion?.configTimeTicket == ticket }
        }
    }

    @Test
    fun howtoOpensTheGroupOfTheConfig() {
        val backend = Backend().apply { start() }
        try {
            backend.store().setConfigValue("v", "https://t.me/dawnvpn_help")
            loadConfig(backend)
            val screen = Robolectric.buildActivity(howto::class.java).setup().get()
            assertEquals(screen.getString(R.string.txt_get_help_group), screen.findViewById<TextView>(R.id.tv_howto_group).text.toString())
            screen.findViewById<Button>(R.id.btn_service_group).performClick()
            val opened = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://t.me/dawnvpn_help", opened.dataString)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun notifyMessageShowsItsExtrasAndTheFetchedImage() {
        val backend = Backend().apply { start() }
        try {
            val intent = Intent().putExtra("ImgFile", "https://www.vpn-downloads.example/download/notify.png")
                .putExtra("notifymsgtitle", "Maintenance").putExtra("notifymsgcontent", "Servers restart at 02:00")
            val screen = Robolectric.buildActivity(displaynotifymsg::class.java, intent).setup().get()
            assertEquals("Maintenance", screen.findViewById<TextView>(R.id.tvmsgtitle).text.toString())
            assertEquals("\u3000\u3000Servers restart at 02:00", screen.findViewById<TextView>(R.id.etmsg).text.toString())
            val image = screen.findViewById<ImageView>(R.id.imageView)
            waitFor("the image") { image.visibility == View.VISIBLE }
            assertTrue((image.drawable as BitmapDrawable).bitmap.width > 0)
            screen.findViewById<Button>(R.id.btnClose).performClick()
            assertTrue(screen.isFinishing)
        } finally {
            backend.stop()
        }
    }

    @Test
    fun logScreenProbesTheLocalProxyPorts() {
        fun echo(): TextView = Robolectric.buildActivity(logactivity::class.java).setup().get().findViewById(R.id.txt_echo)
        // Nothing listening: the refused connect's message replaces the text.
        val refused = echo()
        waitFor("the refused probe") { refused.text.isNotEmpty() }
        assertTrue(refused.text.toString(), refused.text.contains("refused", ignoreCase = true))

        val loopback = InetAddress.getByName("127.0.0.1")
        ServerSocket(9999, 50, loopback).use { _ ->
            ServerSocket(8888, 50, loopback).use { _ ->
                val up = echo()
                waitFor("both probes") { up.text.contains("8888") }
                assertEquals("连接成功127.0.0.1 9999\r\n连接成功127.0.0.1 8888\r\n", up.text.toString())
            }
        }
    }
}
