/*
 * Initializes process-wide state at startup and exposes it through the companion object for the
 * rest of the app. onCreate runs a fixed sequence: core setup, a signing-certificate digest,
 * WorkManager and ad SDK start, a device id kept in a cached file and in shared preferences, a
 * periodic job, optional VPN auto start, and finally a background coroutine. That coroutine loads
 * the VPN config, queues an app-list worker, then fetches a URL list from the status endpoint,
 * times a GET to each URL and posts the results back. The signature digest goes out as the Sign
 * query parameter on both server calls and feeds the device id file name, so it is computed before
 * either.
 */
package com.calvator.dawnvpn

import android.app.ActivityManager
import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Process
import android.os.UserManager
import android.util.Base64
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.calvator.dawnvpn.bg.MyJobService
import com.google.android.gms.ads.MobileAds
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.crypto.AppIdentityProvider
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import proxy.DebugLog

class App : Application(), CoroutineScope {

    /**
     * Backs coroutineContext, so every launch in this class runs on Dispatchers.Default; with a
     * plain Job as parent, an uncaught failure in one child cancels the scope for later launches.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())

    // 实现 coroutineContext 属性
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Assigned in onCreate after the device id is set up; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appOpenManager: AppOpenManager


    /**
     * Fields here are written during startup and read app-wide; adsInitialized, deviceId,
     * appChannel and signatureHash can only be set inside App, while accountToken is open to any
     * caller.
     */
    companion object {
        //广告初始化
        var adsInitialized = false
            private set
        //设备认证ID
        var deviceId = ""
            private set
        var accountToken = ""

        var appChannel:String = ""
            private set
        var signatureHash:String = ""
            private set
        // The install source sent with logins and update links: the installer package found at start.
        fun getInstalledFrom(): String = appChannel
        // The referrer's code from a share link (query A) pre-fills the invite code at registration.
        fun setReferId(id: String) { accountToken = id }
        // Ads are requested only once the SDK start has run and the signed-in account shows ads.
        fun isAdEnabled(): Boolean = adsInitialized && MainActivity.adsEnabled
    }

    /**
     * Returns the response body as text only for HTTP 200; any other status, or any exception
     * during connect or read, yields an empty string, and the connection is closed in finally
     * either way. checkWebVisible parses the result as a JSON array of URL strings.
     */
    suspend fun fetchWebStatus(): String? {
        val urlStr =
            "https://www.api-server.example/API/CheckWebStatus.aspx?Sign=${signatureHash}"
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        try {
            conn.connect()
            val responseCode = conn.responseCode
            if (responseCode != 200) return ""
            val br = BufferedReader(InputStreamReader(conn.inputStream))
            val json = br.readText()
            br.close()
            return json
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        } finally {
            conn.disconnect()
        }
    }


    // 计算签名 hash（SHA-1十六进制）
    fun computeSignatureHash(context: Context): String {
        // Feeds every signer certificate into one digest in list order, so an APK with several
        // signers gives a single combined hash rather than one per certificate.
        try {
            val sb = StringBuffer()
            val pm = context.packageManager
            val packageName = context.packageName
            val md = MessageDigest.getInstance("S" + "H"+ "A")
            // From API 28 signers come from signingInfo.apkContentsSigners; older releases use the
            // GET_SIGNATURES list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo!!.apkContentsSigners
                for (signature in signatures) {
                    md.update(signature.toByteArray())
                }
            } else {
                val signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures!!
                for (signature in signatures) {
                    md.update(signature.toByteArray())
                }
            }
            val digest = md.digest()
            for (b in digest) {
                // Masking with 0xFF turns a negative byte into 0..255, for example -1 becomes 255,
                // written as ff.
                val i = b.toInt() and 0xFF
                val hex = Integer.toHexString(i)
                // toHexString drops a leading zero, so a byte of 10 gives a and is padded to 0a,
                // keeping two characters per byte.
                if (hex.length == 1) {
                    sb.append("0").append(hex)
                } else {
                    sb.append(hex)
                }
            }
            return sb.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only after an exception, such as a missing package entry or null signing info
        // hitting the !! checks.
        return ""
    }


