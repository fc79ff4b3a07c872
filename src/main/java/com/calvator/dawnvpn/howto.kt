/*
 * Help screen that fills its labels from string resources and opens a group link taken from the
 * loaded configuration. The toolbar is registered as the action bar with an up arrow, and the link
 * is read once when the screen is created.
 */
package com.calvator.dawnvpn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class howto : AppCompatActivity() {
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any findViewById, since the views come from this layout.
        setContentView(R.layout.activity_howto)


        toolbar = findViewById(R.id.toolbar)
        toolbar.title = this.getString(R.string.txt_get_help)
        // Registering the toolbar is what makes supportActionBar non-null in the next block.
        setSupportActionBar(findViewById(R.id.toolbar))

        // 启用返回按钮
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // If the custom icon cannot be set, the default up indicator stays.
            try {
                setHomeAsUpIndicator(R.drawable.ic_arrow_back_white)
            } catch (e: Exception) {
            }
        }

        findViewById<TextView>(R.id.howto_txta).text = this.getString(R.string.txt_get_help)
        findViewById<TextView>(R.id.tv_howto_contact_intro).text = this.getString(R.string.txt_get_help_tiptop)
        findViewById<TextView>(R.id.howto_service_txt).text = this.getString(R.string.txt_get_help_service)
        findViewById<TextView>(R.id.tv_howto_service).text = this.getString(R.string.txt_get_help_service_reply)
        findViewById<TextView>(R.id.howto_offical_txt).text = this.getString(R.string.txt_get_help_offical_tiptop)
        findViewById<TextView>(R.id.tv_howto_offical).text = this.getString(R.string.txt_get_help_offical_reply)
        findViewById<TextView>(R.id.tv_howto_group).text = this.getString(R.string.txt_get_help_group)


        var btnTelegram = findViewById<Button>(R.id.btn_service_group)


        // Loaded once in onCreate; the click handler uses this snapshot, so config changes after
        // creation are not seen.
        var configVersion = VPNConfigService().loadConfigVersion(MainActivity.appSign)

        btnTelegram.setOnClickListener{
            // Opens the group link in whichever app handles a VIEW intent for it.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(configVersion?.serviceTeleGroup)))
        }
    }
}
