/*
 * Shows an error screen after a connection fails or is cancelled, with back, retry and change-node
 * actions and, when ads are allowed, a cached native ad. onCreate wires the views, may swap in
 * cancel texts, and shimmers a skeleton over the ad area. It then checks the NATIVE4C cache before
 * the NATIVE4DC cache and renders the first usable AdMob native ad into the template view. An
 * unusable cached entry triggers loadBackAd, which asks the interstitial manager for a native ad;
 * onAdShowed repeats that request one second later. The finishing flag, shared by the change-node
 * click and finish, decides whether the BACKAD event is posted.
 */
package com.zenvoria.netutilstec.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ethanhua.skeleton.Skeleton
import com.ethanhua.skeleton.ViewSkeletonScreen
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.ad.NativeLoadRequest
import com.zenvoria.netutilstec.adcache.AdCacheHelper
import com.zenvoria.netutilstec.adcache.ServiceLocator
import com.zenvoria.netutilstec.ads.AdManager
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.dao.MessageEvent
import com.zenvoria.netutilstec.ads2.AdsConfigManager
import com.zenvoria.netutilstec.ads2.InterstitialAdManager
import com.zenvoria.netutilstec.ui.adview.TemplateStyles
import com.zenvoria.netutilstec.ui.adview.TemplateView
import com.zenvoria.netutilstec.utils.AppUtils
import com.zenvoria.netutilstec.utils.Logger
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus

class ErrorActivity : BaseAdActivity() {

