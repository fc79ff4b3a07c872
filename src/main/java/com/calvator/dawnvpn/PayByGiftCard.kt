/*
 * Lets the user redeem a gift card. onCreate wires a pay button that reads the serial and password
 * fields, shows the progress bar, and passes both values with the logged-in user id to
 * PayBuGiftCard.Pay. The callback given to Pay moves to the main thread, writes either the
 * returned message or a success text into the error view, and hides the progress bar again. A
 * second link opens an external pay page built from the loaded ConfigVersion address, and is made
 * invisible when that address is empty.
 */
package com.calvator.dawnvpn

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PayByGiftCard : AppCompatActivity() {
    private var toolbar: Toolbar? = null
    /**
     * Assigned only at the end of onCreate and null before that, so the ?. calls on it do nothing
     * until it is set.
     */
    private var progressBar: ProgressBar? = null

    private fun onPayClicked(
        passwordNumber: TextView?,
        serialNumber: TextView?,
        payCallback: (result: ObjectAjax<*>) -> Unit,
        view: View?
    ) {
        if (passwordNumber == null || serialNumber == null) return
        // A blank field makes the method return without showing the progress bar or calling Pay,
        // and without any message to the user.
        if (passwordNumber.text.isNullOrEmpty() || serialNumber.text.isNullOrEmpty()) return
        progressBar?.visibility = View.VISIBLE

        val payBuGiftCard = PayBuGiftCard()
        // This requires a user id; the non-null assertion throws if loginUserId is null.
        payBuGiftCard.Pay(
            MainActivity.loginUserId!!,
            serialNumber.text.toString(),
            passwordNumber.text.toString(),
            payCallback
        )
    }

    private fun openPayCardAddress(config: ConfigVersion?) {
        // A null config or an empty address returns without launching anything, the same case in
        // which onCreate hides the link.
        if (config?.payCardByAddress.isNullOrEmpty()) return
        // The user id is appended as a UserID query parameter, so an address X becomes X?UserID=42
        // for user 42.
        val urlIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("${config?.payCardByAddress}?UserID=${MainActivity.loginUserId}")
        )

        startActivity(urlIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_by_gift_card)
        toolbar = findViewById(R.id.toolbar)
        toolbar?.title = getString(R.string.menu_pay_by_gift_card)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            // Any exception from setting the indicator is swallowed, and onCreate carries on with
            // the up button still enabled.
            try {
                actionBar.setHomeAsUpIndicator(R.drawable.baseline_arrow_back_24)
            } catch (ex: Exception) {

            }
        }
        val payByGiftCard: Button? = findViewById(R.id.btnPayByGiftCard)
        val serialNumber: TextView? = findViewById(R.id.etSerialNumber)
        val passwordNumber: TextView? = findViewById(R.id.etPasswordNumber)
        val tvError: TextView? = findViewById(R.id.tvError)

        // The launch on Dispatchers.Main.immediate runs the view updates on the main thread
        // whatever thread Pay calls back on. Status 0 shows "Success", and any other status shows
        // result.message.
        val payCallback: (result: ObjectAjax<*>) -> Unit = { result ->
            GlobalScope.launch(Dispatchers.Main.immediate) {
                if (result.status != 0) {
                    tvError?.text = result.message
                } else {
                    tvError?.text = "Success"
                }
                progressBar?.visibility = View.GONE
            }

        }

        payByGiftCard?.setOnClickListener { view ->
            onPayClicked(
                passwordNumber,
                serialNumber,
                payCallback,
                view
            )
        }

        val tvImNoVendor: TextView? = findViewById(R.id.tvImNoVendor)
        val vpnConfigService = VPNConfigService()
        val config = vpnConfigService.loadConfigVersion(MainActivity.appSign)

        if (config?.payCardByAddress.isNullOrEmpty()) {
            tvImNoVendor?.visibility = View.INVISIBLE
        }
        tvImNoVendor?.setOnClickListener {
            openPayCardAddress(config)
        }
        // Looked up last, but clicks are only handled after onCreate returns, so onPayClicked and
        // the callback see it already set.
        progressBar = findViewById(R.id.progressBar)
    }
}
