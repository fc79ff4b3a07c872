/*
 * Describes a packet header as a Gson-serializable record holding a Confuse value, a length point
 * and two packet strings; toJson renders it with a plain Gson.
 */
package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

/**
 * Packet head
 **/
@Keep
data class PacketHead(

    @SerializedName("Confuse")
    var Confuse: Confuse,

    @SerializedName("LengthPoint")
    var LengthPoint: Int,

    @SerializedName("Packet")
    var packet: String,
    @SerializedName("ReturnPacket")
    var ReturnPacket: String

) {

    fun toJson(): String {
        val gson = GsonBuilder().create()

        return gson.toJson(this)
    }

    companion object

}
