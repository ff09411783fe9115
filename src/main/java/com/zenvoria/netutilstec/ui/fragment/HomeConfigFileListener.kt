/*
 * Receives the fetched client profile for the home screen. It stores the result as the pending
 * config and starts the VPN when a profile arrived. On BUSYERROR it resets the home model to an
 * idle, busy state and shows the back-ad report.
 */
package com.zenvoria.netutilstec.ui.fragment

import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.config.ProductConfig.ConnectionState
import com.zenvoria.netutilstec.contract.ConfigFileListener

private const val showAd = true

class HomeConfigFileListener(private val homeFragment: HomeFragment) : ConfigFileListener {
    override fun onConfigFile(config: String?, result: ConfigFileListener.FetchResult) {
        // Runs before the null check, so a null result is passed on as well.
        HomeFragment.setPendingConfig(config)
        if (config != null) {
            // isEnabled is turned off before startVpn processes the string.
            App.isEnabled = false
            HomeFragment.startVpn(homeFragment, config)
        }
        // showAd is a constant true, so only BUSYERROR and an attached context gate this branch.
        if (result == ConfigFileListener.FetchResult.BUSYERROR && showAd && homeFragment.context != null) {
            // The three flags are set together; setBusy(true) is what HomeFragment's busy observer
            // reacts to, by cancelling the watchdog and resetting the flag.
            HomeFragment.getHomeModelOf(homeFragment).setVpnStarted(false)
            HomeFragment.getHomeModelOf(homeFragment).setBusy(true)
            HomeFragment.getHomeModelOf(homeFragment).setConnecting(false)
            // DISCONNECTED is set before refresh so that refresh sees the reset state.
            App.connectionState = ConnectionState.DISCONNECTED
            HomeFragment.getHomeModelOf(homeFragment).getConnectState()
            HomeFragment.getHomeModelOf(homeFragment).showReports(homeFragment, AppConfig.AdScene.BACKAD, true, 2, false)
        }
    }
}
