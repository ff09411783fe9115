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
 * Passes AdMob load results for one loader on to the cache, the state holder and the load
 * listener.
 */
class InterstitialLoadCallback internal constructor(private val loader: InterstitialAdLoader2):InterstitialAdLoadCallback() {


    override fun onAdLoaded(p0: InterstitialAd) {
        super.onAdLoaded(p0)
        Logger.log(
            InterstitialAdLoader2.logTag,
            "广告加载--" + loader.interstitialAd.getAdPosition()
        )
        // The flags and the AdMob ad are set before the cache entry is created from
        // interstitialAd.
        loader.interstitialAd.setLoading(false)
        loader.interstitialAd.setFinish(true)
        loader.interstitialAd.setAdMobInterstitialAd(p0)

        // The entry is stamped with the current epoch milliseconds as its load time.
        val entry = AdCacheHelper.newInterstitialEntry(
            loader.interstitialAd,
            Date().time
        )
        AdCacheHelper.put(loader.interstitialAd.getAdCachePosition(), entry)
        val oldEvent = AdEventListener.AdEvent.LOADED
        AdStateHolder.updateState(oldEvent, InterstitialAdLoader2.adPosition,loader.interstitialAd.getAdCachePosition(),AppConfig.AdFormat.INTERSTITIALAD)
        // Attached before the listener below is notified, so a show started from that listener
        // already reports its events.
        p0.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                val event = AdEventListener.AdEvent.CLOSE
                AdStateHolder.updateState(
                    event,
                    InterstitialAdLoader2.adPosition,
                    loader.interstitialAd.getAdCachePosition(),
                    AppConfig.AdFormat.INTERSTITIALAD
                )
            }

            override fun onAdFailedToShowFullScreenContent(p0: AdError) {
                super.onAdFailedToShowFullScreenContent(p0)
            }


            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                Logger.log(InterstitialAdLoader2.logTag, "广告展示")
                // Drops the cache entry once the ad is shown, so the same ad is not handed out
                // again.
                AdCacheHelper.remove(loader.interstitialAd.getAdCachePosition())
                loader.interstitialAd.setShowed(true)
                val event = AdEventListener.AdEvent.SHOWED
                AdStateHolder.updateState(
                    event,
                    InterstitialAdLoader2.adPosition,
                    loader.interstitialAd.getAdCachePosition(),
                    AppConfig.AdFormat.INTERSTITIALAD
                )
                AppUtils.countAdShow(InterstitialAdLoader2.adPosition)
                AppUtils.updateShowTimeFlag(InterstitialAdLoader2.adPosition)
            }

            override fun onAdImpression() {
                super.onAdImpression()
            }
        }
        loader.loadListener.onAdLoaded(AppConfig.AdFormat.INTERSTITIALAD)

    }

    override fun onAdFailedToLoad(p0: LoadAdError) {
        super.onAdFailedToLoad(p0)
        Logger.log(
            InterstitialAdLoader2.logTag,
            "广告错误--" + loader.interstitialAd.getAdPosition() + "---" + p0.message
        )
        // A failed load leaves no cache entry for this position.
        AdCacheHelper.remove(loader.interstitialAd.getAdCachePosition())
        val event = AdEventListener.AdEvent.FAILED
        AdStateHolder.updateState(
            event,
            InterstitialAdLoader2.adPosition,
            loader.interstitialAd.getAdCachePosition(),
            AppConfig.AdFormat.INTERSTITIALAD
        )
        // Called on failure too, so whoever waits on this load always hears back once it ends.
        loader.loadListener.onAdLoaded(AppConfig.AdFormat.INTERSTITIALAD)

    }

}
