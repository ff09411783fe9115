package com.zenvoria.netutilstec.ui.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Helper providing the Fragment instance for the ViewModel lookup.
 */
class HomeFragmentSelfProvider(private val thisViewModels: Fragment) : () -> ViewModelStoreOwner {
    /**
     * Returns the wrapped fragment itself, as the owner of its ViewModel store.
     */
    override fun invoke(): ViewModelStoreOwner = thisViewModels
}
