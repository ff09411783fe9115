/*
 * Throttled click handler that opens LocalsActivity from the home fragment, and does nothing when
 * the fragment has no context.
 */
package com.zenvoria.netutilstec.ui.fragment

import android.content.Intent
import com.zenvoria.netutilstec.ui.activity.LocalsActivity
import com.zenvoria.netutilstec.utils.ThrottledClickListener

class OpenLocalsActivityClick(private val homeFragment: HomeFragment) : ThrottledClickListener() {
    override fun onThrottledClick() {
        val context = homeFragment.context ?: return
        homeFragment.startActivity(Intent(context, LocalsActivity::class.java))
    }
}
