/*
 * Builds the list of installed apps that should bypass the VPN and saves it, when run as a
 * background WorkManager job. doWork calls updateBypassList, which downloads a per-country package
 * list with fetchText and caches it through writeToFile. It then merges into the previously saved
 * list every installed package that matches a built-in set of system and vendor name prefixes, or
 * that appears in the downloaded list. The HTTP client and the no-backup storage directory are
 * fixed when the worker is constructed.
 */
package com.calvator.dawnvpn

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.UserManager
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import model.AppEntry
import com.calvator.dawnvpn.database.ByPassApp
import java.io.File
import java.io.IOException
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import proxy.DebugLog

class applistworker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams)
{
    /**
     * Resolved once at construction, so a worker created while the user is locked keeps writing to
     * the locked-state storage for its whole run.
     */
    val storageDir: File = selectContext().noBackupFilesDir
    val httpClient = OkHttpClient()

    // While the user is still locked, Core's locked-state context is used instead of the app context
    private fun selectContext(): Context {
        // Below Android N there is no locked-user state to check, so the app context is always
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return Core.app
        val userManager = ContextCompat.getSystemService(Core.app, UserManager::class.java)
        return if (userManager == null || userManager.isUserUnlocked) Core.app else Core.deviceStorage
    }

    /**
     * Performs a blocking call on the worker's thread and returns "" for a non-2xx response, a
     * missing body or an IOException, so callers cannot tell a failure from an empty file.
     */
    fun fetchText(url:String) : String{
        var content = ""
        val request = Request.Builder().url(url).build()
        try {
            // use closes the response after the body is read, whether or not the call succeeded.
            content = httpClient.newCall(request).execute().use { response ->
            if(response.isSuccessful) {
                response.body?.string() ?: ""
            } else ""
        }}catch(e:IOException) {
        }
        return content
    }

