package com.calvator.dawnvpn

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class changepassword : AppCompatActivity() {
    private var toolbar: Toolbar? = null

    var userIdField: TextView? = null
        private set

    var passwordField: TextView? = null
        private set

    private var confirmPasswordField: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar?.setTitle(getString(R.string.app_Form_Title))
        setSupportActionBar(findViewById(R.id.toolbar))
        passwordField = findViewById<TextView>(R.id.etPassword)
        var mirrorPasswordField = findViewById<TextView>(R.id.etPassword_vis)
        // Keep the second password view showing the same text as the password field
        this.passwordField?.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    mirrorPasswordField?.setText(this@changepassword.passwordField?.text)
                }
                override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                    mirrorPasswordField?.setText(this@changepassword.passwordField?.text)
                }
                override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                    mirrorPasswordField?.setText(this@changepassword.passwordField?.text)
                }
            }
        )

        confirmPasswordField = findViewById<TextView>(R.id.etConfirmPassword)
        userIdField = findViewById<TextView>(R.id.etUserID)
        val submitButton = findViewById<Button>(R.id.btnSubmit)
        submitButton?.setOnClickListener { onSubmitClick(it) }
        var actionbar = supportActionBar
        actionbar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            try {
                it.setHomeAsUpIndicator(R.drawable.control_panel_exit)
            } catch (exception: Exception) {}
        }
    }

    private fun onSubmitClick(view: View) {
        if (userIdField?.text.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.tips_need_input_userid), Toast.LENGTH_LONG).show()
            userIdField?.requestFocus()
            return
        }
        if (passwordField?.text.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.tips_need_input_password), Toast.LENGTH_LONG).show()
            passwordField?.requestFocus()
            return
        }
        if (confirmPasswordField?.text.isNullOrEmpty()) {
            Toast.makeText(this, getString(R.string.tips_need_confirm_login_password), Toast.LENGTH_LONG).show()
            confirmPasswordField?.requestFocus()
            return
        }
        var changeRequest = ChangePassword()
        changeRequest.changePassword(userIdField!!.text.toString(), passwordField!!.text.toString(), confirmPasswordField!!.text.toString())
        {
            val data = it.getObject()
            if (data as Boolean) {
                val intent = Intent(this, LogonMemberShip::class.java)
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(this@changepassword, getString(R.string.tips_update_password_successful), Toast.LENGTH_LONG).show()
                    var preferences = getSharedPreferences(null, MODE_PRIVATE)
                    var editor = preferences?.edit()
                    editor?.putString("Login_UserID", userIdField!!.text.toString())
                    editor?.putString("Login_Password", passwordField!!.text.toString())
                    editor?.commit()
                    startActivity(intent)
                    finish()
                }
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(this@changepassword, getString(R.string.tips_update_password_failed), Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
