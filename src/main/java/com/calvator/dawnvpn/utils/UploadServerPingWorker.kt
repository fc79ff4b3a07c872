/*
 * Posts server ping data as a form-encoded body to an endpoint whose query string carries the app
 * sign from the work input. doWork requires postData, lets AppSign default to empty, and logs
 * completion after sendPingData returns. sendPingData catches and logs its own network errors, so
 * the completion message and success follow even when the upload itself failed.
 */
package com.calvator.dawnvpn.utils

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import proxy.DebugLog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class UploadServerPingWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): Result {

        return try {
            val postData = inputData.getString("postData") ?: return Result.failure()

            // An absent AppSign is sent as an empty parameter, encoded as UTF-8.
            val url = "https://www.service.example/api/serverping_full_v3.aspx?APPSign=" + java.net.URLEncoder.encode(inputData.getString("AppSign") ?: "", "UTF-8");

            sendPingData(url, postData)

            DebugLog.getInstance().logAlways("上传服务器连通性完成")

            Result.success()
        } catch (e: Exception) {
            DebugLog.getInstance().logAlways("Upload Ping Data Error" + e.message)
            Result.failure()
        }
    }

    fun sendPingData(url: String, postData: String) {
        var urlConnection: HttpURLConnection? = null

        try {
            val urlObj = URL(url)
            urlConnection = urlObj.openConnection() as HttpURLConnection
            urlConnection.setRequestProperty(
                "Content-Type", "application/x-www-form-urlencoded"
            )
            urlConnection.setRequestProperty("charset", "utf-8")
            urlConnection.requestMethod = "POST"
            // Only connect time is bounded, at 2000 ms; there is no read timeout.
            urlConnection.connectTimeout = 2000
            urlConnection.doOutput = true

            val outputStream = urlConnection.outputStream
            outputStream.use { os ->
                os.write(postData.toByteArray(charset("utf-8")))
            }

            // Reading the response completes the exchange. An HTTP error status throws here and is
            // logged in the catch rather than rethrown.
            val inputStream = urlConnection.inputStream
            inputStream.use { inputStream ->
                BufferedReader(InputStreamReader(inputStream, "utf-8")).use { reader ->
                    // Drain the response
                    while (reader.readLine() != null) {

                    }
                }
            }

        } catch (e: Exception) {
            DebugLog.getInstance().logAlways("Error: ${e.stackTraceToString()}")
        } finally {
            urlConnection?.disconnect()
        }
    }
}
