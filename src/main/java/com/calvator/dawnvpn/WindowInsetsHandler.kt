package com.calvator.dawnvpn

import android.view.View
import android.view.WindowInsets

/**
 * MainActivity lays its content out behind the system bars (LAYOUT_STABLE | LAYOUT_HIDE_NAVIGATION);
 * this pads the main content by the system bar insets so nothing sits under them.
 */
object WindowInsetsHandler : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        @Suppress("DEPRECATION")
        view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
        return insets
    }
}
