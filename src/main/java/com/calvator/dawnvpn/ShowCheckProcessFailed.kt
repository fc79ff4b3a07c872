/*
 * Shows the failed-check text in the status view held by the Ref.
 */
package com.calvator.dawnvpn

import android.widget.TextView
import kotlin.jvm.internal.Ref

suspend fun MainActivity.showCheckProcessFailed(status: Ref.ObjectRef<*>) {
    (status.element as TextView).text = getString(R.string.fail_check)
}
