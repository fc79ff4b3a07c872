package tools

import com.calvator.dawnvpn.Core
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends timestamped lines to a log file in the app's files dir (the purchase log of MembershipSub).
 */
object LogToFiles {
    private const val LOG_FILE_NAME = "pay.log"

    @Synchronized
    fun saveLogToFile(log: String) {
        try {
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            File(Core.app.filesDir, LOG_FILE_NAME).appendText("[$time] $log\n")
        } catch (e: Exception) {
        }
    }
}
