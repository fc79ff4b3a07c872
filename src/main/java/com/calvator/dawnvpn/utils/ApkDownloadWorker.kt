/*
 * Downloads a file from a URL in the work input to a path in the work input, as a WorkManager job.
 * The body is streamed into a sibling file with a .downloading suffix. That file is renamed to the
 * target path only after the copy finishes, so this worker never leaves a partial body at the
 * target path.
 */
package com.calvator.dawnvpn.utils

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import proxy.DebugLog
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class ApkDownloadWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): Result {
        // Both input keys are required, and a missing one fails the job before any file is
        // touched.
        val downloadUrl = inputData.getString("URL_TO_DOWNLOAD") ?: return Result.failure()
        val outputFilePath = inputData.getString("FILE_PATH") ?: return Result.failure()
        return try {
            var file = File(outputFilePath)
            if (file.exists()) {
                try {
                    file.delete()
                } catch (ignored: Exception) {
                }
            }
            file = File(outputFilePath + ".downloading")
            // If a .downloading file already exists, the job succeeds without fetching anything,
            // even though the old target was already deleted above.
            if (file.exists()) {
                return Result.success()
            }
            val url = URL(downloadUrl)
            // If the connection fails, connect() throws before any file is created; the body is
            // then read through the connection that openStream opens.
            url.openConnection().connect()
            BufferedInputStream(url.openStream()).use { inputStream ->
                FileOutputStream(outputFilePath + ".downloading").use { outputStream ->
                    var count: Int
                    val data = ByteArray(1024)
                    while (inputStream.read(data).also { count = it } != -1) {
                        outputStream.write(data, 0, count)
                    }
                    outputStream.flush()
                }
            }

            // renameTo reports failure by returning false rather than throwing, so a failed rename
            // is turned into a failed result here.
            if (File(outputFilePath + ".downloading").renameTo(File(outputFilePath))) {
                DebugLog.getInstance().logDebug("Core:下载升级APP完成")
            } else {
                DebugLog.getInstance().logDebug("Core:下载升级APP完成,更名失败")
                return Result.failure()
            }
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure()
        }
    }
}
