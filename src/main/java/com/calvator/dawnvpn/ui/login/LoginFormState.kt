package com.calvator.dawnvpn.ui.login

import androidx.annotation.Keep

/**
 * Data validation state of the login form.
 */
@Keep
data class LoginFormState(
    val usernameError: Int? = null,
    val passwordError: Int? = null,
    val isDataValid: Boolean = false
)
