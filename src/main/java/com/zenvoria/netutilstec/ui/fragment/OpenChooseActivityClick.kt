/*
 * Throttled click handler that starts ChooseActivity from the home fragment; a click that arrives
 * while the fragment has no context is ignored.
 */
package com.zenvoria.netutilstec.ui.fragment

import android.content.Intent
import com.zenvoria.netutilstec.ui.activity.ChooseActivity
import com.zenvoria.netutilstec.utils.ThrottledClickListener

class OpenChooseActivityClick(private val homeFragment: HomeFragment) : ThrottledClickListener() {
    override fun onThrottledClick() {
        val context = homeFragment.context ?: return
        val intent = Intent(context, ChooseActivity::class.java)
        homeFragment.startActivity(intent)
    }
}
