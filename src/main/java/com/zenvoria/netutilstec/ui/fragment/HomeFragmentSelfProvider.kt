package com.zenvoria.netutilstec.ui.fragment

import androidx.fragment.app.Fragment

/**
 * Helper providing the Fragment instance for the ViewModel lookup.
 */
class HomeFragmentSelfProvider(private val thisViewModels: Fragment) : () -> Any {
    /**
     * Returns the wrapped fragment itself, typed as Any for ViewModel lookup.
     */
    override fun invoke(): Any = thisViewModels
}
