/*
 * Keeps one app-wide gate over ad loading and showing for non-subscribers. loadAd starts an
 * interstitial or native load through AdManager only when no load of that format is in flight,
 * then marks the format as loading and stamps the time. adListener clears the mark when a load
 * completes, and a later loadAd that finds the mark older than 3 s drops it and starts over.
 * showAd shows a ready interstitial from AdCacheHelper, connected placement first, or on a splash
 * scene hands a ready native ad to AdmobAdActivity. Whenever the scene allows ads but no
 * interstitial gets shown, showAd requests a new interstitial load.
 */
package com.zenvoria.netutilstec.ads2

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.ad.BannerAdLoader
import com.zenvoria.netutilstec.ad.InterstitialLoadRequest
import com.zenvoria.netutilstec.adcache.AdCacheHelper
import com.zenvoria.netutilstec.ads.AdManager
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.ui.activity.AdmobAdActivity
import com.zenvoria.netutilstec.ui.fragment.SplashFragment
import com.zenvoria.netutilstec.utils.AppUtils
import com.zenvoria.netutilstec.utils.Logger
import java.util.Date

/**
 * 广告操作类
 */
class InterstitialAdManager {

    private var adManager: AdManager
    /**
     * Set by every loadAd call, including timeout reloads, which store the app context. showAd
     * reuses it for its follow-up loads, and while it is null the interstitial branch of loadAd
     * does nothing.
     */
    private var context: Context? = null


    /**
     * 广告加载完毕回调
     */
    private val adListener: OnAdLoadedListener = object : OnAdLoadedListener {

        // Every format other than NATIVEAD clears the interstitial mark, and the load timestamps
        // are left unchanged.
        override fun onAdLoaded(adType: AppConfig.AdFormat) {
            //清除加载中标志位
            if (adType == AppConfig.AdFormat.NATIVEAD) {
                clearNativeLoading()
            } else {
                clearInterstitialLoading()
            }
            Logger.log("ADS_LOAD_", "加载广告完成--->" + adType.name)

        }
    }

    /**
     * 单例模式
     */
    companion object {
        @Volatile
        private var instance: InterstitialAdManager? = null

        fun getInstance(): InterstitialAdManager {
            return instance ?: synchronized(this) {
                instance ?: InterstitialAdManager()
                    .also { instance = it }
            }
        }
    }

    private fun InterstitialAdManager.clearNativeLoading() {
        this.nativeLoading = false
    }

    private fun InterstitialAdManager.clearInterstitialLoading() {
        this.interstitialLoading = false
    }

    /**
     * The nested loadAd call re-enters the same monitor, which works because JVM locks are
     * reentrant.
     */
    private fun InterstitialAdManager.reloadAd(adType: AppConfig.AdFormat) {
        loadAd(adType, App.appContext)
    }

    /**
     * 加载中标志位
     */
    private var nativeLoading: Boolean = false
    /**
     * While a mark is true, loadAd does not start another load of that format until the listener
     * or the timeout clears it.
     */
    private var interstitialLoading: Boolean = false

    private var lastNativeLoadTime: Long = 0
    private var lastInterstitialLoadTime: Long = 0

    /**
     * 超过3s
     */
    private fun isTimedOut(adType: AppConfig.AdFormat): Boolean {
        var loadInterval = 0L
        if (adType == AppConfig.AdFormat.NATIVEAD) {
            loadInterval = Date().time - lastNativeLoadTime
        } else {
            loadInterval = Date().time - lastInterstitialLoadTime
        }

        // The check is strictly greater than 3000. A load started at 10,000 ms has timed out at a
        // call at 13,001 ms but not at one at 13,000 ms. In the call that just started a load the
        // interval is near zero, so the timeout can only fire on a later call.
        return loadInterval > 3000
    }

    /**
     * 加载广告
     * @param adType 广告类型
     * @param context 上下文
     */
    @Synchronized
    fun loadAd(adType: AppConfig.AdFormat, context: Context?) {
        this.context = context
        //订阅用户不加载
        if (!AppConfig.premium) {
            when (adType) {
                //加载插页广告:减少调用次数，同时只加载一个广告
                AppConfig.AdFormat.INTERSTITIALAD -> {
                    // No interstitial is requested without a context, even though the request
                    // itself is not given that context.
                    context?.let {
                        //广告加载中标志位校验
                        if (!interstitialLoading) {
                            //设置广告加载中
                            interstitialLoading = true
                            adManager.loadInterstitialAd(adListener)
                            //打点
                            lastInterstitialLoadTime = Date().time
                            Logger.log("ADS_LOAD_", "開始加载广告--->" + adType.name)
                        }
                        //3s未加载成功，则重新加载
                        if (isTimedOut(AppConfig.AdFormat.INTERSTITIALAD)) {
                            //重置加载中标志位
                            interstitialLoading = false
                            reloadAd(AppConfig.AdFormat.INTERSTITIALAD)
                            Logger.log("ADS_LOAD_", "加载广告超時重加載--->" + adType.name)
                        }
                    }
                }
                //加载原生广告
                AppConfig.AdFormat.NATIVEAD -> {
                    //广告加载中标志位校验
                    if (!nativeLoading) {
                        //设置广告加载中
                        nativeLoading = true
                        adManager.loadNativeAd(adListener)
                        //打点
                        lastNativeLoadTime = Date().time
                        Logger.log("ADS_LOAD_", "開始加载广告--->" + adType.name)
                    }
                    //3s未加载成功，则重新加载
                    if (isTimedOut(AppConfig.AdFormat.NATIVEAD)) {
                        //重置加载中标志位
                        nativeLoading = false
                        reloadAd(AppConfig.AdFormat.NATIVEAD)
                        Logger.log("ADS_LOAD_", "加载广告超時重加載--->" + adType.name)
                    }
                }
                //加载横幅广告
                AppConfig.AdFormat.BANNERAD -> AppUtils.getAdsInfo(AppConfig.AdScene.MAINBANNERAD)?.let {
                    BannerAdLoader.loadBannerAd(it.adsId.trim(), context ?: App.appContext)
                }
                else -> {}

            }
        }
    }

