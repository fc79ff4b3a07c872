package com.calvator.dawnvpn.ui.login

import androidx.annotation.Keep

/**
 * Authentication result : success (user details) or error message.
 */
@Keep
data class LoginResult(
    val success: LoggedInUserView? = null,
    val error: Int? = null
)
