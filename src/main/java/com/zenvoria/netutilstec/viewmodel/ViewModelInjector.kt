/*
 * Builds the ViewModel factories for the screens, fetching each dependency from ServiceLocator at
 * call time and passing it to the matching factory constructor. Every call makes a new factory
 * object, while whether the dependencies are shared is up to ServiceLocator.
 */
package com.zenvoria.netutilstec.viewmodel

import android.app.Activity
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.adcache.ServiceLocator
import com.zenvoria.netutilstec.viewmodel.factory.ConnectViewModelFactory
import com.zenvoria.netutilstec.viewmodel.factory.HomeViewModelFactory
import com.zenvoria.netutilstec.viewmodel.factory.ServerListViewModelFactory
import com.zenvoria.netutilstec.viewmodel.factory.SettingViewModelFactory

object ViewModelInjector {

    @JvmStatic
    fun settingFactory(): SettingViewModelFactory {
        // Takes no argument, so every dependency is fetched with the application context, which is
        // also what the factory holds.
        val connectRepository = ServiceLocator.getVpnConnector()
        val adsRepository = ServiceLocator.getAdManager(App.appContext)
        val configRepository = ServiceLocator.getApiClient(App.appContext)

        return SettingViewModelFactory(App.appContext, connectRepository, adsRepository, configRepository)
    }

    @JvmStatic
    fun homeFactory(context: Activity): HomeViewModelFactory {
        // The Activity only reaches the factory, while AdManager is still fetched with
        // App.appContext, and no ApiClient is fetched.
        val connectRepository = ServiceLocator.getVpnConnector()
        val adsRepository = ServiceLocator.getAdManager(App.appContext)

        return HomeViewModelFactory(context, connectRepository, adsRepository)
    }

    @JvmStatic
    fun serverListFactory(context: Activity): ServerListViewModelFactory {
        val connectRepository = ServiceLocator.getVpnConnector()
        // Unlike the other functions, this one passes the caller's Activity to ServiceLocator for
        // both AdManager and ApiClient.
        val adsRepository = ServiceLocator.getAdManager(context)
        val configCacheRepository = ServiceLocator.getApiClient(context)

        return ServerListViewModelFactory(context, connectRepository, adsRepository, configCacheRepository)
    }

    @JvmStatic
    fun connectFactory(): ConnectViewModelFactory {
        // Fetches the same three dependencies as settingFactory, with the same application
        // context.
        val connectRepository = ServiceLocator.getVpnConnector()
        val adsRepository = ServiceLocator.getAdManager(App.appContext)
        val configCacheRepository = ServiceLocator.getApiClient(App.appContext)

        return ConnectViewModelFactory(App.appContext, connectRepository, adsRepository, configCacheRepository)
    }
}
