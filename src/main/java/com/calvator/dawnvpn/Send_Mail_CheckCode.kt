/*
 * Sends a password-reset request for an email address to every server entry in the loaded
 * configuration in parallel, and gives the caller one result. SendMail stores the caller's
 * callback, sets total to the number of entries, and launches one IO coroutine per entry.
 * asyncDownload then picks a TCP, UDP or HTTP POST transport from the entry's prefix. Each
 * transport reports what it got through sendCompleteCallback, which counts answers under a lock on
 * the instance and forwards at most one of them to the stored callback.
 */
package com.calvator.dawnvpn

import android.os.Build
import android.security.NetworkSecurityPolicy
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

class Send_Mail_CheckCode {
    /**
     * Caller's callback, stored by SendMail; sendCompleteCallback invokes it.
     */
    private var sendCallBack: ((ObjectAjax<Any>) -> Unit)? = null
    /**
     * Number of configured server entries, set before any request starts so the count of answers
     * can be compared against it.
     */
    private var total = 0
    private var counter = 0
    /**
     * Set once a result has been forwarded; any answer arriving later is ignored.
     */
    private var done = false
    // Forwards the first non-failure result, or the last result once every request has answered
    var sendCompleteCallback: ((ObjectAjax<Any>) -> Unit)? = fun(it: ObjectAjax<Any>) { synchronized(this) {
        if (done) return
        counter++
        if (total == counter) {
            done = true
            if (sendCallBack != null) {
                sendCallBack?.invoke(ObjectAjax(it.`object`, it.message, it.status))
            }
        } else {
            // Every local failure path in this class reports status -4, so any other status, such
            // as a parsed server reply, ends the round at once.
            if (it.status != -4) {
                done = true
                sendCallBack?.invoke(ObjectAjax(it.`object`, it.message, it.status))
            }
        }
    } }

    fun SendMail(userid:String,language:String,callback: (ObjectAjax<Any>) -> Unit){
        this.sendCallBack = callback
        val configService = VPNConfigService()
        // If loading returns null, the !! throws on the caller's thread and no callback is made.
        val config = configService.loadConfigVersion("")
        // An empty loginUrl gives total 0, launches no request, and the callback never fires.
        total = config!!.loginUrl.size
        // When platform policy forbids cleartext traffic, the caller gets a -4 result directly and
        // no request is sent. The inner check passes only while sendCompleteCallback is non-null.
        if (!NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted) {
            if (sendCompleteCallback != null) {
                callback(ObjectAjax(false, "禁止明码通讯", -4))
                return
            }
        }
        // Each launch returns immediately, so SendMail returns before any request completes.
        thread {
            (config!!.loginUrl).forEach {
                GlobalScope.launch(Dispatchers.IO) {
                    if (it.lowercase().indexOf(":")<0) {
                        val url = "https://" + it.trim() + "/API/ForgetPassword.aspx?clientType=Android&Version=1.0"
                      asyncDownload(userid,language,"d0eda2d4-1ba6-4cf9-8d1c-7b45d9ba51d9", deviceName(),url)
                    } else {
                        val url = it.trim() + "/API/ForgetPassword.aspx?clientType=Android&Version=1.0"
                      asyncDownload(userid,language,  "d0eda2d4-1ba6-4cf9-8d1c-7b45d9ba51d9", deviceName(),url)
                    }

                }
            }
        }
    }

