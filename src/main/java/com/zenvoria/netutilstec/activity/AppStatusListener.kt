/*
 * Reacts to the app moving between foreground and background. Entering the foreground clears
 * App.isInBackground, registers a config observer, and either fetches the ad list or re-checks the
 * one already held. Leaving it marks the app as in the background and flags the next start as a
 * hot start.
 */
package com.zenvoria.netutilstec.activity

import android.app.Activity
import com.blankj.utilcode.util.Utils
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.ads.AdManager
import com.zenvoria.netutilstec.ads.ApiClient
import com.zenvoria.netutilstec.ads.AdsConfigListener
import com.zenvoria.netutilstec.adapter.AdStateManager
import com.zenvoria.netutilstec.cache.AppConfig

class AppStatusListener(private val app: App) : Utils.OnAppStatusChangedListener {

    override fun onForeground(activity: Activity) {
        App.isInBackground = false
        val adManager = AdManager.getInstance(app)
        // The observer is added before any load starts.
        AdStateManager.addObserver(AdsConfigListener(adManager))

        // An empty list means nothing is held yet, so it is fetched. Otherwise the existing list
        // is checked.
        if (AppConfig.adsInfoList.isEmpty()) {
            val context = App.appContext
            ApiClient.get(context).loadAds()
        } else {
            adManager.checkAdsInfoList()
        }
    }

    override fun onBackground(activity: Activity) {
        // Both flags stay set until the next onForeground, and isHotStart is not cleared in this
        // class at all.
        App.isInBackground = true
        App.isHotStart = true
    }
}
