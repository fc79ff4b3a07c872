/*
 * Shows the device activation screen. It sets a toolbar titled Active Your Device as the action
 * bar with an up indicator, and closes the screen when the back button is pressed. It also opens
 * regist_member and findPassword from the sign-up and forget-password text views.
 */
package com.calvator.dawnvpn

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class ActiveUser : AppCompatActivity() {
    lateinit var toolbar:Toolbar;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_active_user)
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar;
        toolbar.setTitle("Active Your Device")
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar));
        toolbar= findViewById(R.id.toolbar);
        toolbar.setTitle("Active Your Device");
        setSupportActionBar(findViewById(R.id.toolbar));
        var btnBack = findViewById<Button>(R.id.btnBack);
        // Each view is null-checked, so a layout that lacks one simply skips that listener.
        if (btnBack != null) {
            btnBack.setOnClickListener {
                this.finish();
            }
        }

        var textViewSignUp = findViewById<TextView>(R.id.textVSignUp);
        if (textViewSignUp != null) {
            textViewSignUp.setOnClickListener {
                // Both screens are started with request code 0, so their results cannot be told
                // apart by that code.
                val intent = Intent(this, regist_member::class.java);
                this.startActivityForResult(intent, 0);
            }
        }
        var textViewForgetPassword = findViewById<TextView>(R.id.textVForgetPassword);
        if (textViewForgetPassword != null) {
            textViewForgetPassword.setOnClickListener {
                val intent = Intent(this, findPassword::class.java);
                this.startActivityForResult(intent, 0);
            }
        }
        var actionBar=supportActionBar;
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            // Any exception from setting the custom up icon is caught and ignored, so the screen
            // still opens.
            try {
                actionBar.setHomeAsUpIndicator(R.mipmap.ic_actionbar_back);
            } catch (ex: Exception) {
            }
        }
    }
}
