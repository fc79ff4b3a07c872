/*
 * Pairs a content string with a sign string, which toJson writes through Gson under the keys
 * Content and Sign.
 */
package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

@Keep
public data class SystemInfoConfig(
    @SerializedName(value = "Content") public val content: String,
    @SerializedName(value = "Sign") public val sign: String
) {
    public fun toJson(): String {
        return GsonBuilder().create().toJson(this)
    }

    public companion object
}
