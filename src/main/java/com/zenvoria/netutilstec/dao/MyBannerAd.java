/*
 * Mutable record for one banner ad slot: the loader that fills it, whichever ad object the load
 * produced, an id, the AppConfig placement, scene, format and provider, two button codes and three
 * progress flags. No method changes more than one field, so keeping isLoading, finish and isShowed
 * consistent with the stored ad rests with the callers.
 */
package com.zenvoria.netutilstec.dao;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.zenvoria.netutilstec.ad.BannerAdLoader;
import com.zenvoria.netutilstec.cache.AppConfig;

public class MyBannerAd {

    /**
     * All three flags start false, so a new instance reads as not loading, not finished and not
     * shown.
     */
    private boolean isLoading = false;
    private boolean finish = false;
    private BannerAdLoader bannerAdLoader;
    /**
     * Three separate slots for the loaded ad; nothing here requires exactly one of them to be set,
     * and unset slots read as null.
     */
    private NativeAd adMobNativeBannerAd;
    /**
     * Typed as AdView just like adMobBannerAd, so only the field used, not the object's type,
     * tells the two apart.
     */
    private AdView fbBannerAd;
    private AdView adMobBannerAd;
    private String adId;
    /**
     * adCachePosition and adPosition hold different AppConfig types, placement and scene, so they
     * are not interchangeable.
     */
    private AppConfig.AdPlacement adCachePosition;
    private AppConfig.AdScene adPosition;
    private AppConfig.AdFormat adType;
    private AppConfig.AdProvider adSource;
    /**
     * No initializer, so both statuses start at 0, unlike the default of 2 for adButtonStatus in
     * AdsInfo and PositionAdsInfo.
     */
    private int adButtonStatus;
    private int closeButtonStatus;
    private boolean isShowed = false;

    public boolean isShowed() {
        return isShowed;
    }

    public void setShowed(boolean showed) {
        isShowed = showed;
    }

    public NativeAd getAdMobNativeBannerAd() {
        return adMobNativeBannerAd;
    }

    public void setAdMobNativeBannerAd(NativeAd adMobNativeBannerAd) {
        this.adMobNativeBannerAd = adMobNativeBannerAd;
    }

    public AdView getFbBannerAd() {
        return fbBannerAd;
    }

    public void setFbBannerAd(AdView fbBannerAd) {
        this.fbBannerAd = fbBannerAd;
    }

    public AdView getAdMobBannerAd() {
        return adMobBannerAd;
    }

    public void setAdMobBannerAd(AdView adMobBannerAd) {
        this.adMobBannerAd = adMobBannerAd;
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

    public int getCloseButtonStatus() {
        return closeButtonStatus;
    }

    public void setCloseButtonStatus(int closeButtonStatus) {
        this.closeButtonStatus = closeButtonStatus;
    }

    public int getAdButtonStatus() {
        return adButtonStatus;
    }

    public void setAdButtonStatus(int adButtonStatus) {
        this.adButtonStatus = adButtonStatus;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public BannerAdLoader getBannerAdLoader() {
        return bannerAdLoader;
    }

    public void setBannerAdLoader(BannerAdLoader bannerAdLoader) {
        this.bannerAdLoader = bannerAdLoader;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public AppConfig.AdPlacement getAdCachePosition() {
        return adCachePosition;
    }

    public void setAdCachePosition(AppConfig.AdPlacement adCachePosition) {
        this.adCachePosition = adCachePosition;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }
}
