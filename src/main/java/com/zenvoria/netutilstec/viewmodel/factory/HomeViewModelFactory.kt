/*
 * Hands ViewModelProvider a HomeViewModel built from the held Activity and two dependencies.
 */
package com.zenvoria.netutilstec.viewmodel.factory

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvoria.netutilstec.ads.AdManager
import com.zenvoria.netutilstec.ads.VpnConnector
import com.zenvoria.netutilstec.viewmodel.HomeViewModel

class HomeViewModelFactory(
    private val context: Activity,
    private val connectRepository: VpnConnector,
    private val adsRepository: AdManager
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Ignores modelClass and builds a new HomeViewModel on every call, cast unchecked to whatever
     * T was requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) =
        HomeViewModel(context, connectRepository, adsRepository) as T

}
