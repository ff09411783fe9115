package com.zenvoria.netutilstec.activity

import com.blankj.utilcode.util.u628u62du639u639u628u628u629
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.ads.AdManager
import com.zenvoria.netutilstec.ads.ApiClient
import com.zenvoria.netutilstec.ads.CacheStoreListener
import com.zenvoria.netutilstec.adapter.AdStateManager
import com.zenvoria.netutilstec.cache.AppConfig

class InitCallback(private val app: App) : u628u62du639u639u628u628u629.u623u628_2 {

    override fun أب() {
        val adManager = AdManager.get2(app)
        // The observer is added before any load starts.
        AdStateManager.addObserver(CacheStoreListener(adManager))

        // An empty list means nothing is held yet, so it is fetched. Otherwise the existing list
        // is checked.
        if (AppConfig.adsInfoList.isEmpty()) {
            val context = App.appContext
            ApiClient.get2(context).loadAds()
        } else {
            adManager.checkAdsInfoList()
        }
    }

    override fun ةعج() {
        App.isLoggedIn = true
    }
}
