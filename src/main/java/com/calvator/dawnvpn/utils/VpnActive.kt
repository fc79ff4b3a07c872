package com.calvator.dawnvpn.utils

import android.content.Context

// CONTRACT SKELETON (owner: main).
fun isVpnActive(context: Context): Boolean = TODO("main")
