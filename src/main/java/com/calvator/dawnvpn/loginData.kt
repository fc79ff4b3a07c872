/*
 * Holds the values of a login request as one record and turns it into a JSON object. Each key
 * comes from the field's SerializedName, so the JSON keys stay the same even if a Kotlin property
 * is renamed.
 */
package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

/**
 * Keep stops code shrinking from removing or renaming this class and its fields, which Gson reads
 * by reflection.
 */
@Keep
data class loginData(
    @SerializedName("Password") var Password: String,
    @SerializedName("UserID") var UserID: String,
    @SerializedName("deviceid") var deviceid: String,
    @SerializedName("AppID") var AppID: String,
    @SerializedName("RemoteIP") var RemoteIP: String,
    @SerializedName("Version") var Version: String,
    @SerializedName("ClientType") var ClientType: String,
    @SerializedName("LoginType") var LoginType: String,
    @SerializedName("LoginSessionID") var LoginSessionID: String,
    @SerializedName("appsing") var appsing: String,
    @SerializedName("appname") var appname: String,
    @SerializedName("Language") var Language: String,
    @SerializedName("DesKey") var DesKey: String,
    @SerializedName("IV") var IV: String,
    @SerializedName("devicename") var devicename: String,
    @SerializedName("DeviceBrand") var DeviceBrand: String,
    @SerializedName("DeviceManufacturer") var DeviceManufacturer: String,
    @SerializedName("DeviceSystemVersion") var DeviceSystemVersion: String,
    @SerializedName("DeviceMode") var DeviceMode: String,
    @SerializedName("InstalledFrom") var InstalledFrom: String,
    @SerializedName("Country") var Country: String,
    @SerializedName("SupportGoogle") var SupportGoogle: Boolean,
    @SerializedName("SupportIPV6") var SupportIPV6: Boolean
) {

    companion object

    /**
     * A new default Gson is built on each call, so the output is compact, and characters such as <
     * or = inside string values are written as unicode escapes.
     */
    fun toJson(): String {
        return GsonBuilder().create().toJson(this)
    }
}
