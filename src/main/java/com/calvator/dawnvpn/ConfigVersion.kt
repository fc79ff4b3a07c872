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
    val ConfigTimeTicket: String,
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
    var RootWebUrl: Array<String>,
    @SerializedName("ShowADVForce")
    val ShowADVForce: Boolean,
    @SerializedName("AndroidLiteClientUrl")
    val AndroidLiteClientUrl: String,
    @SerializedName("AndroidLiteClientVersion")
    var AndroidLiteClientVersion: String,
    @SerializedName("AndroidLiteClientVersionCode")
    var AndroidLiteClientVersionCode: Int,
    @SerializedName("IOSLiteClientVersion")
    val IOSLiteClientVersion: String,
    @SerializedName("IOSLiteClientUrl")
    val IOSLiteClientUrl: String,
    @SerializedName("AndroidLiteClientSummary")
    val AndroidLiteClientSummary: String,
    @SerializedName("AndroidLiteClientLocalUrl")
    val AndroidLiteClientLocalUrl: String,
    @SerializedName("ConfigUrl")
    var ConfigUrl: Array<String>,
    @SerializedName("LoginUrl")
    var LoginUrl: Array<String>,
    @SerializedName("MaxAdvPerDay")
    var MaxAdvPerDay: Int,
    @SerializedName("AndroidMiniVersion")
    val AndroidMiniVersion: String,
    @SerializedName("AndroidListSi")
    val AndroidListSi: Array<String>,
    @SerializedName("DebugServer")
    var DebugServer: String,
    @SerializedName("DebugServerPort")
    var DebugServerPort: Int,
    @SerializedName("ClientAreaSupport")
    var ClientAreaSupport: String,
    @SerializedName("ServiceEmail")
    var ServiceEmail: String,
    @SerializedName("v")
    var ServiceTeleGroup: String,
    @SerializedName("ServiceTeleChannel")
    var ServiceTeleChannel: String,
    @SerializedName("ServiceTwitter")
    var ServiceTwitter: String,
    @SerializedName("ServiceYoutubeChannel")
    var ServiceYoutubeChannel: String,
    @SerializedName("PayCardByAddress")
    var PayCardByAddress: String,
    @SerializedName("TrainDomain")
    var TrainDomain: String,
    @SerializedName("TrainServers")
    var TrainServers: Array<String>
) {
    fun ConfigVersion() {}

    // Serializes this config to a JSON string
    fun toJson() : String {
        // A default Gson leaves out null properties, so a field that was missing on input stays
        // missing on output.
        val gsonBuilder = GsonBuilder()
        val gson = gsonBuilder.create()
        val json = gson.toJson(this)

        return json
    }

    companion object
}
