/*
 * Registers a new user by sending the same sign-up details to every server address in the loaded
 * configuration at once, each on its own background coroutine, and hands the caller one combined
 * result. register turns each address into a URL and passes it to asyncDownload, which picks an
 * HTTP, raw-socket or UDP path by the URL's prefix. Each path reports its outcome through
 * completeCallback, which counts replies under a lock in the shared counters. The first reply
 * whose status is not -4 wins; if every server answers -4, the last of those replies is passed on.
 */
package com.calvator.dawnvpn

import android.os.Build
import android.util.Base64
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class regist_new_user {
    /**
     * Caller's callback, set by register before any request starts; completeCallback relays the
     * chosen result to it.
     */
    private var registCallback: ((ObjectAjax<Boolean>) -> Unit)? = null

    /**
     * Number of servers asked; it must be set before any request can finish so the count
     * comparison is correct.
     */
    private var totalRequests = 0 // Total requests
    private var completedRequests = 0 // Completed requests
    /**
     * Latch that stops further results once one has been passed to the caller.
     */
    private var finished = false
    private var completeCallback: ((ObjectAjax<Boolean>) -> Unit)? = null

    init {
        // Passes a result on once a server succeeds, or once all servers have failed
        completeCallback = { synchronized(this) {
            // Replies arriving after a result was delivered are dropped without being counted.
            if (!finished) {
                completedRequests++
                if (totalRequests == completedRequests) {
                    finished = true
                    if (it.status == -4) {
                        registCallback?.invoke(ObjectAjax(it.`object`, it.message, it.status))
                    } else {
                        registCallback?.invoke(ObjectAjax(it.`object`, it.message, it.status))
                    }
                } else {
                    // A reply that is not -4 ends the round early, even when other servers have
                    // not answered yet.
                    if (it.status != -4) {
                        finished = true
                        registCallback?.invoke(ObjectAjax(it.`object`, it.message, it.status))
                    }
                }
            }
        } }
    }

    fun register(
        userid: String,
        password: String,
        giftCode: String,
        version: String,
        deviceId: String,
        installedFrom: String,
        userCountryInfo: String,
        AppSign: String,
        callback: (ObjectAjax<Boolean>) -> Unit
    ) {
        registCallback = callback
        val configService = VPNConfigService()
        val config = configService.loadConfigVersion(AppSign)
        // The !! throws when no configuration loads. If loginUrl is empty, no request is launched
        // and callback is never called.
        totalRequests = config!!.loginUrl.size

        for (u in config.loginUrl) {
            GlobalScope.launch(Dispatchers.IO) {
                val lc = u.lowercase()
                if (lc.indexOf(":") < 0) {
                    asyncDownload(
                        userid,
                        password,
                        giftCode,
                        version,
                        deviceId,
                        installedFrom,
                        userCountryInfo,
                        getDeviceName(),
                        "https://${
                            u.trim().toString()
                        }/API/RegisterNewUser_V3.aspx?clientType=Android&Version=1.0"
                    )
                } else {
                    asyncDownload(
                        userid,
                        password,
                        giftCode,
                        version,
                        deviceId,
                        installedFrom,
                        userCountryInfo,
                        getDeviceName(),
                        "${
                            u.trim().toString()
                        }/API/RegisterNewUser_V3.aspx?clientType=Android&Version=1.0"
                    )
                }
            }
        }
    }

    /**
     * Returns as soon as the job is launched, because nothing awaits the Deferred. The outcome
     * arrives only through completeCallback.
     */
    suspend fun asyncDownload(
        userid: String,
        password: String,
        giftCode: String,
        version: String,
        deviceId: String,
        installedFrom: String,
        userCountryInfo: String,
        deviceName: String,
        url: String
    ) {
        GlobalScope.async(Dispatchers.Default) {
            if (url.startsWith("tcp:", ignoreCase = true))
                registerOverTcp(
                    userid,
                    password,
                    giftCode,
                    version,
                    deviceId,
                    installedFrom,
                    userCountryInfo,
                    deviceName,
                    url
                )
            else if (url.startsWith("udp:", ignoreCase = true))
                // The UDP path takes no installedFrom argument.
                registerOverUdp(
                    userid,
                    password,
                    giftCode,
                    version,
                    deviceId,
                    userCountryInfo,
                    deviceName,
                    url
                )
            else registerOverHttp(
                userid,
                password,
                giftCode,
                version,
                deviceId,
                installedFrom,
                userCountryInfo,
                deviceName,
                url
            )


        }.start()

    }


    /**
     * Upper-cases only the first character, so "acme" becomes "Acme". Null or empty input gives
     * "".
     */
    fun capitalize(str: String?): String {
        if (str == null || str.isEmpty()) {
            return ""
        }
        val first = str[0]
        return if (Character.isUpperCase(first)) {
            str
        } else {
            Character.toUpperCase(first) + str.substring(1)
        }
    }

    /**
     * Posts a form-encoded sign-up request and feeds the JSON reply to completeCallback. The
     * return value is always an empty string.
     */
    fun registerOverHttp(
        userId: String,
        password: String,
        giftCode: String,
        version: String,
        deviceId: String,
        installedFrom: String,
        userCountryInfo: String,
        deviceName: String,
        url: String
    ): String {
        val sb: StringBuffer = StringBuffer()
        // A URL without an HTTP or HTTPS scheme counts as a failed server with status -4, so the
        // round can still complete.
        if (!url.uppercase().startsWith("HTTP")) {
            completeCallback?.invoke(ObjectAjax(false, "", -4))
            return ""
        }
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            var instr: InputStream? = null
            var reader: InputStreamReader? = null
            try {
                conn.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36"
                )
                conn.requestMethod = "POST"
                conn.setRequestProperty("charset", "utf-8")
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // The email, password, InstalledFrom and GiftCode values are URL-encoded.
                // deviceid, version and Country are inserted unencoded.
                var post: String =
                    "email=${(URLEncoder.encode(userId))}"
                post += "&optradio=Level0"
                post += "&leag=on"
                post += "&clienttype=Android_Mobile"
                post += "&deviceid=$deviceId"
                post += "&version=$version"
                post += "&Country=$userCountryInfo"
                post += "&Password=${(URLEncoder.encode(password))}"
                post += "&SurePassword=${(URLEncoder.encode(password))}"

                post +=
                    "&InstalledFrom=${(URLEncoder.encode(installedFrom))}"
                post += "&GiftCode=${(URLEncoder.encode(giftCode))}"



                var bytes: ByteArray = post.toByteArray(Charsets.UTF_8)
                conn.setRequestProperty("Content-lenght", bytes.size.toString())
                // Only the connect step has a two-second limit.
                conn.connectTimeout = 2000
                try {
                    conn.doOutput = true
                    val outStream = conn.outputStream
                    val os = DataOutputStream(outStream)
                    os.write(bytes)
                    os.flush()
                } catch (ex: Exception) {
                    // A failure while sending the body is reported as -4, so the other servers can
                    // still decide the result.
                    completeCallback?.invoke(ObjectAjax(false, ex.message, -4))

                    conn.disconnect()
                    return ""
                }


                // For HTTP error statuses, getInputStream throws. That case is handled by the
                // catch below and reported as -4 with the URL appended to the message.
                instr = conn.inputStream
                reader = InputStreamReader(instr)
                val buffr = BufferedReader(reader)
                var line: String?

                while ((buffr.readLine().also { line = it }) != null) {
                    sb.append(line)
                }
                reader.close()
                buffr.close()
                instr?.close()
                conn.disconnect()


            } catch (e: Exception) {
                completeCallback?.invoke(ObjectAjax(false, (e.message + url), -4))

                reader?.close()
                instr?.close()
                conn.disconnect()
                return ""
            }
        } catch (e: Exception) {
            // Reached when the URL cannot be parsed or the connection cannot be opened.
            completeCallback?.invoke(ObjectAjax(false, (e.message + url), -4))

            return ""
        }
        var response = sb.toString()

        try {
            val gs = Gson()
            // The reply must be JSON with object, message and status fields. They are copied into
            // a fresh ObjectAjax for the counting logic.
            val result = gs.fromJson(response, ObjectAjax::class.java) as ObjectAjax<Boolean>
            completeCallback?.invoke(ObjectAjax(result.`object`, result.message, result.status))
        } catch (e: Exception) {
            // Unparsable replies are reported as -4, with the raw response appended for diagnosis.
            completeCallback?.invoke(ObjectAjax(false, (e.message + url) + response, -4))

        }

        return ""

    }

    /**
     * Avoids repeating the brand. For example, manufacturer "acme" with model "X1" gives "Acme
     * X1", while a model that already starts with the manufacturer string is only capitalized. The
     * prefix check is case-sensitive.
     */
    fun getDeviceName(): String {
        val manufacturer: String = Build.MANUFACTURER
        val model: String = Build.MODEL
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Sends the sign-up details as Base64 JSON over a plain socket and reads a JSON reply until
     * the server closes the connection.
     */
    fun registerOverTcp(
        userId: String,
        password: String,
        giftCode: String,
        version: String,
        deviceId: String,
        installedFrom: String,
        userCountryInfo: String,
        deviceName: String,
        url: String
    ): String {

        val baos = ByteArrayOutputStream()
        // The JSON bytes use the platform default charset before they are Base64-encoded.
        val os = OutputStreamWriter(baos, Charset.defaultCharset())
        val jtw = JsonWriter(os)
        jtw.beginObject()
            .name("Password").value(password)
            .name("SurePassword").value(password)
            .name("email").value(userId)
            .name("optradio").value("Level0")
            .name("AppSign").value("on")
            .name("leag").value("on")
            .name("deviceid").value(deviceId)
            .name("Country").value(userCountryInfo)
            .name("clienttype").value("Android_Mobile")
            .name("version").value(version)
            .name("GiftCode").value(giftCode)
            .name("InstalledFrom").value(installedFrom)
            .endObject()
        jtw.flush()
        // The payload is the literal first line, followed by "data:" and the URL-safe, unwrapped
        // Base64 JSON.
        var postData = "exrgt\r\ndata:"

        postData += Base64.encodeToString(
            (baos.toByteArray()),
            Base64.NO_WRAP or Base64.URL_SAFE
        );
        // The scheme is swapped so java.net.URL can parse the host and port. It does not accept a
        // tcp scheme. The whole address is lower-cased first.
        val httpsUrl = url.lowercase().replace("tcp://", "https://")

        val url = URL(httpsUrl)
        val socket = Socket()
        val host = url.host
        // Without an explicit port, this is -1. InetSocketAddress then throws, and the catch below
        // reports a -4 failure.
        val port = url.port

        try {
            val address = InetSocketAddress(host, port)
            socket.setReceiveBufferSize(512000)
            var bytes = postData.toByteArray(StandardCharsets.UTF_8)
            socket.setSendBufferSize(bytes.size)
            socket.connect(address, 1000)
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
            val inputStream = socket.inputStream
            val scanner = java.util.Scanner(inputStream)
            var response = ""
            // Reading ends only when the server closes its side. Lines are concatenated without
            // separators.
            while (scanner.hasNextLine()) {
                response += scanner.nextLine()
            }
            socket.close()
            // An empty reply is treated as a failed server with status -4.
            if (response.isEmpty()) {
                if (!socket.isClosed && socket.isConnected) {
                    socket.close()
                }
                completeCallback?.invoke(
                    ObjectAjax(
                        false,
                        "Non-HTTP protocols are not supported.",
                        -4
                    )
                )

                return ""
            }
            if (!socket.isClosed && socket.isConnected) {
                socket.close()
            }
            try {
                val gs = Gson()
                val result = gs.fromJson(response, ObjectAjax::class.java) as ObjectAjax<Boolean>
                completeCallback?.invoke(ObjectAjax(result.`object`, result.message, result.status))
                return ""
            } catch (e: Exception) {
                completeCallback?.invoke(ObjectAjax(false, (e.message + url) + response, -4))
                return ""

            }
        } catch (e: Exception) {

        }
        if (!socket.isClosed && socket.isConnected) {
            socket.close()
        }

        completeCallback?.invoke(
            ObjectAjax(
                false,
                "Non-HTTP protocols are not supported.",
                -4
            )
        )

        return ""
    }

    /**
     * Reports -4 at once, so a UDP address counts as a finished, failed server and does not block
     * the round.
     */
    fun registerOverUdp(
        userId: String,
        password: String,
        giftCode: String,
        version: String,
        deviceId: String,
        userCountryInfo: String,
        deviceName: String,
        url: String
    ): String {
        completeCallback?.invoke(ObjectAjax(false, "Non-HTTP protocols are not supported.", -4))
        return ""
    }
}
