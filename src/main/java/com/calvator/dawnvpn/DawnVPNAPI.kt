package com.calvator.dawnvpn

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Fire-and-forget calls to the vendor web API. Blocking HTTP calls; callers run them off the main
 * thread. Each returns the response body (lines joined without breaks), or null on any failure.
 */
class DawnVPNAPI {
    // GET of url
    fun execute(url: String): String? = request(url, "GET", null)

    // POST of body (UTF-8 text) to url
    fun postContent(url: String, body: String): String? = request(url, "POST", body)

    // Claims the extra days earned by watching a rewarded ad; the server identifies the user by UserID.
    fun addMoreDays(key: ByteArray, userId: String?, password: String?, appSign: String) {
        val geturl = "https://www.service.example/api/morecoin.aspx?UserID=" + URLEncoder.encode(userId ?: "", "UTF-8")
        execute(geturl)
    }

    private fun request(url: String, method: String, body: String?): String? {
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36"
            )
            conn.requestMethod = method
            conn.connectTimeout = 2000
            conn.readTimeout = 10000
            if (body != null) {
                val bytes = body.toByteArray(Charsets.UTF_8)
                conn.doOutput = true
                conn.setRequestProperty("charset", "utf-8")
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            }
            val content = StringBuilder()
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
                reader.forEachLine { content.append(it) }
            }
            return content.toString()
        } catch (e: Exception) {
            return null
        } finally {
            conn?.disconnect()
        }
    }
}
