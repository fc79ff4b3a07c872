/*
 * Shows the app's version and opens three web pages in an external viewer. The configuration host
 * comes from VPNConfigService at tap time, while the legal and privacy addresses are fixed.
 * onCreate wires each clickable view to its handler. Each handler adds an http scheme when none is
 * present and then starts an ACTION_VIEW intent.
 */
package com.calvator.dawnvpn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class PrivatepolicyActivity : androidx.appcompat.app.AppCompatActivity() {

    /**
     * Reads configHost on every tap, so it shows the current value. The !! throws if that value is
     * null, so it must be set before the view is tapped.
     */
    fun openConfigHost(view: View?) {
        var host: String = VPNConfigService.configHost!!
        if (host.indexOf("http", 0, false) < 0) {
            host = "http://$host"
        }
        try {
            // startActivity throws ActivityNotFoundException when no app can handle the link.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(host)))
        } catch (ex: Exception) {
            // ignore when page can't be visited.
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacypolicy)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_back)
        }
        val textViewAppVer: TextView = findViewById<TextView>(R.id.textViewAppVer)
        // Reads the package info of this app itself. Its versionName is appended directly after
        // the app_version label, with no separator added.
        val pi = Core.app.packageManager.getPackageInfo(applicationInfo.packageName, 0)
        textViewAppVer.setText("${getString(R.string.app_version)}${pi?.versionName}")
        val btnConHost : TextView = findViewById<TextView>(R.id.textViewConhost)
        // The method reference fits View.OnClickListener because openConfigHost takes a single
        // View.
        btnConHost.setOnClickListener(this::openConfigHost)
        // Both buttons are nullable, so a layout without them gets no listener instead of failing.
        val btnLegal:Button? = findViewById(R.id.buttonLegal)
        btnLegal?.setOnClickListener(this::openLegalPage)
        val btnPrivacy:Button? = findViewById(R.id.buttonPrivy)
        btnPrivacy?.setOnClickListener(this::openPrivacyPage)
    }

    private fun openLegalPage(view:View){
        var url:String = "https://www.vendor.example/legal.aspx"
        // The address already starts with https, so the prefix branch is never taken here.
        if(url.indexOf("http", 0, false) < 0)
            url = "http://" + url
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (ex: Exception) {
            // ignore when page can't be visited.
        }

    }

    private fun openPrivacyPage(view:View){
        var url:String = "https://www.vendor.example/private.aspx"
        if(url.indexOf("http", 0, false) < 0)
            url = "http://" + url
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (ex: Exception) {
            // ignore when page can't be visited.
        }

    }
}
