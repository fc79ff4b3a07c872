/*
 * Holds a packet description that Gson serializes under the exact key names in the annotations,
 * and toJson returns the whole object as JSON text.
 */
package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

@Keep
public data class ShakePacket(
    @SerializedName(value = "Confuse") public var Confuse: Confuse,
    @SerializedName(value = "LengthPoint") public var LengthPoint: Int,
    @SerializedName(value = "Packet") public var Packet: String,
    @SerializedName(value = "ReturnPacket") public var ReturnPacket: String
) {
    /**
     * A new Gson instance is built on each call, and every field is written under its
     * SerializedName key.
     */
    public fun toJson(): String {
        return GsonBuilder().create().toJson(this)
    }

    public companion object
}
