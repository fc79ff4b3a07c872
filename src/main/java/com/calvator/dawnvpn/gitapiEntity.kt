/*
 * Gson model of a JSON object carrying a file's content, encoding, sha, size and links. Each
 * property is bound to its JSON key by @SerializedName, and toJson serializes an instance back
 * with those keys.
 */
package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

@Keep
data class gitapiEntity(
    @SerializedName("_links")
    val _links: Links,
    @SerializedName("content")
    val content: String,
    @SerializedName("download_url")
    val download_url: String,
    @SerializedName("encoding")
    val encoding: String,
    @SerializedName("git_url")
    val git_url: String,
    @SerializedName("html_url")
    val html_url: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("path")
    val path: String,
    @SerializedName("sha")
    val sha: String,
    @SerializedName("size")
    val size: Int,
    @SerializedName("type")
    val type: String,
    @SerializedName("url")
    val url: String
) {
    /**
     * Builds a default Gson on every call; null-valued fields are omitted from the output.
     */
    fun toJson(): String {
        val gson: Gson = GsonBuilder().create()
        return gson.toJson(this)
    }

    companion object {

    }
}
