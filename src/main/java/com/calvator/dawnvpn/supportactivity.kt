/*
 * Reads the support config once when the screen is created and shows each contact as a clickable
 * line. The mail line opens a chooser of mail apps, and every other line goes through bindLink,
 * which opens its URL with a view intent.
 */
package com.calvator.dawnvpn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Shows the support contacts of the current config. The mail address opens a mail app; the other
 * contacts open their links, as on the logon screen.
 */
class supportactivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.support_menu)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The click listeners below capture this config, so a config change only shows up once the
        // activity is created again.
        val config = VPNConfigService().loadConfigVersion("")
        val mailaddress = findViewById<TextView>(R.id.mailaddress)
        mailaddress.text = "Email:" + config?.serviceEmail
        mailaddress.setOnClickListener {
            // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to mail apps, and
            // EXTRA_EMAIL carries the recipient as an array, as that extra requires.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(config?.serviceEmail))
            intent.putExtra(Intent.EXTRA_SUBJECT, "support")
            try {
                // If no app can take the intent, the exception's message is shown as a long toast
                // instead of the screen failing.
                startActivity(Intent.createChooser(intent, "Choose Email Client..."))
            } catch (ex: Exception) {
                Toast.makeText(this, ex.message, Toast.LENGTH_LONG).show()
            }
        }
        bindLink(R.id.teletab, getString(R.string.tgroup), config?.serviceTeleGroup)
        bindLink(R.id.tbChannelBar, getString(R.string.tchanel), config?.serviceTeleChannel)
        bindLink(R.id.twitter, getString(R.string.twitter), config?.serviceTwitter)
        bindLink(R.id.youtbChannelBar, "Youtube:", config?.serviceYoutubeChannel)
    }

    /**
     * The line shows the label joined directly to the URL. A click opens the URL, and any
     * exception from parsing it or from startActivity is dropped, so the click then does nothing.
     */
    private fun bindLink(id: Int, label: String, url: String?) {
        val view = findViewById<TextView>(id)
        view.text = label + url
        view.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (ex: Exception) {
            }
        }
    }

    /**
     * The Up arrow closes this screen and returns to whatever screen is beneath it on the back
     * stack.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
