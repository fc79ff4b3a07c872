/*
 * Holds one payment record that Gson maps from the JSON keys PayDate, Account and ExpireDate, and
 * @Keep preserves it for that reflective mapping.
 */
package com.calvator.dawnvpn

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PayList(
    @SerializedName(value = "PayDate") var payDate: String?,

    @SerializedName(value = "Account") var account: String?,

    @SerializedName(value = "ExpireDate") var expireDate: String?
) {
    override fun toString(): String {
        return "PayList(PayDate=$payDate, Account=$account, ExpireDate=$expireDate)"
    }
}
