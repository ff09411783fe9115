/*
 * Click listener for the home connect controls that hands each click ThrottledClickListener lets
 * through to the fragment's connect toggle.
 */
package com.zenvoria.netutilstec.ui.fragment

import com.zenvoria.netutilstec.utils.ThrottledClickListener

class ConnectClickListener(private val homeFragment: HomeFragment) : ThrottledClickListener() {
    /**
     * Delegates to HomeFragment.toggleConnect; ThrottledClickListener decides when this runs.
     */
    override fun onThrottledClick() {
        HomeFragment.toggleConnect(homeFragment)
    }
}
