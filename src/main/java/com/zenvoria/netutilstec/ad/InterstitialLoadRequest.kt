/*
 * Bundles the wrapper object, ad unit id and load listener for one interstitial load, with a log
 * tag and a current ad scene that every request of this kind shares.
 */
package com.zenvoria.netutilstec.ad

import com.zenvoria.netutilstec.ads2.InterstitialAdManager
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.dao.MyInterstitialAd

class InterstitialLoadRequest(internal val interstitialAd: MyInterstitialAd,
                            val adId:String,internal val loadListener:InterstitialAdManager.OnAdLoadedListener){

    companion object{
        val logTag = "ADS_I"
        /**
         * Shared by all instances; callbacks read it when an event fires, not when the load
         * started.
         */
        var adPosition: AppConfig.AdScene = AppConfig.AdScene.NULL
    }

}
