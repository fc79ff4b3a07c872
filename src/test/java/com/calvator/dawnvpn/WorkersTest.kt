package com.calvator.dawnvpn

import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.calvator.dawnvpn.database.ByPassApp
import com.calvator.dawnvpn.net.TCPPingRunnable
import com.calvator.dawnvpn.stubserver.Backend
import com.calvator.dawnvpn.utils.ApkDownloadWorker
import com.calvator.dawnvpn.utils.DownloadWorker
import com.calvator.dawnvpn.utils.LogUploadWorker
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The background work, against the backend stand-in, which runs before the app starts. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startChecksLaunchableAppsAtTheStoreThenAddsTheOnlineBypassList() {
        // The only launchable app here is this one, listed at the store stand-in: AppCheck saves it,
        // then applistworker saves the online list and keeps what AppCheck saved.
        val workManager = WorkManager.getInstance(app)
        waitFor { workManager.getWorkInfosByTag(applistworker::class.java.name).get().singleOrNull()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals(listOf(app.packageName), ByPassApp.readArrayFromFile(app))
        assertEquals(ONLINE_LIST.joinToString("\n") + "\n", File(app.noBackupFilesDir, "online_bypasslist").readText())
    }

    @Test
    fun startProbesTheWebStatusUrlsAndPostsTheResults() {
        waitFor { store.reports("serverping").isNotEmpty() }
        val results = store.reports("serverping").last().body().split(";").map { it.split(",") }
        assertEquals(WEB_STATUS_URLS, results.map { it[0] })
        assertEquals(listOf("200", "404"), results.map { it[2] })
    }

    @Test
    fun pingRoundUploadsItsResults() {
        StartApp.installSignature()
        TCPPingRunnable(app, arrayOf(Backend.ADDRESS), true, { _, _, _ -> }, {}).run()
        waitFor { store.reports("serverping_full_v3").isNotEmpty() }
        val upload = store.reports("serverping_full_v3").single()
        assertTrue(upload.body().startsWith(Backend.ADDRESS + ","))
        assertEquals(40, upload.fields()["APPSign"]!!.length) // the SHA-1 of the signing certificate
    }

    @Test
    fun logIsUploaded() {
        StartApp.installSignature()
        val input = Data.Builder().putString("LogContent", "[t] Core:connect failed\r\n").putString("VPNUserID", "log@user.example")
            .putString("Language", "en").putString("Country", "US").build()
        assertEquals(WorkInfo.State.SUCCEEDED, run(LogUploadWorker::class.java, input))
        val upload = store.reports("logpost").single()
        assertEquals("[t] Core:connect failed\r\n", upload.body())
        assertEquals("log@user.example", upload.fields()["UserID"])
        assertEquals(40, upload.fields()["AppSign"]!!.length)
    }

    @Test
    fun downloadSavesTheFileAndLeavesADownloadInProgressAlone() {
        val apk = ByteArray(5000) { it.toByte() }
        store.putFile("dawnvpn.apk", apk)
        val url = "https://www.vpn-downloads.example/download/dawnvpn.apk"
        val target = File(app.filesDir, "update.apk")
        val input = Data.Builder().putString("URL_TO_DOWNLOAD", url).putString("FILE_PATH", target.path).build()
        assertEquals(WorkInfo.State.SUCCEEDED, run(ApkDownloadWorker::class.java, input))
        assertArrayEquals(apk, target.readBytes())

        // A second download while one is under way: the partial file stays as it is.
        target.delete()
        val partial = File(target.path + ".downloading").apply { writeText("partial") }
        assertEquals(WorkInfo.State.SUCCEEDED, run(DownloadWorker::class.java, input))
        assertEquals("partial", partial.readText())
        assertFalse(target.exists())
    }

    @After
    fun endProcess() = forgetWorkManager()

    private fun run(worker: Class<out ListenableWorker>, input: Data): WorkInfo.State {
        val request = OneTimeWorkRequest.Builder(worker).setInputData(input).build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        waitFor { workManager.getWorkInfoById(request.id).get()?.state?.isFinished == true }
        return workManager.getWorkInfoById(request.id).get()!!.state
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    companion object {
        private val ONLINE_LIST = listOf("org.example.news", "org.example.bank")
        private val WEB_STATUS_URLS = listOf("https://www.vendor.example/", "https://www.vendor.example/missing.html")
        private lateinit var backend: Backend
        private val store get() = backend.store()

        // WorkManager is one per process: the next app starts its own, as in a new process.
        fun forgetWorkManager() = listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            forgetWorkManager()
            backend = Backend().apply { start() }
            store.listApp("com.calvator.dawnvpn")
            store.setAppList("US", ONLINE_LIST) // the app runs in Robolectric's default locale, en-US
            store.setWebStatusUrls(WEB_STATUS_URLS)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }
}
