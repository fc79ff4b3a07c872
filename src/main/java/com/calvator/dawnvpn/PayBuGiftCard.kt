/*
 * Submits a gift-card payment for a user and reports the outcome through a callback. Pay stores
 * the caller's callback, then starts a background coroutine that picks a transport by URL prefix:
 * a form-encoded HTTP POST or a raw socket carrying a Base64 JSON body. Each transport reads the
 * reply, parses it with Gson as an ObjectAjax of PayList, and hands the result or a status -4
 * error to PreSendComplete. PreSendComplete marks the request completed and forwards it to the
 * stored callback. Pay must set the callback before a transport runs, because results reported
 * while it is null are dropped.
 */
package com.calvator.dawnvpn

import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.annotation.RequiresApi
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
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
import java.util.Locale
import java.util.Scanner

internal class PayBuGiftCard {
    private var completed: Boolean = false
    /**
     * Holds the callback from the latest Pay; a second Pay on the same instance replaces it, so
     * replies to the first request go to the new callback.
     */
    private var payCallback: ((status: ObjectAjax<*>) -> Unit)? = null
    /**
     * Shared completion hook for all three transports; both branches forward the same object,
     * message and status, so a -4 error reaches the caller exactly like a server reply.
     */
    private var PreSendComplete: ((status: ObjectAjax<PayList>) -> Unit)? = {
        completed = true
        if (it.status == -4) {

            payCallback?.invoke(ObjectAjax(it.`object`, it.message, it.status))
        } else {
            payCallback?.invoke(ObjectAjax(it.`object`, it.message, it.status))

        }
    }

    fun Pay(userid: String, GiftCode: String, Password: String, PayBack: (status: ObjectAjax<*>) -> Unit) {

        payCallback = PayBack
        VPNConfigService().loadConfigVersion("")
        // GlobalScope ties the request to no caller lifecycle; the fixed https endpoint always
        // takes the HTTP path in asyncDownload.
        GlobalScope.launch(Dispatchers.IO) {
            asyncDownload(
                userid, GiftCode, Password, "https://api.service.example/API/Pay.aspx"
            )

        }
    }

    /**
     * Matches the URL prefix case-insensitively: tcp: goes to requestSocket and anything else to
     * requestHttp. Each transport returns an empty string and reports its real outcome through
     * PreSendComplete, so the awaited value carries no data.
     */
    suspend fun asyncDownload(
        userid: String, GiftCode: String, Password: String, url: String
    ): String {
        return GlobalScope.async(Dispatchers.IO) {
            if (url.startsWith("tcp:", true)) {
                requestSocket(userid, GiftCode, Password, url)
            } else if (url.startsWith("tcp:", true)) {

                rejectUnsupported(userid, GiftCode, Password, url)
            } else {
                requestHttp(userid, GiftCode, Password, url)
            }
        }.await()
    }




    /**
     * Posts userid, GiftCode and Password as a URL-encoded form and collects the whole reply.
     * Failures while writing, connecting or reading report status -4 through PreSendComplete and
     * return early; readers, stream and connection are closed in finally before parsing starts.
     */
    fun requestHttp(
        userid: String, GiftCode: String, Password: String, url: String
    ): String {
        val resultBuffer = StringBuffer()
        val paylist = PayList("", "", "")
        if (!url.uppercase(Locale.getDefault()).startsWith("HTTP")) {
            payCallback?.invoke(ObjectAjax(paylist, "", -4))

        }
        var inReader: InputStreamReader? = null
        var reader: BufferedReader? = null
        var inputStream: InputStream? = null
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36"
            )


            //设置请求方式
            conn.setRequestMethod("POST")
            //设置编码
            conn.setRequestProperty("charset", "utf-8")

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")


            // Single-argument URLEncoder.encode uses the platform default charset; for example
            // GiftCode "A B&1" becomes "A+B%261", so an & inside a value cannot split the form.
            val data = "userid=" + URLEncoder.encode(userid) + "&GiftCode=" + URLEncoder.encode(GiftCode) + "&Password=" + URLEncoder.encode(Password)

            val byteData = data.toByteArray()
            conn.setRequestProperty("Content-lenght", "" + byteData.size.toString())

            // Only the connect phase is limited, to 2000 ms; no read timeout is set, so a silent
            // server can block the read loop.
            conn.connectTimeout = 2000

            try {
                // doOutput has to be set before outputStream is requested, otherwise the POST body
                // cannot be written.
                conn.doOutput = true
                val outputStream = conn.outputStream
                val os = DataOutputStream(outputStream)

                os.write(byteData)
                os.flush()


            } catch (e: Exception) {
                // the connection is released in finally
                PreSendComplete?.invoke(ObjectAjax(paylist, "" + e.message!!, -4))
                return ""
            }

            inputStream = conn.inputStream
            inReader = InputStreamReader(inputStream)
            reader = BufferedReader(inReader)

