/*
 * Starts an AdMob native ad load for a cache placement and records the ad in AdCacheHelper before
 * the load completes. loadNativeAd fills a MyNativeAd with format, source, placement, id and the
 * two button status values. It then either drops a cached ad that was already shown, or builds a
 * NativeLoadRequest. That request is marked loading, cached with the current time and given an
 * AdLoader.Builder to run the load.
 */
package com.zenvoria.netutilstec.ad

import com.google.android.gms.ads.AdLoader
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.adcache.AdCacheHelper
import com.zenvoria.netutilstec.adcache.AdCacheHelper.AdEntry
import com.zenvoria.netutilstec.cache.AppConfig.AdFormat
import com.zenvoria.netutilstec.cache.AppConfig.AdPlacement
import com.zenvoria.netutilstec.cache.AppConfig.AdProvider
import com.zenvoria.netutilstec.ads2.InterstitialAdManager.OnAdLoadedListener
import com.zenvoria.netutilstec.dao.MyNativeAd
import com.zenvoria.netutilstec.utils.Logger

class NativeAdLoader {
    companion object {
        /**
         * Volatile so the unlocked first check sees an instance set inside the lock.
         */
        @Volatile
        private var instance: NativeAdLoader? = null

        fun getInstance(): NativeAdLoader {
            instance?.let { return it }

            synchronized(this) {
                // Rechecked under the lock so racing callers share one object.
                instance?.let { return it }

                val newInstance = NativeAdLoader()
                instance = newInstance
                return newInstance
            }
        }

        @JvmStatic
        fun loadNativeAd(adId: String, adCachePosition: AdPlacement, adType: AdFormat, closeButtonStatus: Int, adButtonStatus: Int, adStatusListener: OnAdLoadedListener) {
            val nativeAd = MyNativeAd()
            val entry = AdCacheHelper.get(adCachePosition)
            val isCached = AdCacheHelper.isCached(adCachePosition)

                nativeAd.adType = adType
                nativeAd.adSource = AdProvider.ADMOB
                // Both status ints are copied onto the ad unchanged.
                nativeAd.closeButtonStatus = closeButtonStatus
                nativeAd.adButtonStatus = adButtonStatus
                nativeAd.adCachePosition = adCachePosition
                nativeAd.adId = adId
                // A cached position is not reloaded; a cached ad that was already shown is dropped.
                if (isCached) {
                    // An unshown cached ad is kept, and the listener is not called in this branch.
                    if (entry?.nativeAd?.isShowed == true) {
                        AdCacheHelper.remove(adCachePosition)
                    }
                } else {
                    val loadRequest = NativeLoadRequest(nativeAd, adId, adStatusListener)
                    loadRequest.nativeAd.isLoading = true
                    loadRequest.nativeAd.adPosition = NativeLoadRequest.adPosition
                    Logger.log(NativeLoadRequest.logTag, "请求广告开始")
                    // The timestamp is taken at request start, not when the ad arrives.
                    val cacheEntry: AdEntry = AdCacheHelper.newNativeEntry(loadRequest.nativeAd, System.currentTimeMillis())
                    AdCacheHelper.put(loadRequest.nativeAd.adCachePosition, cacheEntry)
                    // The request drives the load itself with a builder bound to the app context
                    // and ad id.
                    loadRequest.loadNativeAd(AdLoader.Builder(App.appContext, loadRequest.adId))
                    nativeAd.nativeAdLoader = loadRequest
                }

        }
    }
}
