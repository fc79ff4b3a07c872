/*
 * Membership purchase screen. onCreate fills the plan prices and button labels from
 * VPNUserLogin.loginUserInfo, or opens LogonMemberShip when that is null, and then wires the
 * monthly, half-year and yearly buttons. Each buy button reads its plan's four payment URLs from
 * MainActivity.loginUserInfo and passes them to showPayDialog, which adds one dialog button per
 * non-empty URL. Alipay, bank and USDT links open in any app that handles ACTION_VIEW, while
 * WeChat goes to weiChatPayQRQ inside the app. The gift card and Telegram buttons open their own
 * screens or links.
 */
package com.calvator.dawnvpn

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.net.URLEncoder
import proxy.DebugLog

/**
 * Keeps only the toolbar and infoText views found in onCreate; login data is read from the static
 * holders each time it is needed.
 */
class MemberShipExternal : AppCompatActivity() {
    lateinit var toolbar: Toolbar
    var infoText: TextView? = null

    /**
     * Does nothing when MainActivity.loginUserInfo is null, so a tap before that holder is set has
     * no effect; the half-year and yearly handlers below follow the same pattern with their own
     * URL fields.
     */
    private fun payMonthly(v: View?) {
        val info = MainActivity.loginUserInfo
        info?.let {
            showPayDialog(info.monthBankUrl, info.monthAliPayUrl, info.monthWeiChatUrl, info.monthUSDTUrl)
        }
    }

    private fun payHalfYear(v: View?) {
        val info = MainActivity.loginUserInfo
        info?.let {
            showPayDialog(info.halfYearBankUrl, info.halfYearAliPayUrl, info.halfYearWeiChatUrl, info.halfYearUSDTUrl)
        }
    }

    private fun payYearly(v: View?) {
        val info = MainActivity.loginUserInfo
        info?.let {
            showPayDialog(info.yearBankUrl, info.yearAliPayUrl, info.yearWeiChatUrl, info.yearUSDTUrl)
        }
    }