    fun updateBypassList()
    {
        // The file name depends on the device locale's country code; for example, a locale with
        // country "US" requests US_applist.txt.
        var applist_url = "https://www.applists.example/download/${Locale.getDefault().country}_applist.txt"
        var applist = fetchText(applist_url)
        // The cached copy is overwritten only when the download produced text, so a failed fetch
        // leaves the earlier cache in place.
        if(applist.isNotEmpty())
        {
            writeToFile("online_bypasslist", applist)
        }
        // lines() splits on \n, \r\n or \r; an empty download becomes a single empty line, which
        // matches nothing because packages with empty names are skipped below.
        var onlineList = applist.lines()
        // Starts from the saved list, and entries are only ever added. Packages that were
        // uninstalled, or later dropped from the online list, stay in the saved list.
        var result  = ByPassApp.readArrayFromFile(applicationContext).toMutableList()
        val packageManager = applicationContext.packageManager
        val packages = packageManager.getInstalledPackages(PackageManager.GET_META_DATA).toTypedArray()
        packages.forEach {pack ->
            val newApp = AppEntry()
            val versionName = pack.versionName
            // Packages without a version name are left out of the bypass list even if they match a
            // prefix.
            if (versionName.isNullOrEmpty()) return@forEach
            if (pack.packageName.isNullOrEmpty()) return@forEach
            newApp.packageName = pack.packageName
            newApp.label = pack.applicationInfo?.loadLabel(packageManager).toString()
            // A plain prefix test on the package name. For example, "com.android.settings" matches
            // "com.android.setting" and "com.xiaomi.market" matches "com.xiaomi". The infix or
            // evaluates every term, and any single match is enough.
            if((newApp.packageName.startsWith("com.lenovo.")
                            or newApp.packageName.startsWith("com.android.providers")
                            or newApp.packageName.startsWith("com.android.documentsui")
                            or newApp.packageName.startsWith("com.android.externalstorage")

                            or newApp.packageName.startsWith("com.android.companiondevice")
                            or newApp.packageName.startsWith("com.android.mms")
                            or newApp.packageName.startsWith("com.android.backupconfirm")
                            or newApp.packageName.startsWith("com.android.sharedstoragebackup")
                            or newApp.packageName.startsWith("com.android.local")
                            or newApp.packageName.startsWith("com.android.carrierconfig")
                            or newApp.packageName.startsWith("com.android.networkstack")
                            or newApp.packageName.startsWith("com.android.pacprocessor")
                            or newApp.packageName.startsWith("com.android.certinstaller")
                            or (newApp.packageName == "android")
                            or newApp.packageName.startsWith("com.android.mtp")
                            or newApp.packageName.startsWith("com.android.nfc")
                            or newApp.packageName.startsWith("com.android.stk")
                            or newApp.packageName.startsWith("com.android.statementservice")
                            or newApp.packageName.startsWith("com.android.incallui")
                            or newApp.packageName.startsWith("com.android.inputdevices")

                            or newApp.packageName.startsWith("android")
                            or newApp.packageName.startsWith("com.android.keychain")
                            or newApp.packageName.startsWith("com.android.ext.")
                            or newApp.packageName.startsWith("com.android.packageinstaller")
                            or newApp.packageName.startsWith("com.android.proxyhandler")

                            or newApp.packageName.startsWith("com.android.setting")
                            or newApp.packageName.startsWith("com.android.phone")
                            or newApp.packageName.startsWith("com.android.simappdialog")
                            or newApp.packageName.startsWith("com.android.ons")
                            or newApp.packageName.startsWith("com.android.se")
                            or newApp.packageName.startsWith("android.ext.shared")
                            or newApp.packageName.startsWith("com.android.server.")
                            or newApp.packageName.startsWith("com.android.cell")
                            or newApp.packageName.startsWith("android.ext.services")
                            or newApp.packageName.startsWith("com.android.calllogbackup")
                            or newApp.packageName.startsWith("com.android.managedprovisioning")
                            or newApp.packageName.startsWith("com.android.wallpaper")
                            or newApp.packageName.startsWith("com.android.vpndialogs")
                            or newApp.packageName.startsWith("com.android.shell")
                            or newApp.packageName.startsWith("com.android.emergency")
                            or newApp.packageName.startsWith("com.android.location.fused")
                            or newApp.packageName.startsWith("com.android.systemui")
                            or newApp.packageName.startsWith("com.android.bluetooth")
                            or newApp.packageName.startsWith("com.android.permissioncontroller")
                            or newApp.packageName.startsWith("com.zte.")
                            or newApp.packageName.startsWith("com.flyme.")
                            or newApp.packageName.startsWith("com.hihonor")
                            or newApp.packageName.startsWith("com.oppo.")
                            or newApp.packageName.startsWith("com.vivo")
                            or newApp.packageName.startsWith("com.xiaomi")
                            or newApp.packageName.startsWith("com.huawei")))
            {
                // The contains check keeps the saved list free of duplicates across repeated runs.
                if(!result.contains(newApp.packageName))
                {
                    result.add(newApp.packageName)
                }
            }
            else if(onlineList.contains(newApp.packageName))
            {
                if(!result.contains(newApp.packageName))
                {
                    result.add(newApp.packageName)
                }
            }
        }
        var finalresult = result.toList()
        ByPassApp.saveArrayToFile(applicationContext, finalresult)
        // Logs how many packages the saved list now holds, including those carried over from
        // earlier runs.
        DebugLog.getInstance().logDebug("Core:需要绕行的文件有:${finalresult.size}")
    }

    override fun doWork(): Result {
        updateBypassList()
        // Reports success even when the download failed, so WorkManager does not retry the job.
        return Result.success()
    }

    /**
     * Replaces the whole file in the selected no-backup directory. An I/O error is printed and
     * swallowed, and the earlier contents may be lost.
     */
    fun writeToFile(filename: String, content: String) {
        try {
            val file = File(storageDir, filename)
            file.writeText(content)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
