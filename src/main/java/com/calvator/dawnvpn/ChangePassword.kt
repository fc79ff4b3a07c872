/*
 * Sends a password-change request to every configured login server at once and reports a single
 * outcome to the screen that asked for it. Change starts one coroutine per server URL, and
 * asyncDownload picks HTTP POST, a raw TCP socket or an immediate failure by the URL's scheme.
 * Each attempt ends by passing a result to completionHandler, which counts answers under a lock
 * and calls the caller's callback once, with the first result whose status is not -4 or with the
 * last one when all have failed. The activity checks that its three fields are filled in, then
 * runs Change. On a true result it saves the credentials and opens LogonMemberShip.
 */
package com.calvator.dawnvpn

import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.stream.JsonWriter
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Scanner
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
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

public class ChangePassword {

    /**
     * Set by Change and invoked only from completionHandler, on whichever IO thread finishes the
     * deciding attempt.
     */
    private var callback:((ObjectAjax<Boolean>)->Unit?)?=null
    /**
     * Number of login URLs in the current run; compared with completedCount to detect that every
     * server has answered.
     */
    private var total=0
    private var completedCount=0
    /**
     * Once true, later answers are ignored, so the callback cannot fire twice for one run.
     */
    private var finished=false;
    // Reports the first successful result, or the last result once every server has answered
    private val completionHandler: ((ObjectAjax<Boolean>)->Unit?)? = { inResult:ObjectAjax<Boolean> -> synchronized(this) {
        // The lock is on this ChangePassword instance, because several IO coroutines can finish at
        // the same moment. For example, with three servers where the first returns -4 and the
        // second returns 0, the second sets finished and reaches the callback, and the third is
        // dropped. If all three return -4, the third reaches count 3 equal to total and is passed
        // on.
        if(!finished) {
            this.completedCount += 1
            if(this.total ==this.completedCount) {
                this.finished=true
                if(inResult.status==-4) {
                    this.callback?.invoke(ObjectAjax(inResult.`object`,inResult.message,inResult.status))
                }
                else{
                    this.callback?.invoke(ObjectAjax(inResult.`object`,inResult.message,inResult.status))
                }
            }
            else{
                if(inResult.status!=-4) {
                    this.finished=true
                    this.callback?.invoke(ObjectAjax(inResult.`object`,inResult.message,inResult.status))
                }
            }
        }
    } }

    /**
     * Returns at once, and the callback later runs on a background thread. If the config has no
     * login URLs, total is 0 and no attempt calls the handler, so the callback never runs.
     */
    fun Change(userid:String,Password:String,Code:String,callback: (ObjectAjax<Boolean>)->Unit){
        this.callback=callback
        var service= VPNConfigService()
        // The !! on the next line makes a null config throw here, on the caller's thread, before
        // any request starts.
        var  config=service.loadConfigVersion("")
        this.total=config!!.loginUrl.count()
        // The counters are reset before any coroutine starts, so the handler counts only this
        // run's answers.
        this.completedCount=0
        this.finished=false
        thread{
            config!!.loginUrl.forEach{loginurl->
                GlobalScope.launch(Dispatchers.IO) {
                    var lowerUrl=loginurl.lowercase()
                    var colonIndex=lowerUrl.indexOf(":")
                    if(colonIndex<0)
                    {
                        var deviceName= getDeviceName()
                        var requestUrl= "https://${loginurl.trim()}" + "/API/ChangePassword.aspx?clientType=Android&Version=1.0"
                        asyncDownload(userid,Password,Code,"YOUR_DEVICE_ID",deviceName,requestUrl)
                    }else
                    {
                        var deviceName= getDeviceName()
                        var requestUrl= "${loginurl.trim()}" + "/API/ChangePassword.aspx?clientType=Android&Version=1.0"
                        asyncDownload(userid,Password,Code,"YOUR_DEVICE_ID",deviceName,requestUrl)
                    }
                }
            }
        }
    }

