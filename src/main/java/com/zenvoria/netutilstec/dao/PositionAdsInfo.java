/*
 * Per-position ad state: configured caps on shows and clicks beside running show and click counts,
 * a can-show flag, a long time marker, button status codes and a sub-user flag. Counters and caps
 * are separate fields with plain setters, so comparing adsShowTimes with adsShowTimesLimit, or
 * updating canShow when a cap is reached, happens outside this class.
 */
package com.zenvoria.netutilstec.dao;

public class PositionAdsInfo {
    private int adsPosition;
    private String adsId;
    private int adsType;
    /**
     * Caps default to 1000 and counts to 0, so a new entry starts 1000 below each cap.
     */
    private int adsShowTimesLimit = 1000;
    private int adsClickTimesLimit = 1000;
    /**
     * Plain counters: nothing here increments them, and setAdsShowTimes or setAdsClickTimes simply
     * overwrites the value.
     */
    private int adsShowTimes = 0;
    private int adsClickTimes = 0;
    /**
     * True by default and independent of the counters; setting a count equal to its cap does not
     * clear it.
     */
    private boolean canShow = true;
    /**
     * A long starting at 0; this class applies no unit or clock to it.
     */
    private long adsShowTimeFlag = 0;
    /**
     * The same default codes as AdsInfo, 2 and 0.
     */
    private int adButtonStatus = 2;
    private int closeButtonStatus = 0;
    /**
     * An int starting at 0, kept separately from the boolean canShow.
     */
    private int isShow = 0;

    /**
     * Defaults to false and is read through isSubUser.
     */
    private boolean isSubUser = false;

    public int getAdsPosition() {
        return adsPosition;
    }

    public void setAdsPosition(int adsPosition) {
        this.adsPosition = adsPosition;
    }

    public String getAdsId() {
        return adsId;
    }

    public void setAdsId(String adsId) {
        this.adsId = adsId;
    }

    public int getAdsType() {
        return adsType;
    }

    public void setAdsType(int adsType) {
        this.adsType = adsType;
    }

    public int getAdsShowTimesLimit() {
        return adsShowTimesLimit;
    }

    public void setAdsShowTimesLimit(int adsShowTimesLimit) {
        this.adsShowTimesLimit = adsShowTimesLimit;
    }

    public int getAdsClickTimesLimit() {
        return adsClickTimesLimit;
    }

    public void setAdsClickTimesLimit(int adsClickTimesLimit) {
        this.adsClickTimesLimit = adsClickTimesLimit;
    }

    public boolean isCanShow() {
        return canShow;
    }

    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
    }

    public long getAdsShowTimeFlag() {
        return adsShowTimeFlag;
    }

    public void setAdsShowTimeFlag(long adsShowTimeFlag) {
        this.adsShowTimeFlag = adsShowTimeFlag;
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

    public int getAdsShowTimes() {
        return adsShowTimes;
    }

    public void setAdsShowTimes(int adsShowTimes) {
        this.adsShowTimes = adsShowTimes;
    }

    public int getAdsClickTimes() {
        return adsClickTimes;
    }

    public void setAdsClickTimes(int adsClickTimes) {
        this.adsClickTimes = adsClickTimes;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public boolean isSubUser() {
        return isSubUser;
    }

    public void setSubUser(boolean subUser) {
        isSubUser = subUser;
    }
}
