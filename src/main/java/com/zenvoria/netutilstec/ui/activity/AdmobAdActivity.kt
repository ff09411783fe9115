/*
 * Shows a full-screen native ad taken from a cache, using the NATIVE4DC placement when it holds an
 * ad and NATIVE4C otherwise, and closes at once when neither does. onCreate reads the placement,
 * scene and routing flags from the launching intent. showNativeAd then takes the cached entry,
 * sets up the close control through applyCloseButtonStyle and binds the AdMob NativeAd to the
 * TemplateView. Every call to finish sends the "free_ad_activity_close" broadcast.
 * App.isServiceBound is true from onCreate until onDestroy, and skipEnabled gates the countdown
 * skip used by close strategy 2.
 */
package com.zenvoria.netutilstec.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.gms.ads.nativead.NativeAd
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.ad.NativeLoadRequest
import com.zenvoria.netutilstec.adcache.AdCacheHelper
import com.zenvoria.netutilstec.ads2.AdsConfigManager
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.dao.MessageEvent
import com.zenvoria.netutilstec.ui.adview.TemplateStyles
import com.zenvoria.netutilstec.ui.adview.TemplateView
import com.zenvoria.netutilstec.ui.fragment.SplashFragment
import com.zenvoria.netutilstec.ui.view.CountdownView
import com.zenvoria.netutilstec.utils.Logger
import com.zenvoria.netutilstec.utils.LocaleHelper
import org.greenrobot.eventbus.EventBus
import java.util.Locale

/**
 * Back presses are swallowed, so the user leaves through the close or skip control that
 * applyCloseButtonStyle wires to ll_skip.
 */
class AdmobAdActivity : BaseActivity() {
    private var nativeAd: NativeAd? = null
    /**
     * When true, and no privacy dialog is showing, onCreate posts a MessageEvent(true,
     * App::class.java) on EventBus in all three branches, whether or not an ad was shown.
     */
    private var adToMain = false
    /**
     * Stays false until the strategy 2 countdown ends; until then, taps on ll_skip are ignored.
     */
    private var skipEnabled = false
    private val adsConfigManager: AdsConfigManager
    private var adLevel = 0
    /**
     * Both defaults are overwritten in onCreate from the intent extras.
     */
    private var adCachePosition: AppConfig.AdPlacement = AppConfig.AdPlacement.NATIVE4C
    private var adPosition: AppConfig.AdScene = AppConfig.AdScene.NULL