    /**
     * The async is awaited at once, so this suspends on the IO dispatcher until the chosen
     * transport returns. The scheme prefix is matched case-insensitively.
     */
    suspend fun asyncDownload(userId:String,language:String,deviceId:String,deviceName:String,url:String) = GlobalScope.async(
        Dispatchers.IO
    ) {
        when {
            url.startsWith("tcp:", true) -> {
                sendTcp(userId,language,deviceId,deviceName,url)
            }
            url.startsWith("udp:", true) -> {
                sendUdp(userId,language,deviceId,deviceName,url)
            }
            else -> {
                postHttp(userId,language,deviceId,deviceName,url)
            }
        }
    }.await()
    /**
     * Upper-cases only the first character, so "samsung" becomes "Samsung". Null or empty input
     * gives "".
     */
    fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) return ""
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first) + s.substring(1)
        }
    }

    fun postHttp(UserID:String,language:String,deviceid:String,devicename:String,url:String): String {
        val resultBuffer = StringBuffer()
        // The case-insensitive "HTTP" prefix also admits https URLs.
        if (!url.uppercase().startsWith("HTTP")) {
            sendCompleteCallback?.invoke(ObjectAjax(false, "不支持非http协议", -4))
            return ""
        }

        var urlConnection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var inputStreamReader: InputStreamReader? = null
        var reader: BufferedReader? = null
        try {
            val url = URL(url)
            urlConnection = url.openConnection() as HttpURLConnection

            urlConnection.setRequestProperty(//伪装
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36"
            )
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("charset", "utf-8")
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            val param = "emailadderess=" +
                    URLEncoder.encode(UserID) +
                    "&language=" +
                    URLEncoder.encode(language)
            val postData = param.toByteArray() //参数的字节码

            urlConnection.setRequestProperty("Content-lenght", postData.size.toString())
            urlConnection.connectTimeout = 2000
            // A failure while writing the body is reported with only the exception message,
            // without the url.
            try {

                urlConnection.doOutput = true
                val outputStream = urlConnection.outputStream //获取输出流
                val print = DataOutputStream(outputStream) //输出字节流
                print.write(postData)
                print.flush()
            } catch (e: Exception) {
                sendCompleteCallback?.invoke(ObjectAjax(false, e.message, -4))
                return ""
            }

            // For an HTTP error status, HttpURLConnection throws here, and the outer catch reports
            // the message plus the url.
            inputStream = urlConnection.inputStream
            inputStreamReader = InputStreamReader(inputStream)
            reader = BufferedReader(inputStreamReader)
            var temp: String?
            do {
                temp = reader.readLine()
                if (temp != null) {
                    resultBuffer.append(temp)
                }
            } while (temp != null)
        } catch (e: Exception) {
            sendCompleteCallback?.invoke(ObjectAjax(false, e.message + url, -4))
            return ""
        } finally {
            inputStreamReader?.close()
            reader?.close()
            inputStream?.close()
            urlConnection?.disconnect()
        }

        val result = resultBuffer.toString()
        try {
            // An empty body makes Gson return null, so the cast throws and the catch below reports
            // -4 with the message, url and body.
            val obj = Gson().fromJson(result, ObjectAjax::class.java) as ObjectAjax<Boolean>
            sendCompleteCallback?.invoke(
                ObjectAjax(
                    obj.`object` as Any,
                    obj.message,
                    obj.status
                )
            )
            return ""
        } catch (ex: Exception) {
            sendCompleteCallback?.invoke(
                ObjectAjax(
                    false,
                    ex.message + url + result,
                    -4
                )
            )
            return ""
        }
    }

    /**
     * Example: manufacturer "samsung" with model "SM-G991B" gives "Samsung SM-G991B". A model that
     * already begins with the manufacturer, case-sensitively, is used alone.
     */
    fun deviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        if (model.startsWith(manufacturer)) {
            return capitalize(model)
        } else {
            return capitalize(manufacturer) + " " + model
        }
    }


    /**
     * Sends a JSON object holding the email and language, encoded in the default charset. It is
     * base64url-encoded without line wraps and prefixed by "fgpas\r\ndata:".
     */
    fun sendTcp(UserID:String,language:String,deviceid:String,devicename:String,url:String): String {
            val outStream = ByteArrayOutputStream()
            val cs = Charset.defaultCharset()
        val writer = OutputStreamWriter(outStream, cs)
        val jsonWriter = JsonWriter(writer)
        jsonWriter.beginObject()
        jsonWriter.name("emailadderess").value(UserID)
        jsonWriter.name("language").value(language)

        jsonWriter.endObject()
        jsonWriter.flush()
        val data = "fgpas\r\ndata:" + Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)

        // Swapping the scheme lets java.net.URL parse the host and port. If the entry has no port,
        // url.port is -1, InetSocketAddress throws, and the catch falls through to the -4 report.
        val httpsUrl = url.lowercase().replace("tcp://", "https://")

        val url = URL(httpsUrl)

        var socket = Socket()
        try {
            val address = InetSocketAddress(url.host, url.port)
            // The receive buffer is 500 KiB and the send buffer is sized to the payload; connect
            // waits at most 1000 ms.
            socket.receiveBufferSize = 1024 * 500
            val buffer = data.toByteArray(StandardCharsets.UTF_8)
            socket.sendBufferSize = buffer.size
            socket.connect(address, 1000)
            Log.d("ADV", data)
            socket.getOutputStream().write(buffer)
            socket.getOutputStream().flush()
            val inputStream = socket.getInputStream()
            val scanner = Scanner(inputStream)
            var reply = ""
            // Reads until the server closes the stream, joining lines without separators.
            while (scanner.hasNextLine()) {
                reply += scanner.nextLine()
            }

            socket.close()

            // An empty reply is reported with the same -4 message used for unsupported protocols.
            if (reply.isEmpty()) {
                if (!socket.isClosed) socket.close()
                sendCompleteCallback?.invoke(
                        ObjectAjax<Any>(
                                false,
                            "不支持非http协议",
                                -4
                        )
                )
                return ""
            } else {
                if (!socket.isClosed) socket.close()
                try {
                    val obj = Gson().fromJson(reply, ObjectAjax::class.java) as ObjectAjax<Boolean>
                    sendCompleteCallback?.invoke(ObjectAjax(obj.`object` as Any,obj.message, obj.status))
                    return ""
                } catch (ex: java.lang.Exception) {
                    sendCompleteCallback?.invoke(ObjectAjax<Any>(false, ex.message + url + reply, -4))
                    return ""
                }
            }


        } catch (ex: Exception) {

            // Socket and I/O errors are only logged; execution then reaches the -4 report below.
            Log.d("ADV", "16:" + ex)
        }
        if (!socket.isClosed) socket.close()

        sendCompleteCallback?.invoke(
                ObjectAjax<Any>(
                        false,
                    "不支持非http协议",
                        -4
                )
        )

        return ""
    }
    /**
     * Sends nothing and reports -4 at once, which still counts as one answer toward total.
     */
    fun sendUdp(UserID:String,language:String,deviceid:String,devicename:String,url:String): String {

        sendCompleteCallback?.invoke(ObjectAjax<Any>(
                false,
            "不支持非http协议",
                -4
        ))
        return ""

    }

}
