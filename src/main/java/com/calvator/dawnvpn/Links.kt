package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The "_links" object of a GitHub contents-API answer (see gitapiEntity).
 */
@Keep
data class Links(
    @SerializedName("self")
    val self: String,
    @SerializedName("git")
    val git: String,
    @SerializedName("html")
    val html: String
)
