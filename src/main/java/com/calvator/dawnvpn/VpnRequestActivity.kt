/*
 * Gets the user's consent to run as a VPN, then starts the service through Core. onCreate leaves
 * at once unless the stored service mode is vpn. If the keyguard is locked, it waits for
 * ACTION_USER_PRESENT; otherwise it asks straight away. requestVpnPermission either opens the
 * system consent screen or calls onActivityResult itself. That result handler starts the service
 * or shows the denied toast.
 */
package com.calvator.dawnvpn

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.calvator.dawnvpn.R
import com.calvator.dawnvpn.preference.DataStore
import com.calvator.dawnvpn.utils.broadcastReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

public class VpnRequestActivity : AppCompatActivity() {

    /**
     * Set only when onCreate had to wait for unlock, so onDestroy unregisters only a receiver that
     * was registered.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Not read or written anywhere in this class.
     */
    public var sessionMap: MutableMap<Any, Any> = mutableMapOf()

    /**
     * VpnService.prepare returns null once consent is already granted; that case goes straight to
     * onActivityResult as RESULT_OK.
     */
    private fun requestVpnPermission() {
        var intent: Intent?
        try {
            intent = VpnService.prepare(this)
            if (intent == null) {
                // Request code 1 must match the check in onActivityResult, or this call would go
                // to the superclass instead.
                this.onActivityResult(1, RESULT_OK, null)
            } else {
                this.startActivityForResult(intent, 1)
            }
        } catch (e: Exception) {
            // If prepare throws, the denied toast is shown and the activity finishes on the main
            // dispatcher, so the UI calls run on the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                Toast.makeText(this@VpnRequestActivity, R.string.vpn_permission_denied, Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes are passed on untouched.
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // Any result but RESULT_OK, including cancel, shows the denied message. The activity
        // finishes in both cases.
        if (resultCode == RESULT_OK) {
            try {
                Core.startService()
            } catch (e: Exception) {
                // A failure to start the service is shown as its message, and the activity still
                // finishes below.
                Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(this, R.string.vpn_permission_denied, Toast.LENGTH_LONG).show()
        }
        this.finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (DataStore.serviceMode != "vpn") {
            this.finish()
            return
        }
        // While the screen is locked, wait for the user to unlock before asking for permission
        if (ContextCompat.getSystemService(this, KeyguardManager::class.java)!!.isKeyguardLocked()) {
            // The receiver asks for permission on every ACTION_USER_PRESENT it receives while
            // registered, until onDestroy unregisters it.
            receiver = broadcastReceiver { _: Context, _: Intent -> this.requestVpnPermission() }
            this.registerReceiver(receiver, IntentFilter(Intent.ACTION_USER_PRESENT))
        } else {
            this.requestVpnPermission()
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        val receiver: BroadcastReceiver? = this.receiver
        if (receiver != null) {
            // This pairs with the registerReceiver in onCreate, so the receiver does not outlive
            // the activity.
            this.unregisterReceiver(receiver)
        }
    }

    public companion object
}
