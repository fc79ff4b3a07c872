package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

@Keep
public data class WeiChatPayQRQ(
    @SerializedName(value = "PayUrl") public var payUrl: String,
    @SerializedName(value = "Img") public var img: String,
    @SerializedName(value = "Status") public var Status: Int
) {
    public companion object {

        /**
         * Returns null for null or empty input and for any Gson failure, so callers cannot tell
         * malformed JSON from no response.
         */
        public fun parse(json: String?): WeiChatPayQRQ? {
            if (json != null && json != "") {
                try {
                    return GsonBuilder().create().fromJson(json, WeiChatPayQRQ::class.java)
                } catch (e: Exception) {
                    return null
                }
            } else {
                return null
            }
        }
    }
}
