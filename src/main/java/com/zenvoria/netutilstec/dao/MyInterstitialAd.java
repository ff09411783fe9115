/*
 * Mutable record for one interstitial ad slot: the InterstitialLoadRequest that fills it, the
 * single InterstitialAd it yields, an id, the AppConfig placement, scene, format and provider, and
 * loading, finished and shown flags. Each accessor reads or writes one field with no checks, so
 * callers must keep the flags in step with the stored ad.
 */
package com.zenvoria.netutilstec.dao;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.zenvoria.netutilstec.ad.InterstitialLoadRequest;
import com.zenvoria.netutilstec.cache.AppConfig;

public class MyInterstitialAd {

    /**
     * The flags default to false, so a fresh instance reports idle, unfinished and unshown until a
     * setter changes them.
     */
    private boolean isLoading = false;
    private boolean finish = false;
    private boolean isShowed = false;
    private InterstitialLoadRequest interstitialAdLoader;
    /**
     * Null until set; unlike the banner and native records there is one ad slot and no button
     * status fields.
     */
    private InterstitialAd adMobInterstitialAd;
    /**
     * A plain string with no format check; null until setAdId is called.
     */
    private String adId;
    private AppConfig.AdPlacement adCachePosition;
    private AppConfig.AdScene adPosition;
    private AppConfig.AdFormat adType;
    private AppConfig.AdProvider adSource;

    public InterstitialLoadRequest getInterstitialAdLoader() {
        return interstitialAdLoader;
    }

    public void setInterstitialAdLoader(InterstitialLoadRequest interstitialAdLoader) {
        this.interstitialAdLoader = interstitialAdLoader;
    }

    public InterstitialAd getAdMobInterstitialAd() {
        return adMobInterstitialAd;
    }

    public void setAdMobInterstitialAd(InterstitialAd adMobInterstitialAd) {
        this.adMobInterstitialAd = adMobInterstitialAd;
    }

    public AppConfig.AdScene getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(AppConfig.AdScene adPosition) {
        this.adPosition = adPosition;
    }

    public AppConfig.AdFormat getAdType() {
        return adType;
    }

    public void setAdType(AppConfig.AdFormat adType) {
        this.adType = adType;
    }

    public AppConfig.AdProvider getAdSource() {
        return adSource;
    }

    public void setAdSource(AppConfig.AdProvider adSource) {
        this.adSource = adSource;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public AppConfig.AdPlacement getAdCachePosition() {
        return adCachePosition;
    }

    public void setAdCachePosition(AppConfig.AdPlacement adCachePosition) {
        this.adCachePosition = adCachePosition;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public boolean isShowed() {
        return isShowed;
    }

    public void setShowed(boolean showed) {
        isShowed = showed;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }
}
