/*
 * Sets both given text views to the activity's autoconnect string resource.
 */
package com.calvator.dawnvpn

import android.widget.TextView

internal fun resetConnectTexts(first: TextView, activity: MainActivity, second: TextView) {
    val bestServerText = activity.getString(R.string.autoconnect)
    first.setText(bestServerText)
    second.setText(bestServerText)
}
