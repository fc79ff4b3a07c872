package com.calvator.dawnvpn.utils

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.calvator.dawnvpn.Core
import com.calvator.dawnvpn.database.Profile
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream

@TargetApi(24)
object DirectBoot : BroadcastReceiver() {
    private val profileFile = File(Core.deviceStorage.noBackupFilesDir, "directBootProfile")
    /**
     * Null when the file is missing or unreadable, or when the stored object is not a Pair.
     */
    fun getDeviceProfile(): Pair<*, *>? = try {
        ObjectInputStream(profileFile.inputStream())
            .use { it.readObject() as? Pair<*, *> }
    } catch (e: IOException) {
        null
    }

    /** The chosen server's profile, copied to device-protected storage, where a start before the unlock reads it. */
    fun saveProfile(profile: Profile = Profile()) {
        val chosen = File(Core.app.noBackupFilesDir, "privateprovpn.conf")
        if (chosen.canRead()) chosen.copyTo(File(Core.deviceStorage.noBackupFilesDir, chosen.name), true)
        onProfileSaved()
    }
    fun onProfileSaved() {}

    // Called when the service starts before the user unlocks: the unlock is followed by BOOT_COMPLETED.
    fun listenForUnlock() {
        if (registered) return
        Core.app.registerReceiver(this, IntentFilter(Intent.ACTION_BOOT_COMPLETED))
        registered = true
    }

    override fun onReceive(context: Context, intent: Intent) {
        saveDefaultProfile()
        // Unregisters after the first broadcast, so the default profile is saved once per
        // registration.
        Core.app.unregisterReceiver(this)
        registered = false
    }

    private fun saveDefaultProfile() {
        saveProfile()
    }

    private var registered = false
}