    private var templateView: TemplateView? = null
    private var skeletonScreen: ViewSkeletonScreen? = null
    private var adManager: AdManager? = null
    /**
     * Once true, finish() no longer posts the BACKAD event; the change-node click sets it to
     * suppress that event.
     */
    private var finishing: Boolean = false
    private var showCancelTitle: Boolean = false
    private var backLayout: LinearLayout? = null
    private var adShown: Boolean = false
    private var changeNodeView: TextView? = null
    private var adContainer: LinearLayout? = null
    private var adEntry: AdCacheHelper.AdEntry? = null
    private var retryView: TextView? = null
    private val adsConfigManager: AdsConfigManager = AdsConfigManager.getInstance()
    private val interstitialAdManager: InterstitialAdManager = InterstitialAdManager.getInstance()
    private var currentPlacement: AppConfig.AdPlacement = AppConfig.AdPlacement.NATIVE4DC
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With "extra_show_type" true, the title and message below switch to the cancel texts;
        // otherwise the layout's own texts stay.
        showCancelTitle = intent.getBooleanExtra("extra_show_type", false)
        setContentView(R.layout.activity_error)
        adManager = ServiceLocator.getAdManager(this@ErrorActivity)
        backLayout = findViewById(com.zenvoria.tec.app.vpn.R.id.ll_back)
        retryView = findViewById(com.zenvoria.tec.app.vpn.R.id.tv_retry_connect)
        changeNodeView = findViewById(com.zenvoria.tec.app.vpn.R.id.tv_change_node)
        templateView = findViewById(com.zenvoria.tec.app.vpn.R.id.ad_template)
        adContainer = findViewById(com.zenvoria.tec.app.vpn.R.id.adview_group)
        if (showCancelTitle) {
            val title = findViewById<TextView>(R.id.tv_title)
            title?.text = getString(R.string.string_error_cancel_title)
            val errorMessage = findViewById<TextView>(R.id.tv_1)
            errorMessage?.text = getString(R.string.string_error_cancel)
        }
        val skeletonView = findViewById<LinearLayout>(R.id.selk_view)
        if (skeletonView != null) {
            // The skeleton covers selk_view until an ad is rendered or ruled out; each path below
            // that ends without an ad hides it.
            val builder = Skeleton.bind(skeletonView)
            builder.load(R.layout.layout_skeleton_screen)
            skeletonScreen =
                builder.apply {
                    shimmer(true)
                    angle(30)
                }.show()
        }
        if (backLayout != null) {
            backLayout!!.setOnClickListener { this@ErrorActivity.finish() }
        }
        if (retryView != null) {
            retryView!!.setOnClickListener {
                // Retry posts a MessageEvent carrying ChooseActivity, then finish() also posts
                // BACKAD, because finishing is still false here.
                EventBus.getDefault()
                    .post(MessageEvent(
                        true,
                        ChooseActivity::class.java
                    ))
                this@ErrorActivity.finish()
            }
        }
        if (changeNodeView != null) {
            changeNodeView!!.setOnClickListener {
                // Setting the flag before finish() makes finish() skip the BACKAD event, so
                // leaving for ChooseActivity posts nothing.
                finishing = true
                val intent = Intent(
                    this@ErrorActivity,
                    ChooseActivity::class.java
                )
                startActivity(intent)
                this@ErrorActivity.finish()
            }
        }
        // Ads are allowed only when the "ad_can_show" MMKV flag (default true),
        // AppUtils.canShowAds for CONNECTREPORTAD, and non-premium all hold; for example, a
        // premium user gets false and falls to the else branch.
        var couldShowAds = MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)
        couldShowAds = AppUtils.canShowAds(
            AppConfig.AdScene.CONNECTREPORTAD
        ) && couldShowAds && !AppConfig.premium
        if (couldShowAds) {
            // This replaces the instance taken from ServiceLocator earlier in onCreate.
            adManager = AdManager.getInstance(this)
            val cachedAd4c = AdCacheHelper.isCached(AppConfig.AdPlacement.NATIVE4C)
            val cachedAd4dc = AdCacheHelper.isCached(AppConfig.AdPlacement.NATIVE4DC)

            // With neither placement cached, the ad area is hidden and no load is started from
            // here.
            if (!cachedAd4dc && !cachedAd4c) {
                skeletonScreen?.hide()
                adContainer?.visibility = View.GONE
            }
            if (cachedAd4c) {
                adEntry = AdCacheHelper.get(AppConfig.AdPlacement.NATIVE4C)
                val adAdMobNativeAd = adEntry?.nativeAd?.adMobNativeAd
                // An entry is usable only if it has an AdMob native ad, finished loading and was
                // not yet shown; a null isFinish counts as unfinished, a null isShowed as not
                // shown.
                if (adAdMobNativeAd != null && (adEntry?.nativeAd?.isFinish ?: false) && !(adEntry?.nativeAd?.isShowed ?: false)) {
                    adContainer?.visibility = View.VISIBLE
                    templateView?.visibility = View.VISIBLE
                    Logger.log("ADS_CRA_", "进入Admob原生流程")
                    this.currentPlacement = AppConfig.AdPlacement.NATIVE4C

                    if (adEntry?.nativeAd?.nativeAdLoader != null) {
                        // The ad scene is recorded only for entries that carry a loader.
                        NativeLoadRequest.adPosition = AppConfig.AdScene.CONNECTREPORTAD
                    }
                    val nativeAd = adEntry?.nativeAd?.adMobNativeAd
                    // A missing button status falls back to 2; the template type is always 5 for
                    // this screen.
                    val adButtonStatus = adEntry?.nativeAd?.adButtonStatus ?: 2
                    val styles = TemplateStyles.Builder().build()
                    styles.adButtonStatus = adButtonStatus
                    styles.templateType = 5
                    templateView?.setStyles(styles)
                    templateView?.setNativeAd(nativeAd)
                    skeletonScreen?.hide()
                    adShown = true
                    // The NATIVE4C ad is shown, so the NATIVE4DC placement is not tried
                    return
                } else {
                    // After an unusable NATIVE4C entry, control continues to the NATIVE4DC check;
                    // if that entry is unusable too, loadBackAd runs a second time.
                    loadBackAd()
                }

            }
            // Reached only when no NATIVE4C ad was rendered, since rendering one returns early.
            if (cachedAd4dc) {
                adEntry = AdCacheHelper.get(AppConfig.AdPlacement.NATIVE4DC)
                val adAdMobNativeAd = adEntry?.nativeAd?.adMobNativeAd
                if (adAdMobNativeAd != null && (adEntry?.nativeAd?.isFinish ?: false) && !(adEntry?.nativeAd?.isShowed ?: false)) {
                    adContainer?.visibility = View.VISIBLE
                    templateView?.visibility = View.VISIBLE
                    Logger.log("ADS_CRA_", "进入Admob原生流程")
                    this.currentPlacement = AppConfig.AdPlacement.NATIVE4DC

                    if (adEntry?.nativeAd?.nativeAdLoader != null) {
                        NativeLoadRequest.adPosition = AppConfig.AdScene.CONNECTREPORTAD
                    }
                    val nativeAd = adEntry?.nativeAd?.adMobNativeAd
                    val adButtonStatus = adEntry?.nativeAd?.adButtonStatus ?: 2
                    val styles = TemplateStyles.Builder().build()
                    styles.adButtonStatus = adButtonStatus
                    styles.templateType = 5
                    templateView?.setStyles(styles)
                    templateView?.setNativeAd(nativeAd)
                    skeletonScreen?.hide()
                    adShown = true
                } else {
                    loadBackAd()
                }

            }
        } else {
            // Ads not allowed: the skeleton and ad container are hidden and no ad is requested.
            skeletonScreen?.hide()
            adContainer?.visibility = View.GONE
        }
    }

    override fun onAdLoaded(
        position: AppConfig.AdScene,
        adCachePosition: AppConfig.AdPlacement,
        type: AppConfig.AdFormat
    ) {
        super.onAdLoaded(position, adCachePosition, type)
    }

    override fun onAdShowed(
        position: AppConfig.AdScene,
        adCachePosition: AppConfig.AdPlacement,
        type: AppConfig.AdFormat
    ) {
        super.onAdShowed(position, adCachePosition, type)
        // The follow-up request waits 1000 ms and is posted on the back layout; if ll_back is
        // absent, nothing is scheduled.
        findViewById<LinearLayout>(R.id.ll_back)?.postDelayed({
            loadBackAd()
        }, 1000)

    }


    private fun loadBackAd() {
        // Rechecks only the MMKV flag and premium status, not AppUtils.canShowAds, so onAdShowed
        // can request a load under that narrower check.
        val value = MMKV.mmkvWithID("vpn_settings")
            .decodeBool("ad_can_show", true) && !AppConfig.premium

        if (value) {
            this@ErrorActivity.interstitialAdManager.loadAd(AppConfig.AdFormat.NATIVEAD, this@ErrorActivity)
        }
    }

    override fun finish() {
        // The activity finishes first; the event is posted afterwards, unless the flag was already
        // set.
        super.finish()
        if (finishing) return
        finishing = true
        EventBus.getDefault()
            .post(MessageEvent(
                true,
                AppConfig.AdScene.BACKAD
            ))
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
