package com.zenvoria.netutilstec.ui.fragment

import com.zenvoria.netutilstec.contract.ActionCallback

class ResetStateCallback(private val homeFragment: HomeFragment) : ActionCallback {
    override fun run() {
        // Passes false to resetService, while the connect timeout path passes true.
        HomeFragment.resetService(homeFragment, false)
    }
}