    @Synchronized
    fun showAd(position: AppConfig.AdScene, activity: Activity) {
        if (AppUtils.canShowAds(position)) {
            // A placement counts as ready only if it is cached and its interstitial reports
            // finished. A missing entry or ad reads as not ready.
            var disconnectedAdReady = AdCacheHelper.isCached(AppConfig.AdPlacement.INTERSTITIAL4DC)
                    && AdCacheHelper.get(AppConfig.AdPlacement.INTERSTITIAL4DC)?.interstitialAd?.isFinish ?: false

            var connectedAdReady = AdCacheHelper.isCached(AppConfig.AdPlacement.INTERSTITIAL4C)
                    && AdCacheHelper.get(AppConfig.AdPlacement.INTERSTITIAL4C)?.interstitialAd?.isFinish ?: false

            // When the connected ad is ready but cannot be shown, the disconnected ad is not tried
            // in this call; only a new load is requested.
            if (connectedAdReady) {
                if (showCachedAd(position, activity, AdCacheHelper.get(AppConfig.AdPlacement.INTERSTITIAL4C))) {
                    return;
                } else {
                    loadAd(AppConfig.AdFormat.INTERSTITIALAD, context)
                }

            } else if (disconnectedAdReady) {
                if (showCachedAd(position, activity, AdCacheHelper.get(AppConfig.AdPlacement.INTERSTITIAL4DC))) {
                    return;
                } else {
                    loadAd(AppConfig.AdFormat.INTERSTITIALAD, context)
                }
            } else {
                // No interstitial ready: the splash shows a loaded native ad full screen, once, and that page sends it on to main.
                val native = listOf(AppConfig.AdPlacement.NATIVE4DC, AppConfig.AdPlacement.NATIVE4C).firstOrNull { AdCacheHelper.get(it)?.nativeAd?.isFinish == true }
                // NATIVE4DC is checked before NATIVE4C. The splash flag is set before the activity
                // starts, so a second splash call does not open the page again.
                if (native != null && (position == AppConfig.AdScene.SPLASHADCOLD || position == AppConfig.AdScene.SPLASHADHOT) && !SplashFragment.isAdShown()) {
                    SplashFragment.markAdShown()
                    activity.startActivity(Intent(activity, AdmobAdActivity::class.java).putExtra("extra_ad_type", native).putExtra("extra_ad_position", position).putExtra("extra_ad_to_main", true))
                }
                // This load runs whether or not a native page was opened.
                loadAd(AppConfig.AdFormat.INTERSTITIALAD, context)
            }
        }
    }

    @Synchronized
    private fun showCachedAd(position: AppConfig.AdScene, activity: Activity, entry: AdCacheHelper.AdEntry?): Boolean {
        Logger.log("ADS_S_", "准备展示")
        if (entry?.interstitialAd != null) {
            Logger.log("ADS_S_", "进入插页流程")
            val interstitialAd = entry.interstitialAd?.adMobInterstitialAd
            if (interstitialAd != null) {
                if (entry.interstitialAd?.interstitialAdLoader != null) {
                    // The scene is written to the shared request object before showing, and only
                    // for entries that carry a loader.
                    InterstitialLoadRequest.adPosition = position
                }
                interstitialAd.show(activity)
                return true;
            } else {
                return false;
            }
        } else {
            Logger.log("ADS_S_", "没有广告")
            return false;
        }
    }

    /**
     * 广告加载完毕监听
     */
    interface OnAdLoadedListener {
        /**
         * 广告加载完毕
         */
        fun onAdLoaded(ad: AppConfig.AdFormat)
    }

    /**
     * 初始化操作
     */
    init {
        // adManager has no initializer, so this block must assign it. Kotlin runs initializers in
        // declaration order, so adListener is already built by this point.
        this.adManager = AdManager.getInstance(App.appContext);
    }
}
