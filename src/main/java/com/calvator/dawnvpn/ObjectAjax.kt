package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * AJAX object
 **/
@Keep
data class ObjectAjax<T>(
    /**
     * Return user defined object
     **/
    @SerializedName("Object")
    var `object`: T,
    /**
     * Message Information
     **/
    @SerializedName("Message")
    var message: String?,
    /**
     * -4: network or other errors
     **/
    @SerializedName("Status")

    var status: Int
)
