// Stands in for com.google.android.gms.ads.AdLoader (play-services-ads, not served): loadAd hands a
// stand-in native ad to the native-ad listener on the main looper (a failure to the AdListener when the
// ad unit id is empty). The ad's impression and clicks are reported to the AdListener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final String adUnitId;
    private final AdListener adListener;
    private final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        adListener = builder.adListener != null ? builder.adListener : new AdListener() {
        };
        nativeAdLoadedListener = builder.nativeAdLoadedListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid request", "com.google.android.gms.ads"));
            } else if (nativeAdLoadedListener != null) {
                nativeAdLoadedListener.onNativeAdLoaded(new StandInNativeAd(adListener));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private AdListener adListener;
        private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdLoadedListener = listener;
            return this;
        }

        /**
         * This stub ignores the options; the SDK applies them to the native ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    /** The ad every load hands back: fixed text assets. */
    private static final class StandInNativeAd extends NativeAd {
        private final AdListener adListener;
        private boolean impressionRecorded;

        StandInNativeAd(AdListener adListener) {
            this.adListener = adListener;
        }

        @Override
        public String getHeadline() {
            return "Stand-in ad";
        }

        @Override
        public String getBody() {
            return "Served by the Mobile Ads stand-in";
        }

        @Override
        public String getCallToAction() {
            return "Open";
        }

        @Override
        public String getAdvertiser() {
            return "Stand-in advertiser";
        }

        @Override
        public void performClick(Bundle clickData) {
            adListener.onAdClicked();
        }

        @Override
        public boolean recordImpression(Bundle impressionData) {
            if (impressionRecorded) {
                return false;
            }
            impressionRecorded = true;
            adListener.onAdImpression();
            return true;
        }
    }
}
