package com.calvator.dawnvpn.ui

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

// CONTRACT SKELETON (owner: main).
open class ToolbarFragment : Fragment() {
    lateinit var toolbar: Toolbar
    open fun onBackPressed(): Boolean = false
}
