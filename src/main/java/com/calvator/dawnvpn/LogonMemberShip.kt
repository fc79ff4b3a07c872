/*
 * Runs the member sign-in screen: onCreate fills the fields from saved preferences and wires the
 * login button, which validates input, opens the progress dialog through showLoginDialog and calls
 * performLogin on an IO coroutine. performLogin resets loginState and hands loginCallback to
 * VPNUserLogin. Keyed on the numeric status, the callback either stores the account and writes
 * profile files and finishes, or shows an error text or the renew dialog. loginState.finished is
 * shared by all of these, so later answers for one attempt are ignored, and the activity's own
 * coroutine scope is cancelled in onDestroy.
 */
package com.calvator.dawnvpn

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson
import com.calvator.dawnvpn.bg.BaseService
import com.calvator.dawnvpn.database.ConfigFileManager
import com.calvator.dawnvpn.database.NewProfile
import com.calvator.dawnvpn.utils.encodeValue
import com.calvator.dawnvpn.utils.isNetworkAvailable

import com.calvator.dawnvpn.logon.LogonCounter

import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.crypto.AppIdentityProvider
import app.crypto.CipherHelper

/**
 * Implements SensorEventListener for the magnetic-field listener registered in onCreate, and
 * delegates CoroutineScope to a scope on Dispatchers.Default, so a bare launch or async here
 * starts on a background thread unless a dispatcher is given.
 */
class LogonMemberShip : AppCompatActivity(), SensorEventListener, CoroutineScope by CoroutineScope(Dispatchers.Default) {

	/**
	 * Credentials of the current attempt, set by performLogin and, from preferences, by onCreate;
	 * they are readable but not writable from outside. The success branch stores them under
	 * Login_UserID and Login_Password.
	 */
	var userId: String? = ""
		private set

	/**
	 * Nullable because onCreate assigns it straight from getString; the five-second retry in
	 * showLoginDialog reads it with !!.
	 */
	var password: String? = ""
		private set

	/**
	 * 用户名
	 */
	private var email: String = ""

	private var toolbar: Toolbar? = null

