/*
 * Runs one AdMob native ad load for a MyNativeAd and keeps the shared cache, AdStateHolder and the
 * listener in step with it. The forNativeAd callback fills the wrapper, stores a timestamped cache
 * entry and reports LOADED. Impression, click, close and failure each remove the cache entry at
 * the wrapper's placement before reporting their event. Every event carries the scene held in the
 * companion's adPosition at the moment the callback runs.
 */
package com.zenvoria.netutilstec.ad

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.zenvoria.netutilstec.adapter.AdStateHolder
import com.zenvoria.netutilstec.adcache.AdCacheHelper
import com.zenvoria.netutilstec.ads2.InterstitialAdManager
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.contract.AdEventListener
import com.zenvoria.netutilstec.dao.MyNativeAd
import com.zenvoria.netutilstec.utils.AppUtils
import com.zenvoria.netutilstec.utils.Logger
import java.util.Date

/**
 * Loads one native ad into nativeAd and reports each stage to the cache, the state holder and the
 * listener.
 */
class NativeLoadRequest(
    internal val nativeAd: MyNativeAd,
    val adId: String,
    private val adStatusListener: InterstitialAdManager.OnAdLoadedListener
) {

    companion object {
        val logTag = "ADS_N"
        /**
         * Shared by all instances; callbacks read it when an event fires, not when the load
         * started.
         */
        var adPosition: AppConfig.AdScene = AppConfig.AdScene.NULL
    }


    /**
     * Adds the listener, native callback and options to the given builder, then builds it and
     * starts one request.
     */
    internal fun loadNativeAd(builder: AdLoader.Builder) {
        // Video creatives start without sound.
        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        // Options are built once per call and attached to the builder below through
        // withNativeAdOptions.
        val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
        val adRequest = AdRequest.Builder().build()
        // The listener handles everything except delivery of the ad itself, which arrives through
        // forNativeAd.
        builder.withAdListener(object : AdListener() {
            override fun onAdClicked() {
                super.onAdClicked()
                Logger.log(logTag, "广告点击")
                // A clicked ad is no longer kept in the cache for reuse.
                AdCacheHelper.remove(nativeAd.getAdCachePosition())
                // The cache entry is already gone when state observers hear CLICK, so a lookup by
                // them finds nothing at this placement.
                AdStateHolder.updateState(
                    AdEventListener.AdEvent.CLICK, adPosition,
                    nativeAd.getAdCachePosition(), nativeAd.getAdType()
                )
                // Click and show counters, and the show-time flag, are keyed by the shared scene,
                // not by the placement.
                AppUtils.countAdClick(adPosition)
                AppUtils.updateShowTimeFlag(adPosition)
            }

            override fun onAdImpression() {
                super.onAdImpression()
                // Removed on first impression so a displayed ad is not served again from the
                // cache.
                AdCacheHelper.remove(nativeAd.getAdCachePosition())
                AdStateHolder.updateState(
                    AdEventListener.AdEvent.SHOWED, adPosition,
                    nativeAd.getAdCachePosition(), nativeAd.getAdType()
                )
                // Marks the wrapper itself as shown, independent of the cache entry just removed.
                nativeAd.setShowed(true)
                Logger.log(logTag, "原生--广告展示--" + nativeAd.getAdId())
                AppUtils.countAdShow(adPosition)
                AppUtils.updateShowTimeFlag(adPosition)
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                Logger.log(logTag, "Failed----" + loadAdError.message)
                // Failure drops whatever entry the placement holds, so no half-filled ad stays
                // cached.
                AdCacheHelper.remove(nativeAd.getAdCachePosition())
                AdStateHolder.updateState(
                    AdEventListener.AdEvent.FAILED, adPosition,
                    nativeAd.getAdCachePosition(), nativeAd.getAdType()
                )
                // Notified on failure too, so the listener hears back once whether or not an ad
                // arrived.
                adStatusListener.onAdLoaded(AppConfig.AdFormat.NATIVEAD)
            }

            override fun onAdClosed() {
                super.onAdClosed()
                // Close reports CLOSE but does not notify adStatusListener; only loading and
                // failure do.
                AdCacheHelper.remove(nativeAd.getAdCachePosition())
                AdStateHolder.updateState(
                    AdEventListener.AdEvent.CLOSE, adPosition,
                    nativeAd.getAdCachePosition(), nativeAd.getAdType()
                )
            }
        })
            .forNativeAd {
                Logger.log(
                    logTag,
                    "广告已经加载--" + nativeAd.getAdPosition()
                )
                // The flags and the AdMob ad are set before the cache entry is created from
                // nativeAd.
                nativeAd.setLoading(false)
                nativeAd.setFinish(true)
                // The wrapper keeps a reference to the AdMob NativeAd delivered for this request.
                nativeAd.setAdMobNativeAd(it)
                // The entry is stamped with the current epoch milliseconds as its load time.
                val entry = AdCacheHelper.newNativeEntry(
                    nativeAd,
                    Date().time
                )
                // Replaces any earlier entry at the same placement.
                AdCacheHelper.put(nativeAd.getAdCachePosition(), entry)
                AdStateHolder.updateState(
                    AdEventListener.AdEvent.LOADED, adPosition,
                    nativeAd.getAdCachePosition(), nativeAd.getAdType()
                )
                // Reported last, after the cache holds the entry, so the listener can read it
                // straight away.
                adStatusListener.onAdLoaded(AppConfig.AdFormat.NATIVEAD)
            }.withNativeAdOptions(adOptions)

        // build() uses the listener and options added above, so they must be attached to the
        // builder first.
        val adLoader = builder.build()

        // loadAd returns at once; every outcome arrives later through the callbacks above.
        adLoader.loadAd(adRequest)
    }

}
