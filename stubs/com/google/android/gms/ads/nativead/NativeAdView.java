// Stands in for com.google.android.gms.ads.nativead.NativeAdView (play-services-ads, not served): the
// frame of a native ad. Setting the ad records its impression; a click on the call-to-action view is the
// ad's click.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View advertiserView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        if (ad == null) {
            return;
        }
        // Here only this view counts as a click; the SDK counts clicks on any registered asset
        // view.
        if (callToActionView != null) {
            callToActionView.setOnClickListener(v -> ad.performClick(Bundle.EMPTY));
        }
        // Here the impression is recorded at once; the SDK waits for the ad to show.
        ad.recordImpression(Bundle.EMPTY);
    }
}