            // readLine drops line terminators, so a reply split over several lines is joined into
            // one JSON text.
            do {
                val line = reader.readLine()
                if (line != null) {
                    resultBuffer.append(line)
                } else {
                    break
                }
            } while (true)


        } catch (e: Exception) {
            PreSendComplete?.invoke(
                ObjectAjax(
                    paylist, "Pay Error,Please Check your network!", -4
                )
            )
            return ""

        } finally {
            if (inReader != null) {
                inReader.close()
            }
            if (reader != null) {
                reader.close()
            }
            if (inputStream != null) {
                inputStream.close()
            }
            if (conn != null) {
                conn.disconnect()
            }
        }
        var result = resultBuffer.toString()
        try {

            // The full type lets Gson read Object as a PayList.
            val root = Gson().fromJson<ObjectAjax<PayList>>(result, object : TypeToken<ObjectAjax<PayList>>() {}.type)
            // The server's own status is passed through unchanged. An empty body makes Gson return
            // null, so the dereference throws and lands in the catch as -4.
            PreSendComplete?.invoke(ObjectAjax(root.`object`, root.message, root.status))


            return ""
        } catch (ex: Exception) {
            PreSendComplete?.invoke(
                ObjectAjax(
                    paylist, "Pay Error,Please Check your network!", -4
                )
            )

        }
        return ""
    }

    /**
     * Writes the three fields as a JSON object, Base64-encodes it URL-safe without line wraps,
     * sends it after a fixed first line, then reads until the peer closes the stream.
     */
    @RequiresApi(Build.VERSION_CODES.KITKAT)
    fun requestSocket(
        userid: String, GiftCode: String, Password: String, url: String
    ): String {
        val jsonStream = ByteArrayOutputStream()
        val writer = JsonWriter(OutputStreamWriter(jsonStream, Charset.defaultCharset()))
        writer.beginObject()

        writer.name("userid")
            .value(userid)
        writer.name("GiftCode")
            .value(GiftCode)
        writer.name("Password").value(Password)
        writer.endObject()
        writer.flush()
        val body = "paydt\r\n" + "data:" + Base64.encodeToString(
            jsonStream.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE
        )


        val httpURL = URL(url.lowercase(Locale.getDefault()).replace("tcp://", "https://"))
        val socket = Socket()
        val host: String = httpURL.host
        val port: Int = httpURL.port
        val soaddr = InetSocketAddress(host, port)
        val paylist: PayList = PayList("", "", "")
        try {

            socket.receiveBufferSize = 512000


            val dat = body.toByteArray(StandardCharsets.UTF_8)
            socket.sendBufferSize = dat.size

            // Connect waits at most 1000 ms; reads have no timeout, so the loop below blocks until
            // the server closes its side.
            socket.connect(soaddr, 1000)


            socket.getOutputStream().write(dat)
            socket.getOutputStream().flush()

            val inputStream = socket.getInputStream()

            var bodyRecv = ""

            val scanner = Scanner(inputStream)

            // Scanner strips line terminators, so a multi-line reply is concatenated the same way
            // as in requestHttp.
            while (scanner.hasNextLine()) {
                bodyRecv += scanner.nextLine()
            }

            socket.close()
            // An empty reply means the peer closed without answering; it is reported as -4 with
            // the fixed message.
            if (bodyRecv.length == 0) {

                if (!socket.isClosed) {
                    socket.close()
                }
                PreSendComplete?.invoke(ObjectAjax(paylist, "不支持非http协议", -4))

                return ""
            }
            if (!socket.isClosed) {
                socket.close()
            }

            try {

                val root = Gson().fromJson<ObjectAjax<PayList>>(bodyRecv, object : TypeToken<ObjectAjax<PayList>>() {}.type)
                PreSendComplete?.invoke(
                    ObjectAjax<PayList>(
                        root.`object`, root.message, root.status
                    )
                )

                return ""
            } catch (ex: Exception) {
                //Not a Json data,Error
                PreSendComplete?.invoke(
                    ObjectAjax(
                        paylist, "" + ex.message!! + httpURL + bodyRecv, -4
                    )
                )

            }



        } catch (ex: Exception) {

            // Connect and I/O errors are only logged here; control then falls through to the
            // generic -4 report below.
            Log.d("ADV", "16:$ex")
        }
        if (!socket.isClosed) {
            socket.close()
        }

        // Reached after a logged socket exception, and also after the parse failure above has
        // already reported once.
        PreSendComplete?.invoke(
            ObjectAjax(
                paylist, "不支持非http协议", -4
            )
        )

        return ""
    }


    /**
     * Reports status -4 with an empty PayList and the fixed message without contacting a server;
     * PreSendComplete is initialised non-null, so the check passes unless the hook is cleared.
     */
    fun rejectUnsupported(
        userid: String, GiftCode: String, Password: String, url: String
    ): String {
        if (PreSendComplete != null) {
            val paylist = PayList("", "", "")


            PreSendComplete?.invoke(ObjectAjax(paylist, "不支持非http协议", -4))

        }
        return ""
    }
}
