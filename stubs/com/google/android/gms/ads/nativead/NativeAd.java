// Stands in for com.google.android.gms.ads.nativead.NativeAd (play-services-ads, not served): the assets
// of a native ad. NativeAdView reports its impression and clicks through recordImpression/performClick.
package com.google.android.gms.ads.nativead;

import android.os.Bundle;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract void performClick(Bundle clickData);

    public abstract boolean recordImpression(Bundle impressionData);
}
