package com.calvator.dawnvpn

import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Test
    fun launcherOpensMainScreenWithConnectButton() {
        val controller = StartApp.launch()
        val main = controller.get()
        val desktop = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(desktop is DesktopFragment)
        assertNotNull(main.findViewById<ImageView>(R.id.connectImgBut))
        assertEquals(main.getString(R.string.status_not_connected), main.findViewById<android.widget.TextView>(R.id.statusTxt).text.toString())
        controller.destroy()
    }
}
