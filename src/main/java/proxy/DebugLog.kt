/*
 * Formats log lines with a millisecond timestamp, writes them to the Android log and, once a
 * context is set on the shared instance, queues them in memory for drainLog to collect. The
 * logDebug paths clear the queue and stop recording when VpnService.startTimeMillis is set and
 * lies over 30 minutes past now; logAlways has no such check.
 */
package proxy

import android.content.Context
import android.util.Log
import com.calvator.dawnvpn.bg.VpnService
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock

class DebugLog
{
    private var context: Context ?=null
    val logQueue : ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue<String>()

    val logFileName :String = "run.log"

    private val lock: ReentrantLock = ReentrantLock()

    // Polls until the queue is empty, joining entries with CRLF, and returns at most 5*1024
    // characters; anything beyond, e.g. the last 880 of 6000, is lost since the entries are
    // already removed.
    fun drainLog(): String {
        val logs = StringBuilder()
        while (!logQueue.isEmpty()) {
            logQueue.poll()?.let { logs.append(it).append("\r\n") }
        }
        logQueue.clear()
        val result = logs.toString()
        return if (result.length>5*1024 )result.substring(0,5*1024) else result
    }
    fun logDebug(log: String) {
        // startTimeMillis比当前时间晚30分钟以上时清空队列且不再记录
        if (VpnService.startTimeMillis>0&&(VpnService.startTimeMillis-System.currentTimeMillis()>1800000)){
            if (logQueue.size>0){
                logQueue.clear()
            }
            return
        }

        var formattedMessage="[${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))}] $log"
        Log.i("NewVersion", formattedMessage)
        // The check reads the shared instance's context, not this object's, so lines are queued
        // only after setContext was called on instance.
        instance.context?:return
        logQueue.add(formattedMessage)
    }
    fun logDebugFlagged(log: String,flag:Boolean) {
        if (VpnService.startTimeMillis>0&&(VpnService.startTimeMillis-System.currentTimeMillis()>1800000)){
            if (logQueue.size>0){
                logQueue.clear()
            }
            return
        }

        var formattedMessage="[${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))}] $log"
        Log.i("NewVersion", formattedMessage)
        instance.context?:return
        logQueue.add(formattedMessage)
    }
    fun logAlways(log: String) {
        var formattedMessage="[${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))}] $log"
        Log.i("NewVersion", formattedMessage)
        instance.context?:return
        logQueue.add(formattedMessage)
    }

    fun setContext(context: Context){
        this.context=context.applicationContext
    }
    fun release(){
    }
    companion object{
        var instance : DebugLog=DebugLog()
        @JvmName("instanceOf") fun getInstance(): DebugLog = instance
        var debugEnabled:Boolean=false
    }
}