    private fun openPayLink(url: String, di: DialogInterface, i: Int) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)

    }

    private fun openAlipayUrl(payUrl: String, di: DialogInterface, i: Int){
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse( payUrl))
        startActivity(intent)
    }

    /**
     * Unlike the other payment routes, WeChat stays inside the app: the full URL, already tagged
     * with type and userid, goes to weiChatPayQRQ under the "PayURL" extra with request code 0.
     */
    private fun openWeChatPayQr(payUrl: String, di: DialogInterface, i: Int){
        val intent = Intent(this@MemberShipExternal, weiChatPayQRQ::class.java)
        intent.putExtra("PayURL", payUrl)

        startActivityForResult(intent, 0)
    }

    private fun openBankPayUrl(url: String, di: DialogInterface, i: Int){
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun openWebsite(v: View) {
        // Opens a fixed vendor website in the browser.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"))
        startActivity(intent)
    }

    private fun openGiftCardPay(v: View){
        val intent = Intent(this@MemberShipExternal, PayByGiftCard::class.java)
        // NO_HISTORY drops the gift card screen from the back stack once the user leaves it, so
        // Back from later screens does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
    }

    private fun openTelegram(v: View){
        val info = VPNUserLogin.loginUserInfo
        // Uses the Telegram service URL from the login info when there is one; otherwise it falls
        // back to a fixed support link.
        if (info != null) {
            val telegramURL = Uri.parse(info.telgramService)
            val intentService = Intent(Intent.ACTION_VIEW, telegramURL)
            startActivity(intentService)
        }else{
            val telegramURL = Uri.parse("https://t.me/example_support")
            val intentService = Intent(Intent.ACTION_VIEW, telegramURL)
            startActivity(intentService)
        }
    }

    /**
     * Called from onCreate only after both login holders are non-null; the safe calls allow any of
     * the three button ids to be missing from the layout.
     */
    fun initPayButtons() {
        val payMonthly = findViewById<Button>(R.id.mDyes)
        payMonthly?.setOnClickListener {v:View -> payMonthly(v)}

        val payHalfYear = findViewById<Button>(R.id.mHyes)
        payHalfYear?.setOnClickListener { v: View -> payHalfYear(v) }

        val payYear = findViewById<Button>(R.id.mYyes)
        payYear?.setOnClickListener{ v:View -> payYearly(v) }
    }

    /**
     * Builds one of two dialogs. When all four URLs are null or empty, it shows only an
     * informational message with no buttons. Otherwise it shows a warning dialog whose buttons map
     * to payment routes: Alipay is the positive button, WeChat the negative one, and bank and USDT
     * use the neutral slot.
     */
    fun showPayDialog(bankPayUrl: String?, alipayUrl: String?, weChatUrl: String?, usdtUrl: String?){
        if (alipayUrl.isNullOrEmpty() && weChatUrl.isNullOrEmpty() && bankPayUrl.isNullOrEmpty() && usdtUrl.isNullOrEmpty()){
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.text_declare))
            builder.setMessage(getString(R.string.pay_information))
            val alertDialog: AlertDialog = builder.create()
            alertDialog.show()
        }
        else {
            val builder = AlertDialog.Builder(this)

            builder.setTitle(getString(R.string.warn_title))
            builder.setMessage(getString(R.string.warn_info))

            if (alipayUrl?.isNotEmpty() == true) {
                var payUrl = ""
                if (alipayUrl.indexOf("?") > -1)
                    payUrl = alipayUrl + "&type=alipay&userid=" + URLEncoder.encode(
                        MainActivity.loginUserId
                    )
                else
                    payUrl = alipayUrl + "?type=alipay&userid=" + URLEncoder.encode(
                        MainActivity.loginUserId
                    )
                builder.setPositiveButton(getString(R.string.pay_alipay)) { di, i ->
                    openAlipayUrl(payUrl, di, i)
                }
            }

            if (weChatUrl?.isNotEmpty() == true) {
                var payUrl = ""
                // Uses the same query tagging as Alipay, with type=weixin.
                if (weChatUrl.indexOf("?") > -1)
                    payUrl = weChatUrl + "&type=weixin&userid=" + URLEncoder.encode(
                        MainActivity.loginUserId
                    )
                else
                    payUrl = weChatUrl + "?type=weixin&userid=" + URLEncoder.encode(
                        MainActivity.loginUserId
                    )
                builder.setNegativeButton(getString(R.string.pay_weixin)) { di, i ->
                    openWeChatPayQr(payUrl, di, i)
                }
            }
            // The bank URL is passed unchanged, without type or userid.
            if (bankPayUrl?.isNotEmpty() == true) {
                builder.setNeutralButton(getString(R.string.pay_bank)) { di, i ->
                    openBankPayUrl(bankPayUrl, di, i)
                }
            }
            if (usdtUrl?.isNotEmpty() == true) {
                builder.setNeutralButton(getString(R.string.pay_usdt)) { di, i ->
                    openPayLink(usdtUrl, di, i)
                }
            }

            val alertDialog: AlertDialog = builder.create()
            alertDialog.show()
        }
    }

    /**
     * Order matters here. The toolbar and website link are set up before the login check, so they
     * work even when the login screen opens on top. Everything after the check depends on
     * VPNUserLogin.loginUserInfo being non-null, which the !! uses assume.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_ship)

        toolbar = findViewById(R.id.toolbar)
        toolbar.setTitle(getString(R.string.addr_member_name))
        setSupportActionBar(findViewById(R.id.toolbar))
        infoText = findViewById(R.id.infoText)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            // A failure to set the custom back icon is ignored, leaving the default up arrow.
            try {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_back)

            }catch (ex: Exception)
            {
            }
        }

        val websiteText = findViewById<TextView>(R.id.websiteTextView)

        websiteText?.setOnClickListener{v:View ->
            openWebsite(v)
        }

        // This activity is not finished here, so it stays beneath the login screen; because that
        // screen has NO_HISTORY, it leaves the stack once the user moves on.
        if (VPNUserLogin.loginUserInfo == null)
        {
            val intent = Intent(this@MemberShipExternal, LogonMemberShip::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(intent)
            return
        }

        val monthPrice = findViewById<TextView>(R.id.monthPrice)
        monthPrice?.let {
            // Each price line fills the plan's string resource with the price as text and the
            // plan's trial value.
            val m = getString(R.string.month_text_member, VPNUserLogin.loginUserInfo!!.monthPrice.toString(), VPNUserLogin.loginUserInfo!!.monthTrial)
            monthPrice.text = m
        }

        val halfYearPrice = findViewById<TextView>(R.id.halfyearPrice)
        halfYearPrice?.let {
            val m = getString(R.string.halfyear_member, VPNUserLogin.loginUserInfo!!.halfYearPrice.toString(), VPNUserLogin.loginUserInfo!!.halfYearTrial)
            halfYearPrice.text = m
        }

        val yearPrice = findViewById<TextView>(R.id.yearPrice)
        yearPrice?.let {
            val m = getString(R.string.year_member, VPNUserLogin.loginUserInfo!!.yearPrice.toString(), VPNUserLogin.loginUserInfo!!.yearTrial)
            yearPrice.text = m
        }

        val buyMonth = findViewById<Button>(R.id.mDyes)
        buyMonth?.let {
            buyMonth.text = getString(R.string.button_member)
        }

        val buyHalfYear = findViewById<Button>(R.id.mHyes)
        buyHalfYear?.let {
            buyHalfYear.text = getString(R.string.button_member)
        }

        val buyYear = findViewById<Button>(R.id.mYyes)
        buyYear?.let {
            buyYear.text = getString(R.string.button_member)
        }

        val buyGiftCard = findViewById<Button>(R.id.mGyes)
        // Only an explicit false hides the button, so a null login info leaves it visible;
        // INVISIBLE keeps its space in the layout, and the click listener is attached either way.
        if (VPNUserLogin.loginUserInfo?.payGiftCard == false && buyGiftCard != null)
            buyGiftCard.visibility = View.INVISIBLE
        buyGiftCard?.setOnClickListener { v: View ->
            openGiftCardPay(v)

        }

        findViewById<Button>(R.id.btTelegram)?.setOnClickListener { v: View ->
            openTelegram(v)
        }

        // The pay buttons read MainActivity.loginUserInfo rather than VPNUserLogin's, so they are
        // wired only when that holder is also set; otherwise they keep their labels but do
        // nothing.
        if (MainActivity.loginUserInfo == null) return

        // Logs the yearly bank URL as a check that payment data arrived.
        DebugLog.getInstance().logDebug("PayUrl"+ MainActivity.loginUserInfo!!.yearBankUrl)

        initPayButtons()
    }
}