    /**
     * Looks up this pid among running processes and reports true when its process name equals the
     * package name; processes declared under their own name differ from it, and a pid absent from
     * the list yields false.
     */
    fun isMainProcess(): Boolean {
        val mypid: Int = Process.myPid()
        val manager =  getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (appProcess in manager.runningAppProcesses) {
            if (appProcess.pid == mypid) {
                return applicationInfo.packageName == appProcess.processName
            }
        }
        return false
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwards each configuration change to Core after the framework has handled it.
        Core.handleConfigurationChanged()
    }

    override fun onCreate() {
        super.onCreate()

        // Preferences are dereferenced with ?. below, so a null result skips reads and writes
        // rather than failing.
        val lc = getSharedPreferences(null as String?, Context.MODE_PRIVATE);

        // Core is set up before anything else; the ads branch later reads Core.app.
        Core.init(this, MainActivity::class)

        // Computed before the device id block and the network calls, both of which use it.
        signatureHash = computeSignatureHash(this)


        // Everything in this try is best effort: any Exception or Error, including from the ad
        // SDK, still ends with adsInitialized set to true and startup continues.
        try {
            appChannel = AppIdentityProvider.getChannel(this)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                //web多进程使用
                var processName = getProcessName()
                // From API 28 each process that uses WebView needs its own data directory, so
                // processes other than the main one use their process name as suffix.
                if (packageName != processName) WebView.setDataDirectorySuffix(
                    processName
                );
            };

            //后台workmananger
            val workManagerOK = try {
                // getInstance throws IllegalStateException when WorkManager has not been
                // initialized, which selects the manual initialization below with INFO logging.
                WorkManager.getInstance(this)
                true
            } catch (e: IllegalStateException) {
                false
            }
            if (!workManagerOK) {
                val config = androidx.work.Configuration.Builder()
                    .setMinimumLoggingLevel(android.util.Log.INFO)
                    .build()
                DebugLog.getInstance().logDebug("初始化WorkManager")
                WorkManager.initialize(this, config)
            }
            // Ads start only in the main process, so secondary processes skip the SDK.
            if (isMainProcess()) {
                //启动广告
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val userManager   = ContextCompat
                        .getSystemService(Core.app, UserManager::class.java)
                    // The SDK starts when the user is unlocked or UserManager is unavailable;
                    // while locked it is skipped, yet the flag is still set, so every path here
                    // leaves adsInitialized true.
                    if (userManager == null || userManager.isUserUnlocked) {
                        MobileAds.initialize(this) {
                            // 广告初始化完成后回调（可选）
                        }
                        adsInitialized = true
                    } else {
                        // 用户未解锁设备
                        adsInitialized = true
                    }
                } else {
                    MobileAds.initialize(this)
                    adsInitialized = true
                }
            }
        } catch (e: Exception) {
            //这里考虑日志
            adsInitialized = true
        } catch (e: Error) {
            adsInitialized = true
        }

        // From API 28 the device id persists in two places: a cached file named from a hash of the
        // salt plus signatureHash, and the DeviceIDDawn preference holding the same bytes in
        // Base64.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val fname =  AppIdentityProvider.hashName( AppIdentityProvider.getSalt() + signatureHash)
            val deviceid = AppIdentityProvider.readCachedFile(this, fname + ".png", 32)

            // No cached file: a fresh key is built as the encrypted UUID bytes followed by the raw
            // UUID bytes, but a stored preference value, when decodable, replaces it, so the id
            // survives a cleared cache.
            if (deviceid == null) {
                val ids = lc?.getString("DeviceIDDawn", "")
                val deviceID = UUID.randomUUID();
                val againRandomData = AppIdentityProvider.encryptBytes(AppIdentityProvider.uuidToBytes(deviceID))
                var finalKey = againRandomData!! + AppIdentityProvider.uuidToBytes(deviceID)


                // An empty preference means first run, so the new key is written synchronously
                // with commit before the file copy is saved.
                if (ids == "")
                {
                    val idsb64 = Base64.encodeToString(finalKey, Base64.DEFAULT)
                    val editor = lc?.edit()
                    editor?.putString("DeviceIDDawn", idsb64)
                    editor?.commit()
                } else {
                    try {
                        //使用已保存的key
                        finalKey = Base64.decode(ids, Base64.DEFAULT)
                    } catch (onlyfinalKey: Exception) {

                    }
                }
                //存储在缓冲里
                AppIdentityProvider.saveFile(this, "image001", fname + ".png", finalKey)

                //转换为十六进制字符串
                var strid = StringBuilder();
                // Each byte becomes two lowercase hex digits, so a key of n bytes gives a
                // 2n-character id; a byte of -1 formats as ff.
                for (byte in finalKey) {
                    strid.append(String.format("%02x", byte))
                }
                App.deviceId = strid.toString()
            } else {
                var strid = StringBuilder();
                //从SP里获取
                val ids = lc?.getString("DeviceIDDawn", "")

                // The cached file wins over the preference: its bytes become the id directly.
                for (byte in deviceid) {
                    strid.append(String.format("%02x", byte))
                }
                App.deviceId = strid.toString()


                try {
                    // A mismatch with the stored preference is only logged and an undecodable one
                    // is ignored; neither copy is rewritten.
                    val oldKey = Base64.decode(ids, Base64.DEFAULT)

                    //是否和原来的key一致
                    if (!deviceid.contentEquals(oldKey)) {
                        //toto:不一致，存在问题，需要采取的立场
                        DebugLog.getInstance()
                            .logDebug("Data:Error:")
                    }
                } catch (onlyfinalKey: Exception) {

                }
            }
        } else {
            // Below API 28 no key is generated and every device gets this same literal id.
            App.deviceId = "android_id"
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Initialize the AppOpenManager with the Application instance
        appOpenManager = AppOpenManager(this)
        // MyJobService runs every 15 minutes; scheduling the same job id again replaces it. WorkManager
        // numbers its own jobs from 0 up, so this one takes the top id.
        getSystemService(JobScheduler::class.java)?.schedule(JobInfo.Builder(Int.MAX_VALUE, ComponentName(this, MyJobService::class.java)).setPeriodic(15 * 60 * 1000L).build())


        // Auto connect is opt-in through the AutoConnectonBoot preference; failures from
        // Core.startService are swallowed so startup still finishes.
        var isAutoStartVPN = lc?.getBoolean("AutoConnectonBoot", false) ?: false
        if (isAutoStartVPN) {
            DebugLog.getInstance().logDebug("Core:Auto Start VPN Service")
            //启动VPNService
            try {
                Core.startService()
            } catch (e: Exception) {

            }
        }

        //全部初始化完成

        launch {
            // Runs on the App scope after onCreate returns, in the order written: config load,
            // app-list worker enqueue, then the status check.
            VPNConfigService().loadConfigInBackground();
            var applistWorkRequest = OneTimeWorkRequest.Builder(applistworker::class.java).build()
            WorkManager.getInstance(this@App).enqueue(applistWorkRequest)
            checkWebVisible();
        }
    }


    /**
     * Probes URLs one after another; each latency covers connect plus reading the status code. A
     * failing URL records (-1, -1) and is logged, a duplicate URL overwrites its earlier entry,
     * and an empty list returns an empty map.
     */
    suspend fun pingUrls(urls: List<String>): Map<String, Pair<Long, Int>> {
        val results = mutableMapOf<String, Pair<Long, Int>>()

        for (urlStr in urls) {
            try {
                val startTime = System.currentTimeMillis()
                val url = URL(urlStr)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connect()
                val responseCode = conn.responseCode
                conn.disconnect()
                val endTime = System.currentTimeMillis()
                val latency = endTime - startTime
                results[urlStr] = Pair(latency, responseCode)
            } catch (e: Exception) {
                results[urlStr] = Pair(-1L, -1)
                DebugLog.getInstance()
                    .logDebug("WebTest:${urlStr}:-1")
            }
        }
        return results
    }

    suspend fun checkWebVisible() {
        // Parsing, pinging and posting share one try, so an empty or malformed download, which
        // does not yield a list, ends the check silently before anything is posted.
        coroutineScope {
            val jsonDownload = fetchWebStatus();
            try {
                val arrayType = object : TypeToken<List<String>>() {}.type
                val filters: List<String> = Gson().fromJson(jsonDownload, arrayType);
                val result = pingUrls(filters)
                val postData = buildPostData(result)
                //connect to web
                val vpn = DawnVPNAPI();
                vpn.postContent(
                    "https://www.api-server.example/api/serverping.aspx?Sign=${signatureHash}",
                    postData
                );

            } catch (e: Exception) {

            }
        }
    }

    private fun buildPostData(pingResults: Map<String, Pair<Long, Int>>): String {
        return pingResults.entries.joinToString(";") { "${it.key},${it.value.first},${it.value.second}" }
    }


}
