/*
 * Resolves the store on each call by casting the producer's result to ViewModelStoreOwner, so a
 * result that is not an owner throws.
 */
package com.zenvoria.netutilstec.ui.fragment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class PrivacyOwnerStoreProvider(private val ownerProducer: () -> Any) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = (ownerProducer() as ViewModelStoreOwner).viewModelStore
}
