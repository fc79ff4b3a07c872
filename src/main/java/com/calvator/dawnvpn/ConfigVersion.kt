/*
 * Holds the version, download-link, server-address and contact settings read from a JSON
 * configuration, and can turn them back into JSON. Gson matches each constructor field to the JSON
 * key named in its @SerializedName, and toJson writes the same keys back out. Gson fills the
 * fields by reflection rather than through the Kotlin constructor, so a key missing from the JSON
 * leaves a String or Array field null despite its non-null type, and leaves an Int or Boolean
 * field at 0 or false.
 */
package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

@Keep
data class ConfigVersion (
    @SerializedName("AndroidClientUrl")
    val AndroidClientUrl: String,
    @SerializedName("AndroidClientVersion")
    val AndroidClientVersion: String,
    @SerializedName("AndroidClientVersionCode")
    val AndroidClientVersionCode: String,
    @SerializedName("AndroidClientSummary")
    val AndroidClientSummary: String,
    @SerializedName("AndroidBetaClientVersionCode")
    val AndroidBetaClientVersionCode: String,
    @SerializedName("AndroidBetaClientUrl")
    val AndroidBetaClientUrl: String,
    @SerializedName("AndroidBetaClientVersion")
    val AndroidBetaClientVersion: String,
    @SerializedName("AndroidBetaClientSummary")
    var AndroidBetaClientSummary: String,
    @SerializedName("AndroidClientVersionSign")
    val AndroidClientVersionSign: String,
    @SerializedName("AndroidTVClientUrl")
    val AndroidTVClientUrl: String,
    @SerializedName("AndroidTVClientVersion")
    val AndroidTVClientVersion: String,
    @SerializedName("AndroidTVClientVersionCode")
    val AndroidTVClientVersionCode: String,
    @SerializedName("AndroidTVClientVersionSign")
    val AndroidTVClientVersionSign: String,
    @SerializedName("CentOSClientVersion")
    val CentOSClientVersion: String,
    @SerializedName("CentOSClientVersionSign")
    val CentOSClientVersionSign: String,
    @SerializedName("CentosClientUrl")
    val CentosClientUrl: String,
    @SerializedName("ClientMinProtocolVersion")
    val ClientMinProtocolVersion: String,
    @SerializedName("ClientProtocolVersion")
    val ClientProtocolVersion: String,
    @SerializedName("ConfigTimeTicket")
    val configTimeTicket: String,
    @SerializedName("IOSClientUrl")
    val IOSClientUrl: String,
    @SerializedName("IOSClientVersion")
    val IOSClientVersion: String,
    @SerializedName("OpenWRTClientUrl")
    val OpenWRTClientUrl: String,
    @SerializedName("OpenWRTClientVersion")
    val OpenWRTClientVersion: String,
    @SerializedName("OpenWRTClientVersionSign")
    val OpenWRTClientVersionSign: String,
    @SerializedName("WindowClientVersion")
    val WindowClientVersion: String,
    @SerializedName("WindowClientVersionSign")
    val WindowClientVersionSign: String,
    @SerializedName("WindowsClientUrl")
    val WindowsClientUrl: String,
    @SerializedName("RootWebUrl")
    var rootWebUrl: Array<String>,
    @SerializedName("ShowADVForce")
    val ShowADVForce: Boolean,
    @SerializedName("AndroidLiteClientUrl")
    val AndroidLiteClientUrl: String,
    @SerializedName("AndroidLiteClientVersion")
    var AndroidLiteClientVersion: String,
    @SerializedName("AndroidLiteClientVersionCode")
    var androidLiteClientVersionCode: Int,
    @SerializedName("IOSLiteClientVersion")
    val IOSLiteClientVersion: String,
    @SerializedName("IOSLiteClientUrl")
    val IOSLiteClientUrl: String,
    @SerializedName("AndroidLiteClientSummary")
    val AndroidLiteClientSummary: String,
    @SerializedName("AndroidLiteClientLocalUrl")
    val AndroidLiteClientLocalUrl: String,
    @SerializedName("ConfigUrl")
    var configUrl: Array<String>,
    @SerializedName("LoginUrl")
    var loginUrl: Array<String>,
    @SerializedName("MaxAdvPerDay")
    var MaxAdvPerDay: Int,
    @SerializedName("AndroidMiniVersion")
    val AndroidMiniVersion: String,
    @SerializedName("AndroidListSi")
    val AndroidListSi: Array<String>,
    @SerializedName("DebugServer")
    var debugServer: String,
    @SerializedName("DebugServerPort")
    var debugServerPort: Int,
    @SerializedName("ClientAreaSupport")
    var ClientAreaSupport: String,
    @SerializedName("ServiceEmail")
    var serviceEmail: String,
    @SerializedName("v")
    var serviceTeleGroup: String,
    @SerializedName("ServiceTeleChannel")
    var serviceTeleChannel: String,
    @SerializedName("ServiceTwitter")
    var serviceTwitter: String,
    @SerializedName("ServiceYoutubeChannel")
    var serviceYoutubeChannel: String,
    @SerializedName("PayCardByAddress")
    var payCardByAddress: String,
    @SerializedName("TrainDomain")
    var TrainDomain: String,
    @SerializedName("TrainServers")
    var TrainServers: Array<String>
) {
    // Serializes this config to a JSON string
    fun toJson() : String {
        return GsonBuilder().create().toJson(this)
    }

    // Holds no members, but gives the type a companion object that extension functions can be
    // declared on.
    companion object
}
