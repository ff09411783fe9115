package com.zenvoria.netutilstec.ui.fragment

import com.zenvoria.netutilstec.utils.ThrottledClickListener

class ConnectClickListenerD(private val homeFragment: HomeFragment) : ThrottledClickListener() {
    override fun onThrottledClick() {
        // Same delegation as ConnectClickListenerA; throttling is inherited from
        // ThrottledClickListener.
        HomeFragment.connectFromStatic(homeFragment)
    }
}
