/*
 * A ViewModel that stores a context and the VPN, ad and API clients handed in by
 * SettingViewModelFactory, and defines no behavior beyond holding them. Its one companion value is
 * shared by all instances.
 */
package com.zenvoria.netutilstec.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.zenvoria.netutilstec.ads.AdManager
import com.zenvoria.netutilstec.ads.ApiClient
import com.zenvoria.netutilstec.ads.VpnConnector

class SettingViewModel(
    private val context: Context,
    private val connectRepository: VpnConnector,
    private val adsRepository: AdManager,
    private val configRepository: ApiClient
) : ViewModel() {

    companion object {
        /**
         * Lives in the companion, so all instances share this one value: hours, minutes and
         * seconds at zero.
         */
        private var zeroTime = "00:00:00"
    }

}
