package com.calvator.dawnvpn.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// CONTRACT SKELETON (owner: engine).
fun broadcastReceiver(callback: (Context, Intent) -> Unit): BroadcastReceiver = TODO("engine")
