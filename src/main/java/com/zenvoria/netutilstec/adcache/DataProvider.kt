/*
 * Exposes the interstitial loader, the native loader and SingletonHolder as @JvmStatic calls, so
 * Java callers reach them without going through INSTANCE. Each call delegates, so whatever
 * instance each class keeps is the one returned.
 */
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
     * Each getter returns its class's getInstance().
     */
    @JvmStatic
    fun getInterstitialAdLoader(): InterstitialAdLoader {
        return InterstitialAdLoader.getInstance()
    }

    @JvmStatic
    fun getNativeAdLoader(): NativeAdLoader {
        return NativeAdLoader.getInstance()
    }

    @JvmStatic
    fun getSingletonHolder(): SingletonHolder {
        return SingletonHolder.getInstance()
    }
}
