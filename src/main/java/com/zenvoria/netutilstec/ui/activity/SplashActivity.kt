/*
 * Runs the launch splash screen: a rocket image slides up by the full screen height over 1200 ms.
 * When the slide ends, the screen reveals a title and a progress bar and waits 500 ms before
 * deciding whether to show the cold-start interstitial. The activity acts as its own
 * AnimationListener and is passed as the callback target to the interstitial manager's showAd and
 * loadAd. Once an ad has been shown, another interstitial load is scheduled two seconds later.
 * Closing the screen unregisters the activity from AdStateHolder.
 */
package com.zenvoria.netutilstec.ui.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.ads2.InterstitialAdManager
import com.zenvoria.netutilstec.adapter.AdStateHolder
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.config.ConfigStore
import com.zenvoria.netutilstec.ui.view.RenderingView
import com.zenvoria.netutilstec.utils.DisplayUtils
import com.zenvoria.netutilstec.utils.Logger
import com.zenvoria.netutilstec.utils.StatusBarUtils
import com.zenvoria.netutilstec.utils.ViewUtils

class SplashActivity : BaseAdActivity(), Animation.AnimationListener {
    /**
     * This manager instance is obtained once when the activity is constructed, and it is used both
     * to show the splash ad and to reload afterwards.
     */
    private val adManager=InterstitialAdManager.getInstance()

    /**
     * Each of the three ad callbacks calls the base class first and then logs the placement under
     * the tag ADS_S_.
     */
    override fun onAdLoaded(
        position: AppConfig.AdScene,
        adCachePosition: AppConfig.AdPlacement,
        type: AppConfig.AdFormat,
    ) {
        super.onAdLoaded(position, adCachePosition, type)
        Logger.log("ADS_S_","-----loaded----"+adCachePosition)
    }

    override fun onAdShowed(
        position: AppConfig.AdScene,
        adCachePosition: AppConfig.AdPlacement,
        type: AppConfig.AdFormat,
    ) {
        super.onAdShowed(position, adCachePosition, type)
        Logger.log("ADS_S_","-----show----"+adCachePosition)

        // The delayed reload is posted on this view. If the view is not found, no reload is
        // scheduled.
        val messageView = findViewById<RenderingView>(R.id.iv_message)
        messageView?.let {
            it.postDelayed({
                adManager.loadAd(AppConfig.AdFormat.INTERSTITIALAD,this)
            }, 2000)
        }
    }

    override fun onAdClosed(
        position: AppConfig.AdScene,
        adCachePosition: AppConfig.AdPlacement,
        type: AppConfig.AdFormat,
    ) {
        super.onAdClosed(position, adCachePosition, type)
        Logger.log("ADS_S_","-----close----"+adCachePosition)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.log("APP_SPLA", "启动--SPLA")
        setContentView(R.layout.splash_fragment)
        val screenHeight = DisplayUtils.getScreenHeight(this)
        // The animation moves only on the y axis, from 0 to minus the screen height. On a 2000 px
        // tall screen, for example, the rocket rises 2000 px and ends fully above the top edge.
        val translateAnimation = TranslateAnimation(0f, 0f, 0f, (-screenHeight).toFloat())
        translateAnimation.duration = 1200
        translateAnimation.isFillEnabled = true
        // With fillAfter set, the rocket stays at its end position instead of snapping back after
        // 1200 ms.
        translateAnimation.fillAfter = true
        translateAnimation.interpolator = AccelerateInterpolator()
        translateAnimation.setAnimationListener(this)

        findViewById<ImageView>(R.id.iv_splash_rocket)?.setAnimation(translateAnimation)
        // The animation is attached with setAnimation and started explicitly here, rather than
        // through startAnimation.
        translateAnimation.startNow()

        // Status bar styling is cosmetic, so any exception is printed and the splash continues.
        try {
            val window = window
            if (window != null) {
                window.statusBarColor = resources.getColor(R.color.colorBackground)
            }
            StatusBarUtils.resetStatusBarMode(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun finish() {
        super.finish()
        // Removing the listener after super.finish() stops AdStateHolder from holding on to this
        // activity once it closes.
        AdStateHolder.removeListener(this)
    }

    /**
     * The progress bar is hidden while the rocket moves and shown again in onAnimationEnd.
     */
    override fun onAnimationStart(animation: Animation?) {
        val loadingBar = findViewById<ProgressBar>(R.id.pb_loadings)
        loadingBar?.visibility = View.GONE
    }

    override fun onAnimationEnd(animation: Animation?) {
        val titleLayout = findViewById<LinearLayout>(R.id.ll_title)
        if (titleLayout != null) {
            ViewUtils.showAndEnable(titleLayout)
        }
        val loadingBar = findViewById<ProgressBar>(R.id.pb_loadings)
        loadingBar?.visibility = View.VISIBLE

        // The Handler is created in an animation callback on the main thread, so navigateNext also
        // runs on the main thread, 500 ms after the title appears.
        Handler().postDelayed({ this.navigateNext() }, 500)
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }

    // Shows the cold-start splash ad when applicable, then closes the splash screen
    private fun navigateNext() {
        // New users skip this block. Returning premium users get no ad, while other returning
        // users have the cold-start ad requested with this activity as the callback target. Every
        // path then reaches the finish() below.
        if (!ConfigStore.isNewUser()) {
            if (AppConfig.premium) {
                finish()
            } else {
                adManager.showAd(AppConfig.AdScene.SPLASHADCOLD,this)
            }
        }
        finish()
    }

    /**
     * Back presses are ignored, so the user cannot leave the splash before navigateNext runs.
     */
    override fun onBackPressed() {}
    override fun onDestroy() {
        super.onDestroy()
    }
}
