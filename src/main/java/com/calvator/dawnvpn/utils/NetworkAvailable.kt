package com.calvator.dawnvpn.utils

import android.content.Context

// CONTRACT SKELETON (owner: account).
fun isNetworkAvailable(context: Context): Boolean = TODO("account")
