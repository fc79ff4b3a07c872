/*
 * Runs the activity's connectProc so it can be passed around as a plain callback.
 */
package com.calvator.dawnvpn

fun runConnectCheckCallback(activity: MainActivity) {
    activity.connectProc.invoke()
}
