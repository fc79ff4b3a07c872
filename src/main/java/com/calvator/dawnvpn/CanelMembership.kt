/*
 * Screen for removing a membership: it titles the toolbar with remove_member and installs it as
 * the action bar with an up button.
 */
package com.calvator.dawnvpn

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class CanelMembership : AppCompatActivity() {
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_canel_membership)

        toolbar = findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.remove_member)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            // If the custom back icon cannot be set, the exception is swallowed and the default
            // indicator stays.
            try {
                it.setHomeAsUpIndicator(R.mipmap.ic_back)
            } catch (e:Exception){

            }

        }


    }
}
