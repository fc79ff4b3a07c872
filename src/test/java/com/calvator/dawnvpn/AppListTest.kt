/*
 * Tests the per-app bypass screen and the worker that merges a country's list into the saved
 * bypass list. The Robolectric package manager supplies installed apps, and WorkManager runs the
 * worker. Each test first waits for the worker run that the application start enqueued, so that
 * run's write to the bypass file cannot overlap the test's own writes. The saved list is always
 * read back through ByPassApp. After each test the WorkManager instance is dropped, so the next
 * test builds a fresh one as a new process would.
 */
package com.calvator.dawnvpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.calvator.dawnvpn.database.ByPassApp
import com.calvator.dawnvpn.stubserver.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import com.calvator.dawnvpn.LoginTest.Companion.waitFor
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Locale

/** The per-app bypass screen (applist) and the start-time worker that merges the country's list (applistworker). */
@RunWith(RobolectricTestRunner::class)
class AppListTest {
    private val app = RuntimeEnvironment.getApplication()
    // ByPassApp picks its folder once per process.
    private val bypassFile = File(ByPassApp.configRoot, "deviceappbypass.json")

    /**
     * Registers a package with the shadow package manager. The list rows show nonLocalizedLabel as
     * the app's name, which is why the test finds rows by labels such as Alpha and Beta.
     */
    private fun install(pkg: String, label: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg; versionName = "1.0"
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })

    /** Waits for the run App.onCreate enqueued at this start. */
    private fun awaitStartRun() {
        // Worker runs are looked up by the worker's class name as tag. The wait ends only when at
        // least one run exists and every run has finished, so an empty result just after start
        // keeps it waiting.
        fun runs() = WorkManager.getInstance(app).getWorkInfosByTag(applistworker::class.java.name).get()
        waitFor("applistworker") { runs().let { w -> w.isNotEmpty() && w.all { it.state.isFinished } } }
    }

    // WorkManager is one per process: the next test's app starts its own, as a new process would.
    @After fun endProcess() = WorkersTest.forgetWorkManager()

    /**
     * The package names that go around the VPN, as ByPassApp reads them from its file.
     */
    private fun saved(): List<String> = ByPassApp.readArrayFromFile(app)

    @Test
    fun ticksAndSelectAllSaveTheBypassList() {
        awaitStartRun()
        // The file is deleted after the start run, so the screen opens with no saved choices and
        // its ticks come only from installed apps and the raw list.
        bypassFile.delete()
        install("com.example.alpha", "Alpha")
        install("com.example.beta", "Beta")
        install("com.tencent.mm", "WeChat")          // in res/raw/bypassapp: listed unticked
        val screen = Robolectric.buildActivity(applist::class.java).setup().get()
        val list = screen.findViewById<ListView>(R.id.servers)
        waitFor("app list") { list.adapter != null }
        // Each row view is built straight from the adapter and mapped from its label to its
        // checkbox, so rows that are off screen can still be clicked. A duplicate label would
        // overwrite the earlier entry.
        val rows = (0 until list.adapter.count).associate { i ->
            list.adapter.getView(i, null, list).let { it.findViewById<TextView>(R.id.servername).text.toString() to it.findViewById<CheckBox>(R.id.app_selected_btn) }
        }
        assertEquals(setOf("Alpha", "Beta", "WeChat"), rows.keys)
        // A ticked box means the app uses the VPN. The two plain apps start ticked, and the
        // package from the raw list starts unticked.
        assertEquals(listOf(true, true, false), listOf("Alpha", "Beta", "WeChat").map { rows.getValue(it).isChecked })

        rows.getValue("Alpha").performClick()                     // untick: Alpha bypasses the VPN
        assertEquals(listOf("com.example.alpha"), saved())
        rows.getValue("Alpha").performClick()                     // tick again
        assertEquals(emptyList<String>(), saved())

        // Turning the switch on saves every listed package, including the raw-list one. The order
        // is not checked, hence toSet.
        screen.findViewById<Switch>(R.id.select_all_enable).isChecked = true
        assertEquals(setOf("com.example.alpha", "com.example.beta", "com.tencent.mm"), saved().toSet())

        // The next start (App.onCreate, as in a new process) keeps the choices.
        WorkersTest.forgetWorkManager()
        // Calling onCreate again enqueues a second worker run. The wait below counts two finished
        // runs under the tag: the test's start run and this one.
        app.onCreate()
        fun runs() = WorkManager.getInstance(app).getWorkInfosByTag(applistworker::class.java.name).get()
        waitFor("the next start's applistworker") { runs().let { w -> w.size == 2 && w.all { it.state.isFinished } } }
        assertEquals(setOf("com.example.alpha", "com.example.beta", "com.tencent.mm"), saved().toSet())
    }

    @Test
    fun workerMergesTheCountryListIntoTheBypassList() {
        awaitStartRun()
        val backend = Backend().apply { start() }
        try {
            // The test backend serves this list for the default locale's country code. Only the
            // first of the two packages gets installed.
            backend.store().setAppList(Locale.getDefault().country, listOf("com.example.listed", "com.example.absent"))
            // Saved before the worker runs; the assertions expect it to stay at the head of the
            // list.
            ByPassApp.saveArrayToFile(app, listOf("com.example.chosen"))
            install("com.example.listed", "Listed")
            install("com.example.other", "Other")
            install("com.huawei.health", "Health")                 // a vendor package: always bypassed
            // Once more as App.onCreate enqueues it, now that the country's list and the packages are there.
            val run = OneTimeWorkRequest.Builder(applistworker::class.java).build()
            WorkManager.getInstance(app).enqueue(run)
            // Waits on this request by id rather than by tag, because the start run has already
            // finished and would end a tag-based wait at once.
            waitFor("applistworker") { WorkManager.getInstance(app).getWorkInfoById(run.id).get()!!.state.isFinished }
        } finally {
            // In finally, so the backend stops even when the wait times out.
            backend.stop()
        }
        val list = saved()
        // take(1) checks that the earlier choice kept first place without fixing the order of the
        // merged entries.
        assertEquals(listOf("com.example.chosen"), list.take(1))
        assertTrue(list.toString(), list.containsAll(listOf("com.example.listed", "com.huawei.health")))
        // Only installed packages from the country list are added, so the uninstalled one stays
        // out. An installed app that is on no list is not added either.
        assertTrue(list.toString(), "com.example.other" !in list && "com.example.absent" !in list)
        // The country list is also stored as newline-terminated lines in the no-backup folder,
        // including the package that is not installed.
        assertEquals("com.example.listed\ncom.example.absent\n", File(app.noBackupFilesDir, "online_bypasslist").readText())
    }
}
