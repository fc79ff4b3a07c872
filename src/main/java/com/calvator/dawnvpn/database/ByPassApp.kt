/*
 * Persists a list of strings as a JSON array in one file under the no-backup files directory. That
 * directory is chosen once, when the object is first used. saveArrayToFile serializes a list with
 * Gson. saveToFile writes a caller-supplied string to the same file as it is, and
 * readArrayFromFile parses that file back. readArrayFromOnlineFile reads a separate file,
 * "online_bypasslist", from the same directory. Only IOException is caught; it is printed, and
 * reads then return an empty list.
 */
package com.calvator.dawnvpn.database

import android.content.Context
import android.os.Build
import android.os.UserManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calvator.dawnvpn.Core
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException

object ByPassApp {
    private const val CONFIG_FILE_NAME = "deviceappbypass.json"
    // Falls back to the device-protected context while the user is still locked
    val configRoot: File =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val um = ContextCompat.getSystemService(Core.app, UserManager::class.java)
            // A null UserManager makes the comparison false, so Core.app is used then too.
            if (um?.isUserUnlocked == false) Core.deviceStorage else Core.app
        } else {
            Core.app
        }.noBackupFilesDir


    /**
     * Save String array to a file in internal storage
     */
    fun saveArrayToFile(context: Context, array: List<String>) {
        try {
            val file = File(configRoot, CONFIG_FILE_NAME)
            val json = Gson().toJson(array)
            // Replaces the whole file, so the last save wins.
            file.writeText(json)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun readArrayFromFile(context: Context): List<String> {
        return try {
            val file = File(configRoot, CONFIG_FILE_NAME)
            if (file.exists()) {
                val json = file.readText()
                // The anonymous subclass keeps the List<String> type argument that erasure would
                // drop.
                val type = object : TypeToken<List<String>>() {}.type
                // For example, the file text ["a","b"] yields a two-element list.
                Gson().fromJson(json, type)
            } else {
                emptyList()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            emptyList()
        }
    }

    fun readArrayFromOnlineFile(context: Context): List<String> {
        // Built outside the try, so it is evaluated before any read is attempted.
        val file = File(configRoot, "online_bypasslist")
        return try {
            if (file.exists()) {
                val json = file.readText()
                val type = object : TypeToken<List<String>>() {}.type
                Gson().fromJson(json, type)
            } else {
                emptyList()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            emptyList()
        }
    }


    fun saveToFile(context: Context,plist:String) {
        try {
            val file = File(configRoot, CONFIG_FILE_NAME)
            // The string is stored unchecked, and readArrayFromFile will later parse it as a JSON
            // string array.
            file.writeText(plist)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

}
