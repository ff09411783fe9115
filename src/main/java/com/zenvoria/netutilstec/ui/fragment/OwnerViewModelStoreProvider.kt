/*
 * Function object that resolves a ViewModelStore lazily, calling the owner producer on every
 * invocation and returning that owner's store.
 */
package com.zenvoria.netutilstec.ui.fragment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * viewModelStoreProducer Provider
 */
class OwnerViewModelStoreProvider(private val ownerProducer: () -> ViewModelStoreOwner) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return ownerProducer().viewModelStore
    }
}
