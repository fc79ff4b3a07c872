package com.calvator.dawnvpn.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import com.calvator.dawnvpn.MainActivity
import com.calvator.dawnvpn.R

/**
 * A screen of MainActivity's fragment container. Its layout holds a Toolbar with id toolbar; the
 * navigation icon opens the drawer.
 */
open class ToolbarFragment : Fragment() {
    lateinit var toolbar: Toolbar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.hamburger)
        toolbar.setNavigationOnClickListener { (activity as MainActivity).drawer.openDrawer(GravityCompat.START) }
    }

    /**
     * Returns true when the fragment consumed Back; MainActivity then does nothing more.
     */
    open fun onBackPressed(): Boolean = false
}
