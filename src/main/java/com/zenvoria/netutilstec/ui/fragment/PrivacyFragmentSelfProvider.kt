/*
 * Function that returns the wrapped fragment, untyped, as the owner for PrivacyOwnerStoreProvider.
 */
package com.zenvoria.netutilstec.ui.fragment

import androidx.fragment.app.Fragment

class PrivacyFragmentSelfProvider(private val thisViewModels: Fragment) : () -> Any {
    override fun invoke(): Any = thisViewModels
}
