/*
 * Turns configured ad scenes into an ad unit id and hands it to the interstitial or native loader,
 * picking scenes by whether App.connectionState is CONNECTED. AdManager is a lazily created
 * singleton. checkAdsInfoList refreshes AdsConfigManager and marks the load state FINISH only when
 * AppConfig.adsInfoList has entries. When no scene for the chosen placement is configured, no load
 * starts and the listener is not called. Instead a NONE event with scene NULL is recorded in
 * AdStateHolder. The load methods are @Synchronized on the instance, so concurrent requests run
 * one at a time.
 */
package com.zenvoria.netutilstec.ads

import android.content.Context
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.ad.InterstitialAdLoader
import com.zenvoria.netutilstec.ad.NativeAdLoader
import com.zenvoria.netutilstec.adapter.AdStateHolder
import com.zenvoria.netutilstec.adapter.AdStateManager
import com.zenvoria.netutilstec.adcache.DataProvider
import com.zenvoria.netutilstec.ads2.AdsConfigManager
import com.zenvoria.netutilstec.ads2.InterstitialAdManager
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.config.ProductConfig
import com.zenvoria.netutilstec.contract.AdEventListener
import com.zenvoria.netutilstec.contract.LoadListener
import com.zenvoria.netutilstec.utils.AppUtils
import com.zenvoria.netutilstec.utils.Logger

/**
 * The context passed to the first getInstance call is kept for the life of the singleton, and
 * contexts passed later are ignored.
 */
class AdManager private constructor(private val context: Context) {

    private val interstitialAdLoader =  DataProvider.getInterstitialAdLoader()

    private val nativeAdLoader =  DataProvider.getNativeAdLoader()

    private val singletonHolder =  DataProvider.getSingletonHolder()

    private val adsConfigManager = AdsConfigManager.getInstance()


        companion object {
        // @Volatile makes the write done inside the lock visible to threads that read instance on
        // the lock-free fast path.
        @Volatile
        private var instance: AdManager? = null

        // Double-checked locking: the first null check skips the lock once the instance exists,
        // and the second, inside the lock, stops two racing threads from each creating an
        // instance.
        fun getInstance(context: Context): AdManager {
            return instance ?: synchronized(this) {
                instance ?: AdManager(context).also { instance = it }
            }
        }
    }

    /**
     * With an empty list it only logs, so AdStateManager keeps whatever state it had before.
     */
    fun checkAdsInfoList() {
        if (AppConfig.adsInfoList.isNotEmpty()) {
            adsConfigManager.refreshAdsConfig()
            AdStateManager.setState(LoadListener.LoadResult.FINISH)
        } else {
            Logger.log("ADS__", "AdsInfoList为空")
            return
        }
    }

    /**
     * Any exception thrown while looking up scenes or starting the load is caught and dropped, so
     * the caller gets no signal from this method in that case.
     */
    @Synchronized
    fun loadInterstitialAd(listener: InterstitialAdManager.OnAdLoadedListener) {

        try {
            // Connected uses the connect and disconnect scenes with INTERSTITIAL4C; otherwise the
            // splash scenes, then the back scene, with INTERSTITIAL4DC.
            if (App.connectionState === ProductConfig.ConnectionState.CONNECTED) {

                val adsInfoConnect = AppUtils.getAdsInfo(AppConfig.AdScene.CONNECTAD)
                val adsInfoDisConnect = AppUtils.getAdsInfo(AppConfig.AdScene.DISCONNECTAD)
                // Neither connected scene is configured, so the INTERSTITIAL4C placement is marked
                // NONE and the listener is never invoked.
                if (adsInfoConnect == null && adsInfoDisConnect == null) {
                    AdStateHolder.updateState(
                        AdEventListener.AdEvent.NONE,
                        AppConfig.AdScene.NULL,
                        AppConfig.AdPlacement.INTERSTITIAL4C,
                        AppConfig.AdFormat.INTERSTITIALAD
                    )
                    return
                }

                // The connect scene takes priority: when both scenes are configured, the connect
                // scene's adsId is loaded and the disconnect scene is ignored.
                var adId: String? = null
                if (adsInfoConnect != null) {
                    adId = adsInfoConnect.adsId
                } else if (adsInfoDisConnect != null) {
                    adId = adsInfoDisConnect.adsId
                }

                if (adId != null) {
                    InterstitialAdLoader.loadInterstitialAd(
                        adId,
                        AppConfig.AdPlacement.INTERSTITIAL4C,
                        AppConfig.AdFormat.INTERSTITIALAD,
                        listener
                    )
                }

            } else {


                val adsInfoSplashHot = AppUtils.getAdsInfo(AppConfig.AdScene.SPLASHADHOT)
                val adsInfoSplashCold = AppUtils.getAdsInfo(AppConfig.AdScene.SPLASHADCOLD)
                val adsInfoBack = AppUtils.getAdsInfo(AppConfig.AdScene.BACKAD)

                // All three disconnected scenes are missing, so the INTERSTITIAL4DC placement is
                // marked NONE and nothing is loaded.
                if (adsInfoSplashHot == null && adsInfoSplashCold == null && adsInfoBack == null) {
                    AdStateHolder.updateState(
                        AdEventListener.AdEvent.NONE,
                        AppConfig.AdScene.NULL,
                        AppConfig.AdPlacement.INTERSTITIAL4DC,
                        AppConfig.AdFormat.INTERSTITIALAD
                    )
                    return
                }

                // Priority is hot splash, then cold splash, then back; for example, with only cold
                // and back configured, the cold scene's id is used.
                var adId: String? = null
                if (adsInfoSplashHot != null) {
                    adId = adsInfoSplashHot.adsId
                } else if (adsInfoSplashCold != null) {
                    adId = adsInfoSplashCold.adsId
                } else if (adsInfoBack != null) {
                    adId = adsInfoBack.adsId
                }

                if (adId != null) {
                    InterstitialAdLoader.loadInterstitialAd(
                        adId,
                        AppConfig.AdPlacement.INTERSTITIAL4DC,
                        AppConfig.AdFormat.INTERSTITIALAD,
                        listener
                    )
                }
            }


        } catch (e: Exception) {
        }

    }

