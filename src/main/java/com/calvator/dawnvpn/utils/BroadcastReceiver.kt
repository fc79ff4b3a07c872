/*
 * Wraps a lambda as a BroadcastReceiver, so registering one needs no subclass of its own.
 */
package com.calvator.dawnvpn.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

fun broadcastReceiver(callback: (Context, Intent) -> Unit): BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = callback(context, intent)
}