    /**
     * The dispatch ignores case. Every post method returns an empty string, and the real outcome
     * goes only through completionHandler.
     */
    suspend fun asyncDownload(userid:String,password:String,code:String,deviceid:String,devicename:String,url: String) :String{
        val deferred = GlobalScope.async(Dispatchers.IO) {
            when {
                url.startsWith("tcp:", ignoreCase = true)-> return@async this@ChangePassword.postTcp(userid, password, code, deviceid, devicename, url)
                url.startsWith("udp:",ignoreCase = true) -> return@async this@ChangePassword.postUdp(userid, password, code, deviceid, devicename, url)
                else -> return@async this@ChangePassword.postHttp(userid, password, code, deviceid, devicename, url)
            }
        }
        return deferred.await()
    }
    /**
     * Only the first character is upper-cased, for example "samsung" becomes "Samsung". Null or
     * empty input gives "".
     */
    fun capitalize(str: String?): String {
        if (str == null || str.isEmpty()) {
            return ""
        }
        var first=str[0]
        return if (!Character.isUpperCase(first)) {
            "" + Character.toUpperCase(first) + str.substring(1)
        } else {
            str
        }
    }
    fun postHttp(UserID:String,Password:String,Code:String,deviceid:String,devicename:String,url:String) :String{
        // 定义一个StringBuffer对象用于保存返回的数据
        val strBuffer = StringBuffer()
        var conn: HttpURLConnection? =null
        var inStream: InputStream? = null
        var reader: InputStreamReader? =null
        var br: BufferedReader? =null
        var  returnstr=""
        var upperUrl=url.uppercase()
        if(!upperUrl.startsWith("HTTP")){
            this.completionHandler?.invoke(ObjectAjax(false,"不支持非http协议", -4))
            return  returnstr
        }
        try

        {
            conn = URL(url).openConnection() as HttpURLConnection
            // 设置请求头
            conn!!.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36"
            )
            //根据请求的不同，进行设置 //
            conn.requestMethod = "POST"
            //根据请求的不同，进行设置
            conn.setRequestProperty("charset", "utf-8")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The form fields are URL-encoded one by one and joined with &, matching the
            // urlencoded Content-Type set above.
            var postData = "EmailAddress=" + URLEncoder.encode(UserID);
            postData += "&Password=" + URLEncoder.encode(Password);
            postData += "&Code=" + URLEncoder.encode(Code)
            val buff= postData.toByteArray()
            conn.setRequestProperty("Content-lenght", "${buff.size}")
            // Only the connect phase has a 2-second limit, since no read timeout is set.
            conn.connectTimeout = 2000

            try {
                // doOutput must be true before outputStream is requested, or the body cannot be
                // written.
                conn.doOutput = true
                val output = conn.outputStream
                val out = DataOutputStream(output)
                out.write(buff)
                out.flush()
            } catch (e: Exception) {
                val str = e.message
                this.completionHandler?.invoke(ObjectAjax(false, str, -4))
                return  returnstr
            }

            // For an HTTP error status, getInputStream throws, so the outer catch reports it as -4
            // with the URL appended.
            inStream = conn.getInputStream()
            reader = InputStreamReader(inStream)
            // 读取 返回结果
            br = BufferedReader(reader)
            var ret: String?
            do {
                ret = br.readLine()
                if (ret != null) {
                    strBuffer.append(ret)
                }
            } while (ret != null)
        } catch (e: Exception) {
            val str = e.message
            this.completionHandler?.invoke(ObjectAjax(false,str+url,-4))
            return returnstr
        }
        finally {
            reader?.close()
            br?.close()
            inStream?.close()
            conn?.disconnect()
        }
        val response = strBuffer.toString()
        try {
            // The whole body must be JSON for ObjectAjax. On a parse failure, the error text, URL
            // and raw body are reported together as -4.
            var json =Gson().fromJson(response, ObjectAjax::class.java) as ObjectAjax<Boolean>
            this.completionHandler?.invoke(ObjectAjax(json.`object`,json.message,json.status))
            return returnstr
        } catch (e: Exception) {
            this.completionHandler?.invoke(ObjectAjax(false,e.message+url+response,-4))
            return returnstr
        }
    }
    fun  getDeviceName() :String{
        var manufacturer = android.os.Build.MANUFACTURER
        var model = android.os.Build.MODEL
        // The comparison is case-sensitive. For manufacturer "samsung" and model "SM-G", the
        // result is "Samsung SM-G".
        if (model.startsWith(manufacturer)) {
            return  capitalize(model)
        } else {
            return capitalize(manufacturer) + " " + model
        }
    }
    /**
     * Sends the fields as JSON, encoded as URL-safe Base64 without line breaks, after a "chgps"
     * line and a "data:" prefix. The reply is then read as the JSON result.
     */
    fun postTcp(UserID:String,Password:String,Code:String,deviceid:String,devicename:String,url:String) :String{
        Log.d("ADV","com in tcp")
        var senddata = ""
        var bytes= ByteArrayOutputStream()
        var jwriter=JsonWriter(OutputStreamWriter(bytes, Charset.defaultCharset()))
        jwriter.beginObject()
        jwriter.name("EmailAddress").value(UserID)
        jwriter.name("Password").value(Password)
        jwriter.name("Code").value(Code)
        jwriter.name("OldPassword").value("")
        jwriter.endObject()
        jwriter.flush()
        senddata = Base64.encodeToString(bytes.toByteArray(),Base64.URL_SAFE or Base64.NO_WRAP);
        senddata= "chgps\r\ndata:${senddata}"
        // java.net.URL cannot parse a tcp scheme, so it is swapped for https only to pull out the
        // host and port. If no port is given, port is -1, and the InetSocketAddress below throws
        // and is caught.
        var httpsUrl=url.lowercase().replace("tcp://","https://")
        val location= URL(httpsUrl)
        val socket = Socket()
        var hostname=location.host
        var port=location.port
        var returnstr=""
        try {
            var address= InetSocketAddress(hostname,port)
            socket.receiveBufferSize=500*1024
            var buff=senddata.toByteArray(StandardCharsets.UTF_8)
            socket.sendBufferSize=buff.size
            // The connect attempt waits at most 1000 ms.
            socket.connect(address,1000)
            Log.d("ADV","send:${buff.size}")
            socket.outputStream.write(buff)
            socket.outputStream.flush()
            var inStream: InputStream? = null
            inStream = socket.getInputStream()
            val scanner= Scanner(inStream)
            var reply=""
            // hasNextLine blocks until a line or the end of stream arrives, so the reply is
            // complete only after the server closes its side.
            while (scanner.hasNextLine()) {
                val line = scanner.nextLine()
                reply+=line
                Log.d("ADV","back:${reply}")
            }
            Log.d("ADV","back:${reply}")
            socket.close()
            // An empty reply is reported as a -4 failure, with the same message as an unsupported
            // protocol.
            if(reply.length==0)
            {
                if(!socket.isClosed) {
                    socket.close()
                }
                this.completionHandler?.invoke(ObjectAjax(false,"不支持非http协议", -4))
                return returnstr
            }
            if(!socket.isClosed) {
                socket.close()
            }

            try{
                var json =Gson().fromJson(reply, ObjectAjax::class.java) as ObjectAjax<Boolean>
                this.completionHandler?.invoke(ObjectAjax(json.`object`,json.message,json.status))
                return ""
            }catch (e:Exception){
                this.completionHandler?.invoke(ObjectAjax(false,e.message+location+reply,-4))
                return ""
            }
        }catch (ex:Exception){
            Log.d("ADV","16:$ex")
        }
        if(!socket.isClosed) {
            socket.close()
        }
        this.completionHandler?.invoke(ObjectAjax(false,"不支持非http协议", -4))

        return "";
               }
    /**
     * UDP is not attempted, and every call reports a -4 failure immediately.
     */
    fun postUdp(UserID:String,Password:String,Code:String,deviceid:String,devicename:String,url:String) :String{
        this.completionHandler?.invoke(ObjectAjax(false,"不支持非http协议", -4))
        return ""
    }

}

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
                // The copy goes into a different view that has no watcher, so setting its text
                // does not re-enter these callbacks.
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
            // Any exception from setting the indicator is swallowed, so onCreate still completes.
            try {
                it.setHomeAsUpIndicator(R.drawable.control_panel_exit)
            } catch (exception: Exception) {}
        }
    }

    /**
     * The fields are checked in order, and the first empty one gets a toast and focus, with no
     * request sent.
     */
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
        // The confirm field's text is sent as the Code value.
        changeRequest.Change(userIdField!!.text.toString(), passwordField!!.text.toString(), confirmPasswordField!!.text.toString())
        {
            val data = it.`object`
            // The callback arrives on a background thread, so both branches move their toast and
            // navigation to the main dispatcher.
            if (data) {
                val intent = Intent(this, LogonMemberShip::class.java)
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(this@changepassword, getString(R.string.tips_update_password_successful), Toast.LENGTH_LONG).show()
                    var preferences = getSharedPreferences(null as String?, MODE_PRIVATE)
                    var editor = preferences?.edit()
                    editor?.putString("Login_UserID", userIdField!!.text.toString())
                    editor?.putString("Login_Password", passwordField!!.text.toString())
                    // commit writes synchronously, so the saved user ID and new password are
                    // stored before LogonMemberShip starts and this screen finishes.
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
