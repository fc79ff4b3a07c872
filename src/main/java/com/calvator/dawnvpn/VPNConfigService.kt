/*
 * Keeps one process-wide ConfigVersion and refreshes it from a list of mirror URLs.
 * loadConfigVersion builds the shared config from saved preferences or built-in defaults under
 * configLock. onStartCommand starts loadConfigInBackground, which launches one download coroutine
 * per configUrl entry and then polls isConfigDone once a second for about two hours before
 * starting another round. Each downloadConfig call adds a random query token, decodes the body
 * according to the URL prefix, checks its signature with CipherHelper and passes verified configs
 * to storeConfig. storeConfig replaces and saves the shared config only when the new
 * configTimeTicket is numerically larger than the current one.
 */
package com.calvator.dawnvpn

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import common.AppLogger
import app.crypto.CipherHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Android Service whose working state lives in the companion object, so every instance and caller
 * shares one config, one set of flags and one lock.
 */
class VPNConfigService : Service() {
    private val tag = "MyService"
    /**
     * Held weakly so the service never keeps an Activity alive; every reader falls back to
     * Core.app.
     */
    private var activityRef: WeakReference<Activity?>? = null

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Returns the shared config and builds it on the first call. The lock covers only the build
     * and the URL defaults; the contact and debug defaults after the unlock run on every call.
     */
    fun loadConfigVersion(appSign: String): ConfigVersion? {
        configLock.lock()
        // A null config means first use, so load it from preferences; otherwise only fill any URL
        // lists the current object lacks.
        if (configVersion == null) {
            // With no live activity behind activityRef (nothing sets it) the application's prefs are read.
            val activity = activityRef?.get() ?: Core.app
            val prefs = activity?.getSharedPreferences("", MODE_PRIVATE)
            try {
                // storeConfig saves the signed content under this same key. The empty-string
                // default makes a missing key skip parsing.
                val strConfigVersion = prefs?.getString("VPNConfig", "")
                if (!strConfigVersion.isNullOrEmpty()) {
                    // Gson leaves fields null when the saved JSON omits them, which is why
                    // loginUrl and configUrl are checked next.
                    configVersion = Gson().fromJson(strConfigVersion, ConfigVersion::class.java)
                }
                if (configVersion == null) {
                } else {
                    // A saved config without loginUrl gets one array shared by both fields. This
                    // array has three entries; the defaults built below and in the else branch
                    // have four and list loginTcp twice.
                    if (configVersion!!.loginUrl == null) {
                        // rootWebUrl and loginUrl share the same array
                        val defaultLoginUrl =
                            arrayOf(
                                "https://www.vendor-one.example",
                                loginTcp,
                                "https://www.vendor-two.example/"
                            )
                        configVersion!!.rootWebUrl = defaultLoginUrl
                        configVersion!!.loginUrl = defaultLoginUrl
                    }
                    // The order of this list is the order in which loadConfigInBackground launches
                    // downloads, but all of them start at once rather than one after another.
                    if (configVersion!!.configUrl == null) {
                        configVersion!!.configUrl =
                            arrayOf(
                                "https://www.vendor-one.example/api/PrivateProInfo.aspx?android",
                                "http://ipv6.vendor-two.example/api/PrivateProInfo.aspx?android",
                                "https://api.github.com/repos/example-owner/example-repo/contents/config-info?ref=master",
                                "https://raw.githubusercontent.com/example-owner/example-repo/master/config-info",
                                "https://master.dl.sourceforge.net/project/example-project/config-info.txt",
                                "https://gitlab.com/example-owner/example-repo/raw/master/config-info.txt?inline=false",
                                "https://www2.vendor-two.example/api/PrivateProInfo.aspx?android",
                                "http://ipv6_2.vendor-two.example/api/PrivateProInfo.aspx?android",
                                "http://ipv6.vendor-three.example/api/PrivateProInfo.aspx?android",
                                "https://www.vendor-two.example/api/PrivateProInfo.aspx?android"
                            )
                    }
                }
            } catch (ex: Exception) {
            }
            // Reached when there is no context, when the key is missing or empty, or when parsing
            // threw before an assignment, because the empty catch above swallows the error.
            if (configVersion == null) {
                // Positional constructor call; every slot gets an empty value or a fixed number
                // until the downloaded config replaces the whole object.
                configVersion = ConfigVersion(
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", arrayOf(), false,
                    "", "", 0, "", "", "", "", arrayOf(),
                    arrayOf(), 3, "",  arrayOf(),
                    "", 8225, "", "", "", "",
                    "", "", "",  "",  arrayOf()
                )
                configVersion?.rootWebUrl =
                    arrayOf("", "", "", "", "", "", "", "", "", "")
                configVersion?.configUrl =
                    arrayOf(
                        "https://www.vendor-one.example/api/PrivateProInfo.aspx?android",
                        "http://ipv6.vendor-two.example/api/PrivateProInfo.aspx?android",
                        "https://api.github.com/repos/example-owner/example-repo/contents/config-info?ref=master",
                        "https://raw.githubusercontent.com/example-owner/example-repo/master/config-info",
                        "https://master.dl.sourceforge.net/project/example-project/config-info.txt",
                        "https://gitlab.com/example-owner/example-repo/raw/master/config-info.txt?inline=false",
                        "https://www2.vendor-two.example/api/PrivateProInfo.aspx?android",
                        "http://ipv6_2.vendor-two.example/api/PrivateProInfo.aspx?android",
                        "http://ipv6.vendor-three.example/api/PrivateProInfo.aspx?android",
                        "https://www.vendor-two.example/api/PrivateProInfo.aspx?android"
                    )
                // rootWebUrl and loginUrl end up pointing to this one array, so a change through
                // either field shows in both.
                val defaultLoginUrl = arrayOf(
                    "https://www.vendor-one.example",
                    loginTcp,
                    loginTcp,
                    "http://www.vendor-two.example/"
                )
                configVersion?.rootWebUrl = defaultLoginUrl
                configVersion?.loginUrl = defaultLoginUrl
            }
        } else {
            // Config is already in memory, either from an earlier call or from storeConfig, so
            // only the missing URL lists are filled in.
            if (configVersion!!.loginUrl == null) {
                val defaultLoginUrl =
                    arrayOf(
                        "https://www.vendor-one.example",
                        loginTcp,
                        loginTcp,
                        "http://www.vendor-two.example/"
                    )
                configVersion!!.rootWebUrl = defaultLoginUrl
                configVersion!!.loginUrl = defaultLoginUrl
            }
            if (configVersion!!.configUrl == null) {
                configVersion!!.configUrl =
                    arrayOf(
                        "https://www.vendor-one.example/api/PrivateProInfo.aspx?android",
                        "http://ipv6.vendor-two.example/api/PrivateProInfo.aspx?android",
                        "https://api.github.com/repos/example-owner/example-repo/contents/config-info?ref=master",
                        "https://raw.githubusercontent.com/example-owner/example-repo/master/config-info",
                        "https://master.dl.sourceforge.net/project/example-project/config-info.txt",
                        "https://gitlab.com/example-owner/example-repo/raw/master/config-info.txt?inline=false",
                        "https://www2.vendor-two.example/api/PrivateProInfo.aspx?android",
                        "http://ipv6_2.vendor-two.example/api/PrivateProInfo.aspx?android",
                        "http://ipv6.vendor-three.example/api/PrivateProInfo.aspx?android",
                        "https://www.vendor-two.example/api/PrivateProInfo.aspx?android"
                    )
            }
        }
        // The following defaults run outside configLock on every call, including after storeConfig
        // has swapped in a downloaded object.
        configLock.unlock()
        // A port of zero, which includes a JSON value that Gson left unset, becomes 8225.
        if (configVersion!!.debugServerPort == 0) {
            configVersion!!.debugServerPort = 8225
        }

        // isNullOrEmpty makes both a missing value and an empty string fall back to the built-in
        // contact value.
        if (configVersion!!.debugServer.isNullOrEmpty()) {
            configVersion!!.debugServer = "debug.vendor-four.example"
        }
        if (configVersion!!.serviceEmail.isNullOrEmpty()) {
            configVersion!!.serviceEmail = "support@mail.example"
        }
        if (configVersion!!.serviceTeleChannel.isNullOrEmpty()) {
            configVersion!!.serviceTeleChannel = "https://t.me/+EXAMPLE_INVITE"
        }
        if (configVersion!!.serviceTeleGroup.isNullOrEmpty()) {
            configVersion!!.serviceTeleGroup = "https://t.me/example_group"
        }
        if (configVersion!!.serviceTwitter.isNullOrEmpty()) {
            configVersion!!.serviceTwitter = "https://twitter.com/example_account"
        }
        if (configVersion!!.serviceYoutubeChannel.isNullOrEmpty()) {
            configVersion!!.serviceYoutubeChannel =
                "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"
        }

        // Returns the shared object itself, so a caller who changes it changes the companion's
        // config.
        return configVersion
    }

