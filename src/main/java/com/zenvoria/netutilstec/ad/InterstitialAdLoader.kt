/*
 * Starts an AdMob interstitial load for a cache placement and records the ad in AdCacheHelper
 * before the network result arrives. loadInterstitialAd builds a MyInterstitialAd and checks the
 * cache for the placement. If the placement is cached, it drops the cached ad when that ad was
 * already shown. Otherwise it creates an InterstitialLoadRequest, marks the ad as loading, stores
 * a new cache entry and hands the request to an InterstitialLoadCallback. getInstance lazily
 * creates one shared loader.
 */
package com.zenvoria.netutilstec.ad

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.adcache.AdCacheHelper
import com.zenvoria.netutilstec.adcache.AdCacheHelper.AdEntry
import com.zenvoria.netutilstec.cache.AppConfig.AdFormat
import com.zenvoria.netutilstec.cache.AppConfig.AdPlacement
import com.zenvoria.netutilstec.cache.AppConfig.AdProvider
import com.zenvoria.netutilstec.ads2.InterstitialAdManager.OnAdLoadedListener
import com.zenvoria.netutilstec.dao.MyInterstitialAd
import com.zenvoria.netutilstec.utils.Logger

class InterstitialAdLoader {
    companion object {
        /**
         * Volatile, so an instance written inside the lock is visible to the unlocked read in
         * getInstance.
         */
        @Volatile
        private var instance: InterstitialAdLoader? = null

        fun getInstance(): InterstitialAdLoader {
            instance?.let { return it }

            synchronized(this) {
                // Second check under the lock. If two threads both saw null, the later one returns
                // the first one's object instead of building another.
                instance?.let { return it }

                val newInstance = InterstitialAdLoader()
                instance = newInstance
                return newInstance
            }
        }


        @JvmStatic
        fun loadInterstitialAd(
            adId: String,
            adCachePosition: AdPlacement,
            adType: AdFormat,
            listener: OnAdLoadedListener
        ) {

            val interstitialAd = MyInterstitialAd()
            // Both reads happen before any cache change. entry may be null, which is why the shown
            // check uses safe calls.
            val entry = AdCacheHelper.get(adCachePosition)
            val isCached = AdCacheHelper.isCached(adCachePosition)

            interstitialAd.adType = adType
            interstitialAd.adSource = AdProvider.ADMOB
            interstitialAd.adCachePosition = adCachePosition
            interstitialAd.adId = adId
            // A cached position is not reloaded; a cached ad that was already shown is dropped.
            if (isCached) {
                // A cached ad that has not been shown is left in place. In this branch the
                // listener is never passed on, so it is not called.
                if (entry?.interstitialAd?.isShowed == true) {
                    AdCacheHelper.remove(adCachePosition)
                }
            } else {
                val loadRequest = InterstitialLoadRequest(interstitialAd, adId, listener)
                // The loading flag is set before the entry is cached, so the stored ad already
                // reads as loading.
                loadRequest.interstitialAd.isLoading = true
                loadRequest.interstitialAd.adPosition = InterstitialLoadRequest.adPosition
                Logger.log(InterstitialLoadRequest.logTag, "请求广告开始")
                val cacheEntry: AdEntry = AdCacheHelper.newInterstitialEntry(
                    loadRequest.interstitialAd,
                    System.currentTimeMillis()
                )
                // The entry is stored before InterstitialAd.load is called, so the cache holds the
                // ad while the request is in flight. The key is the placement set from the
                // argument above.
                AdCacheHelper.put(loadRequest.interstitialAd.adCachePosition, cacheEntry)
                when (loadRequest.interstitialAd.adSource) {
                    AdProvider.ADMOB -> {
                        val adRequest: AdRequest = AdRequest.Builder().build()
                        // The result arrives later through the callback, which is given the
                        // load request.
                        InterstitialAd.load(
                            App.appContext,
                            loadRequest.adId,
                            adRequest,
                            InterstitialLoadCallback(loadRequest)
                        )
                    }

                    else -> {
                        loadRequest.interstitialAd.isLoading = false
                        loadRequest.interstitialAd.isFinish = true
                        loadRequest.interstitialAd.isShowed = true
                    }
                }
                // The request is attached to the ad after the load has started. The callback gets
                // the request itself, not this field.
                interstitialAd.interstitialAdLoader = loadRequest
            }

        }
    }
}
