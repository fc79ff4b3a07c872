package http

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads a pay page (weiChatPayQRQ). Blocking: call it off the main thread.
 */
class PayPageLoader {
    /**
     * GETs url and returns the body (lines joined without breaks), or null on any failure.
     */
    fun load(url: String): String? {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36"
            )
            connection.requestMethod = "GET"
            connection.connectTimeout = 3000
            connection.readTimeout = 10000
            val content = StringBuilder()
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                reader.forEachLine { content.append(it) }
            }
            return content.toString()
        } catch (e: Exception) {
            return null
        } finally {
            connection?.disconnect()
        }
    }
}