    override fun onBind(intent: Intent): IBinder? {
        TODO("Return the communication channel to the service.")
    }

    override fun onDestroy() {
        Log.e(tag, "onDestroy")
        super.onDestroy()
    }

    override fun onStart(intent: Intent?, startid: Int) {
    }

    /**
     * Every start command launches a new background round; the call then returns the framework's
     * default start mode.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val bundle = intent?.extras
        loadConfigInBackground()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Runs the blocking download on the IO dispatcher and suspends until it ends; startDownload
     * discards the returned string.
     */
    suspend fun downloadConfigAsync(webUrl: String): String = GlobalScope.async(Dispatchers.IO) {
        downloadConfig(
            webUrl
        )
    }.await()

    /**
     * Holding the lock for the whole compare-and-replace keeps two mirrors that finish at the same
     * moment from interleaving their checks and writes.
     */
    private fun storeConfig(systemInfoConfig: SystemInfoConfig, configVersionResp: ConfigVersion?, webUrl:String, storeContent: Boolean, storeUrl:Boolean){
        configLock.lock()
        // Only verified configs get here: one of them ends the download rounds of loadConfigInBackground
        isConfigDone = true
        // Tickets are compared as Long, and a null or non-numeric ticket counts as 0. Example:
        // current null, new "1700" gives 1700 > 0, so the new config wins; equal tickets keep the
        // current one.
        var configVersionNewTicket = 0L
        if(configVersionResp!!.configTimeTicket!=null){
            configVersionNewTicket = configVersionResp.configTimeTicket!!.toLongOrNull() ?: 0L
        }

        var configVersionOldTicket = 0L
        if(configVersion?.configTimeTicket!=null){
            val t1 = configVersion?.configTimeTicket
            if (t1 != null) {
                configVersionOldTicket = t1.toLongOrNull()?: 0L
            }
        }

        // Strictly greater, so the same config served again by several mirrors is stored only
        // once.
        if (configVersionNewTicket>configVersionOldTicket) {
            configVersion = configVersionResp
            // configVersion has already been replaced above, so a failure while saving preferences
            // still leaves the new config in memory.
            try {
                val activity = activityRef?.get() ?: Core.app
                val prefs = activity?.getSharedPreferences("", MODE_PRIVATE)
                val prefsEdit = prefs?.edit()
                // Only the signed content string is saved, not the wrapper, so loadConfigVersion
                // can later parse it directly as a ConfigVersion.
                if(storeContent){
                    prefsEdit?.putString("VPNConfig", systemInfoConfig.content)
                }
                if(storeUrl){
                    // A host is recorded only for URLs that contain the API page name, matched
                    // case-insensitively; other mirror URLs leave activeWebUrl unchanged.
                    if (webUrl.lowercase(Locale.getDefault())
                            .indexOf("privateproinfo.aspx") > -1
                    ) {
                        val u = URL(webUrl)
                        u.host
                        val host = u.host
                        activeWebUrl = host
                        prefsEdit?.putString("ActiveWebUrl", host)
                    }
                }
                // commit writes synchronously, which fits here because callers run on IO threads.
                prefsEdit?.commit()
            } catch (ex: java.lang.Exception) {
            }
        }
        configLock.unlock()
    }
    /**
     * Blocking download. It returns the first-decoded payload when a branch verifies and returns,
     * and an empty string on every failure. The verified store happens as a side effect.
     */
    fun downloadConfig(url: String): String {
        val content = StringBuilder()
        if (!url.uppercase(Locale.getDefault()).startsWith("HTTP")) {
            AppLogger.log("Download Config file false:$url")
            return ""
        }
        var reader: BufferedReader? = null
        var inputStreamReader: InputStreamReader? = null
        var inputStream: InputStream? = null
        var connection: HttpURLConnection? = null
        try {
            // Builds ten random alphanumeric characters, so each request URL differs.
            val allowedChars =
                ("1234567890" + "abcdefghijklmnopqrstuvwxyz" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray()
            var randomSeed = ""
            for (i in 0..9) randomSeed += allowedChars[(allowedChars.size * Math.random()).toInt()]
            var finalWebUrl: String
            // Example: a URL with no query becomes url?aB3xY9kLm2, while one that already has a
            // query gets &aB3xY9kLm2 appended.
            finalWebUrl = if (!url.contains("?")) {
                "$url?$randomSeed"
            } else {
                "$url&$randomSeed"
            }
            val requestUrl = URL(finalWebUrl)
            connection = requestUrl.openConnection() as HttpURLConnection
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36，Android App "
            )
            // HttpURLConnection throws here on an error status; the outer catch logs it and the
            // method returns empty.
            inputStream = connection.inputStream
            inputStreamReader = InputStreamReader(inputStream)
            reader = BufferedReader(inputStreamReader)
            // Lines are joined without separators, so a Base64 body split over several lines
            // becomes one continuous string before decoding.
            reader.forEachLine { str -> content.append(str) }
            inputStreamReader.close()
            reader.close()
            inputStream.close()
            connection.disconnect()
            val strResp = content.toString()
            // Branches match the original URL without the token, using case-sensitive prefixes
            // tested in order; the first match decides how the body is decoded.
            if (url.startsWith("https://api.github.com")) {
                try {
                    val gitapiResult = Gson().fromJson(strResp, gitapiEntity::class.java)

                    // the content is base64 encoded twice
                    val strResp2 = String(Base64.decode(gitapiResult.content, Base64.DEFAULT))
                    // The first decode removes the encoding of the contents API field; the second
                    // removes the file's own Base64, which the other branches remove with a single
                    // decode.
                    val strResp3 = String(Base64.decode(strResp2, Base64.DEFAULT))

                    val systemInfoConfig = Gson().fromJson(strResp3, SystemInfoConfig::class.java)
                    // In each branch, only a signature that verifies over content leads to
                    // storeConfig; otherwise control falls through to the final empty return.
                    val publicKey = CipherHelper.parsePublicKey()
                    val bc =  CipherHelper.verifySignature(
                        publicKey,
                        systemInfoConfig.content,
                        systemInfoConfig.sign
                    )
                    if (bc) {
                        val configVersionResp = Gson().fromJson(systemInfoConfig.content, ConfigVersion::class.java)
                        storeConfig(systemInfoConfig, configVersionResp, url, storeContent = true, storeUrl = false)
                        AppLogger.log("Download Config file success:$url")
                        // Returns the once-decoded string, not the inner JSON.
                        return strResp2
                    }
                } catch (ex: Exception) {
                    AppLogger.log("Download Config file false:" + url + ":" + ex.message)
                }
            } else if (url.startsWith("https://raw.githubusercontent.com")) {
                try {
                    var strResp = String(Base64.decode(strResp, Base64.DEFAULT))
                    val systemInfoConfig = Gson().fromJson(strResp, SystemInfoConfig::class.java)
                    val publicKey = CipherHelper.parsePublicKey()
                    val bc =  CipherHelper.verifySignature(
                        publicKey,
                        systemInfoConfig.content,
                        systemInfoConfig.sign
                    )
                    if (bc) {
                        val configVersionResp = Gson().fromJson(systemInfoConfig.content, ConfigVersion::class.java)
                        storeConfig(systemInfoConfig, configVersionResp, url, storeContent = true, storeUrl = false)
                        AppLogger.log("Download Config file success:$url")
                    }
                } catch (ex: Exception) {
                    AppLogger.log("Download Config file false:" + url + ":" + ex.message)
                }
            } else if (url.startsWith("https://master.dl.sourceforge.net")) {
                try {
                    // Single Base64 layer, then the same JSON wrapper of content plus sign as in
                    // the other branches.
                    val strResp2 = String(Base64.decode(strResp, Base64.DEFAULT))
                    val systemInfoConfig = Gson().fromJson(strResp2, SystemInfoConfig::class.java)
                    val publicKey = CipherHelper.parsePublicKey()
                    val bc =  CipherHelper.verifySignature(
                        publicKey,
                        systemInfoConfig.content,
                        systemInfoConfig.sign
                    )
                    if (bc) {
                        val configVersionResp = Gson().fromJson(systemInfoConfig.content, ConfigVersion::class.java)
                        storeConfig(systemInfoConfig, configVersionResp, url, storeContent = true, storeUrl = false)
                        AppLogger.log("Download Config file success:$url")
                        return strResp2
                    }
                } catch (ex: Exception) {
                    AppLogger.log("Download Config file false:" + url + ":" + ex.message)
                }
            }else if (url.startsWith("https://gitlab.com")) {
                try {
                    val strResp2 = String(Base64.decode(strResp, Base64.DEFAULT))
                    val systemInfoConfig = Gson().fromJson(strResp2, SystemInfoConfig::class.java)
                    val publicKey = CipherHelper.parsePublicKey()
                    val bc =  CipherHelper.verifySignature(
                        publicKey,
                        systemInfoConfig.content,
                        systemInfoConfig.sign
                    )
                    if (bc) {
                        val configVersionResp = Gson().fromJson(systemInfoConfig.content, ConfigVersion::class.java)
                        storeConfig(systemInfoConfig, configVersionResp, url, storeContent = true, storeUrl = false)
                        AppLogger.log("Download Config file success:$url")
                        return strResp2
                    }
                } catch (ex: Exception) {
                    AppLogger.log("Download Config file false:" + url + ":" + ex.message)
                }
            }  else if (url.startsWith("http://www.vendor-two.example")) {
                try {
                    val strResp2 = String(Base64.decode(strResp, Base64.DEFAULT))
                    val systemInfoConfig = Gson().fromJson(strResp2, SystemInfoConfig::class.java)
                    val publicKey = CipherHelper.parsePublicKey()
                    val bc =  CipherHelper.verifySignature(
                        publicKey,
                        systemInfoConfig.content,
                        systemInfoConfig.sign
                    )
                    if (bc) {
                        val configVersionResp = Gson().fromJson(systemInfoConfig.content, ConfigVersion::class.java)
                        Log.d("ConfigVersion",systemInfoConfig.content)
                        storeConfig(systemInfoConfig, configVersionResp, url, storeContent = true, storeUrl = true)
                        AppLogger.log("Download Config file success:$url")
                        return strResp2
                    }
                } catch (ex: Exception) {
                    AppLogger.log("Download Config file false:" + url + ":" + ex.message)
                }
            }else {
                try {
                    val strResp2 = String(Base64.decode(strResp, Base64.DEFAULT))
                    val systemInfoConfig = Gson().fromJson(strResp2, SystemInfoConfig::class.java)
                    val publicKey = CipherHelper.parsePublicKey()
                    val bc =  CipherHelper.verifySignature(
                        publicKey,
                        systemInfoConfig.content,
                        systemInfoConfig.sign
                    )
                    if (bc) {
                        val configVersionResp = Gson().fromJson(systemInfoConfig.content, ConfigVersion::class.java)
                        Log.d("ConfigVersion",systemInfoConfig.content)
                        storeConfig(systemInfoConfig, configVersionResp, url, storeContent = true, storeUrl = true)
                        AppLogger.log("Download Config file success:$url")
                        return strResp2
                    }
                } catch (ex: Exception) {
                    AppLogger.log("Download Config file false:" + url + ":" + ex.message)
                }
            }
        } catch (ex: Exception) {
            // Catches malformed URLs and connection or read errors; per-branch decode or parse
            // errors are logged inside their own catch.
            AppLogger.log("Download Config file false:" + url + ":" + ex.message)
        } finally {
            // Closes again the streams the try closed, so they are also released when an exception
            // skipped those closes.
            inputStreamReader?.close()
            reader?.close()
            inputStream?.close()
            connection?.disconnect()
        }
        return ""
    }

