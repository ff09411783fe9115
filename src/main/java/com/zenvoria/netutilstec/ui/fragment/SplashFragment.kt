/*
 * Shows the splash screen: a rocket image animates off the top of the screen while the fragment
 * loads ad config and the server list, tries to show a cold- or hot-start splash interstitial, and
 * then navigates to the main fragment. Most exits go through the Handler's msgNext message, which
 * can be posted after an ad is shown, after an ad-close event, for premium users, or 500 ms after
 * the animation when ads are turned off. A ten-second CountDownTimer is the fallback exit. The
 * companion flags are static and outlive any single instance: onCreate sets two of them back to
 * true and onDestroy clears the shown flag. New users are sent to PrivacyActivity, and its
 * EventBus event restarts the timer and the ad attempt.
 */
package com.zenvoria.netutilstec.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.ads2.InterstitialAdManager
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.config.ConfigStore
import com.zenvoria.netutilstec.cache.AppConfig.AdFormat
import com.zenvoria.netutilstec.cache.AppConfig.AdPlacement
import com.zenvoria.netutilstec.cache.AppConfig.AdScene
import com.zenvoria.netutilstec.contract.ResultCallback
import com.zenvoria.netutilstec.dao.MessageEvent
import com.zenvoria.netutilstec.ui.activity.PrivacyActivity
import com.zenvoria.netutilstec.ui.view.RenderingView
import com.zenvoria.netutilstec.utils.AppUtils
import com.zenvoria.netutilstec.utils.DisplayUtils
import com.zenvoria.netutilstec.utils.Logger
import com.zenvoria.netutilstec.utils.StatusBarUtils
import com.zenvoria.netutilstec.utils.ViewUtils
import com.zenvoria.netutilstec.viewmodel.ServerListViewModel
import com.zenvoria.netutilstec.viewmodel.ViewModelInjector
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SplashFragment : AdFragment(), Animation.AnimationListener {

    /**
     * Other classes change these flags through the functions below, and the timer, handler and ad
     * callbacks read them to decide whether to show an ad or navigate.
     */
    companion object {
        private var isFirstLaunch = true
        private var canSkipSplash = true
        private var interstitialShown = false

        fun clearFirstLaunch() {
            isFirstLaunch = false
        }

        fun clearSkipFlag() {
            canSkipSplash = false
        }

        fun markAdShown() {
            interstitialShown = true
        }

        fun isFirstLaunch() = isFirstLaunch

        fun canSkipSplash() = canSkipSplash

        fun isAdShown() = interstitialShown
    }

    private lateinit var navController: NavController
    private val adLoader: InterstitialAdManager = InterstitialAdManager.getInstance()

    private val viewModel: ServerListViewModel by viewModels {
        ViewModelInjector.serverListFactory(requireActivity())
    }

    /**
     * handleMessage only acts on this code; a message with any other what value is ignored.
     */
    val msgNext = 32

    private val msgSkip = 33

    private val msgCheck = 35

    /**
     * Ten seconds with a one-second tick, and onTick does nothing. Unlike the handler path,
     * onFinish checks neither the new-user state nor canSkipSplash; it only requires
     * isFirstLaunch.
     */
    private val splashTimer = object : CountDownTimer(10000, 1000) {
        override fun onFinish() { // 闪屏
            if (!interstitialShown) showSplashAd()
            if (isFirstLaunch) {
                val autoConnect = MMKV.mmkvWithID("vpn_settings").decodeBool("allow_auto_connect", false)
                val bundle = Bundle()
                // The key is put only when the setting is true, so otherwise the main fragment
                // receives no auto_connect entry at all.
                if (autoConnect) bundle.putBoolean("auto_connect", true)
                try {
                    val builder = NavOptions.Builder()
                    // Single-top keeps a second copy off the stack when mainFragment is already on
                    // top, since the timer and the handler can both navigate. Exceptions from
                    // navigate are dropped silently.
                    builder.setLaunchSingleTop(true)
                    navController.navigate(R.id.mainFragment, bundle, builder.build())
                } catch (e: Exception) { }
            }
        }

        override fun onTick(millisUntilFinished: Long) {}
    }

    /**
     * Read from ConfigStore when the fragment is constructed; onEventMessage sets it to false.
     */
    private var newUser = ConfigStore.isNewUser()

    override fun onAdLoaded(
        scene: AdScene,
        placement: AdPlacement,
        format: AdFormat
    ) {
        super.onAdLoaded(scene, placement, format)
        Logger.log("ADS_S_", "-----loaded----$placement")
        // A loaded ad is shown only in the foreground and only if none was shown yet. Clearing the
        // queue first keeps a delayed msgNext from navigating before the ad appears.
        if (!App.isInBackground) {
            if (interstitialShown) return
            handler.removeCallbacksAndMessages(null)
            showSplashAd()
        }
    }

    override fun onAdShown(
        scene: AdScene,
        placement: AdPlacement,
        format: AdFormat
    ) {
        super.onAdShown(scene, placement, format)
        Logger.log("ADS_S_", "-----show----$placement")
        // Setting this flag stops onAdLoaded, showSplashAd and the timer from showing a second ad.
        // The interstitial reload is posted on the view with a two-second delay and is skipped if
        // the view or activity is gone.
        interstitialShown = true
        if (format == AdFormat.INTERSTITIALAD) {
            val activity = activity
            if (activity != null) {
                view?.findViewById<RenderingView>(R.id.iv_message)?.postDelayed({
                    adLoader.loadAd(AdFormat.INTERSTITIALAD, activity)
                }, 2000)
            }
        }
        handler.removeCallbacksAndMessages(null)
        handler.sendEmptyMessage(msgNext)
    }

    override fun onAdConfigLoaded() {
        super.onAdConfigLoaded()
        Logger.log("ADS_S", "从服务器获取广告配置成功--SPL")
        // Config arrives asynchronously, so nothing is preloaded if the fragment is already
        // detached.
        val activity = activity ?: return
        adLoader.loadAd(AdFormat.INTERSTITIALAD, activity)
        adLoader.loadAd(AdFormat.NATIVEAD, activity)
    }

    /**
     * The no-argument constructor binds the handler to the looper of the thread that constructs
     * the fragment.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == msgNext) {
                // Clearing the queue collapses repeated msgNext posts into one navigation. New
                // users stay on the splash, and a false canSkipSplash also blocks this exit.
                removeCallbacksAndMessages(null)
                if (!ConfigStore.isNewUser()) {
                    val autoConnect = MMKV.mmkvWithID("vpn_settings").decodeBool("allow_auto_connect", false)
                    val bundle = Bundle()
                    if (autoConnect) bundle.putBoolean("auto_connect", true)
                    if (canSkipSplash) try {
                        val builder = NavOptions.Builder()
                        builder.setLaunchSingleTop(true)
                        navController.navigate(R.id.mainFragment, bundle, builder.build())
                    } catch (e: Exception) { }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reset here because the companion values persist from any earlier splash instance.
        isFirstLaunch = true
        canSkipSplash = true
        App.splashClosed = false
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        // Cancelling first makes each resume restart the full ten seconds instead of overlapping
        // runs.
        splashTimer.cancel()
        splashTimer.start()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.splash_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The navigate calls in the timer and handler sit in try blocks, which also catch a use of
        // this lateinit before it is assigned.
        navController = NavHostFragment.findNavController(this)
        context?.let { ctx ->
            val height = DisplayUtils.getScreenHeight(ctx)
            // Moves the rocket up by one screen height in one second, accelerating. fillAfter
            // keeps it off screen, and onAnimationEnd drives the next step.
            val animation = TranslateAnimation(0F, 0F, 0F, -height.toFloat())
            animation.duration = 1000
            animation.isFillEnabled = true
            animation.fillAfter = true
            animation.interpolator = AccelerateInterpolator()
            animation.setAnimationListener(this@SplashFragment)
            view?.findViewById<ImageView>(R.id.iv_splash_rocket)?.setAnimation(animation)
            animation.startNow()
        }
        val mode = MMKV.mmkvWithID("vpn_settings").decodeInt("dark_mode", 1)
        try {
            // dark_mode defaults to 1, so only a stored 2 takes this branch. Both branches set a
            // white status bar.
            if (mode == 2) {
                activity?.window?.statusBarColor = resources.getColor(R.color.gnt_white)
                activity?.let { StatusBarUtils.resetStatusBarMode(it) }
            } else {
                activity?.let { act ->
                    act.window?.statusBarColor = resources.getColor(R.color.gnt_white)
                    // light status bar (dark icons), content laid out behind the status bar
                    act.window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        view?.findViewById<LinearLayout>(R.id.ll_title)?.let { ViewUtils.showAndEnable(it) }
        viewModel.configRepository.loadAds()
        // On SUCCESS an event tagged with SplashFragment goes to other subscribers. On ERROR only
        // pending messages are cleared, which leaves the timer as the exit. Any other status is
        // ignored.
        viewModel.requestServerList(object : ResultCallback {
            override fun onResult(status: ResultCallback.ResultStatus) {
                if (status == ResultCallback.ResultStatus.SUCCESS) {
                    EventBus.getDefault().post(MessageEvent(true, SplashFragment::class.java))
                } else if (status == ResultCallback.ResultStatus.ERROR) {
                    handler.removeCallbacksAndMessages(null)
                    activity ?: return
                }
            }
        })
        // Also started in onResume, which cancels it first.
        splashTimer.start()
    }

    private fun showSplashAd() {
        // Premium users skip the ad and go straight to the navigation message.
        if (AppConfig.premium) {
            handler.removeCallbacksAndMessages(null)
            handler.sendEmptyMessage(msgNext)
            return
        }
        val activity = activity ?: return
        if (!interstitialShown) {
            // App.isHotStart selects which splash scene InterstitialAdManager is asked to show.
            if (!App.isHotStart) {
                adLoader.showAd(AdScene.SPLASHADCOLD, activity)
            } else {
                adLoader.showAd(AdScene.SPLASHADHOT, activity)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(messageEvent: MessageEvent) {
        // Sent once privacy is accepted: the timer restarts from ten seconds and an ad attempt
        // follows at once. Nothing happens if the fragment has no context.
        if (messageEvent.getBooleanMessage(PrivacyActivity::class.java)) {
            newUser = false
            context?.let {
                splashTimer.cancel()
                splashTimer.start()
                handler.removeCallbacksAndMessages(null)
                showSplashAd()
            } ?: return
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAdCloseMessage(messageEvent: MessageEvent) {
        // An ad-close event from App leads straight to navigation.
        if (messageEvent.getBooleanMessage(App::class.java)) {
            handler.removeCallbacksAndMessages(null)
            handler.sendEmptyMessage(msgNext)
        }
    }

    override fun onAnimationStart(animation: Animation?) {

    }

    override fun onAnimationEnd(animation: Animation?) {
        view?.findViewById<LinearLayout>(R.id.ll_title)?.let { ViewUtils.showAndEnable(it) }
        // ad_can_show defaults to true; when it is false, navigation is queued for 500 ms instead
        // of waiting for an ad callback.
        if (!MMKV.mmkvWithID("vpn_settings").decodeBool("ad_can_show", true)) {
            handler.sendEmptyMessageDelayed(msgNext, 500)
        }
        // A new user without a network connection is not sent to PrivacyActivity and stays on the
        // splash until the timer finishes.
        if (ConfigStore.isNewUser() && AppUtils.isNetworkConnected(App.appContext)) {
            context?.also {
                startActivity(Intent(it, PrivacyActivity::class.java))
            }
        }
        if (!ConfigStore.isNewUser()) {
            showSplashAd()
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        splashTimer.cancel()
        // Cleared so the next splash instance can show an ad; App.splashClosed tells other code
        // the splash is gone.
        interstitialShown = false
        App.splashClosed = true
    }

}
