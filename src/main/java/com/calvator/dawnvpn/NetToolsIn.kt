package com.calvator.dawnvpn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Launcher that starts Calue or MainActivity depending on which subclass is running.
 */
open class NetToolsIn : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // localClassName drops the app package prefix, so this matches only while the subclass is
        // named NetCalue in that package.
        val isNetCalue = localClassName=="NetCalue"
        if (isNetCalue) {
            var intent = Intent(this@NetToolsIn, Calue::class.java)

            startActivity(intent)
        }
        else
        {
            var intent = Intent(this@NetToolsIn, MainActivity::class.java)
            startActivity(intent)
        }
        // Finishing here leaves nothing to return to: Back from the target leaves the app
        // instead of landing here and starting the target again.
        finish()
    }

    /**
     * Not reached while onCreate finishes the activity: a finished activity is not resumed.
     */
    public override fun onResume()
    {
        super.onResume()
        // Loads the unnamed preferences file; the result is not used.
        getSharedPreferences("",Context.MODE_PRIVATE)
        val isNetCalue = localClassName== "NetCalue"
        if (isNetCalue) {
            startActivity(Intent(this@NetToolsIn, Calue::class.java))
        }
        else
            startActivity(Intent(this@NetToolsIn, MainActivity::class.java))
    }

    companion object
}
