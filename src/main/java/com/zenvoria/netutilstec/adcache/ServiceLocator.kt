package com.zenvoria.netutilstec.adcache

import android.content.Context
import com.zenvoria.netutilstec.ads.AdManager
import com.zenvoria.netutilstec.ads.ApiClient
import com.zenvoria.netutilstec.ads.VpnConnector

/**
 * 服务定位器
 * 负责管理和提供各种服务类的实例
 */
object ServiceLocator {
    /**
     * The context is passed straight to getInstance/get for AdManager and ApiClient.
     */
    @JvmStatic
    fun getVpnConnector(): VpnConnector {
        return VpnConnector.getInstance()
    }

    @JvmStatic
    fun getAdManager(context: Context): AdManager {
        return AdManager.getInstance(context)
    }

    @JvmStatic
    fun getApiClient(context: Context): ApiClient {
        return ApiClient.get(context)
    }
}
