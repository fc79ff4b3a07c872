/*
 * Maps one proxy server record to and from JSON with Gson. The SerializedName keys fix the JSON
 * field names, so the Kotlin property names can change without changing the format. @Keep keeps
 * the class and its members when code is shrunk, because Gson finds them by reflection. toJson and
 * parse round-trip the record. parse returns null on bad input instead of throwing.
 */
package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

@Keep
data class ProxyServerInfo(
    @SerializedName("AccessRule") var AccessRule: Int,
    @SerializedName("HTTPSDBEncrypy") var HTTPSDBEncrypy: Boolean,
    @SerializedName("ServerArea") var ServerArea: String,
    @SerializedName("ServerID") var ServerID: String,
    @SerializedName("ServerIPV4") var serverIPV4: String,
    @SerializedName("ServerIPV4Status") var ServerIPV4Status: Int,
    @SerializedName("ServerIPV6") var serverIPV6: String,
    @SerializedName("ServerIPV6Status") var ServerIPV6Status: Int,
    @SerializedName("ServerName") var serverName: String,
    @SerializedName("ServerProtocol") var ServerProtocol: String,
    @SerializedName("PacketErrorHead") var PacketErrorHead: String,
    @SerializedName("PacketHead") var packetHead: PacketHead,
    @SerializedName("CheckPacket") var CheckPacket: String,
    @SerializedName("PacketreturnHeadLen") var PacketreturnHeadLen: Int,
    @SerializedName("ServerStatus") var ServerStatus: Int,
    @SerializedName("Country") var country: String?,
    @SerializedName("ServerTCPPort") var serverTCPPort: Int,
    @SerializedName("ServerUDPPort") var ServerUDPPort: Int,
    @SerializedName("DomainName") var domainName: String,
    @SerializedName("WebDownloadUrl") var WebDownloadUrl: String,
    @SerializedName("ShareServer") var ShareServer: Int,
    @SerializedName("Pings") var pings: Long,
    @SerializedName("PingFals") var pingFals: Long,
    @SerializedName("PayNeed") var PayNeed: Int,

    ) {
    /**
     * Builds a new Gson on each call. With default settings, a null country is left out of the
     * output rather than written as null.
     */
    fun toJson(): String {
        return GsonBuilder().create().toJson(this)
    }

    companion object {

        /**
         * Returns null for null or empty text and for malformed JSON. Gson fills properties by
         * reflection, so a key missing from the input leaves that property null or zero, even when
         * its Kotlin type is non-null.
         */
        fun parse(json: String?): ProxyServerInfo? {
            if (json.isNullOrEmpty())
                return null

            try {
                // A JsonSyntaxException from bad input is caught below, and the method falls
                // through to return null.
                return GsonBuilder().create().fromJson(json, ProxyServerInfo::class.java)
            } catch (ex:Exception){

            }
            return null
        }
    }

}
