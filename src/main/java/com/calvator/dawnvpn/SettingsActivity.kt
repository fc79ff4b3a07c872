package com.calvator.dawnvpn

import android.content.Intent
import android.os.Bundle
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.calvator.dawnvpn.database.AppConfig
import com.calvator.dawnvpn.database.ConfigFileManager
import com.calvator.dawnvpn.preference.DataStore

/**
 * Edits the settings other code reads: start on boot and the service mode (DataStore), the
 * AutoConnectonBoot, IPV6Server and MultiPathSupport switches (read from the unnamed preferences
 * by App, ServerSelect and MainActivity, and kept alike in app_config.json), and opens the
 * per-app list (applist).
 */
class SettingsActivity : AppCompatActivity() {
    private val serviceModes = arrayOf("vpn", "proxy", "transproxy")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.title_activity_settings)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val startOnBoot = findViewById<SwitchCompat>(R.id.startOnBoot)
        startOnBoot.isChecked = DataStore.startOnBoot
        startOnBoot.setOnCheckedChangeListener { _, checked -> DataStore.startOnBoot = checked }

        // The radio buttons stand in the order of serviceModes; an unknown mode shows as "vpn".
        val modeButtons = intArrayOf(R.id.modeVpn, R.id.modeProxy, R.id.modeTransproxy)
        val serviceMode = findViewById<RadioGroup>(R.id.serviceMode)
        serviceMode.check(modeButtons[maxOf(0, serviceModes.indexOf(DataStore.serviceMode))])
        serviceMode.setOnCheckedChangeListener { _, checkedId ->
            DataStore.serviceMode = serviceModes[modeButtons.indexOf(checkedId)]
        }

        bindSwitch(R.id.autoConnect, "AutoConnectonBoot") { config, checked -> config.AutoConnectonBoot = checked }
        bindSwitch(R.id.ipv6Server, "IPV6Server") { config, checked -> config.IPV6Server = checked }
        bindSwitch(R.id.multiPath, "MultiPathSupport") { config, checked -> config.MultiPathSupport = checked }

        findViewById<TextView>(R.id.appList).setOnClickListener { startActivity(Intent(this, applist::class.java)) }
    }

    /**
     * Shows the preference key the app reads; a change is saved there and in the AppConfig field of
     * the same name.
     */
    private fun bindSwitch(id: Int, key: String, store: (AppConfig, Boolean) -> Unit) {
        val prefs = getSharedPreferences(null as String?, MODE_PRIVATE)
        val switch = findViewById<SwitchCompat>(id)
        switch.isChecked = prefs.getBoolean(key, false)
        switch.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean(key, checked).apply()
            val config = ConfigFileManager.getConfig(this)
            store(config, checked)
            ConfigFileManager.saveConfig(this, config)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
