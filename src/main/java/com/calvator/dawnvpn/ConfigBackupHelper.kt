/*
 * Registers the profile and config database files with the legacy key/value backup agent so they
 * are backed up and restored together.
 */
package com.calvator.dawnvpn

import android.app.backup.BackupAgentHelper
import android.app.backup.FileBackupHelper

@Suppress("deprecation")
@Deprecated("Only used in API level < 23. For 6.0+, Auto Backup for Apps is used.")
class ConfigBackupHelper : BackupAgentHelper() {
    override fun onCreate() {
        // Paths resolve against the app's files directory, so "../databases" reaches the database
        // folder.
        addHelper("com.calvator.dawnvpn.database.profile",
                FileBackupHelper(this, "../databases/profile.db", "../databases/config.db"))
    }
}
