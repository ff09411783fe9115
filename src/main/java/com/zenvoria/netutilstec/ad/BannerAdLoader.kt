/*
 * Starts one AdMob banner load at a time for the home placement. A call first checks the cache
 * entry for BANNER4NORMAL, stores a placeholder marked loading, and then requests the ad. The
 * listener later replaces that entry with the loaded banner or removes it on failure, and in both
 * cases tells AdStateHolder. The cache entry is the shared state that keeps a second call from
 * starting a parallel load.
 */
package com.zenvoria.netutilstec.ad

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.zenvoria.netutilstec.adapter.AdStateHolder
import com.zenvoria.netutilstec.adcache.AdCacheHelper
import com.zenvoria.netutilstec.cache.AppConfig.AdFormat
import com.zenvoria.netutilstec.cache.AppConfig.AdPlacement
import com.zenvoria.netutilstec.cache.AppConfig.AdProvider
import com.zenvoria.netutilstec.cache.AppConfig.AdScene
import com.zenvoria.netutilstec.contract.AdEventListener
import com.zenvoria.netutilstec.dao.MyBannerAd
import com.zenvoria.netutilstec.utils.Logger
import java.util.Date

/**
 * Loads the home banner (an AdMob AdView) into BANNER4NORMAL and reports the result to the cache
 * and the state holder.
 */
class BannerAdLoader {
    companion object {

        /**
         * Starts at AdScene.NULL and is visible only inside this companion.
         */
        private var adPosition = AdScene.NULL

        private val logTag = "ADS_B"

        /**
         * One load at a time: a banner still loading is left to finish. Otherwise a new banner
         * takes the place of the cached one once it has loaded.
         */
        @JvmStatic
        fun loadBannerAd(adId: String, context: Context) {
            // A missing entry gives null and a finished banner gives false, so only an entry still
            // loading stops a new request.
            if (AdCacheHelper.get(AdPlacement.BANNER4NORMAL)?.bannerAd?.isLoading == true) return
            // Set before the asynchronous load, so the callbacks read MAINBANNERAD from the
            // companion at the time they fire.
            adPosition = AdScene.MAINBANNERAD
            val bannerAd = MyBannerAd()
            bannerAd.adType = AdFormat.BANNERAD
            bannerAd.adSource = AdProvider.ADMOB
            bannerAd.adCachePosition = AdPlacement.BANNER4NORMAL
            bannerAd.adPosition = adPosition
            bannerAd.adId = adId
            bannerAd.bannerAdLoader = BannerAdLoader()
            bannerAd.isLoading = true
            // The placeholder is stored before loadAd, so a call made while this request is
            // pending sees isLoading and returns early.
            AdCacheHelper.put(AdPlacement.BANNER4NORMAL, AdCacheHelper.newBannerEntry(bannerAd, Date().time))
            val adView = AdView(context)
            adView.setAdSize(AdSize.BANNER)
            adView.setAdUnitId(adId)
            adView.setAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    Logger.log(logTag, "广告已经加载--$adId")
                    bannerAd.isLoading = false
                    bannerAd.isFinish = true
                    bannerAd.adMobBannerAd = adView
                    // A fresh entry with a new timestamp replaces the placeholder, so the entry's
                    // age counts from load completion, not from the request.
                    AdCacheHelper.put(AdPlacement.BANNER4NORMAL, AdCacheHelper.newBannerEntry(bannerAd, Date().time))
                    AdStateHolder.updateState(AdEventListener.AdEvent.LOADED, adPosition, AdPlacement.BANNER4NORMAL, AdFormat.BANNERAD)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Logger.log(logTag, "Failed----" + loadAdError.message)
                    // Dropping the placeholder lets the next loadBannerAd call start over instead
                    // of seeing a request that will never finish.
                    AdCacheHelper.remove(AdPlacement.BANNER4NORMAL)
                    AdStateHolder.updateState(AdEventListener.AdEvent.FAILED, adPosition, AdPlacement.BANNER4NORMAL, AdFormat.BANNERAD)
                }
            })
            Logger.log(logTag, "请求广告开始")
            adView.loadAd(AdRequest.Builder().build())
        }
    }
}
