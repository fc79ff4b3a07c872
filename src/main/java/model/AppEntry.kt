package model

import android.graphics.drawable.Drawable

/** One installed app as listed by the app chooser and the bypass-list worker. */
class AppEntry {
    var packageName: String = ""
    var label: String = ""
    var icon: Drawable? = null
    var isSelected: Boolean = false
    var isHighlighted: Boolean = false

    // Rows are compared by package, so an app is listed once however often it is scanned.
    override fun equals(other: Any?): Boolean = other is AppEntry && other.packageName == packageName

    override fun hashCode(): Int = packageName.hashCode()
}
