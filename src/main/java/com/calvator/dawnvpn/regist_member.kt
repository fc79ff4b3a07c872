/*
 * Registers a new member account from an email, password and invite code, then reports the outcome
 * in a dialog or an inline error text. onCreate wires the register button: it checks only that the
 * email contains "@", then passes the form values to regist_new_user.register along with the
 * version name, device id, channel, locale country and app signature. On success the credentials
 * are saved to shared preferences and returned to the caller as the activity result, and the
 * dialog from showMessage finishes the activity when OK is pressed. The activity is its own
 * CoroutineScope on the Default dispatcher, and it launches on the main dispatcher for UI work.
 */
package com.calvator.dawnvpn

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import java.util.Locale
import kotlin.coroutines.CoroutineContext

class regist_member : AppCompatActivity(), CoroutineScope {
    lateinit var toolbar: Toolbar
    /**
     * Guards the success branch so the preferences write, setResult and dialog run at most once
     * per activity instance, even if a success callback arrives twice.
     */
    var isRegistered = false
    /**
     * Holds the dialog currently shown by showMessage so its OK handler can dismiss and clear it.
     */
    var dialog: AlertDialog? = null

    /**
     * The scope's base dispatcher is a background pool, so UI work launched from it must name
     * Dispatchers.Main.immediate explicitly, as the launches below do.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Builds the same dialog either directly or on the main thread; its OK button dismisses it and
     * finishes the activity, so any message shown here ends this screen.
     */
    fun showMessage(Title:String, MsgContent:String)
    {
        if (isOnMainThread()) {

            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle(Title)
            alertDialogBuilder.setMessage(MsgContent)
            alertDialogBuilder.setPositiveButton(
                android.R.string.ok,
                DialogInterface.OnClickListener { di, i ->
                    dialog?.dismiss()
                    dialog = null
                    finish()
                }
            )
            // Skips showing when the activity is finishing or destroyed, since its window may
            // already be gone.
            if (!(isFinishing) && !(isDestroyed)) {
                dialog = alertDialogBuilder.show()
            }
        }
        else
        {
            // Off the main thread, the dialog work is dispatched to the main thread; immediate
            // runs it inline when already there.
            launch(Dispatchers.Main.immediate) {
                val alertDialogBuilder = AlertDialog.Builder(this@regist_member)
                alertDialogBuilder.setTitle(Title)
                alertDialogBuilder.setMessage(MsgContent)
                alertDialogBuilder.setPositiveButton(
                    android.R.string.ok,
                    DialogInterface.OnClickListener { di, i ->
                        dialog?.dismiss()
                        dialog = null
                        finish()
                    }
                )
                if (!(isFinishing) && !(isDestroyed)) {
                    dialog = alertDialogBuilder.show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.registmemberlayout)

        toolbar = findViewById(R.id.toolbar)

        toolbar.title = getString(R.string.memberregist)
        setSupportActionBar(findViewById(R.id.toolbar))
        val txtemailaddress = findViewById<TextView>(R.id.email)
        val pkgManager = packageManager

        val currentPackageInfo = pkgManager.getPackageInfo(packageName,0)

        val btnregist = findViewById<Button>(R.id.email_registbutton)
        val txtpassword = findViewById<TextView>(R.id.password)
        val txtregerror = findViewById<TextView>(R.id.mregerror)
        val passwordEcho = findViewById<TextView>(R.id.resetpassword_txtecho)
        val inviteCode = findViewById<TextView>(R.id.invitecode)

        btnregist?.setOnClickListener {
            txtregerror?.text =""
            val regUserObj = regist_new_user()
            var isError = false
            // The only input check: "a@" passes, while "abc" sets the invalidEmail error and sends
            // no request. The password and invite code are not validated here.
            if (txtemailaddress!!.text.toString().indexOf("@") < 0) {
                txtregerror?.text = getString(R.string.invalidEmail)
                isError = true
            }

            if (!isError) {
                // The callback's thread is not assumed: showMessage checks it, and the error
                // branches launch on the main dispatcher before touching views.
                regUserObj.register ( txtemailaddress!!.text.toString(),
                    txtpassword!!.text.toString(),
                    inviteCode.text.toString(), currentPackageInfo.versionName,
                    App.deviceId, App.appChannel, getCountryCode(), MainActivity.appSign) {
                        response ->
                    if (!(isFinishing) && !(isDestroyed)) {
                        if (response.`object`) {
                            if (!isRegistered) {
                                isRegistered = true
                                // Stores the credentials under Login_UserID and Login_Password;
                                // commit writes synchronously before the result is set.
                                val editor = getSharedPreferences(null as String?, MODE_PRIVATE)?.edit()

                                editor?.putString("Login_UserID", txtemailaddress!!.text.toString())
                                editor?.putString("Login_Password", txtpassword!!.text.toString())
                                editor?.commit()

                                val intent = Intent()
                                intent.putExtra("Login_UserID", txtemailaddress!!.text.toString())
                                intent.putExtra("Login_Password", txtpassword!!.text.toString())
                                // The result is set before the dialog opens, so it is already in
                                // place when OK calls finish and the caller reads the same two
                                // extras.
                                setResult(Activity.RESULT_OK, intent)
                                showMessage(
                                        getString(R.string.regsuccess),
                                        getString(R.string.regsuccdetail)
                                )
                            }
                        } else {
                            // Status -4003 shows a fixed region message with the server's message
                            // appended; any other failure shows the generic notregister text.
                            if (response.status == -4003) {
                                launch(Dispatchers.Main.immediate) {
                                    txtregerror?.text = "很遗憾，我们不支持当前地区用户使用!${response.message}"
                                }.start()
                            }
                            else {
                                launch(Dispatchers.Main.immediate) {
                                    txtregerror?.text = getString(R.string.notregister)
                                }.start()
                            }
                        }

                    }
                }
            }
        }

        if (txtpassword != null) {
            // Keeps the echo view showing the password text as it is typed.
            txtpassword.addTextChangedListener(TextMirrorWatcher(passwordEcho,txtpassword))
        }

        val openLogonLink = findViewById<TextView>(R.id.open_logon)
        openLogonLink?.setOnClickListener {
            val intent = Intent(this, LogonMemberShip::class.java)
            startActivity(intent)
        }

        val hint = SpannableString(getString(R.string.invitecodehint))
        // With dip set to true, the whole hint is drawn at 12dp, independent of the field's text
        // size.
        hint.setSpan(AbsoluteSizeSpan(12, true), 0, hint.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        inviteCode.hint = hint

        // Pre-fills the invite code from App.accountToken; the user can still edit it before
        // registering.
        inviteCode.text = App.accountToken
        val actionbar: ActionBar? = supportActionBar
        if (actionbar != null) {
            actionbar!!.setDisplayHomeAsUpEnabled(true)
            try
            {
                // If setting the indicator throws, the exception is swallowed and the default up
                // indicator stays.
                actionbar!!.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_material)
            }catch(ex:Exception)
            {}
        }
    }

    fun getCountryCode():String
    {
        // Returns the default locale's country code, for example "US", or an empty string when the
        // locale has no country.
        return Locale.getDefault().country
    }

    // Copies the source view's text into the target view on every edit.
    class TextMirrorWatcher(private val target: TextView?, private val source: TextView?) : TextWatcher {
        /**
         * Every callback copies the whole source text, so the call after each edit leaves the
         * target equal to the final text.
         */
        override fun afterTextChanged(s: Editable) {
            target?.text = source?.text
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            target?.text = source?.text
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            target?.text = source?.text
        }
    }

    /**
     * Compares the main looper's thread with the current thread by identity.
     */
    fun isOnMainThread(): Boolean = Looper.getMainLooper().getThread() === Thread.currentThread()

}
