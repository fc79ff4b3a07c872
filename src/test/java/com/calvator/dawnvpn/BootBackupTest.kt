/*
 * Covers two system entry points. Boot broadcasts start the VPN service or not, depending on
 * DataStore's start-on-boot and direct-boot flags. The backup agent writes the database files it
 * names as backup entities. Robolectric delivers the broadcasts on the main looper and records
 * started services, which the test takes one at a time. For backup, a shadow stands in for the
 * native file-writing step of FileBackupHelper, so the agent's output can be read back as
 * key-to-content pairs.
 */
package com.calvator.dawnvpn

import android.app.backup.BackupDataOutput
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.calvator.dawnvpn.bg.MyJobService
import com.calvator.dawnvpn.bg.VpnService
import com.calvator.dawnvpn.preference.DataStore
import com.calvator.dawnvpn.utils.DirectBoot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.BackupAgentController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.BackupDataOutputFactory
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BootBackupTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bootStartsTheServiceWhenStartOnBootIsSet() {
        // Sends the broadcast, runs the main looper so receivers act, then takes the next recorded
        // service start. Null means nothing was started.
        fun boot(action: String): String? {
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService?.component?.className
        }
        // Compares by identity, so this is true only while the DirectBoot object itself is among
        // the registered receivers.
        fun directBootListening() = shadowOf(app).registeredReceivers.any { it.broadcastReceiver === DirectBoot }
        try {
            // start-on-boot is still at its default here, and a normal boot starts nothing.
            assertNull(boot(Intent.ACTION_BOOT_COMPLETED))
            DataStore.startOnBoot = true
            assertEquals(VpnService::class.java.name, boot(Intent.ACTION_BOOT_COMPLETED))
            // Before the user unlocks, only a direct-boot-aware setup starts; DirectBoot then waits
            // for the unlock, after which BOOT_COMPLETED starts nothing more.
            assertNull(boot(Intent.ACTION_LOCKED_BOOT_COMPLETED))
            DataStore.directBootAware = true
            assertEquals(VpnService::class.java.name, boot(Intent.ACTION_LOCKED_BOOT_COMPLETED))
            assertTrue(directBootListening())
            assertNull(boot(Intent.ACTION_BOOT_COMPLETED))
            assertFalse(directBootListening())
        } finally {
            // DataStore keeps these flags past this test, so they are reset even when an assertion
            // fails.
            DataStore.startOnBoot = false
            DataStore.directBootAware = false
        }
        // The app's start schedules the periodic job.
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        // single fails if the job service was scheduled zero times or more than once.
        assertTrue(jobs.single { it.service.className == MyJobService::class.java.name }.isPeriodic)
    }

    @Test
    @Config(shadows = [ShadowFileBackupHelperBase::class])
    fun backupAgentBacksUpTheDatabasesItNames() {
        assertEquals(ConfigBackupHelper::class.java.name, app.applicationInfo.backupAgentName)
        // The folder comes from the database path, so both files land where the agent reads
        // databases. mkdirs creates it if it does not exist yet.
        val databases = app.getDatabasePath("profile.db").parentFile!!.apply { mkdirs() }
        File(databases, "profile.db").writeText("profiles")
        File(databases, "config.db").writeText("settings")

        val agent = BackupAgentController.of(ConfigBackupHelper()).create().get()
        val data = BackupDataOutputFactory.newInstance()
        // A fresh state file opened read-write serves as the agent's new state.
        val state = ParcelFileDescriptor.open(File(app.cacheDir, "backup.state"),
            ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE)
        // A null old state is passed, so the agent has no earlier backup state to compare with.
        agent.onBackup(null, data, state)
        // Maps each entity key to its data decoded as text; null data stays null.
        val entities = shadowOf(data).entities.associate { it.key() to it.data()?.let { d -> String(d) } }
        // Each key joins a fixed prefix with a relative path to one database file, and each value
        // is the text written above.
        assertEquals(mapOf("com.calvator.dawnvpn.database.profile:../databases/profile.db" to "profiles",
            "com.calvator.dawnvpn.database.profile:../databases/config.db" to "settings"), entities)
    }
}

/** Android's native part of FileBackupHelper, which Robolectric lacks: each file is written as one entity. */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
class ShadowFileBackupHelperBase {
    companion object {
        @JvmStatic
        @Implementation
        fun performBackup_checked(oldState: ParcelFileDescriptor?, data: BackupDataOutput, newState: ParcelFileDescriptor,
                                  files: Array<String>, keys: Array<String>) {
            // zip pairs paths with keys by position, and extra entries in the longer array are
            // dropped. Each file is read whole, and its header with the size goes out before the
            // data, as BackupDataOutput requires.
            files.zip(keys).forEach { (path, key) ->
                val bytes = File(path).readBytes()
                data.writeEntityHeader(key, bytes.size)
                data.writeEntityData(bytes, bytes.size)
            }
        }
    }
}
