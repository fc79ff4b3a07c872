/*
 * Manages a list of local-to-server port mappings stored in the ConfigFileManager config. onCreate
 * loads the saved NetworkConfig list into networkConfigs and passes that list to
 * PortMappingAdapter. Adding validates the three input fields, appends a NetworkConfig, writes the
 * whole list back into the config and refreshes the adapter. Deleting comes through the adapter's
 * callback: it removes the item by position, saves the list and notifies the adapter of the
 * removal.
 */
package com.calvator.dawnvpn

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvator.dawnvpn.database.ConfigFileManager
import com.calvator.dawnvpn.database.NetworkConfig
import adapters.PortMappingAdapter
import java.io.IOException

class PortMappingActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    /**
     * Replaced in onCreate by a mutable copy of the stored list, and every later add or remove
     * edits this instance before it is saved.
     */
    private var networkConfigs = mutableListOf<NetworkConfig>()
    private lateinit var portMappingAdapter: PortMappingAdapter
    private lateinit var editTextLocalPort: EditText
    private lateinit var editTextServerIP: EditText
    private lateinit var editTextServerPort: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_port_mapping)
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.menu_port_mapping)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24)
        }
        editTextLocalPort = findViewById(R.id.editTextLocalPort)
        editTextServerIP = findViewById(R.id.editTextServerIP)
        editTextServerPort = findViewById(R.id.editTextServerPort)
        // toMutableList copies the loaded list, so adds and removes change this copy until they
        // are written back to the config.
        networkConfigs = loadPortMappings(this).toMutableList()
        recyclerView = findViewById(R.id.recyclerViewPortMappings)
        // deletePortMappingConfirmed is passed as the callback that receives the adapter position
        // to delete.
        portMappingAdapter = PortMappingAdapter(
            networkConfigs,
            this,
            ::deletePortMappingConfirmed
        )
        recyclerView.adapter = portMappingAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        val btnAdd: Button = findViewById(R.id.buttonAddMapping)
        btnAdd.setOnClickListener { addPortMapping() }
    }

    private fun addPortMapping() {
        val localPortText = editTextLocalPort.text.toString()
        val serverIPText = editTextServerIP.text.toString()
        val serverPortText = editTextServerPort.text.toString()

        // The checks run in this order: all fields filled, both ports numeric, local port allowed
        // and in range, local port unused, server port in 0..65535, then the IPv4 address. The
        // first failure shows its toast, and nothing is saved.
        if (localPortText.isNotEmpty() && serverIPText.isNotEmpty() && serverPortText.isNotEmpty()) {
            val localPort = localPortText.toIntOrNull()
            val serverPort = serverPortText.toIntOrNull()

            // The local port must lie in 1024..49151 and must not be one of the four listed
            // values, so 1080 or 80 is rejected and 5000 passes. A non-numeric port makes
            // toIntOrNull return null and leads to the same "Invalid port number" toast.
            if (localPort != null && serverPort != null && localPort !in listOf(
                    8123,
                    1080,
                    8888,
                    9999
                ) && localPort in 1024..49151
            ) {

                // Check if local port is already in use
                if (networkConfigs.any { it.localPort == localPort }) {
                    // A duplicate local port is refused, so no two mappings added here share a
                    // localPort.
                    Toast.makeText(
                        this,
                        "Local port is already in use. Please choose another one.",
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                if (!isValidPort(serverPort)) {
                    Toast.makeText(this, "Invalid server port number", Toast.LENGTH_SHORT).show()
                    return
                }

                if (!isValidIpv4(serverIPText)) {
                    Toast.makeText(this, "Invalid IPv4 address", Toast.LENGTH_SHORT).show()
                    return
                }

                // The constructor arguments are localPort, then serverPort, then the IP string.
                val newPortMapping = NetworkConfig(localPort, serverPort, serverIPText)
                networkConfigs.add(newPortMapping)

                // The config is read again before saving so its other fields are kept, and only
                // networkConfigs is replaced with the full current list.
                val configFile = ConfigFileManager.getConfig(this)
                configFile.networkConfigs = networkConfigs
                ConfigFileManager.saveConfig(this, configFile)
                // The list passed here is the same instance the adapter was built with.
                portMappingAdapter.updateItems(networkConfigs) // Notify adapter of the new item

                // Clear input fields
                editTextLocalPort.text.clear()
                editTextServerIP.text.clear()
                editTextServerPort.text.clear()
            } else {
                Toast.makeText(this, "Invalid port number", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show()
        }
    }

    private fun deletePortMappingConfirmed(position: Int) {
        // The position comes from the adapter, and removeAt throws IndexOutOfBoundsException if it
        // is outside the list.
        networkConfigs.removeAt(position)
        savePortMappings(this, networkConfigs)
        portMappingAdapter.notifyItemRemoved(position)
    }

    private fun isValidPort(port: Int?): Boolean {
        return port != null && port in 0..65535
    }

    private fun isValidIpv4(ip: String?): Boolean {
        if (ip == null) {
            return false
        }
        val parts = ip.split(".")
        if (parts.size != 4) {
            return false
        }
        for (part in parts) {
            val value = part.toIntOrNull() ?: return false
            if (value !in 0..255) {
                return false
            }
        }
        return true
    }

    /**
     * A ClassNotFoundException or IOException from reading the config is printed, and an empty
     * list is returned, so the screen opens with no mappings.
     */
    private fun loadPortMappings(context: Context): List<NetworkConfig> {
        try {
            val configFile = ConfigFileManager.getConfig(this)
            return configFile.networkConfigs
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return listOf()
    }

    /**
     * Only IOException is caught here, and the list passed in replaces the stored networkConfigs
     * as a whole.
     */
    private fun savePortMappings(context: Context, portMappings: List<NetworkConfig>) {
        try {
            val configFile = ConfigFileManager.getConfig(this)
            configFile.networkConfigs = portMappings
            ConfigFileManager.saveConfig(this, configFile)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
