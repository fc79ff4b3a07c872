/*
 * Sets the status view to done text, then starts login on the activity.
 */
package com.calvator.dawnvpn

import android.widget.TextView
import kotlin.jvm.internal.Ref

suspend fun MainActivity.showCheckProcessDone(status: Ref.ObjectRef<*>) {
    (status.element as TextView).text = getString(R.string.done)
    startLogin()
}
