/*
 * Holds three numeric confuse settings and turns them into a JSON string with Gson.
 */
package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

@Keep
data class Confuse(
    @SerializedName("confusePoint") val confusePoint: Long,
    @SerializedName("confuselength") val confuselength: Long,
    @SerializedName("confuseType") val confuseType: Long
) {
    companion object

    /**
     * JSON keys come from the SerializedName annotations, so "confuselength" stays lowercase.
     */
    fun toJson(): String = GsonBuilder().create().toJson(this)
}
