/*
 * Builds SettingViewModel instances for ViewModelProvider from a context and the VPN, ad and API
 * clients captured at construction, and hands the same objects to every model. create's return
 * type is inferred from the cast to T. Since modelClass is never checked, the factory must only
 * serve SettingViewModel requests.
 */
package com.zenvoria.netutilstec.viewmodel.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvoria.netutilstec.ads.AdManager
import com.zenvoria.netutilstec.ads.ApiClient
import com.zenvoria.netutilstec.ads.VpnConnector
import com.zenvoria.netutilstec.viewmodel.SettingViewModel

class SettingViewModelFactory(
    private val context: Context,
    private val connectRepository: VpnConnector,
    private val adsRepository: AdManager,
    private val configRepository: ApiClient
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * modelClass is ignored and a SettingViewModel is always returned. Asking for another type
     * passes the erased cast and fails only at its use.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) =
        SettingViewModel(context, connectRepository, adsRepository, configRepository) as T
}