	/**
	 * 重要:本值只能初始化一次
	 */
	val loginState: LogonCounter = LogonCounter()
	/**
	 * Receives the outcome of VPNUserLogin.login. Status 0 is success; -2 and -3 show the
	 * not-exist-user text; -4 and -10 show the IV text; -1, -5 and -7 open the renew dialog; -20,
	 * -30 and -3210 show lockdown or region texts. Any other status changes nothing, so finished
	 * stays false. Every handled branch sets finished, so after one answer the guard below drops
	 * later ones until performLogin resets it.
	 */
	private var loginCallback: (LogonEventArgs) -> Unit = fun(e: LogonEventArgs): Unit {
		if (loginState.finished) {
			return
		}
		// Below API 24 the no-backup folder comes from Core.app, otherwise from
		// Core.deviceStorage; only the success branch uses it, for the two profile files.
		val noBackupFilesDir = (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) Core.app else Core.deviceStorage).noBackupFilesDir
		if (e.status == 0) {
			// Set before any saving, so a later callback for the same attempt returns at the guard
			// above.
			loginState.finished = true
			loginState.successCount = loginState.successCount + 1
			VPNUserLogin.loginUserInfo = e.loginUserInfo
			try {
				// expireDate is first parsed as date plus time (hh is the 12-hour field); if that
				// throws, the catch retries with a date-only pattern, so a value with no time part
				// ends up as midnight of that day. If both fail, membershipExpiryDate keeps its
				// previous value. A null loginUserInfo throws at the !! inside the try and is
				// caught the same way.
				val simpDateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
				val 过期时间: Date = simpDateFormat.parse(VPNUserLogin.loginUserInfo!!.expireDate)
				MainActivity.membershipExpiryDate = 过期时间
			}
			catch (ex: Exception) {
				try {
					val simpDateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd")
					val 过期时间: Date = simpDateFormat.parse(VPNUserLogin.loginUserInfo!!.expireDate)
					MainActivity.membershipExpiryDate = 过期时间
				}
				catch (eex: Exception) {
				}
			}
			// Preferences opened with a null name; onCreate reads Login_UserID, Login_Password and
			// AutoLogon from the same call.
			val sharedPreferences: SharedPreferences? = this@LogonMemberShip.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
			val editor = sharedPreferences?.edit()
			val logonUserInfoJson = Gson().toJson(e.loginUserInfo, LoginUserInfo::class.java)
			MainActivity.loginUserId = VPNUserLogin.loginUserInfo!!.userID
			MainActivity.loginPassword = password
			MainActivity.advKey = VPNUserLogin.loginUserInfo!!.activeCode
			// Stores the userId typed for this attempt, while MainActivity.loginUserId above gets
			// the userID from the server answer.
			editor?.putString("Login_UserID", userId)
			editor?.putString("Login_Password", password)
			editor?.putString("ADVKey", VPNUserLogin.loginUserInfo!!.activeCode)
			editor?.putString("LoginUserInfo", logonUserInfoJson)
			editor?.putBoolean("Account_Login", true)
			editor?.putBoolean("user_Login", true)
			// The Expired key holds the answer's ticket field, not a date.
			editor?.putString("Expired", e.loginUserInfo?.ticket)
			// The config file is updated only when the answer carries a user record; it takes the
			// server-side userID and password and the channel count as MaxChannel, unlike the
			// preference keys, which use the typed values.
			ConfigFileManager.run {
			    getConfig(this@LogonMemberShip).also {
    				if (e.loginUserInfo != null) {
    					it.Login_UserID = e.loginUserInfo!!.userID
    					it.Login_Password = e.loginUserInfo!!.password
    					it.MaxChannel = e.loginUserInfo!!.VPNChannelCount
    					saveConfig(this@LogonMemberShip, it)
    				}
			    }
			}
			// configHost is read here before the profile block below overwrites it from
			// supportHomePage, so this key stores the host from before this login; null or empty
			// falls back to a fixed home page.
			if (VPNConfigService.configHost.isNullOrEmpty()) {
				editor?.putString("SupportHomePage", "https://www.google.com")
			} else {
				editor?.putString("SupportHomePage", VPNConfigService.configHost)
			}
			// commit writes synchronously, so the keys are on disk before the USER_LOGON broadcast
			// goes out.
			editor?.commit()
			VPNUserLogin.loginUserInfo = e.loginUserInfo
			// The local broadcast carries only the USER_LOGON action and no extras; receivers must
			// read the new state from preferences or the static fields set above. A failure is
			// swallowed so the profile files are still written.
			val response = Intent()
			response.action = "USER_LOGON"
			AppIdentityProvider.log("用户登录返回,发送登录成功消息")
			try {
				androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this@LogonMemberShip).sendBroadcast(response)
			}
			catch (localEx: Exception) {
			}
			val info = VPNUserLogin.loginUserInfo
			if (info != null) {
				AppIdentityProvider.log("用户登录返回,保存LoginPro file")
				// Builds the profile with IPv6 off, the IV passed through encodeValue, the
				// password set to the userID, and servers and domains each joined with ';' in
				// server order, e.g. two servers give "ip1;ip2" and "d1;d2".
				val vpnKey = NewProfile()
				VPNConfigService.configHost = info.supportHomePage
				vpnKey.setIpv6(false)
				vpnKey.setIV(encodeValue(info.IV))
				vpnKey.setPassword(info.userID)
				vpnKey.setUserAuthTicket(info.userAuthTicket)
				vpnKey.setServers(info.servers.joinToString(";") { it.serverIPV4 })
				vpnKey.setDomains(info.servers.joinToString(";") { it.domainName })
				val profileJson = vpnKey.toJson()
				// The same profile goes to two files in the no-backup folder: privateprovpn.conf
				// gets toJson() and shadowsocks.conf gets Gson's serialization of the object;
				// writeText replaces any earlier content.
				val userConfig = File(noBackupFilesDir, "privateprovpn.conf")
				userConfig.writeText(profileJson.toString())
				val userJsonConfig = File(noBackupFilesDir, "shadowsocks.conf")
				userJsonConfig.writeText(Gson().toJson(vpnKey))
				VPNConfigService.configHost = info.supportHomePage
				AppIdentityProvider.log("用户登录返回,Call DataUpdateBack")
				// Shows the success text with a two-second delayed dismissal, but finish() follows
				// at once; onDestroy then dismisses the dialog and cancels this scope.
				this@LogonMemberShip.showStatusMessage(this@LogonMemberShip.getString(R.string.ServerListUpdateSuccess), this@LogonMemberShip.getString(R.string.ServerListUpdated), true)
				this@LogonMemberShip.finish()
			}
			else {
				// Without a user record the activity closes with no message, although the
				// preferences above were already written.
				AppIdentityProvider.log("用户登录返回,login user为空了？")
				this@LogonMemberShip.finish()
			}
		}
		else if (e.status == -2 && loginState.finished == false) {
			// Failures raise failedCount and leave the dialog open with the error text
			// (delayDismiss false) until the user cancels it or the five-second check in
			// showLoginDialog closes it.
			loginState.failedCount = loginState.failedCount + 1
			loginState.finished = true
			this@LogonMemberShip.showStatusMessage(this@LogonMemberShip.getString(R.string.UpdateServerListError), this@LogonMemberShip.getString(R.string.LoginErrorNotExistUser), false)
		}
	    else if (e.status == -3 && loginState.finished == false) {
	        // -3 shows the same title and text as -2.
	        loginState.failedCount = loginState.failedCount + 1
	        loginState.finished = true
	        this@LogonMemberShip.showStatusMessage(this@LogonMemberShip.getString(R.string.UpdateServerListError), this@LogonMemberShip.getString(R.string.LoginErrorNotExistUser), false)
	    }
		else if ((e.status == -4 || e.status == -10) && loginState.finished == false) {
			loginState.failedCount = loginState.failedCount + 1
			// VPNUserLogin hands over one answer per login, a -4 only once every URL has failed
			loginState.finished = true
			// The IV message is used for both -4 and -10.
			this@LogonMemberShip.showStatusMessage(this@LogonMemberShip.getString(R.string.UpdateServerListError), this@LogonMemberShip.getString(R.string.LoginFalseIVNotRight), false)
		}
		else if ((e.status == -7 || e.status == -5 || e.status == -1) && loginState.finished == false) {
			// These statuses replace the progress dialog with the renew dialog and do not raise
			// failedCount; the answer's user record, possibly null, is passed on for its renewurl.
			loginState.finished = true
			val json = e.loginUserInfo
			showRenewDialog(json)
		}
		else if (e.status == -20 && loginState.finished == false) {
			loginState.failedCount = loginState.failedCount + 1
			loginState.finished = true
			this@LogonMemberShip.showStatusMessage(this@LogonMemberShip.getString(R.string.SystemLockDown), this@LogonMemberShip.getString(R.string.SystemLockDownNewsUser), false)
		}
		else if (e.status == -3210 && loginState.finished == false) {
			loginState.failedCount = loginState.failedCount + 1
			loginState.finished = true
			// Unlike the other branches, this one uses fixed literal texts, not string resources.
			this@LogonMemberShip.showStatusMessage("我们不向中国地区用户提供服务", "由于众所周知的原因，我们不向中国地区用户提供服务", false)
		}
		else if (e.status == -30 && loginState.finished == false) {
			loginState.failedCount = loginState.failedCount + 1
			loginState.finished = true
			// -30 uses the lockdown string as both title and message.
			this@LogonMemberShip.showStatusMessage(this@LogonMemberShip.getString(R.string.SystemLockDown), this@LogonMemberShip.getString(R.string.SystemLockDown), false)
		}
	}
	/**
	 * Set by showLoginDialog and cleared by each dismiss path in this class; showStatusMessage
	 * does nothing while it is null, so messages that arrive after dismissal are dropped.
	 */
	var loginDialog: AlertDialog? = null
	/**
	 * Content view of the progress dialog; showLoginDialog inflates a fresh one on each run, and
	 * setLoginBar can replace the reference.
	 */
	private var loginBar: View? = null
	private lateinit var sensorManager: SensorManager
	/**
	 * X轴传感器数据
	 */
	private var lastX: Float = 0F
	/**
	 * First reading on each axis; a value of 0 counts as not yet recorded, see onSensorChanged.
	 */
	private var lastY: Float = 0F
	private var lastZ: Float = 0F
	/**
	 * 显示登录状态
	 */
	fun showStatusMessage(msgTitle: String,
			msg: String, delayDismiss: Boolean) {
		// Messages only update an already open progress dialog; with no dialog nothing is shown
		// and no delayed dismissal is scheduled.
		if (loginDialog == null) {
			return
		}
		// this call should be from the main thread
		if (!isMainThread()) {
			// Off the main thread the update is launched on Dispatchers.Main in this activity's
			// scope, so it is skipped once onDestroy has cancelled the scope.
			launch(Dispatchers.Main) {
				// The dialog must still be showing, and the activity neither finishing nor
				// destroyed, before its views are touched.
				if (loginDialog != null && !this@LogonMemberShip.isFinishing && loginDialog!!.isShowing && !this@LogonMemberShip.isDestroyed) {
					loginDialog?.findViewById<TextView>(R.id.text_message_title)?.text = msgTitle
					loginDialog?.findViewById<TextView>(R.id.text_message)?.text = msg
				}
			}
		}
		else {
			if (loginDialog != null && !this@LogonMemberShip.isFinishing && loginDialog!!.isShowing && !this@LogonMemberShip.isDestroyed) {
				loginDialog?.findViewById<TextView>(R.id.text_message_title)?.text = msgTitle
				loginDialog?.findViewById<TextView>(R.id.text_message)?.text = msg
			}
		}
		// delayDismiss posts a dismissal 2000 ms later on DesktopFragment.mainHandler; the checks
		// are repeated then because the dialog may already be closed or the activity ended.
		if (delayDismiss) {
			DesktopFragment.mainHandler.postDelayed({
				// this call should be from the main thread
				if (!isMainThread()) {
					launch(Dispatchers.Main.immediate) {
						if (loginDialog != null && !this@LogonMemberShip.isFinishing && loginDialog!!.isShowing && !this@LogonMemberShip.isDestroyed) {
							loginDialog?.dismiss()
							loginDialog = null
						}
					}
				}
				else {
					if (loginDialog != null && !this@LogonMemberShip.isFinishing && loginDialog!!.isShowing && !this@LogonMemberShip.isDestroyed) {
						loginDialog?.dismiss()
						loginDialog = null
					}
				}
			}, 2000)
		}
	}

	/**
	 * Called on an IO coroutine from the login button or the retry. It records the credentials,
	 * loads the config version, resets loginState for a new attempt and starts VPNUserLogin.login
	 * with app and device details; the outcome arrives in loginCallback.
	 */
	fun performLogin(userId: String, password: String) {
		this.userId = userId
		this.password = password
		val login = VPNUserLogin()
		val serviceInfo = VPNConfigService().loadConfigVersion("")
		// Without login URLs no attempt starts and loginState is not reset.
		if (serviceInfo?.loginUrl == null) {
			this@LogonMemberShip.showStatusMessage(this@LogonMemberShip.getString(R.string.UpdateServerListError), "LoginUrl is null", false)
			return
		}
		// totalCount is the number of login URLs; the counters and finished are reset so the
		// callback's guard accepts answers for this attempt.
		loginState.totalCount = serviceInfo.loginUrl!!.size
		loginState.failedCount = 0
		loginState.successCount = 0
		loginState.finished = false
		val packageInfo = this@LogonMemberShip.getPackageManager().getPackageInfo(getPackageName(), (0))
		val oo = MainActivity.Companion
		// A missing appSign is replaced with a fixed placeholder before it is sent.
		if (oo.appSign == null) {
			oo.appSign = "Not Sign"
		}
		// MD5 of the installed package file, Base64-encoded by CipherHelper; a null or empty
		// result is sent as an empty string.
		var 签名md5: String? = CipherHelper.fileMd5Base64(this@LogonMemberShip.getPackageResourcePath())
		if (签名md5 == null || 签名md5.isNullOrEmpty()) {
			签名md5 = ""
		}
		login.login(userId, password, oo.randomKey, packageInfo.versionName, oo.appSign, oo.signatureHash, "9", App.appChannel, App.getInstalledFrom(), 签名md5, this@LogonMemberShip.getAppLabel(this@LogonMemberShip), oo.loginOption, oo.googlePlayAvailable, "", loginCallback)
	}

	/**
	 * Opens the progress dialog once; a call while loginDialog is set returns at once. Five
	 * seconds later it checks loginState: if no answer has been handled, it either warns about the
	 * network or restarts the service and retries performLogin; in every case it then closes the
	 * dialog if it is still showing.
	 */
	fun showLoginDialog() {
		if (loginDialog != null) {
			return
		}
		loginBar = LayoutInflater.from(this@LogonMemberShip).inflate(R.layout.loginbar, null)
		val build = AlertDialog.Builder(this@LogonMemberShip, R.style.Theme_Dialog2).setView(loginBar)
		loginBar?.findViewById<TextView>(R.id.text_message_title)?.text = this@LogonMemberShip.getString(R.string.logging_in)
		loginBar?.findViewById<Button>(R.id.btncancel)?.text = this@LogonMemberShip.getString(R.string.cancel)
		// The progress bar starts hidden; only the two texts show progress.
		loginBar?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
		loginBar?.findViewById<TextView>(R.id.text_message)?.text = this@LogonMemberShip.getString(R.string.please_wait)
		// In night mode the cancel button text gets a fixed grey.
		if ((this@LogonMemberShip.getResources().getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
			var btnCancel: Button? = loginBar?.findViewById(R.id.btncancel)
			if (btnCancel != null) {
				btnCancel.setTextColor(Color.parseColor("#696969"))
			}
		}
		// The window is shown only while the activity is alive; otherwise loginDialog stays null
		// and later status messages are dropped.
		if (!this@LogonMemberShip.isFinishing && !this@LogonMemberShip.isDestroyed) {
			this@LogonMemberShip.loginDialog = build.show()
			// Cancel only closes and clears the dialog; the running login still reaches
			// loginCallback, which updates loginState but finds no dialog to write to.
			loginBar?.findViewById<TextView>(R.id.btncancel)?.setOnClickListener { if (loginDialog != null && !this@LogonMemberShip.isFinishing && loginDialog!!.isShowing && !this@LogonMemberShip.isDestroyed) {
					this@LogonMemberShip.loginDialog?.setCanceledOnTouchOutside(true)
					this@LogonMemberShip.loginDialog?.dismiss()
					this@LogonMemberShip.loginDialog = null
				}
			}
			// Touches outside do not close the dialog while it waits.
			loginDialog?.setCanceledOnTouchOutside(false)
			// after 5 seconds restart the service, retry the login and close the dialog
			async(Dispatchers.Default) {
				delay(5000)
				// The checks run on the main thread because they read window state and may show a
				// Toast.
				withContext(Dispatchers.Main.immediate) {
					if (this@LogonMemberShip.isFinishing || this@LogonMemberShip.isDestroyed) {
						return@withContext
					}
					if (loginDialog == null) {
						return@withContext
					}
					if (!loginState.finished) {
						if (isNetworkAvailable(this@LogonMemberShip) == false) {
							Toast.makeText(this@LogonMemberShip, this@LogonMemberShip.getString(R.string.unable_to_connect_to_the_internet), (Toast.LENGTH_LONG)).show()
						}
						else {
							// If the Idle state reports canStop, the service is only reloaded;
							// otherwise it is started and then reloaded, with a two-second pause
							// after each step, and any exception is ignored.
							if (BaseService.State.Idle.canStop) {
								Core.reloadService()
								delay(2000)
							}
							else {
								try {
									Core.startService()
									delay(2000)
									Core.reloadService()
									delay(2000)
								}
								catch (ex: Exception) {
								}
							}
							// The retry uses the email saved by the login button and the password
							// field of this class, not the current text of the input.
							launch(Dispatchers.IO) {
								performLogin(email, password!!)
							}.start()
						}
					}
					// Whether or not a retry started, the dialog is closed here, so the retry's
					// status messages find no dialog.
					if (!this@LogonMemberShip.isFinishing && loginDialog != null && loginDialog!!.isShowing && !this@LogonMemberShip.isDestroyed) {
						this@LogonMemberShip.loginDialog?.setCanceledOnTouchOutside(true)
						this@LogonMemberShip.loginDialog?.dismiss()
						this@LogonMemberShip.loginDialog = null
					}
				}
			}
		}
	}

	/**
	 * Uses the label resource when one is set (labelRes not 0), otherwise the literal
	 * nonLocalizedLabel.
	 */
	fun getAppLabel(context: Context): String {
		var ai = context.getApplicationInfo()
		return (if(ai.labelRes == 0) ai.nonLocalizedLabel.toString() else context.getString(ai.labelRes))
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Request code 0 is shared by the register and find-password screens; whatever they return
		// under Login_UserID and Login_Password is copied into the fields, and a null data intent
		// clears both.
		if (requestCode == 0) {
			var txtemailaddress: TextView? = this@LogonMemberShip.findViewById<TextView>(R.id.emailaddress)
			var txtpassword: TextView? = this@LogonMemberShip.findViewById<TextView>(R.id.txtpassword)
			txtemailaddress?.text = data?.getStringExtra("Login_UserID")
			txtpassword?.text = data?.getStringExtra("Login_Password")
		}
	}

	/**
	 * showLoginDialog overwrites this reference on its next run.
	 */
	fun setLoginBar(value: View?) {
		loginBar = value
	}

	/**
	 * Builds the form and its links. Values from the unnamed preferences fill the fields: the user
	 * id whenever one is stored, the password only when AutoLogon is true, which is the default.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		this@LogonMemberShip.setContentView(R.layout.enggow_login)
		toolbar = this@LogonMemberShip.findViewById<Toolbar>(R.id.toolbar)
		toolbar?.setTitle(this@LogonMemberShip.getString(R.string.logging_in))
		setSupportActionBar(this@LogonMemberShip.findViewById<Toolbar>(R.id.toolbar))
		sensorManager = this@LogonMemberShip.getSystemService(Context.SENSOR_SERVICE) as SensorManager
		// The listener is registered only when the device has a magnetic sensor; onSensorChanged
		// unregisters it once it has seen a change on all three axes.
		val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
		if (sensor != null) {
			sensorManager.registerListener(this@LogonMemberShip, sensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI)
		}
		var rp: TextView? = this@LogonMemberShip.findViewById<TextView>(R.id.rp)
		var txtpassword: TextView? = this@LogonMemberShip.findViewById<TextView>(R.id.txtpassword)
		// Losing focus on the password field hides the keyboard when an input method is active.
		txtpassword?.setOnFocusChangeListener(fun(v: View, hasFocus: Boolean): Unit {
			if (hasFocus == false) {
				val imm: InputMethodManager = this@LogonMemberShip.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
				if (imm.isActive() == true && txtpassword?.getWindowToken() != null) {
					imm.hideSoftInputFromWindow(txtpassword?.getWindowToken(), (InputMethodManager.HIDE_NOT_ALWAYS))
				}
			}
		})
		var txtemailaddress: TextView? = this@LogonMemberShip.findViewById<TextView>(R.id.emailaddress)
		var button_login: Button? = this@LogonMemberShip.findViewById<Button>(R.id.button_login)
		// The button requires a non-empty email containing '@' and a non-empty password, then
		// opens the dialog and logs in on an IO coroutine.
		button_login?.setOnClickListener(fun(v: View): Unit {
			// A null field becomes the text "null", which passes the empty check but fails the '@'
			// check.
			this@LogonMemberShip.email = txtemailaddress?.text?.toString() ?: ("null")
			val password = txtpassword?.text?.toString() ?: ("null")
			if (this@LogonMemberShip.email.isNullOrEmpty()) {
				Toast.makeText(this@LogonMemberShip, this@LogonMemberShip.getString(R.string.please_input_contactinfo), (Toast.LENGTH_LONG)).show()
				txtemailaddress?.requestFocus()
				return
			} else {
				if (this@LogonMemberShip.email.indexOf("@") >= 0) {
				} else {
					txtemailaddress?.requestFocus()
					Toast.makeText(this@LogonMemberShip, this@LogonMemberShip.getString(R.string.please_input_contactinfo), (Toast.LENGTH_LONG)).show()
					return
				}
			}
			if (password.length == 0) {
				txtpassword?.requestFocus()
				Toast.makeText(this@LogonMemberShip, this@LogonMemberShip.getString(R.string.invalid_password), (Toast.LENGTH_LONG)).show()
				return
			}
			showLoginDialog()
			launch(Dispatchers.IO) {
				// The password is reread from the field here, so the local value only serves the
				// length check.
				performLogin(this@LogonMemberShip.email, txtpassword?.text.toString())
			}.start()
		})
		var sharedPreferences: SharedPreferences? = this@LogonMemberShip.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
		var reg: TextView? = this@LogonMemberShip.findViewById<TextView>(R.id.reg)
		reg?.setOnClickListener(fun(v: View): Unit {
			this@LogonMemberShip.startActivityForResult(Intent(this@LogonMemberShip, regist_member::class.java), 0)
		})
		var scAccountLogin: CompoundButton? = this@LogonMemberShip.findViewById<CheckBox>(R.id.scAccountLogin)
		// Both checkboxes default to checked when no value is stored; this class never writes
		// these two keys back.
		scAccountLogin?.setChecked(sharedPreferences?.getBoolean("MemberAccount", true) == true)
		var autoLogon: CompoundButton? = this@LogonMemberShip.findViewById<CheckBox>(R.id.autoLogon)
		var autoLogonChecked = sharedPreferences?.getBoolean("AutoLogon", true)
		autoLogon?.setChecked(autoLogonChecked == true)
		rp?.setOnClickListener(fun(v: View): Unit {
			this@LogonMemberShip.startActivityForResult(Intent(this@LogonMemberShip, findPassword::class.java), 0)
		})
		var actionBar: ActionBar? = this@LogonMemberShip.supportActionBar
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true)
			try {
				actionBar.setHomeAsUpIndicator(R.drawable.back)
			}
			catch (ex: Exception) {
			}
		}
		// The user id is loaded regardless of AutoLogon, so the email field is prefilled on every
		// start when one is stored.
		userId = sharedPreferences?.getString("Login_UserID", "")
		if (autoLogonChecked == true) {
			var savedPassword = sharedPreferences?.getString("Login_Password", "")
			password = savedPassword
			if (savedPassword == null || savedPassword.length == 0) {
			} else {
				txtpassword?.text = savedPassword
			}
		}
		if (!userId.isNullOrEmpty()) {
			txtemailaddress?.text = userId
		}
		// Loaded once and captured by the click handlers below; a null config makes the labels
		// show "null", and the link handlers swallow any exception from an unusable address.
		var configVersion = VPNConfigService().loadConfigVersion("")
		var mailaddress: TextView? = this@LogonMemberShip.findViewById<TextView>(R.id.mailaddress)
		mailaddress?.setText("Email:" + configVersion?.serviceEmail)
		mailaddress?.setOnClickListener(fun(v: View): Unit {
			// Opens a chooser of mail apps with the service email as recipient; a failure shows
			// its message as a Toast.
			val intent = Intent("android.intent.action.SENDTO")
			intent.setData(Uri.parse("mailto:"))
			intent.putExtra("android.intent.extra.EMAIL", arrayOf(configVersion?.serviceEmail))
			intent.putExtra("android.intent.extra.SUBJECT", "support")
			try {
				this@LogonMemberShip.startActivity(Intent.createChooser(intent, "Choose Email Client..."))
			} catch (ex: Exception) {
				Toast.makeText(this@LogonMemberShip, ex.message, (Toast.LENGTH_LONG)).show()
			}
		})
		var teletab: TextView? = this@LogonMemberShip.findViewById<TextView>(R.id.teletab)
		teletab?.setText(this@LogonMemberShip.getString(R.string.tgroup) + configVersion?.serviceTeleGroup)
		// The group, channel, Twitter and YouTube labels each open their configured address with
		// ACTION_VIEW and ignore failures.
		teletab?.setOnClickListener(fun(v: View): Unit {
			try {
				this@LogonMemberShip.startActivity(Intent("android.intent.action.VIEW", Uri.parse(configVersion?.serviceTeleGroup)))
			}
			catch (ex: Exception) {
			}
		})
		var tbChannelBar: TextView? = this@LogonMemberShip.findViewById<TextView>(R.id.tbChannelBar)
		tbChannelBar?.setText(this@LogonMemberShip.getString(R.string.tchanel) + configVersion?.serviceTeleChannel)
		tbChannelBar?.setOnClickListener(fun(v: View): Unit {
			try {
				this@LogonMemberShip.startActivity(Intent("android.intent.action.VIEW", Uri.parse(configVersion?.serviceTeleChannel)))
			}
			catch (ex: Exception) {
			}
		})
		var twitter: TextView? = this@LogonMemberShip.findViewById<TextView>(R.id.twitter)
		twitter?.setText(this@LogonMemberShip.getString(R.string.twitter) + configVersion?.serviceTwitter)
		twitter?.setOnClickListener(fun(v: View): Unit {
			try {
				this@LogonMemberShip.startActivity(Intent("android.intent.action.VIEW", Uri.parse(configVersion?.serviceTwitter)))
			}
			catch (ex: Exception) {
			}
		})
		var youtbChannelBar: TextView? = this@LogonMemberShip.findViewById<TextView>(R.id.youtbChannelBar)
		youtbChannelBar?.setText("Youtube:" + configVersion?.serviceYoutubeChannel)
		youtbChannelBar?.setOnClickListener(fun(v: View): Unit {
			try {
				this@LogonMemberShip.startActivity(Intent("android.intent.action.VIEW", Uri.parse(configVersion?.serviceYoutubeChannel)))
			}
			catch (ex: Exception) {
			}
		})
	}

	/**
	 * Closes the dialog, stops the sensor listener and cancels this scope, which also stops
	 * pending coroutines such as the five-second retry and off-thread status updates.
	 */
	override fun onDestroy() {
		if (loginDialog != null) {
			loginDialog?.dismiss()
			loginDialog = null
		}
		sensorManager.unregisterListener(this@LogonMemberShip)
		cancel()
		super.onDestroy()
	}

	/**
	 * 使用手机地磁传感器
	 */
	override fun onSensorChanged(event: SensorEvent?) {
		// Records the first nonzero value per axis, then sets MainActivity.isRealDevice and stops
		// listening once one event differs on all three axes; e.g. after (10,20,30), an event
		// (11,20,31) does nothing because y is equal, while (11,21,31) sets the flag.
		if (event == null) {
			return
		}
		// A stored 0 counts as unset, so an axis that reads exactly 0 is taken again on the next
		// event.
		if (lastX == 0F) {
			lastX = event.values[0] // 只需要初始化一次，下面再进来的时候，不
		}
		if (lastY == 0F) {
			lastY = event.values[1] // 再走进这个里面
		}
		if (lastZ == 0F) {
			lastZ = event.values[2] // 初始化Z轴
		}
		if (lastX != event.values[0] && lastY != event.values[1] && lastZ != event.values[2]) {
			sensorManager.unregisterListener(this@LogonMemberShip)
			MainActivity.isRealDevice = true
		}
	}

	override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
	}

	/**
	 * Compares the main looper's thread with the caller's; the dialog methods use it to choose
	 * between direct UI work and a launch on the main dispatcher.
	 */
	fun isMainThread(): Boolean {
		return Looper.getMainLooper().thread == Thread.currentThread()
	}

	/**
	 * Closes the progress dialog and asks a yes/no question; yes passes the answer's user record
	 * to onRenewDialogYes, no does nothing. Off the main thread the same steps run in a
	 * main-dispatcher launch, skipped if the scope is cancelled.
	 */
	private fun showRenewDialog(logon: LoginUserInfo?) {
		var builder: AlertDialog.Builder? = null
		// this call should be from the main thread
		if (!isMainThread()) {
			launch(Dispatchers.Main.immediate) {
				if (loginDialog != null && !this@LogonMemberShip.isFinishing && loginDialog!!.isShowing && !this@LogonMemberShip.isDestroyed) {
					loginDialog?.dismiss()
					loginDialog = null
				}
				builder = AlertDialog.Builder(this@LogonMemberShip)
				builder?.setTitle(this@LogonMemberShip.getString(R.string.auto_vpn_update))
				builder?.setMessage(this@LogonMemberShip.getString(R.string.notinmac))
				builder?.setPositiveButton((android.R.string.yes), fun(dialog: DialogInterface, which: Int): Unit {
					onRenewDialogYes(logon, dialog, which)
				})
				builder?.setNegativeButton((android.R.string.no), fun(dialog: DialogInterface, which: Int): Unit {
					onRenewDialogNo(dialog, which)
				})
				// Checked after building, so no dialog is shown on an ending activity.
				if (this@LogonMemberShip.isFinishing || this@LogonMemberShip.isDestroyed) {
					return@launch
				}
				builder?.show()
			}
		}
		else {
			if (loginDialog != null && !this@LogonMemberShip.isFinishing && loginDialog!!.isShowing && !this@LogonMemberShip.isDestroyed) {
				loginDialog?.dismiss()
				loginDialog = null
			}
			builder = AlertDialog.Builder(this)
			builder?.setTitle(this@LogonMemberShip.getString(R.string.auto_vpn_update))
			builder?.setMessage(this@LogonMemberShip.getString(R.string.notinmac))
			builder?.setPositiveButton((android.R.string.yes), fun(dialog: DialogInterface, which: Int): Unit {
				onRenewDialogYes(logon, dialog, which)
			})
			builder?.setNegativeButton((android.R.string.no), fun(dialog: DialogInterface, which: Int): Unit {
				onRenewDialogNo(dialog, which)
			})
			if (this@LogonMemberShip.isFinishing || this@LogonMemberShip.isDestroyed) {
				return
			}
			builder?.show()
		}
	}

	/**
	 * A null record throws at logon!! and the catch swallows it, so yes then does nothing.
	 * renewurl opens only when it starts with http in any letter case, e.g. an address starting
	 * HTTPS passes while BuyMember does not.
	 */
	private fun onRenewDialogYes(logon: LoginUserInfo?, dialog: DialogInterface, which: Int) {
		try {
			// these targets get no action here
			if (logon!!.renewurl == "BuyMember") {
			}
			if (logon.renewurl == "Setting") {
			}
			if (logon.renewurl == "DownloadApk") {
			}
			// only web links are opened
			if (logon.renewurl.lowercase().indexOf("http") == 0) {
				val uri = Uri.parse(logon.renewurl)
				this@LogonMemberShip.startActivity(Intent("android.intent.action.VIEW", uri))
			}
		}
		catch (ex: Exception) {
		}
	}

	/**
	 * No action is taken; the dialog closes through AlertDialog's default button handling.
	 */
	private fun onRenewDialogNo(dialog: DialogInterface, which: Int) {
	}

}
