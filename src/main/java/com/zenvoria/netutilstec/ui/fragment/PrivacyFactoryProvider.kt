/*
 * Singleton function that supplies PrivacyFragment's ViewModel factory by casting
 * ViewModelInjector's connect factory to ViewModelProvider.Factory.
 */
package com.zenvoria.netutilstec.ui.fragment

import androidx.lifecycle.ViewModelProvider
import com.zenvoria.netutilstec.viewmodel.ViewModelInjector

internal object PrivacyFactoryProvider : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        ViewModelInjector.connectFactory() as ViewModelProvider.Factory
}
