/*
 * Lets a user request a verification code by email. Tapping the send button checks the entered
 * address and passes it, with the device's country code, to Send_Mail_CheckCode. A true result
 * moves on to changepassword; otherwise a notice is shown on the form. A separate link opens
 * regist_member instead. Both navigations finish this activity, so Back does not return here.
 */
package com.calvator.dawnvpn

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class findPassword : AppCompatActivity(){
    lateinit var toolbar: androidx.appcompat.widget.Toolbar
    var entries = mutableMapOf<Any?, Any?>()
    var email:String = ""
    /**
     * Opens registration and finishes, replacing this screen in the back stack.
     */
    private fun onRegisterClicked(view: View) {
        //移到註冊 Activity
        val intent= Intent(this, regist_member::class.java)
        startActivity(intent)
        finish()
    }
    private fun onSendCodeClicked(view: View) {
        val etMail = findViewById<TextView>(R.id.etEmail)
        val etReturnValue = findViewById<TextView>(R.id.etReturnValue)
        // An empty field fails first; the toast and refocus let the user correct it.
        if ((etMail?.text == null) || (etMail?.text?.length == 0)) {
            Toast.makeText(this, getString(R.string.msg_email_failed), Toast.LENGTH_LONG).show()
            etMail?.requestFocus()
            return
        }
        // Only an '@' is required: "user.example.com" gives -1 and is rejected, while "a@b"
        // passes. The !! cannot fail here because the text was checked above.
        if (etMail?.text?.indexOf("@")!! < 0) {
            Toast.makeText(this, getString(R.string.msg_email_failed), Toast.LENGTH_LONG).show()
            etMail?.requestFocus()
            return
        }
        //發送認證碼
        val api_Send_Mail_CheckCode = Send_Mail_CheckCode()
        // The country is the default locale's region code, such as "TW", and may be empty. The
        // callback casts result.`object` to Boolean, so any other type throws.
        api_Send_Mail_CheckCode.SendMail(etMail?.text.toString(),Locale.getDefault().country) { result ->
            if (result.`object` as Boolean) {
                //輸入新密碼
                val intent= Intent(this, changepassword::class.java)
                startActivity(intent)
                finish()
            } else {
                // runOnUiThread lets the callback update the view whatever thread delivers it.
                runOnUiThread { etReturnValue?.setText(getString(R.string.email_has_been_send)) }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_password_main)
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.find_password)
        setSupportActionBar(findViewById(R.id.toolbar))
        val btnSendmail= findViewById<Button>(R.id.btnSendCode)
        val etRegister= findViewById<TextView>(R.id.etRegister)
        etRegister?.setOnClickListener { v -> onRegisterClicked(v) }
        btnSendmail?.setOnClickListener { v -> onSendCodeClicked(v) }

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // Any exception from setting the indicator is swallowed, so screen set-up still
            // completes.
            try {
                setHomeAsUpIndicator(R.drawable.hamburger)
            } catch (_: Exception) {}
        }
    }
}
