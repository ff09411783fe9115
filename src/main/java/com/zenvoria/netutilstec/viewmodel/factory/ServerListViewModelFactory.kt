/*
 * Builds ServerListViewModel instances for ViewModelProvider. It captures the activity and the
 * three clients at construction and passes the same objects to every model it creates, so the
 * Activity is held for as long as the factory lives. Because create ignores the requested class,
 * the factory must only be used to obtain ServerListViewModel.
 */
package com.zenvoria.netutilstec.viewmodel.factory

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvoria.netutilstec.ads.AdManager
import com.zenvoria.netutilstec.ads.ApiClient
import com.zenvoria.netutilstec.ads.VpnConnector
import com.zenvoria.netutilstec.viewmodel.ServerListViewModel

class ServerListViewModelFactory(
    private val context: Activity,
    private val connectRepository: VpnConnector,
    private val adsRepository: AdManager,
    private val configRepository: ApiClient
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * modelClass is ignored and a ServerListViewModel is always returned. Asking for another type
     * passes the erased cast and fails where it is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ServerListViewModel(context, connectRepository, adsRepository, configRepository) as T

}
