package com.calvator.dawnvpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.calvator.dawnvpn.stubserver.Backend
import com.calvator.dawnvpn.stubserver.VpnServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command (scripts/start.sh): starts the stand-in servers of stubs/ before the app
 * is created, then runs the app in Robolectric as Android does - App from the manifest, the launcher activity NetDirect, which
 * opens MainActivity - prints the texts the screen shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val main = launch().get()
        awaitStartWork()
        println("Config stored from the stand-in, service mail: ${VPNConfigService.configVersion?.serviceEmail}")
        println("Web probe results received by the stand-in: ${backend.store().reports("serverping").last().body()}")
        val decor = main.window.decorView
        println("DawnVPN main screen:")
        texts(decor).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/screenshot.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    companion object {
        lateinit var backend: Backend
        private lateinit var vpn: VpnServer

        /** The stand-in servers, up before Robolectric creates App, whose onCreate downloads the config and probes the web. */
        @BeforeClass @JvmStatic fun startServers() {
            backend = Backend().apply { start() }
            vpn = VpnServer(backend.store()).apply { start() }
        }

        @AfterClass @JvmStatic fun stopServers() {
            vpn.stop()
            backend.stop()
        }

        /** The start's config download stored and its web probe results posted to the stand-in. */
        fun awaitStartWork() = LoginTest.waitFor("config stored and probe results posted") {
            RuntimeEnvironment.getApplication().getSharedPreferences("", 0).getString("VPNConfig", "")!!.isNotEmpty() &&
                backend.store().reports("serverping").isNotEmpty()
        }

        /**
         * The launcher entry as a user taps it: NetDirect, then the MainActivity it starts. A test ends
         * by destroying that activity (controller.destroy()), as Android would.
         */
        fun launch(): ActivityController<MainActivity> {
            // Robolectric creates no manifest ContentProvider: run androidx.startup's as Android would.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calvator.dawnvpn.androidx-startup")
            installSignature()
            Robolectric.buildActivity(NetDirect::class.java).setup()
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            val main = Robolectric.buildActivity(MainActivity::class.java, started).setup()
            shadowOf(Looper.getMainLooper()).idle()
            return main
        }

        /** An installed APK is signed; Robolectric's package has no certificate until one is given. */
        fun installSignature() {
            val app = RuntimeEnvironment.getApplication()
            val signature = Signature("DawnVPN test signing certificate".toByteArray())
            val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            info.signatures = arrayOf(signature)
            info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }
        }

        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
