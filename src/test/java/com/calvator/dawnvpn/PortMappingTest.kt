/*
 * Tests the port mapping screen by filling its three fields and pressing the add button. Rows are
 * then read back from the RecyclerView, and saved mappings through ConfigFileManager.getConfig.
 * Each add idles the main looper so posted work finishes before anything is checked. Deletion
 * passes through a confirmation AlertDialog, and a newly opened screen must list what
 * app_config.json holds. Each invalid input must raise its own toast and leave the saved list
 * unchanged.
 */
package com.calvator.dawnvpn

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.calvator.dawnvpn.database.ConfigFileManager
import com.calvator.dawnvpn.database.NetworkConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The "portmapping" screen: mappings added through its form, listed, deleted, kept in app_config.json. */
@RunWith(RobolectricTestRunner::class)
class PortMappingTest {
    // ConfigFileManager picks its folder once per process, and tests share the process: start without the file.
    init { File(ConfigFileManager.configRoot, "app_config.json").delete() }

    /**
     * Each call builds a new, fully set-up screen that reads whatever app_config.json holds at
     * that moment.
     */
    private fun open() = Robolectric.buildActivity(PortMappingActivity::class.java).setup().get()

    private fun PortMappingActivity.add(local: String, ip: String, server: String) {
        findViewById<EditText>(R.id.editTextLocalPort).setText(local)
        findViewById<EditText>(R.id.editTextServerIP).setText(ip)
        findViewById<EditText>(R.id.editTextServerPort).setText(server)
        findViewById<Button>(R.id.buttonAddMapping).performClick()
        // Idling runs the work the click posted, so rows, toasts and the saved file are up to date
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun PortMappingActivity.rows(): List<String> {
        val list = findViewById<RecyclerView>(R.id.recyclerViewPortMappings)
        // Robolectric does not lay out views on its own. Measuring, then laying out in a 1000 by
        // 2000 box, makes the RecyclerView create the rows that childCount counts.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.textPortMapping).text.toString() }
    }

    /**
     * Reads the stored configuration, not the screen, so the checks confirm what actually
     * persists.
     */
    private fun saved() = ConfigFileManager.getConfig(RuntimeEnvironment.getApplication()).networkConfigs

    @Test
    fun addsListsDeletesAndKeepsMappings() {
        val screen = open()
        screen.add("20000", "10.0.0.5", "3389")
        screen.add("20001", "10.0.0.6", "22")
        // Each row reads local port, an arrow (U+2192), then server IP and port.
        assertEquals(listOf("20000 \u2192 10.0.0.5:3389", "20001 \u2192 10.0.0.6:22"), screen.rows())
        // NetworkConfig takes the local port, then the server port, then the IP.
        assertEquals(listOf(NetworkConfig(20000, 3389, "10.0.0.5"), NetworkConfig(20001, 22, "10.0.0.6")), saved())

        val list = screen.findViewById<RecyclerView>(R.id.recyclerViewPortMappings)
        // The first row is the 20000 mapping, so that is the one deleted.
        list.getChildAt(0).findViewById<Button>(R.id.buttonDeleteMapping).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling after confirming lets the deletion reach the file before saved() reads it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(NetworkConfig(20001, 22, "10.0.0.6")), saved())

        // A new screen reads the mappings back from app_config.json.
        assertEquals(listOf("20001 \u2192 10.0.0.6:22"), open().rows())
    }

    @Test
    fun refusesBadMappingsWithTheirToasts() {
        val screen = open()
        screen.add("20000", "10.0.0.5", "3389")
        // Each bad input is paired with its expected toast, and the input triple serves as the
        // assertion message. Every local port except the 20000 case is unused, so each row fails
        // only on the rule it targets.
        for ((input, toast) in listOf(
            Triple("80", "10.0.0.7", "80") to "Invalid port number",          // below 1024
            Triple("1080", "10.0.0.7", "80") to "Invalid port number",        // the app's own proxy port
            Triple("20000", "10.0.0.7", "80") to "Local port is already in use. Please choose another one.",
            Triple("20002", "10.0.0.7", "70000") to "Invalid server port number",
            Triple("20002", "10.0.7", "80") to "Invalid IPv4 address",
            Triple("20002", "", "80") to "Please fill all fields")) {
            screen.add(input.first, input.second, input.third)
            assertEquals(input.toString(), toast, ShadowToast.getTextOfLatestToast())
        }
        // Only the first valid mapping may remain, both in the file and on screen.
        assertEquals(listOf(NetworkConfig(20000, 3389, "10.0.0.5")), saved())
        assertEquals(1, screen.rows().size)
    }
}