    /**
     * Loops until any verified download sets isConfigDone, relaunching every mirror after each
     * wait period.
     */
    fun loadConfigInBackground() {
        GlobalScope.async(Dispatchers.IO) {
            var seconds = 0
            // 7200 seconds, two hours per round.
            val maxSecond = 60 * 60 * 2
            isConfigDone = false
            // Resets the flag and then loads the shared config, whose configUrl list drives the
            // first round.
            configVersion = loadConfigVersion("")


            while (!isConfigDone) {
                var exit = false
                val configUrl = configVersion?.configUrl
                if (configUrl != null) {
                    // Each URL gets its own coroutine and none is awaited; the first verified
                    // storeConfig ends the wait below.
                    for (webUrl in configUrl) {
                        startDownload(webUrl.toString())
                    }
                }
                //重试
                seconds = 0
                // Sleeps one second per step for 7201 steps. Example: a config verified after 5
                // seconds is seen on the next check, and the loop exits.
                while (seconds <= maxSecond) {
                    seconds++
                    Thread.sleep(1000)
                    if (isConfigDone) {
                        exit = true
                        break
                    }
                }
                // Without a verified config by the end of the wait, the outer loop starts a new
                // round of downloads.
                if (exit) {
                    break
                }
            }
        }.start()
    }

    /**
     * Fire-and-forget on GlobalScope, so downloads are not tied to the service's lifecycle and
     * continue after onDestroy.
     */
    fun startDownload(url: String) {
        GlobalScope.launch(Dispatchers.IO) {
            downloadConfigAsync(url)
        }
    }

    companion object {
        /**
         * Companion state is shared by the whole process. configVersion is written by
         * loadConfigVersion, by storeConfig and by the background loop.
         */
        var configVersion: ConfigVersion? = null
        var isConfigDone = false
        /**
         * Host of the last stored API URL; storeConfig also saves it under the ActiveWebUrl key.
         */
        var activeWebUrl = ""
        var configHost = ""
        /**
         * Guards the first-call build in loadConfigVersion and the compare-and-replace in
         * storeConfig.
         */
        val configLock = ReentrantLock()
        // The built-in tcp:// login address; a run may point it elsewhere by the setting dawnvpn.loginTcp.
        val loginTcp: String = System.getProperty("dawnvpn.loginTcp") ?: "tcp://203.0.113.10:80"
    }
}
