/*
 * Runs one-time app startup work from static helpers: styling an activity's status bar from a
 * saved setting, registering a silent notification channel, and starting the AppsFlyer, Adjust and
 * Google Mobile Ads SDKs. The helpers keep no shared state and can be called independently.
 * initAdjust also hooks a listener into the Application, so Adjust hears every later activity
 * resume and pause. initAds' completion callback reads App.appContext, so that must be set before
 * it fires.
 */
package com.zenvoria.netutilstec.activity

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.InitializationStatus
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.utils.StatusBarUtils
import com.tencent.mmkv.MMKV

/**
 * 应用初始化配置类
 * 可以在这里进行应用的各种初始化配置
 */
class AppBootstrap(private val context: Context) {

    companion object {
        @Volatile
        private var instance: AppBootstrap? = null

        fun getInstance(context: Context): AppBootstrap {
            return instance ?: synchronized(this) {
                instance ?: AppBootstrap(context).also {
                    instance = it
                }
            }
        }

        @JvmStatic
        fun applyStatusBarTheme(activity: Activity) {
            // Reads dark_mode from the vpn_settings MMKV store, defaulting to 1 when unset. The
            // status bar gets gnt_white and StatusBarUtils' dark-mode styling, and any exception
            // is printed rather than thrown to the caller.
            val mmkv = MMKV.mmkvWithID("vpn_settings")
            val darkMode = mmkv.decodeInt("dark_mode", 1)
            try {
                if (darkMode == 2) {
                    activity.window.statusBarColor = activity.resources.getColor(R.color.gnt_white)
                    StatusBarUtils.applyStatusBarDarkMode(activity)
                } else {
                    activity.window.statusBarColor = activity.resources.getColor(R.color.gnt_white)
                    StatusBarUtils.applyStatusBarDarkMode(activity)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun createNotificationChannel(context: Context) {
            try {
                // Channels exist only from API 26 (O), so older versions skip this. Creating a
                // channel whose id already exists keeps that channel's importance and sound, so
                // changes to these settings don't reach devices where it was already made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationChannel = NotificationChannel(
                        "COM.ZENVORIA.TOOLS.HHTEC",
                        "Hello VPN",
                        NotificationManager.IMPORTANCE_MIN
                    ).apply {
                        enableLights(false)
                        setShowBadge(false)
                        lockscreenVisibility = Notification.VISIBILITY_SECRET
                        setSound(null, null)
                    }
                    val notificationManager = context.getSystemService(NotificationManager::class.java)
                    notificationManager?.createNotificationChannel(notificationChannel)
                }
            } catch (e: java.lang.Exception) {
                // Do nothing
            }
        }

        @JvmStatic
        fun initAppsFlyer(app: App) {
            AppsFlyerLib.getInstance().also {
                it.init("YOUR_APPSFLYER_DEV_KEY", object : AppsFlyerConversionListener {
                    override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
                    }

                    override fun onConversionDataFail(error: String?) {
                    }

                    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
                    }

                    override fun onAttributionFailure(error: String?) {
                    }
                }, app)
                it.start(app)
            }
        }

        @JvmStatic
        fun initAdjust(app: App) {
            val adjustAppId = app.getString(R.string.adjust_app_id)
            // The production environment sends events to live reporting; sendInBackground lets the
            // SDK keep sending while the app is in the background.
            val config = AdjustConfig(app, adjustAppId, AdjustConfig.ENVIRONMENT_PRODUCTION)
            config.sendInBackground = true
            Adjust.onCreate(config)
            // This is registered after Adjust.onCreate and only sees activities resumed from now
            // on, so calling it after the first activity resumes misses that session start.
            app.registerActivityLifecycleCallbacks(LifecycleCallbacks())
        }

        @JvmStatic
        fun initAds() {
            // Initialization runs asynchronously; the lambda runs only once the SDK reports ready,
            // and only then are device ids collected.
            MobileAds.initialize(App.appContext) { initializationStatus: InitializationStatus ->
                configureTestDevices(initializationStatus)
                // The install report (sent once: uploadInstallInfo keeps "vpn_upload_tag") goes out with the ids.
                com.zenvoria.netutilstec.ads.ApiClient.get(App.appContext).collectDeviceIds()
            }
        }

        private fun configureTestDevices(initializationStatus: InitializationStatus) {
            val requestConfiguration =
                RequestConfiguration.Builder().setTestDeviceIds(listOf(
                    "569DA78DC4C9A3BB83A1545910CF10EA"))
        }
    }

    /**
     * Forwards every activity's resume and pause to Adjust for session tracking; the remaining
     * callbacks do nothing.
     */
    private class LifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }


        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }
}
