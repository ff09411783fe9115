package com.zenvoria.netutilstec.adcache

import com.zenvoria.netutilstec.ad.InterstitialAdLoader
import com.zenvoria.netutilstec.ad.NativeAdLoader
import com.zenvoria.netutilstec.ad.SingletonHolder

/**
 * 数据提供者
 * 负责提供各种数据源的单例实现
 */
object DataProvider {
    /**
     * Each getter returns its class's getInstance(). Method names don't match the returned types.
     */
    @JvmStatic
    fun getRepository(): InterstitialAdLoader {
        return InterstitialAdLoader.getInstance()
    }

    @JvmStatic
    fun getConfig(): NativeAdLoader {
        return NativeAdLoader.getInstance()
    }

    @JvmStatic
    fun getLocalStore(): SingletonHolder {
        return SingletonHolder.getInstance()
    }
}
