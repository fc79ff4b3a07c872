/*
 * Stores a single AppConfig as JSON in a file under a no-backup directory, chosen by the same
 * lock-state rule as the bypass list. saveConfig overwrites the file. getConfig returns a default
 * AppConfig when the file is absent. No exceptions are caught here, so I/O and parse errors reach
 * the caller.
 */
package com.calvator.dawnvpn.database

import android.content.Context
import android.os.Build
import android.os.UserManager
import com.google.gson.Gson
import com.calvator.dawnvpn.Core
import androidx.core.content.ContextCompat
import java.io.File

object ConfigFileManager {
    private const val CONFIG_FILE_NAME = "app_config.json"
    // Falls back to the device-protected context while the user is still locked
    val configRoot: File =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val um = ContextCompat.getSystemService(Core.app, UserManager::class.java)
            // A null UserManager falls through to Core.app.
            if (um?.isUserUnlocked == false) Core.deviceStorage else Core.app
        } else {
            Core.app
        }.noBackupFilesDir

    fun saveConfig(context: Context, config: AppConfig) {
        val file = File(configRoot, CONFIG_FILE_NAME)
        val json = Gson().toJson(config)
        file.writeText(json)
    }

    fun getConfig(context: Context): AppConfig {
        val file = File(configRoot, CONFIG_FILE_NAME)
        return if (!file.exists()) {
            AppConfig() // Return default config if file doesn't exist
        } else {
            val json = file.readText()
            // Gson fills fields by reflection from whatever JSON the file holds.
            Gson().fromJson(json, AppConfig::class.java)
        }
    }



}
