/*
 * Receives the result of one interstitial load and passes it on. On success, the loaded ad is
 * stored on the request's wrapper, cached with a timestamp and reported to the state holder as
 * loaded. It is also given a full-screen callback that later reports when it is shown and closed.
 * On failure, the cache slot is cleared and a failed state is reported. Both paths end by calling
 * the request's load listener.
 */
package com.zenvoria.netutilstec.ad

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.zenvoria.netutilstec.adapter.AdStateHolder
import com.zenvoria.netutilstec.adcache.AdCacheHelper
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.contract.AdEventListener
import com.zenvoria.netutilstec.utils.AppUtils
import com.zenvoria.netutilstec.utils.Logger
import java.util.Date

/**
 * Passes AdMob load results for one load request on to the cache, the state holder and the load
 * listener.
 */
class InterstitialLoadCallback internal constructor(private val loadRequest: InterstitialLoadRequest):InterstitialAdLoadCallback() {


    override fun onAdLoaded(adMobInterstitialAd: InterstitialAd) {
        super.onAdLoaded(adMobInterstitialAd)
        Logger.log(
            InterstitialLoadRequest.logTag,
            "广告加载--" + loadRequest.interstitialAd.getAdPosition()
        )
        // The wrapper's flags and ad are set before the next step builds the cache entry from that
        // wrapper.
        loadRequest.interstitialAd.setLoading(false)
        loadRequest.interstitialAd.setFinish(true)
        loadRequest.interstitialAd.setAdMobInterstitialAd(adMobInterstitialAd)

        // The entry is stamped with the current time in epoch milliseconds.
        val entry = AdCacheHelper.newInterstitialEntry(
            loadRequest.interstitialAd,
            Date().time
        )
        AdCacheHelper.put(loadRequest.interstitialAd.getAdCachePosition(), entry)
        AdStateHolder.updateState(AdEventListener.AdEvent.LOADED, InterstitialLoadRequest.adPosition,loadRequest.interstitialAd.getAdCachePosition(),AppConfig.AdFormat.INTERSTITIALAD)
        // These callbacks run later, after this method has returned. They report under the same
        // cache position that the load used.
        adMobInterstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                AdStateHolder.updateState(
                    AdEventListener.AdEvent.CLOSE,
                    InterstitialLoadRequest.adPosition,
                    loadRequest.interstitialAd.getAdCachePosition(),
                    AppConfig.AdFormat.INTERSTITIALAD
                )
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
            }


            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                Logger.log(InterstitialLoadRequest.logTag, "广告展示")
                // The entry is removed as soon as the ad appears, so the cache no longer holds an
                // ad that has already been shown.
                AdCacheHelper.remove(loadRequest.interstitialAd.getAdCachePosition())
                loadRequest.interstitialAd.setShowed(true)
                AdStateHolder.updateState(
                    AdEventListener.AdEvent.SHOWED,
                    InterstitialLoadRequest.adPosition,
                    loadRequest.interstitialAd.getAdCachePosition(),
                    AppConfig.AdFormat.INTERSTITIALAD
                )
                // The show count and last-show time are kept per ad position. They are keyed by
                // the request's shared adPosition rather than by the wrapper's own
                // getAdPosition().
                AppUtils.countAdShow(InterstitialLoadRequest.adPosition)
                AppUtils.updateShowTimeFlag(InterstitialLoadRequest.adPosition)
            }

            override fun onAdImpression() {
                super.onAdImpression()
            }
        }
        loadRequest.loadListener.onAdLoaded(AppConfig.AdFormat.INTERSTITIALAD)

    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        Logger.log(
            InterstitialLoadRequest.logTag,
            "广告错误--" + loadRequest.interstitialAd.getAdPosition() + "---" + loadAdError.message
        )
        // Clearing the slot on failure also drops any earlier entry stored under this cache
        // position.
        AdCacheHelper.remove(loadRequest.interstitialAd.getAdCachePosition())
        AdStateHolder.updateState(
            AdEventListener.AdEvent.FAILED,
            InterstitialLoadRequest.adPosition,
            loadRequest.interstitialAd.getAdCachePosition(),
            AppConfig.AdFormat.INTERSTITIALAD
        )
        // The listener gets the same call as on success, so it learns only that this attempt has
        // ended. The outcome is carried by the FAILED event sent to the state holder.
        loadRequest.loadListener.onAdLoaded(AppConfig.AdFormat.INTERSTITIALAD)

    }

}
