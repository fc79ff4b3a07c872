/*
 * Runs as a WorkManager worker that lists every app with a launcher activity, requests a web store
 * page for each package name and writes the packages whose page passes the check to the bypass
 * list through ByPassApp.saveArrayToFile. doWork blocks on the coroutine scan, which runs on the
 * IO dispatcher and makes one synchronous OkHttp call per package, so packages are checked one
 * after another.
 */
package com.calvator.dawnvpn.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.calvator.dawnvpn.database.ByPassApp
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import proxy.DebugLog

class AppCheck (appContext: Context, workerParams: WorkerParameters) :

    Worker(appContext, workerParams), CoroutineScope {
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private val context = appContext
    /**
     * One client per worker instance, shared by every page check in a run.
     */
    private val httpClient: OkHttpClient  = OkHttpClient()
    override fun doWork(): Result {
        return try {
            // The scan finishes before success is returned, so work chained after it reads the
            // list it saved.
            runBlocking {
                getAllAppsAndCheckContent()
            }
            Result.success()
        } catch (e: Exception) {
            DebugLog.getInstance()
                .logDebug("NetCore:APPList:: " + e.stackTraceToString())
            // Failure is still reported as success, so WorkManager does not retry this work.
            Result.success()
        }
    }

    // Collects launcher apps whose store page is available and saves them to the bypass list
    private suspend fun getAllAppsAndCheckContent()  {
        withContext(Dispatchers.IO) {
            val appList = ArrayList<String>()
            val pm: PackageManager = context.packageManager
            val intent = Intent(Intent.ACTION_MAIN, null).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }

            // Each launcher activity yields its own entry, so an app with two launcher activities
            // appears twice, which the contains check below filters out.
            val list: List<ResolveInfo>? = pm.queryIntentActivities(intent, 0)
            list?.forEach { packageInfo ->
                val packageName = packageInfo.activityInfo.packageName
                if (isPageAvailable("https://sj.qq.com/appdetail/$packageName")) {
                    if (!appList.contains(packageName)) {
                        appList.add(packageName)
                    }
                }
            }
            // Saved even when no package passed, in which case an empty list is written.
            ByPassApp.saveArrayToFile(context, appList.toList())
            DebugLog.getInstance()
                .logDebug("NetCore:" + "APPList::" + "Success")
        }
    }

    private fun isPageAvailable(url: String): Boolean {
        val request = Request.Builder()
            .url(url)
            .build()

        return try {
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string()
                    // True only for a 2xx response with a body that contains neither of the two
                    // marker strings; a 404, or a 200 page holding either marker, gives false.
                    body != null && !(body.contains("页面不存在") || body.contains("手机浏览器"))
                } else {
                    false
                }
            }
        } catch (e: IOException) {
            // Network failures count as unavailable, leaving that package out.
            false
        }
    }
}
