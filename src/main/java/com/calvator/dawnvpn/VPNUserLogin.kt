/*
 * Logs a user in by sending account and device details to every login URL in the app's config at
 * once and passing a single result to the caller. login loads the URL list, stores its size in
 * loginUrlCount, and starts one IO coroutine per URL that builds the full endpoint and calls
 * dispatchLogin, which picks loginTcp, loginUdp or loginHttp from the URL prefix. The HTTP and TCP
 * paths build a loginData payload, RSA-encrypt byteDesKey with CipherHelper's public key, send the
 * request and pass the reply text to decodeLoginResponse. Every path reports through
 * sendCompleteCallback, which updates loginUrlCount, answeredCount and completed under a lock on
 * this instance and forwards at most one result to logonCallback.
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
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Scanner
import javax.net.ssl.HttpsURLConnection
import proxy.DebugLog
import app.crypto.AppIdentityProvider
import app.crypto.CipherHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VPNUserLogin {
    /**
     * Set by login on each call and invoked at most once per attempt by sendCompleteCallback, on
     * whichever coroutine thread produces the deciding result.
     */
    var logonCallback: ((LogonEventArgs) -> Unit)? = null
    /**
     * Number of URLs taking part in the current attempt. login sets it before launching any
     * coroutine, so every callback compares against the full total.
     */
    var loginUrlCount = 0
    /**
     * Counts the results that reach sendCompleteCallback while completed is false. It is only
     * written inside the synchronized block.
     */
    var answeredCount = 0
    /**
     * Once true, sendCompleteCallback ignores every later result, so logonCallback fires at most
     * once.
     */
    var completed = false

    // Forwards the first usable result to logonCallback; a -4 result only counts once every URL has answered
    var sendCompleteCallback: ((ObjectAjax<LogonEventArgs>) -> Unit)? =
        { obj -> synchronized(this) {
            if (!completed) {
                answeredCount++
                if (loginUrlCount == answeredCount) {
                    completed = true
                    // Both branches forward the same object: once every URL has answered, even a
                    // -4 failure is passed on.
                    if (obj.status == -4) {
                        logonCallback?.invoke(obj.`object`)
                    } else {
                        logonCallback?.invoke(obj.`object`)
                    }

                } else if (obj.status != -4) {
                    completed = true
                    logonCallback?.invoke(obj.`object`)

                }
            }
        } }

    /**
     * Kept on the companion, so every VPNUserLogin instance shares the same value.
     */
    companion object {
        var loginUserInfo: LoginUserInfo? = null
    }

    /**
     * Tries three readings of the reply in turn: plain Base64 JSON, Triple DES under a
     * 24-character literal key, then Triple DES under a 16-character literal key. The first
     * reading that gives a usable object reports through sendCompleteCallback and returns. It
     * always returns an empty string, so the result only reaches the caller through the callback.
     */
    fun decodeLoginResponse(
        data: String,
        byteDesKey: ByteArray,
        appExchangeSign: String,
        url: String
    ): String {
        // Plain Base64-encoded JSON
        try {
            val raw = Base64.decode(data, Base64.DEFAULT);
            val json = String(raw, StandardCharsets.UTF_8);
            // Decoded ciphertext is binary and will rarely form a brace-delimited string, so this
            // check separates a plain JSON reply from an encrypted one. Any exception in this
            // block, including a bad Base64 string or a failing ticket decode, is swallowed and
            // the next attempt runs.
            if(json.startsWith("{")&&json.endsWith("}") ) {
                val type = LoginUserInfo::class.java
                val gson = Gson()
                val info = gson.fromJson(json, type)
                if (info != null) {
                    // Only the ticket length is logged, not its text.
                    val raw2 = Base64.decode(info.userAuthTicket, Base64.DEFAULT);
                    val ticket = String(raw2, StandardCharsets.UTF_8);
                    DebugLog.getInstance()
                        .logDebug("Core:${info.userID}:${ticket.length}");
                    sendCompleteCallback
                        ?.invoke(
                            ObjectAjax(
                                LogonEventArgs(
                                    "",
                                    info.error,
                                    status = info.status,
                                    info,
                                    url,
                                ),
                                info.error,
                                status = 0
                            )
                        )
                    // A parsed plain reply is reported with outer status 0 whatever info.status
                    // holds, so sendCompleteCallback treats it as a final answer.
                    return ""
                }
            }
        } catch (e: Exception) {
        }

        // Encrypted with the fixed 24-byte key
        try {
            val raw = Base64.decode(data, Base64.DEFAULT);
            val json =
                CipherHelper.decryptDesede(
                    raw,
                    "DES_KEY_24_BYTES_XXXXXXX",
                    byteDesKey
                )
            // If the decrypted text is not brace-delimited, this block does nothing and control
            // falls through to the 16-byte attempt below.
            if (json.startsWith("{") && json.endsWith("}")) {
                val type = LoginUserInfo::class.java
                val gson = Gson()
                val info = gson.fromJson(json, type)
                if (info != null) {
                    val servers = info.servers
                    // A decoded object counts as a success only if it lists at least one server.
                    // Otherwise a -10 result is sent, and since it is not -4 it ends the whole
                    // attempt in sendCompleteCallback.
                    if (servers != null && servers.isNotEmpty()) {
                        if (sendCompleteCallback != null) {
                            AppIdentityProvider.log("用户登录成功:$url")
                            sendCompleteCallback
                                ?.invoke(
                                    ObjectAjax(
                                        LogonEventArgs(
                                            "",
                                            info.error ?: "",
                                            status = info.status,
                                            info,
                                            url,
                                        ),
                                        info.error ?: "",
                                        status = 0
                                    )
                                )
                        }
                    } else if (sendCompleteCallback != null) {
                        AppIdentityProvider.log("用户登录出错，服务器为0:$url")
                        sendCompleteCallback
                            ?.invoke(
                                ObjectAjax(
                                    LogonEventArgs(
                                        "",
                                        "登录结果对象为空",
                                        status = -10,
                                        null,
                                        url,
                                    ),
                                    "登录结果对象为空",
                                    status = -10
                                )
                            )
                    }
                    // Also returns after the -10 report, so the 16-byte attempt is skipped
                    // whenever a non-null object was parsed.
                    return ""
                } else {
                    // Retry with the first 16 characters of appExchangeSign as key
                    try {
                        val raw2 = Base64.decode(data, Base64.DEFAULT)
                        val json2 =
                            CipherHelper.decryptDesede(
                                raw2,
                                appExchangeSign.substring(0, 16),
                                byteDesKey
                            )
                        // Unlike the other attempts, json2 is parsed without the brace check, so a
                        // malformed decryption surfaces as a Gson exception caught below.
                        val info2 = gson.fromJson(json2, type)
                        if (info2 != null) {
                            if (sendCompleteCallback != null) {
                                AppIdentityProvider.log("用户登录成功:$url")
                                sendCompleteCallback
                                    ?.invoke(
                                        ObjectAjax(
                                            LogonEventArgs(
                                                "",
                                                info2.error ?: "",
                                                status = info2.status,
                                                info2,
                                                url,
                                            ),
                                            info2.error ?: "",
                                            status = 0
                                        )
                                    )
                            }
                            return ""
                        }
                        // No return follows this report or the catch below, so control continues
                        // to the 16-byte attempt, which can send one more result for the same URL.
                        if (sendCompleteCallback != null) {
                            AppIdentityProvider.log("用户登录失败:${url}返回结果对象为空")
                            sendCompleteCallback?.invoke(
                                ObjectAjax(
                                    LogonEventArgs(
                                        "",
                                        "登录结果对象为空",
                                        -10,
                                        null,
                                        url,

                                        ),
                                    "登录结果对象为空",
                                    status = -10
                                )
                            )
                        }
                    } catch (e: Exception) {
                        AppIdentityProvider.log("用户登录失败5:" + url + "Object 解密出错" + e.message)
                        if (sendCompleteCallback != null) {
                            sendCompleteCallback?.invoke(
                                ObjectAjax(
                                    LogonEventArgs(
                                        "",
                                        e.message,
                                        -4,
                                        null,
                                        url,

                                        ),
                                    e.message,
                                    status = -4
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only logs; a decrypt or parse failure here leaves the third attempt to report for
            // this URL.
            AppIdentityProvider.log("用户登录失败4:" + url + "Object 解密出错" + e.message)
        }

        // Encrypted with the fixed 16-byte key
        try {
            val raw = Base64.decode(data, Base64.DEFAULT)
            val json =
                CipherHelper.decryptDesede(
                    raw,
                    "DES_KEY_16_BYTES",
                    byteDesKey
                )
            // info stays null when the text is not brace-delimited, which leads to the -4 report
            // below instead of a parse attempt.
            var info: LoginUserInfo? = null
            if (json.startsWith("{") && json.endsWith("}")) {
                info = Gson().fromJson(json, LoginUserInfo::class.java)
            } else {
                AppIdentityProvider.log("用户登录失败3:" + url + "Object 不正确" + json)
            }
            if (info != null) {
                if (sendCompleteCallback != null) {
                    AppIdentityProvider.log("用户登录成功:$url")
                    sendCompleteCallback
                        ?.invoke(
                            ObjectAjax(
                                LogonEventArgs(
                                    "",
                                    info.error ?: "",
                                    status = info.status,
                                    info,
                                    url,
                                ),
                                info.error ?: "",
                                status = 0
                            )
                        )
                }
                // Any non-null object counts as success on this path; unlike the 24-byte path, an
                // empty server list is not checked.
                return ""
            }
            // Reached only when no object was parsed. The -4 status lets the other URLs keep
            // trying until all have answered.
            if (sendCompleteCallback != null) {
                AppIdentityProvider.log("用户登录失败2:" + url + "结果对象为空")
                sendCompleteCallback?.invoke(
                    ObjectAjax(
                        LogonEventArgs(
                            "",
                            "登录结果对象为空",
                            -4,
                            null,
                            url,

                            ),
                        "登录结果对象为空",
                        status = -4
                    )
                )
            }
        } catch (e: Exception) {
            // Covers Base64, decryption and Gson failures in this last attempt, each reported as
            // -4.
            if (sendCompleteCallback != null) {
                AppIdentityProvider.log("用户登录失败，异常:" + url + ":" + e.message)
                sendCompleteCallback?.invoke(
                    ObjectAjax(
                        LogonEventArgs(
                            "",
                            e.message,
                            -4,
                            null,
                            url,

                            ),
                        e.message,
                        status = -4
                    )
                )
            }
        }
        // Reached after the 16-byte attempt reports a failure. Every exit of this method returns
        // an empty string.
        return "";
    }

    /**
     * Routes on a case-insensitive prefix: "TCP:" and "UDP:" go to their own methods, and every
     * other URL, including ones with no scheme, goes to loginHttp, which accepts only https.
     */
    suspend fun dispatchLogin(
        userID: String,
        password: String,
        version: String,
        appsing: String,
        appExchangeSign: String,
        loginType: String,
        deviceId: String,
        installedFrom: String,
        deviceName: String,
        apkInfo: String,
        appName: String,
        byteDesKey: ByteArray,
        url: String,
        languageName: String,
        country: String,
        isEmulator: Boolean,
        isSupportGoogle: Boolean,
        userIPAddress: String,
    ) {
        if (url.startsWith("TCP:", ignoreCase = true)) {
            loginTcp(
                userID,
                password,
                version,
                appsing,
                appExchangeSign,
                loginType,
                deviceId,
                installedFrom,
                deviceName,
                apkInfo,
                appName,
                byteDesKey,
                url,
                languageName,
                country,
                isEmulator,
                isSupportGoogle,
                userIPAddress,
            )
        } else if (url.startsWith("UDP:", ignoreCase = true)) {
            loginUdp(
                userID,
                password,
                version,
                appsing,
                appExchangeSign,
                loginType,
                deviceId,
                installedFrom,
                deviceName,
                apkInfo,
                appName,
                byteDesKey,
                url,
                languageName,
                country,
                isEmulator,
                isSupportGoogle,
                userIPAddress,
            )
        } else {
            loginHttp(
                userID,
                password,
                version,
                appsing,
                appExchangeSign,
                loginType,
                deviceId,
                installedFrom,
                deviceName,
                apkInfo,
                appName,
                byteDesKey,
                url,
                languageName,
                country,
                isEmulator,
                isSupportGoogle,
                userIPAddress,
            )
        }
    }

    /**
     * Sends the login as a form-encoded HTTPS POST and passes the whole reply body to
     * decodeLoginResponse. Failures before or during the request are reported to
     * sendCompleteCallback as -4, and the return value is always an empty string.
     */
    fun loginHttp(
        userID: String,
        password: String,
        version: String,
        appsing: String,
        appExchangeSign: String,
        loginType: String,
        deviceId: String,
        installedFrom: String,
        deviceName: String,
        apkInfo: String,
        appName: String,
        byteDesKey: ByteArray,
        url: String,
        languageName: String,
        country: String,
        isEmulator: Boolean,
        isSupportGoogle: Boolean,
        userIPAddress: String,
    ): String {

        val publicKey = CipherHelper.parsePublicKey()
        // Line breaks are stripped so the encoded key goes into the DesKey form field and the
        // payload as a single line.
        val encryptedDesKey = CipherHelper.encryptRsa(byteDesKey, publicKey).replace("\n", "")
        val loginPayload: loginData

        // Build.VERSION.BASE_OS only exists from API 23, so older devices send a fixed OS string
        // instead. Apart from that field, both branches build the same payload.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            loginPayload = loginData(
                password,
                userID,
                deviceId,
                "sampleco",
                "",
                version,
                "Android_Mobile",
                loginType,
                "",
                appsing,
                appName,
                languageName,
                encryptedDesKey,
                "",
                deviceName,
                Build.BRAND,
                Build.MANUFACTURER,
                Build.VERSION.BASE_OS,
                Build.MODEL,
                installedFrom,
                country,
                isSupportGoogle,
                true
            )
        } else {
            loginPayload = loginData(
                password,
                userID,
                deviceId,
                "sampleco",
                "",
                version,
                "Android_Mobile",
                loginType,
                "",
                appsing,
                appName,
                languageName,
                encryptedDesKey,
                "",
                deviceName,
                Build.BRAND,
                Build.MANUFACTURER,
                "Android 22",
                Build.MODEL,
                installedFrom,
                country,
                isSupportGoogle,
                true
            )

        }
        var json = ""
        try {
            // If serialisation throws, json stays empty and an empty payload is sent rather than
            // aborting.
            json = loginPayload.toJson()
        } catch (e: Exception) {
        }

        var raw = ""
        try {
            val encrypted =
                CipherHelper.encryptDesede(
                    json.toByteArray(StandardCharsets.UTF_8),
                    "DES_KEY_16_BYTES",
                    byteDesKey
                );
            // raw holds the Base64 of the unencrypted JSON, matching the ClearData=True flag in
            // the form below. The Triple DES result is used only if that encoding throws, and raw
            // stays empty if encryptDesede itself throws.
            raw = try {
                Base64.encodeToString(json.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
            } catch (e: Exception) {
                // Falls back to the encrypted payload
                encrypted
            }
        } catch (e: Exception) {
        }

        val buffer = StringBuffer()
        var stream: InputStream? = null
        var isr: InputStreamReader? = null
        var br: BufferedReader? = null
        var conn: HttpsURLConnection? = null

        val upperUrl = url.uppercase(Locale.getDefault())
        // Rejects anything but https with a -4 result before any connection is opened. Because the
        // test ignores case, the startsWith check below always passes, so the final return after
        // the try is reached only after an exception.
        if (!upperUrl.startsWith("HTTPS://")) {
            if (sendCompleteCallback != null) {
                AppIdentityProvider.log("Login False:" + url + ":不支持非http协议")
                sendCompleteCallback
                    ?.invoke(
                        ObjectAjax(
                            LogonEventArgs(
                                "",
                                "不支持非http协议",
                                -4,
                                null,
                                url,
                            ), "",
                            -4
                        )
                    )
            }
            return "";
        }

        try {
            if (url.startsWith("https://", true)) {
                val u = URL(url)
                conn = u.openConnection() as HttpsURLConnection
                conn.setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36"
                )
                // 设置请求方法为POST
                conn.requestMethod = "POST";

                conn.setRequestProperty("charset", "utf-8");

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // 构造要发送的数据
                val urlParameters = "Data=" + URLEncoder.encode(raw, "UTF-8") +
                        "&DesKey=" + URLEncoder.encode(
                    encryptedDesKey,
                    "UTF-8"
                ) +
                        "&ClearData=" + "True" +
                        "&UserID=" + URLEncoder.encode(userID, "UTF-8") +
                        "&appsing=" + URLEncoder.encode(appsing, "UTF-8") +
                        "&deviceid=" + URLEncoder.encode(deviceId, "UTF-8") +
                        "&InstalledFrom=" + URLEncoder.encode(installedFrom, "UTF-8") +
                        "&devicename=" + URLEncoder.encode(deviceName, "UTF-8") +
                        "&DeviceManufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8") +
                        "&DeviceMode=" + URLEncoder.encode(
                    Build.MODEL,
                    "UTF-8"
                ) +
                        "&DeviceSystemVersion=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8") +
                        "&DeviceBrand=" + URLEncoder.encode(Build.BRAND, "UTF-8") +
                        "&clienttype=" + "Android_Mobile" +
                        "&version=" + version +
                        "&LoginType=" + loginType +
                        "&Password=" + URLEncoder.encode(password, "UTF-8") +
                        "&RemoteIP=" + URLEncoder.encode(userIPAddress, "UTF-8")  +"&Language=" + URLEncoder.encode(
                    languageName,
                    "UTF-8"
                ) +
                        "&Country=" + URLEncoder.encode(country, "UTF-8");
                // The body is taken as bytes in the platform default charset, which is UTF-8 on
                // Android. Its size is sent as a custom header, while the connection frames the
                // body itself.
                val bytes = urlParameters.toByteArray();
                conn.setRequestProperty("Content-lenght", bytes.size.toString());
                // Only the connect phase is limited, to 3000 ms.
                conn.connectTimeout = 3000

                val dos: DataOutputStream?
                // Send post request
                try {
                    conn.doOutput = true
                    val outputStream = conn.outputStream;
                    dos = DataOutputStream(outputStream)
                    dos.write(bytes)

                    dos.flush()
                } catch (e: Exception) {
                    // A failed write reports -4 and returns. The finally block still disconnects
                    // the connection.
                    if (sendCompleteCallback != null) {
                        sendCompleteCallback
                            ?.invoke(
                                ObjectAjax(
                                    LogonEventArgs(
                                        "",
                                        "",
                                        -4,
                                        null,
                                        url,
                                    ),
                                    "",
                                    -4
                                )
                            )
                    }
                    return ""
                }

                // For an error HTTP status, getInputStream throws, so the outer catch reports -4
                // with the URL as the message.
                stream = conn.inputStream
                isr = InputStreamReader(stream)
                br = BufferedReader(isr)
                var line: String?
                do {
                    line = br!!.readLine()
                    if (line != null) {
                        buffer.append(line)
                    }
                } while (line != null)
                // These are closed here and again in finally; closing them a second time has no
                // further effect.
                isr.close()
                br.close()
                stream?.close()
                conn.disconnect()
                return decodeLoginResponse(
                    buffer.toString(),
                    byteDesKey,
                    appExchangeSign,
                    url
                )
            }
        } catch (e: Exception) {
            // Any exception from opening, reading or decoding setup lands here and is reported as
            // -4 with an empty outer message.
            if (sendCompleteCallback != null) {
                sendCompleteCallback?.invoke(
                    ObjectAjax(
                        LogonEventArgs(
                            "",
                            "$url:",
                            -4,
                            null,
                            url,
                        ), "",
                        -4
                    )
                )
            }
        } finally {
            isr?.close()
            br?.close()
            stream?.close()
            conn?.disconnect()
        }
        return ""
    }

    /**
     * Starts one login attempt per configured URL, and each attempt reports through
     * sendCompleteCallback to the given logonCallback. Returns as soon as the coroutines are
     * launched, so the result always arrives asynchronously on an IO thread.
     */
    fun login(
        userId: String,
        password: String,
        byteDesKey: ByteArray,
        version: String,
        appsing: String,
        appExchangeSign: String,
        loginType: String,
        deviceId: String,
        installedFrom: String,
        apkInfo: String,
        appName: String?,
        isEmulator: Boolean,
        isSupportGoogle: Boolean,
        userIPAddress: String,
        logonCallback: (LogonEventArgs) -> Unit
    ) {
        // The password is masked in the log line.
        AppIdentityProvider.log("用户开始登录:$userId:******:$version:$loginType")

        this.logonCallback = logonCallback
        // Language and country come from the device's default locale when login is called and are
        // shared by every URL.
        val languageName = Locale.getDefault().language
        val country = Locale.getDefault().country
        val configService = VPNConfigService()
        val configVersion = configService.loadConfigVersion(appsing)
        // A missing config, a null URL list or an empty URL list each only log and return, so
        // logonCallback is never invoked in these cases.
        if (configVersion ==null) {
            AppIdentityProvider.log("登录失败:因为配置为空")
            return
        }

        val urls = configVersion.loginUrl
        if (urls == null) {
            AppIdentityProvider.log("登录失败:因为配置中LoginUrl为空")
            return
        } else if (urls.isEmpty()) {
            AppIdentityProvider.log("登录失败:因为配置中LoginUrl长度为0")
            return
        }
        // Must be set before any coroutine is launched: otherwise a fast first reply could compare
        // against a stale count.
        loginUrlCount = urls.size;
        urls.forEach { url ->
            GlobalScope.launch(Dispatchers.IO) {
                val lower = url.lowercase(Locale.getDefault())
                var loginUrl: String;

                // Bare hosts get the https scheme
                if (lower.indexOf(":") < 0) {
                    loginUrl = "https://${url.trim()}/API/Login_sampleco_V3.aspx?clientType=Android&Version=1.0"
                } else {
                    loginUrl = "${url.trim()}/API/Login_sampleco_V3.aspx?clientType=Android&Version=1.0"
                }
                val deviceName = Build.MODEL
                dispatchLogin(
                    userId,
                    password,
                    version,
                    appsing,
                    appExchangeSign,
                    loginType,
                    deviceId,
                    installedFrom,
                    deviceName,
                    apkInfo,
                    appName!!,
                    byteDesKey,
                    loginUrl ,
                    languageName, country, isEmulator, isSupportGoogle, userIPAddress
                )
            }.start()
        }
    }

    /**
     * Sends the login over a raw socket as a "logv2" text frame that carries the Base64 of a JSON
     * object, then reads lines until the server closes the stream. The reply goes to
     * decodeLoginResponse; an empty reply or any exception is reported as -4, and the return value
     * is always an empty string.
     */
    fun loginTcp(
        userID: String,
        password: String,
        version: String,
        appsing: String,
        appExchangeSign: String,
        loginType: String,
        deviceId: String,
        installedFrom: String,
        deviceName: String,
        apkInfo: String,
        appName: String,
        byteDesKey: ByteArray,
        url: String,
        languageName: String,
        country: String,
        isEmulator: Boolean,
        isSupportGoogle: Boolean,
        userIPAddress: String
    ): String {

        // Unlike loginHttp, the RSA output is used without stripping line breaks, and the
        // payload's OS field uses Build.VERSION.RELEASE on API 23 and above.
        val encryptedDesKey = CipherHelper.encryptRsa(byteDesKey, CipherHelper.parsePublicKey())
        val loginPayload: loginData

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            loginPayload = loginData(
                password,
                userID,
                deviceId,
                "sampleco",
                "",
                version,
                "Android_Mobile",
                loginType,
                "",
                appsing,
                appName,
                languageName,
                encryptedDesKey,
                "",
                deviceName,
                Build.BRAND,
                Build.MANUFACTURER,
                Build.VERSION.RELEASE,
                Build.MODEL,
                installedFrom,
                country,
                isSupportGoogle,
                true
            )
        } else {
            loginPayload = loginData(
                password,
                userID,
                deviceId,
                "sampleco",
                "",
                version,
                "Android_Mobile",
                loginType,
                "",
                appsing,
                appName,
                languageName,
                encryptedDesKey,
                "",
                deviceName,
                Build.BRAND,
                Build.MANUFACTURER,
                "Android 22",
                Build.MODEL,
                installedFrom,
                country,
                isSupportGoogle,
                true
            )

        }
        var json = ""
        try {
            json = loginPayload.toJson()
        } catch (e: Exception) {
            AppIdentityProvider.log("Login ErrorL:" + e.message)
        }
        // encrypted stays empty if encryption fails, and the request is still sent with an empty
        // Data field.
        var encrypted = ""
        try {
            encrypted =
                CipherHelper.encryptDesede(
                    json.toByteArray(StandardCharsets.UTF_8),
                    "DES_KEY_16_BYTES",
                    byteDesKey
                );
        } catch (e: Exception) {
            AppIdentityProvider.log("Login ErrorL:" + e.message)
        }
        val stream = ByteArrayOutputStream()
        // The JSON is written straight into a byte buffer in the platform default charset. That
        // buffer is then Base64-encoded whole, so it needs no further escaping.
        val writer = JsonWriter(OutputStreamWriter(stream, Charset.defaultCharset()))
        writer.beginObject();

        //Client Send Params
        writer.name("IV").value(Base64.encodeToString(byteDesKey, Base64.NO_WRAP + Base64.URL_SAFE))
        writer.name("Data").value(encrypted)
        writer.name("DesKey").value(encryptedDesKey)
        writer.name("UserID").value(userID)

        writer.name("appsing").value(appsing)
        //DeviceID
        writer.name("deviceid").value(deviceId)
        //Device Name
        writer.name("devicename").value(deviceName)
        //Device Manufactur
        writer.name("DeviceManufacturer")
            .value(URLEncoder.encode(Build.MANUFACTURER, "UTF-8"))
        // Device Mode
        writer.name("DeviceMode")
            .value(URLEncoder.encode(Build.MODEL, "UTF-8"))
        //Device Os Version
        writer.name("DeviceSystemVersion")
            .value(URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"))
        //Device Br
        writer.name("DeviceBrand")
            .value(URLEncoder.encode(Build.BRAND, "UTF-8"))

        //apk info
        writer.name("apkinfo").value(URLEncoder.encode(apkInfo, "UTF-8"))
        //App Name
        writer.name("appname").value(URLEncoder.encode(appName, "UTF-8"))
        //App ID
        writer.name("AppID").value("sampleco")
        // Both AppID and RequestApp carry the same literal.
        writer.name("RequestApp").value("sampleco")
        //Device Type
        writer.name("ClientType").value("Android_Mobile")
        //Client Version
        writer.name("Version").value(version)
        //Password
        writer.name("Password").value(URLEncoder.encode(password, "UTF-8"))
        //SessionID
        writer.name("SessionID").value("")
        //Login Type
        writer.name("LoginType").value(loginType)

        //Installed From
        writer.name("InstalledFrom").value(installedFrom)
        //语言
        writer.name("Language").value(languageName)
        //国家
        writer.name("country").value(country)
        // Booleans are sent as the strings "true" or "false", not as JSON booleans.
        writer.name("emulator").value(isEmulator.toString())
        writer.name("SupportGoogle").value(isSupportGoogle.toString())
        //Remote IP
        writer.name("RemoteIP").value(userIPAddress)
        //支持IPV6
        writer.name("SupportIPV6").value("false")

        // flush pushes the writer's buffered characters into stream; without it, toByteArray below
        // could miss the end of the JSON.
        writer.endObject()
        writer.flush()
        // The frame is the literal "logv2", a CRLF, then "data:" followed by URL-safe, unwrapped
        // Base64 of the JSON bytes.
        var data =
            "logv2" + "\r\n" + "data:" + Base64.encodeToString(
                stream.toByteArray(),
                Base64.NO_WRAP + Base64.URL_SAFE
            );
        AppIdentityProvider.log("Login Data:" + data.length)
        // java.net.URL cannot parse a tcp scheme, so it is swapped for https purely to extract
        // host and port. If the entry has no explicit port, port is -1, InetSocketAddress throws,
        // and the catch reports -4.
        var newUrl = url.lowercase(Locale.getDefault()).replace("tcp://", "https://")
        val url2 = URL(newUrl)
        val socket = Socket()
        try {
            val addr = InetSocketAddress(url2.host, url2.port)
            // The receive buffer is set before connect so that it can apply to the connection; the
            // send buffer is sized to the whole frame.
            socket.receiveBufferSize = 5120000
            val bytes = data.toByteArray(StandardCharsets.UTF_8)
            //Sending buffer
            socket.sendBufferSize = bytes.size;
            // The connection attempt is limited to 1000 ms.
            socket.connect(addr, 1000)
            socket.getOutputStream().write(bytes)
            socket.getOutputStream().flush()
            val input = socket.getInputStream()
            var reply = ""
            val sc = Scanner(input)
            // Waits two seconds before reading. hasNextLine then blocks until the server closes
            // the stream, since no read timeout is set on the socket.
            Thread.sleep(2000)
            while (sc.hasNextLine()) {
                reply += sc.nextLine()
            }
            socket.close()
            // An empty reply means the server closed without sending any line.
            if (reply.isEmpty()) {
                if (!socket.isClosed && socket.isConnected) {
                    socket.close()
                }
                if (sendCompleteCallback != null) {
                    AppIdentityProvider.log("Login False Data is null" + url)
                    sendCompleteCallback?.invoke(
                        ObjectAjax(
                            LogonEventArgs(
                                "",
                                "协议不正确",
                                -4,
                                null,
                                url,
                            ), "",
                            -4
                        )
                    )
                }
                return ""
            } else {
                if (!socket.isClosed && socket.isConnected) {
                    socket.close()
                }
                // Lines from Scanner are joined without separators before decoding, as in
                // loginHttp.
                return decodeLoginResponse(
                    reply,
                    byteDesKey,
                    appExchangeSign,
                    url
                )
            }

        } catch (e: Exception) {
            // Connect, write and read failures all end here. Each one is reported as -4, so the
            // other URLs keep the attempt open.
            if (!socket.isClosed && socket.isConnected) {
                socket.close()
            }
            if (sendCompleteCallback != null) {
                AppIdentityProvider.log("Login False:" + url)
                sendCompleteCallback?.invoke(
                    ObjectAjax(
                        LogonEventArgs(
                            "",
                            "不支持非http协议",
                            -4,
                            null,
                            url,
                        ), "",
                        -4
                    )
                )
            }
            return ""
        }
    }

    /**
     * Makes no network request: every UDP URL immediately reports a -4 result, which counts as one
     * answer toward loginUrlCount.
     */
    fun loginUdp(
        userID: String,
        password: String,
        version: String,
        appsing: String,
        appExchangeSign: String,
        loginType: String,
        deviceId: String,
        installedFrom: String,
        deviceName: String,
        apkInfo: String,
        appName: String,
        byteDesKey: ByteArray,
        url: String,
        languageName: String,
        country: String,
        isEmulator: Boolean,
        isSupportGoogle: Boolean,
        userIPAddress: String
    ): String {
        if (sendCompleteCallback != null) {
            AppIdentityProvider.log("Login False:" + url + ":不支持的协议UDPDownload")
            sendCompleteCallback?.invoke(
                ObjectAjax(
                    LogonEventArgs(
                        "",
                        "协议不正确",
                        -4,
                        null,
                        url,
                    ), "",
                    -4
                )
            )
        }
        return ""
    }
}
