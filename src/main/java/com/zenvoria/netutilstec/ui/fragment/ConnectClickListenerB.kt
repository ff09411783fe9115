package com.zenvoria.netutilstec.ui.fragment

import com.zenvoria.netutilstec.utils.ThrottledClickListener

class ConnectClickListenerB(private val homeFragment: HomeFragment) : ThrottledClickListener() {
    /**
     * Same delegation as ConnectClickListenerA; throttling is inherited from
     * ThrottledClickListener.
     */
    override fun onThrottledClick() {
        HomeFragment.connectFromStatic(homeFragment)
    }
}
