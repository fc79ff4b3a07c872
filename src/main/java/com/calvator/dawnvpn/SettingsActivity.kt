package com.calvator.dawnvpn

import android.content.Intent
import android.os.Bundle
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.calvator.dawnvpn.database.ConfigFileManager
import com.calvator.dawnvpn.preference.DataStore

/**
 * Edits the settings other code reads and nothing else writes, each where its reader looks: start on
 * boot, direct boot and the service mode in DataStore (BootReceiver, VpnService, VpnRequestActivity,
 * MainActivity), AutoConnectonBoot, IPV6Server and MultiPathSupport in the unnamed preferences (App,
 * ServerSelect, MainActivity), shareVPN in app_config.json (VpnService); and opens the per-app list
 * (applist).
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

        bindSwitch(R.id.startOnBoot, DataStore.startOnBoot) { DataStore.startOnBoot = it }
        bindSwitch(R.id.directBootAware, DataStore.directBootAware) { DataStore.directBootAware = it }

        // The radio buttons stand in the order of serviceModes; an unknown mode shows as "vpn".
        val modeButtons = intArrayOf(R.id.modeVpn, R.id.modeProxy, R.id.modeTransproxy)
        val serviceMode = findViewById<RadioGroup>(R.id.serviceMode)
        serviceMode.check(modeButtons[maxOf(0, serviceModes.indexOf(DataStore.serviceMode))])
        serviceMode.setOnCheckedChangeListener { _, checkedId ->
            DataStore.serviceMode = serviceModes[modeButtons.indexOf(checkedId)]
        }

        val prefs = getSharedPreferences(null as String?, MODE_PRIVATE)
        for ((id, key) in listOf(R.id.autoConnect to "AutoConnectonBoot", R.id.ipv6Server to "IPV6Server", R.id.multiPath to "MultiPathSupport")) {
            bindSwitch(id, prefs.getBoolean(key, false)) { prefs.edit().putBoolean(key, it).apply() }
        }
        bindSwitch(R.id.shareVpn, ConfigFileManager.getConfig(this).shareVPN) {
            ConfigFileManager.saveConfig(this, ConfigFileManager.getConfig(this).apply { shareVPN = it })
        }

        findViewById<TextView>(R.id.appList).setOnClickListener { startActivity(Intent(this, applist::class.java)) }
    }

    private fun bindSwitch(id: Int, value: Boolean, store: (Boolean) -> Unit) {
        val switch = findViewById<SwitchCompat>(id)
        switch.isChecked = value
        switch.setOnCheckedChangeListener { _, checked -> store(checked) }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
