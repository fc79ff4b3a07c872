/*
 * Checks the background work the app starts against a Backend that is started once for the class
 * and seeded with a US app list and two web status URLs. The work checked is the app list worker
 * writing online_bypasslist, the web probe posting serverping results, and a TCPPingRunnable round
 * uploading serverping_full_v3. waitFor polls for these results from the test thread.
 * forgetWorkManager runs before the backend starts and after every test, so each test's app gets
 * its own WorkManager.
 */
package com.calvator.dawnvpn

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.calvator.dawnvpn.net.TCPPingRunnable
import com.calvator.dawnvpn.stubserver.Backend
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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
    fun startAddsTheOnlineBypassList() {
        val workManager = WorkManager.getInstance(app)
        // Waits for the one work tagged with applistworker's class name to succeed. With none or
        // more than one, singleOrNull gives null and the wait goes on until it times out.
        waitFor { workManager.getWorkInfosByTag(applistworker::class.java.name).get().singleOrNull()?.state == WorkInfo.State.SUCCEEDED }
        assertEquals(ONLINE_LIST.joinToString("\n") + "\n", File(app.noBackupFilesDir, "online_bypasslist").readText())
    }

    @Test
    fun startProbesTheWebStatusUrlsAndPostsTheResults() {
        waitFor { store.reports("serverping").isNotEmpty() }
        // Entries are joined by ';' and fields by ','. Field 0 is the URL and field 2 the HTTP
        // status: 200 for the backend's root page and 404 for missing.html, which no route of
        // Backend serves.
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
        // 40 hex digits are the 20 bytes of a SHA-1 digest.
        assertEquals(40, upload.fields()["APPSign"]!!.length) // the SHA-1 of the signing certificate
    }

    @After
    fun endProcess() = forgetWorkManager()

    /**
     * Checks every 50 ms and fails after 15 s, idling the main looper between checks so callbacks
     * posted there run.
     */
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
            store.setAppList("US", ONLINE_LIST) // the app runs in Robolectric's default locale, en-US
            store.setWebStatusUrls(WEB_STATUS_URLS)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }
}
