/*
 * Holds one message record of five string fields and an integer MsgType, and writes it out as JSON
 * keyed by the SerializedName values.
 */
package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

@Keep
data class onlineMessage(
    @SerializedName("MsgContent") var MsgContent: String,
    @SerializedName("MsgContentImg") var MsgContentImg: String,
    @SerializedName("MsgContentTitle") var MsgContentTitle: String,
    @SerializedName("MsgContentUrl") var MsgContentUrl: String,
    @SerializedName("MsgID") var MsgID: String,
    @SerializedName("MsgType") var MsgType: Int
) {

    companion object

    /**
     * Serializes with a default Gson, as loginData does.
     */
    fun toJson(): String {
        return GsonBuilder().create().toJson(this)
    }
}