    /**
     * Any state other than CONNECTED, including states that are not disconnected, selects
     * NATIVE4DC. The nested call re-enters the same monitor, which is allowed because Kotlin locks
     * are reentrant.
     */
    @Synchronized
    fun loadNativeAd(listener: InterstitialAdManager.OnAdLoadedListener) {

        if (App.connectionState === ProductConfig.ConnectionState.CONNECTED) {
            loadNativeAdForPlacement(listener, AppConfig.AdPlacement.NATIVE4C)
        } else {
            loadNativeAdForPlacement(listener, AppConfig.AdPlacement.NATIVE4DC)
        }

    }

    /**
     * Only NATIVE4C and NATIVE4DC start a load; any other placement falls into the empty else
     * branch and does nothing.
     */
    @Synchronized
    private fun loadNativeAdForPlacement(
        listener: InterstitialAdManager.OnAdLoadedListener,
        placement: AppConfig.AdPlacement
    ) {

        when (placement) {

            AppConfig.AdPlacement.NATIVE4C -> {

                var adId: String? = null

                // The connected native ad comes only from the CONNECTREPORTAD scene, and that
                // scene's button statuses are passed through with its id.
                val adsInfoConnectReport = AppUtils.getAdsInfo(AppConfig.AdScene.CONNECTREPORTAD)
                if (adsInfoConnectReport == null) {
                    AdStateHolder.updateState(
                        AdEventListener.AdEvent.NONE,
                        AppConfig.AdScene.NULL,
                        AppConfig.AdPlacement.NATIVE4C,
                        AppConfig.AdFormat.NATIVEAD
                    )
                    return
                } else {
                    // trim strips surrounding whitespace from the configured id, so " abc " is
                    // loaded as "abc".
                    adId = adsInfoConnectReport.adsId.trim()
                }


                if (adId != null) {
                    NativeAdLoader.loadNativeAd(
                        adId,
                        AppConfig.AdPlacement.NATIVE4C,
                        AppConfig.AdFormat.NATIVEAD,
                        adsInfoConnectReport.closeButtonStatus,
                        adsInfoConnectReport.adButtonStatus,
                        listener
                    )
                }
            }

            AppConfig.AdPlacement.NATIVE4DC -> {

                var adId: String? = null
                // The zero defaults never reach the loader, because a missing scene leaves adId
                // null and the load at the end is skipped.
                var closeButtonStatus: Int = 0
                var adButtonStatus: Int = 0

                val adsInfoMainBanner = AppUtils.getAdsInfo(AppConfig.AdScene.MAINBANNERAD)
                // Unlike the NATIVE4C branch, this one does not return; it relies on adId staying
                // null to skip the load below.
                if (adsInfoMainBanner == null) {
                    AdStateHolder.updateState(
                        AdEventListener.AdEvent.NONE,
                        AppConfig.AdScene.NULL,
                        AppConfig.AdPlacement.NATIVE4DC,
                        AppConfig.AdFormat.NATIVEAD
                    )
                } else {
                    adId = adsInfoMainBanner.adsId.trim()
                    closeButtonStatus = adsInfoMainBanner.closeButtonStatus
                    adButtonStatus = adsInfoMainBanner.adButtonStatus
                }

                if (adId != null) {
                    NativeAdLoader.loadNativeAd(
                        adId, AppConfig.AdPlacement.NATIVE4DC,
                        AppConfig.AdFormat.NATIVEAD,
                        closeButtonStatus,
                        adButtonStatus,
                        listener
                    )
                }


            }

            else -> {}
        }
    }

}
