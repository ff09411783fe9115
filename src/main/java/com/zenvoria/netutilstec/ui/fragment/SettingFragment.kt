/*
 * Shows a settings screen with four on/off switches whose states persist in the MMKV store
 * "vpn_settings". When the activity is created, it reads the four saved booleans and turns on the
 * matching switches. It then makes the back row navigate to mainFragment and attaches listeners
 * that write each switch change back under the same key.
 */
package com.zenvoria.netutilstec.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.ui.view.ToggleButton
import com.zenvoria.netutilstec.viewmodel.SettingViewModel
import com.zenvoria.netutilstec.viewmodel.ViewModelInjector
import com.tencent.mmkv.MMKV

class SettingFragment : AdFragment() {
    private lateinit var navController: NavController

    private val viewModel: SettingViewModel by viewModels { ViewModelInjector.settingFactory() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With attachToRoot false, container only supplies layout params; the fragment manager
        // adds the returned view itself.
        return inflater.inflate(R.layout.setting_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must be set before the back row's click listener can run, since that listener uses it.
        navController = findNavController()

        // The save helpers write to this same instance, so the next visit reads back whatever the
        // user last toggled.
        val mmkv = MMKV.mmkvWithID("vpn_settings")
        // Keys never written default to false, so on first launch no switch is turned on here.
        val allowLan = mmkv.decodeBool("allow_lan", false)
        val allowPush = mmkv.decodeBool("allow_push", false)
        val allowAutoConnect = mmkv.decodeBool("allow_auto_connect", false)
        val allowAutoRetry = mmkv.decodeBool("allow_auto_retry", false)

        // Only true values are applied; a false value leaves the switch in its inflated layout
        // state rather than forcing it off.
        if (allowLan) {
            view?.findViewById<ToggleButton>(R.id.tb_allow_switch)?.apply {
                toggleOn()
            }
        }

        if (allowAutoRetry) {
            view?.findViewById<ToggleButton>(R.id.tb_auto_retry_switch)?.apply {
                toggleOn()
            }
        }

        if (allowAutoConnect) {
            view?.findViewById<ToggleButton>(R.id.tb_auto_connect_switch)?.apply {
                toggleOn()
            }
        }

        if (allowPush) {
            view?.findViewById<ToggleButton>(R.id.tb_push_switch)?.apply {
                toggleOn()
            }
        }

        view?.findViewById<LinearLayout>(R.id.ll_settings_back)?.setOnClickListener {
            // The empty bundle and null options mean mainFragment gets no arguments and default
            // navigation behaviour.
            val bundle = Bundle()
            navController.navigate(R.id.mainFragment, bundle, null)
        }

        // Listeners are attached only after the stored values have been applied above, so the
        // toggleOn calls cannot reach these save handlers and write back values that were just read.
        view?.findViewById<ToggleButton>(R.id.tb_allow_switch)?.setOnCheckListener {
            saveAllowLan(mmkv, it)
        }

        view?.findViewById<ToggleButton>(R.id.tb_push_switch)?.setOnCheckListener {
            savePushEnabled(mmkv, it)
        }

        view?.findViewById<ToggleButton>(R.id.tb_auto_connect_switch)?.setOnCheckListener {
            saveAutoConnect(mmkv, it)
        }

        view?.findViewById<ToggleButton>(R.id.tb_auto_retry_switch)?.setOnCheckListener {
            saveAutoRetry(mmkv, it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {

        /**
         * Each helper's key must match the string read in onActivityCreated, or the saved state
         * would not be restored.
         */
        private fun saveAllowLan(mmkv: MMKV, enable: Boolean) {
            mmkv.encode("allow_lan", enable)
        }

        private fun savePushEnabled(mmkv: MMKV, enable: Boolean) {
            mmkv.encode("allow_push", enable)
        }

        private fun saveAutoConnect(mmkv: MMKV, enable: Boolean) {
            mmkv.encode("allow_auto_connect", enable)
        }

        private fun saveAutoRetry(mmkv: MMKV, enable: Boolean) {
            mmkv.encode("allow_auto_retry", enable)
        }
    }
}
