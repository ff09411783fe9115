/*
 * Runs a 30-second countdown for a HomeFragment connect attempt, checking the connection state
 * every second. Once App reports CONNECTED, a tick cancels the timer stored in
 * HomeFragment.timeOutTimer. If the countdown finishes first, it broadcasts a connect stop, opens
 * the drawer, resets the service with true, and shows a BACKAD report while the fragment still has
 * a context.
 */
package com.zenvoria.netutilstec.ui.fragment

import android.os.Bundle
import android.os.CountDownTimer
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.config.ProductConfig.ConnectionState

/**
 * 连接超时计时器
 */
class ConnectTimeoutTimer(private val homeFragment: HomeFragment) : CountDownTimer(30000L, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        if (App.connectionState == ConnectionState.CONNECTED) {
            HomeFragment.timeOutTimer?.cancel()
        }
    }
    override fun onFinish() {
        HomeFragment.timeOutTimer?.cancel()
        HomeFragment.getHomeModelOf(homeFragment).sendConnectStopBroadcast()

        try {
            HomeFragment.openDrawer(homeFragment)
            HomeFragment.resetService(homeFragment, true)
            if (homeFragment.context != null) {
                HomeFragment.getHomeModelOf(homeFragment).showReports(
                    homeFragment, AppConfig.AdScene.BACKAD, true, 2, false
                )
            }
        } catch (e: Exception) {
            // An exception from those steps is reported as an analytics event carrying the device
            // id.
            val bundle = Bundle()
            bundle.putString("device_id", App.deviceId)
            bundle.putString("exception", "MA3$e")
            HomeFragment.getAnalytics(homeFragment)!!.logEvent(
                "app_param_error", bundle
            )
        }
    }
}
