/*
 * Mutable record for one native ad slot: a NativeLoadRequest, an AdLoader.Builder, the resulting
 * NativeAd, its id, the AppConfig placement, scene, format and provider, two button status codes
 * and three progress flags. Every accessor reads or writes a single field without validation, so
 * the flags say nothing about whether an ad is actually stored.
 */
package com.zenvoria.netutilstec.dao;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.nativead.NativeAd;
import com.zenvoria.netutilstec.ad.NativeLoadRequest;
import com.zenvoria.netutilstec.cache.AppConfig;

public class MyNativeAd {

    /**
     * The flags start false, so a new instance reads as not loading, not finished and not shown.
     */
    private boolean isLoading = false;
    private boolean finish = false;
    private NativeLoadRequest nativeAdLoader;
    /**
     * Null until setAdMobNativeAd stores an ad; isFinish does not look at this field.
     */
    private NativeAd adMobNativeAd;
    private String adId;
    private AppConfig.AdPlacement adCachePosition;
    private AppConfig.AdScene adPosition;
    private AppConfig.AdFormat adType;
    private AppConfig.AdProvider adSource;
    /**
     * Stores the builder itself, so a reader gets an AdLoader.Builder, not a built AdLoader.
     */
    private AdLoader.Builder admobAdloader;
    /**
     * No initializer, so both status codes start at 0.
     */
    private int adButtonStatus;
    private int closeButtonStatus;
    private boolean isShowed = false;

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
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

    public NativeAd getAdMobNativeAd() {
        return adMobNativeAd;
    }

    public void setAdMobNativeAd(NativeAd adMobNativeAd) {
        this.adMobNativeAd = adMobNativeAd;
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

    public NativeLoadRequest getNativeAdLoader() {
        return nativeAdLoader;
    }

    public void setNativeAdLoader(NativeLoadRequest nativeAdLoader) {
        this.nativeAdLoader = nativeAdLoader;
    }

    public AppConfig.AdPlacement getAdCachePosition() {
        return adCachePosition;
    }

    public void setAdCachePosition(AppConfig.AdPlacement adCachePosition) {
        this.adCachePosition = adCachePosition;
    }

    public AdLoader.Builder getAdmobAdloader() {
        return admobAdloader;
    }

    public void setAdmobAdloader(AdLoader.Builder admobAdloader) {
        this.admobAdloader = admobAdloader;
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
