/*
 * Maps a JSON API reply with capitalized Object, Message and Status keys onto fields through Gson,
 * and @Keep stops code shrinking from removing the class.
 */
package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName

@Keep
data class APIResult(
    @SerializedName("Object") var Object:Boolean,
    @SerializedName("Message") var Message: String,
    @SerializedName("Status") var Status:Int
) {
    companion object {
        /**
         * Null, empty or unparseable input returns null instead of throwing.
         */
        fun parse(jsonString:String?): APIResult?{
            if (jsonString== null || jsonString.length==0) {
                return null;
            }
            try {
                var gson: Gson = GsonBuilder().create();
                return gson.fromJson(jsonString, APIResult::class.java);
            }catch (ex:Exception){
                return null;
            }
        }
    }
}
