package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * AJAX object
 **/
@Keep
internal data class ObjectAjax<T>(
    /**
     * Return user defined object
     **/
    @SerializedName("Object")
    var Object: T,
    /**
     * Message Information
     **/
    @SerializedName("Message")
    var Message: String?,
    /**
     * -4: network or other errors
     **/
    @SerializedName("Status")

    var Status: Int
)