    init {
        adsConfigManager = AdsConfigManager.getInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.isServiceBound = true
        this.setContentView(R.layout.activity_ad)
        // Callers must supply extra_ad_type and extra_ad_position; a missing or mistyped extra
        // makes the non-null cast throw during creation.
        this.adCachePosition =
            this.intent.getSerializableExtra("extra_ad_type") as AppConfig.AdPlacement
        this.adLevel = this.intent.getIntExtra("extra_ad_level", 0)
        this.adToMain = this.intent.getBooleanExtra("extra_ad_to_main", false)
        this.adPosition =
            this.intent.getSerializableExtra("extra_ad_position") as AppConfig.AdScene
        // Puts the countdown back to its starting state before a close strategy may start it.
        val cv = this.findViewById<CountdownView>(R.id.cd_view)
        if (cv != null) {
            cv.reset()
        }

        // Both caches are checked first, so when both hold an ad, NATIVE4DC is shown and NATIVE4C
        // is left in the cache.
        val isDc4 = AdCacheHelper.isCached(AppConfig.AdPlacement.NATIVE4DC)
        val isC4 = AdCacheHelper.isCached(AppConfig.AdPlacement.NATIVE4C)

        if (isDc4) {
            this.showNativeAd(AppConfig.AdPlacement.NATIVE4DC, adPosition)
            // Only a cold-start splash scene tells SplashFragment that its ad has been shown.
            if (adPosition == AppConfig.AdScene.SPLASHADCOLD) {
                SplashFragment.markAdShown()
            }
            if (adToMain && !App.isPrivacyShowing) {
                EventBus.getDefault().post(
                    MessageEvent(
                        true,
                        App::class.java
                    )
                )
            }
        } else if (isC4) {
            this.showNativeAd(AppConfig.AdPlacement.NATIVE4C, adPosition)
            if (adPosition == AppConfig.AdScene.SPLASHADCOLD) {
                SplashFragment.markAdShown()
            }
            if (adToMain && !App.isPrivacyShowing) {
                EventBus.getDefault().post(
                    MessageEvent(
                        true,
                        App::class.java
                    )
                )
            }
        } else if (!isDc4 && !isC4) {
            // finish runs before the event is posted, so the close broadcast goes out first.
            this.finish()
            if (adToMain && !App.isPrivacyShowing) {
                EventBus.getDefault().post(
                    MessageEvent(
                        true,
                        App::class.java
                    )
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun finish() {
        // Sent on every exit path, including the early finish in onCreate and the finish inside
        // showNativeAd when no ad is available.
        this.sendBroadcast(Intent("free_ad_activity_close"))
        super.finish()
    }

    override fun onBackPressed() {
    }

    /**
     * Reads the cache entry for the given placement and applies its close-button strategy before
     * checking the AdMob ad. As a result, an entry with a null adMobNativeAd still styles the
     * close control and then finishes. When the entry or its nativeAd is missing, the activity
     * finishes without styling anything.
     */
    private fun showNativeAd(cache: AppConfig.AdPlacement, position: AppConfig.AdScene) {
        val cacheEntry = AdCacheHelper.get(cache)
        Logger.log("ADS_N_ADC", "准备展示")
        if (cacheEntry != null && cacheEntry.nativeAd != null) {
            Logger.log("ADS_N_ADC", "进入原生流程$position")
            this.nativeAd = cacheEntry.nativeAd?.adMobNativeAd
            // A null status falls back to 0, which applyCloseButtonStyle handles in its else
            // branch (large close icon shown at once). The ad button status falls back to 2.
            val closeButtonStatus = cacheEntry.nativeAd?.closeButtonStatus ?: 0
            val adButtonStatus = cacheEntry.nativeAd?.adButtonStatus ?: 2

            this.applyCloseButtonStyle(closeButtonStatus)
            if (this.nativeAd == null) {
                this.finish()
                return
            }

            Logger.log("ADS_N_ADC", "展示$position")
            // Stored globally, so code that reads NativeLoadRequest.adPosition afterwards sees
            // this scene.
            NativeLoadRequest.adPosition = position
            val styles = TemplateStyles.Builder().build()
            styles.templateType = 0
            styles.adButtonStatus = adButtonStatus
            // Styles are set on the template before the ad is bound to it.
            var admobTemplate = this.findViewById<TemplateView>(R.id.ad_template)
            if (admobTemplate != null) {
                admobTemplate.setStyles(styles)
            }
            admobTemplate = this.findViewById<TemplateView>(R.id.ad_template)
            if (admobTemplate != null) {
                admobTemplate.setNativeAd(this.nativeAd!!)
            }
            // The ad container is made visible only after the ad has been bound.
            val flAd = this.findViewById<FrameLayout?>(R.id.fl_ad)
            if (flAd != null) {
                flAd.visibility = View.VISIBLE
            }
        } else {
            Logger.log("ADS_N_ADC", "没有广告")
            this.finish()
        }
    }

    override fun onDestroy() {
        // Cleared here, so the flag is true only while this activity exists.
        App.isServiceBound = false
        super.onDestroy()
    }

    /**
     * 1 shows the small close icon at once; 2 hides the icon and runs a 5-second countdown, after
     * which ll_skip closes the page; any other value, including the default 0, shows the large
     * close icon at once.
     */
    private fun applyCloseButtonStyle(strategy: Int) {
        when (strategy) {
            1 -> {
                val cdView = this.findViewById<CountdownView>(R.id.cd_view)
                if (cdView != null) cdView.visibility = View.GONE
                val ivAdClose = this.findViewById<ImageView>(R.id.iv_ad_close)
                if (ivAdClose != null) ivAdClose.visibility = View.VISIBLE
                if (ivAdClose != null) ivAdClose.setImageResource(R.drawable.ic_ad_close)
                val llAdClose = this.findViewById<LinearLayout>(R.id.ll_skip)
                if (llAdClose != null) llAdClose.setBackgroundColor(Color.TRANSPARENT)
                if (llAdClose != null) llAdClose.setOnClickListener { this.onCloseClick(it) }
            }

            2 -> {
                val ivAdClose = this.findViewById<ImageView>(R.id.iv_ad_close)
                if (ivAdClose != null) ivAdClose.visibility = View.GONE
                val llAdClose = this.findViewById<LinearLayout>(R.id.ll_skip)
                if (llAdClose != null) llAdClose.setBackgroundColor(Color.GRAY)
                val locale = LocaleHelper.getLocale(this)
                // Only the order of the label changes: Chinese locales put the skip text after the
                // seconds ("s " + label), while others put it before and end with "s".
                if (Locale.CHINESE.getLanguage() == locale.language) {
                    val cdView = this.findViewById<CountdownView>(R.id.cd_view)
                    if (cdView != null) {
                        // The value is set through the class rather than the view instance, before
                        // start is called.
                        CountdownView.countdownSeconds = 5
                        val builder =
                            cdView.start().setMode(CountdownView.Mode.TEXT)
                        builder.prefixText = ""
                        builder.suffixText = "s " + this.getString(R.string.string_ads_skip)
                        builder.onFinish = { this.enableSkipOnCountdownEnd() }
                    }
                } else {
                    val cdView = this.findViewById<CountdownView>(R.id.cd_view)
                    if (cdView != null) {
                        CountdownView.countdownSeconds = 5
                        val builder =
                            cdView.start().setMode(CountdownView.Mode.TEXT)
                        builder.prefixText = this.getString(R.string.string_ads_skip)
                        builder.suffixText = "s"
                        // Does the same as enableSkipOnCountdownEnd, written inline.
                        builder.onFinish = {
                            cdView.text = this.getString(R.string.string_ads_skip_btn)
                            this.skipEnabled = true
                        }
                    }
                }
                val cdView = this.findViewById<CountdownView>(R.id.cd_view)
                if (cdView != null) cdView.visibility = View.VISIBLE
                val llSkipCountdown = this.findViewById<LinearLayout>(R.id.ll_skip)
                // A single listener covers both locale branches; it acts only once skipEnabled is
                // true.
                if (llSkipCountdown != null) llSkipCountdown.setOnClickListener {
                    if (this.skipEnabled) {
                        this.finish()
                    }
                }
            }

            else -> {
                val cdView = this.findViewById<CountdownView>(R.id.cd_view)
                if (cdView != null) cdView.visibility = View.GONE
                val ivAdClose = this.findViewById<ImageView>(R.id.iv_ad_close)
                if (ivAdClose != null) ivAdClose.setImageResource(R.drawable.ic_ad_close_big)
                val ivAdCloseDisplay = this.findViewById<ImageView>(R.id.iv_ad_close)
                if (ivAdCloseDisplay != null) ivAdCloseDisplay.visibility = View.VISIBLE
                val llAdClose = this.findViewById<LinearLayout>(R.id.ll_skip)
                if (llAdClose != null) llAdClose.setBackgroundColor(Color.TRANSPARENT)
                val llSkip = this.findViewById<LinearLayout>(R.id.ll_skip)
                // The else branch has no countdown, so a tap closes the page straight away.
                if (llSkip != null) llSkip.setOnClickListener { this.onFinishClick(it) }
            }
        }
    }

    // 倒计时结束后，显示跳过按钮文字，并允许点击关闭广告页面。
    private fun enableSkipOnCountdownEnd() {
        val cv = this.findViewById<CountdownView>(R.id.cd_view)
        if (cv != null) {
            cv.text = this.getString(R.string.string_ads_skip_btn)
        }
        this.skipEnabled = true
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    private fun onFinishClick(view: View) {
        finish()
    }
}
