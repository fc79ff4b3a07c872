/*
 * Uploads a log text as the body of a form-encoded POST, with the user ID, two app signature
 * values, a fixed version, language and country in the query string. doWork reads the work input,
 * computes the signatures, builds the URL and hands it to sendPostRequest. An empty or missing log
 * ends the job as success with no request sent. sendPostRequest catches and logs its own errors,
 * so the job fails only when reading the input or building the URL throws.
 */
package com.calvator.dawnvpn.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.crypto.AppIdentityProvider
import proxy.DebugLog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

class LogUploadWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): Result {

        return try {

            val myAppFrom = AppIdentityProvider.getAppSignatureHash( applicationContext)
            val myAppSign = getAppSignatureHash(applicationContext)

            val logContent = inputData.getString("LogContent")
            val language = inputData.getString("Language")
            val country = inputData.getString("Country")

            if (logContent.isNullOrEmpty()) {
                return Result.success()
            }

            // The single-argument URLEncoder.encode throws NullPointerException on null, so a
            // missing VPNUserID, Language or Country ends in failure through the catch below.
            val url =
                "https://www.service.example/api/logpost.aspx?UserID=" + URLEncoder.encode(inputData.getString("VPNUserID"));

            sendPostRequest(
                url + "&AppSign=" + URLEncoder.encode(myAppSign) + "&AppFrom=" + URLEncoder.encode(
                    myAppFrom
                ) + "&version="
                        + "1.3.9.175" + "&Language=" + URLEncoder.encode(language) + "&Country=" + URLEncoder.encode(
                    country
                ), logContent
            )

            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }

    /**
     * Feeds every signer certificate of this package into one digest and returns it as lowercase
     * hex, two characters per byte. Any exception, including a null signer list, yields an empty
     * string, which is then sent as AppSign.
     */
    fun getAppSignatureHash(context: Context): String {
        try {
            val buffer = StringBuffer()
            val packageManager = context.packageManager
            val packageName = context.packageName
            val digest = MessageDigest.getInstance("SH" + "A")
            // Android P and later expose the signers through SigningInfo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signatures = packageManager
                    .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo!!.apkContentsSigners
                for (signature in signatures) {
                    digest.update(signature.toByteArray())
                }
            } else {
                @SuppressLint("PackageManagerGetSignatures") val packageInfo = packageManager
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                val signatures = packageInfo.signatures!!
                for (signature in signatures) {
                    digest.update(signature.toByteArray())
                }
            }
            val signatureBytes = digest.digest()
            for (i in signatureBytes.indices) {
                // Masking gives a value from 0 to 255. Byte -1 becomes 255 and prints as ff, while
                // byte 10 prints as a and is padded to 0a, so every byte takes two characters.
                val `val` = signatureBytes[i].toInt() and 0xFF
                if (Integer.toHexString(`val`).length == 1) {
                    buffer.append(0)
                    buffer.append(Integer.toHexString(`val`))
                } else {
                    buffer.append(Integer.toHexString(`val`))
                }
            }
            return buffer.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun sendPostRequest(url: String, postData: String) {
        var urlConnection: HttpURLConnection? = null

        try {
            val urlObj = URL(url)
            urlConnection = urlObj.openConnection() as HttpURLConnection
            urlConnection.setRequestProperty(
                "Content-Type", "application/x-www-form-urlencoded"
            )
            urlConnection.setRequestProperty("charset", "utf-8")
            urlConnection.requestMethod = "POST"
            // Only the connect timeout is set, at 2000 ms; reading the response has no timeout
            // here.
            urlConnection.connectTimeout = 2000
            urlConnection.doOutput = true

            val outputStream = urlConnection.outputStream
            outputStream.use { os ->
                os.write(postData.toByteArray(charset("utf-8")))
            }

            // Reading the input stream completes the request. An HTTP error status throws here and
            // lands in the catch below, which only logs it.
            val inputStream = urlConnection.inputStream
            inputStream.use { inputStream ->
                BufferedReader(InputStreamReader(inputStream, "utf-8")).use { reader ->
                    // Drain the response
                    while (reader.readLine() != null) {

                    }
                }
            }

        } catch (e: Exception) {
            DebugLog.getInstance().logDebug("Error: ${e.stackTraceToString()}")
        } finally {
            urlConnection?.disconnect()
        }
    }

}
