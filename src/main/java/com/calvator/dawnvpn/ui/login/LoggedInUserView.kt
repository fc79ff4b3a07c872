package com.calvator.dawnvpn.ui.login

import androidx.annotation.Keep

/**
 * User details post-authentication that is exposed to the UI
 */
@Keep
data class LoggedInUserView(
    val displayName: String
)
