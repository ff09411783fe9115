/*
 * Plain data holder for one ad unit's settings: app and ad-unit ids, position, name, numeric type,
 * price, request count, button codes and display caps. Every setter stores its argument unchanged
 * with no range or null checks, so any validation belongs to the code that fills it.
 */
package com.zenvoria.netutilstec.dao;

public class AdsInfo {
    private String id;
    private String appId;
    private int adsPosition;
    private String adsName;
    private String adsId;
    private int adsType;
    /**
     * Starts at 0.0 until setAdsPrice is called.
     */
    private double adsPrice;
    /**
     * Starts at 1 rather than 0, so an object whose request count is never set still reports one
     * request.
     */
    private int adsRequestNum = 1;
    /**
     * Held as an int, not a boolean, so it can carry any numeric code and starts at 0.
     */
    private int isShow;
    /**
     * The two button statuses start as fixed codes, 2 and 0; this class only carries them and
     * gives them no meaning.
     */
    private int adButtonStatus = 2;
    private int closeButtonStatus = 0;
    /**
     * Both caps default to 1000 until a setter overrides them; zero or negative values are
     * accepted as given.
     */
    private int maxClickNum = 1000;
    private int maxShowNum = 1000;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getAdsPosition() {
        return adsPosition;
    }

    public void setAdsPosition(int adsPosition) {
        this.adsPosition = adsPosition;
    }

    public String getAdsName() {
        return adsName;
    }

    public void setAdsName(String adsName) {
        this.adsName = adsName;
    }

    public String getAdsId() {
        return adsId;
    }

    public void setAdsId(String adsId) {
        this.adsId = adsId;
    }

    public double getAdsPrice() {
        return adsPrice;
    }

    public void setAdsPrice(double adsPrice) {
        this.adsPrice = adsPrice;
    }

    public int getAdsRequestNum() {
        return adsRequestNum;
    }

    public void setAdsRequestNum(int adsRequestNum) {
        this.adsRequestNum = adsRequestNum;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public int getAdButtonStatus() {
        return adButtonStatus;
    }

    public void setAdButtonStatus(int adButtonStatus) {
        this.adButtonStatus = adButtonStatus;
    }

    public int getCloseButtonStatus() {
        return closeButtonStatus;
    }

    public void setCloseButtonStatus(int closeButtonStatus) {
        this.closeButtonStatus = closeButtonStatus;
    }

    public int getAdsType() {
        return adsType;
    }

    public void setAdsType(int adsType) {
        this.adsType = adsType;
    }

    public int getMaxClickNum() {
        return maxClickNum;
    }

    public void setMaxClickNum(int maxClickNum) {
        this.maxClickNum = maxClickNum;
    }

    public int getMaxShowNum() {
        return maxShowNum;
    }

    public void setMaxShowNum(int maxShowNum) {
        this.maxShowNum = maxShowNum;
    }
}
