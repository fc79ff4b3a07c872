/*
 * Settings screen for a disguise mode that swaps which of two components, NetCalue or NetDirect,
 * is enabled. It loads "HiddenMeModel" from the null-named preferences to set the switch and
 * whether the password field is editable. Turning the switch off at once clears the stored
 * password and mode and re-enables NetDirect. Saving with the switch on requires a non-empty
 * password, stores it with mode "Cale", enables NetCalue, disables NetDirect and closes the
 * screen.
 */
package com.calvator.dawnvpn

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class HiddenMe : AppCompatActivity() {

    lateinit var toolbar: Toolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hidden_me)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitle("Camouflaging APP")
        setSupportActionBar(findViewById(R.id.toolbar))
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            try {
                ab.setHomeAsUpIndicator(R.drawable.ic_nc_svgrepo_com)
            } catch (e: Exception) {
            }
        }
        // The password field starts disabled and is enabled only when the stored mode is "Cale";
        // any stored value other than "" or "Cale" leaves the switch as the layout defines it.
        val calesw = findViewById<Switch>(R.id.calesw)
        val password = findViewById<EditText>(R.id.autolock_password)
        if (password != null) {
            password.isEnabled = false
        }
        val prefs =getSharedPreferences(null as String?, Context.MODE_PRIVATE)
        var hiddenModel = ""
        if(prefs!= null) {
            var savedString= prefs.getString("HiddenMeModel", "")
            if(savedString!= null){
                hiddenModel = savedString
            }
        }
        if(hiddenModel == ""){
            if(calesw != null) {
                calesw.isChecked = false
            }
        }
        if(hiddenModel == "Cale"){
            if(calesw!= null) {
                calesw.isChecked= true
            }
            if(password!= null) {
                password.isEnabled = true
            }
        }
        val packageman = this.packageManager
        // A local function that captures the views and prefs above; it runs as a click listener,
        // so it reads isChecked after the switch has already flipped.
        fun onSwitchChanged(view: View) {
            val switchStatus= calesw.isChecked
            if (switchStatus) {
                password.isEnabled = true
            } else{
                password.isEnabled = false
                // Switching off undoes the disguise immediately, without waiting for Save. commit
                // writes synchronously before the component states change, and DONT_KILL_APP keeps
                // the running process alive.
                val editor = prefs?.edit()
                editor?.putString("calPassword", "")
                editor?.putString("HiddenMeModel", "")
                editor?.commit()
                packageman!!.setComponentEnabledSetting(ComponentName(this, "com.calvator.dawnvpn.NetCalue"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                packageman!!.setComponentEnabledSetting(ComponentName(this, "com.calvator.dawnvpn.NetDirect"),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            }
        }
        if (calesw != null) {
            calesw.setOnClickListener(::onSwitchChanged)
        }
        // With the switch off it only closes the screen, since the clearing already happened on
        // toggle. With the switch on and an empty password, it shows a toast and returns, leaving
        // the screen open.
        fun onSaveClick(view: View) {
            Log.i("DawnVPN", "设置计算器")
            if(calesw!!.isChecked) {
                if(password!!.text.toString().isNullOrEmpty()) {
                    Toast.makeText(this, "请填写密码", Toast.LENGTH_LONG).show()
                    return
                }
                val editor = prefs?.edit()
                editor?.putString("calPassword", password.text.toString())
                editor?.putString("HiddenMeModel", "Cale")
                editor?.commit()
                packageman!!.setComponentEnabledSetting(ComponentName(this, "com.calvator.dawnvpn.NetCalue"),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                packageman!!.setComponentEnabledSetting(ComponentName(this, "com.calvator.dawnvpn.NetDirect"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            }
            finish()
        }
        val save = findViewById<Button>(R.id.save)
        if (save != null) {
            save.setOnClickListener(::onSaveClick)
        }
    }
}
