// Stands in for com.google.android.gms.ads.AdView (play-services-ads, not served): a banner view whose
// load reports onAdLoaded on the main looper (and shows a plain "Stand-in banner" label of the ad size),
// or a failure when it has no ad unit id.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdSize(AdSize adSize) {
        // Here the size can be set again; the SDK allows the ad size to be set only once and
        // throws after that.
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || adListener == null) {
                return;
            }
            // In this stub a missing size or unit id fails through the listener; the SDK throws
            // IllegalStateException from loadAd instead.
            if (adUnitId == null || adUnitId.isEmpty() || adSize == null) {
                adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid request", "com.google.android.gms.ads"));
            } else {
                TextView label = new TextView(getContext());
                label.setText("Stand-in banner");
                label.setGravity(Gravity.CENTER);
                label.setTextColor(Color.BLACK);
                label.setBackgroundColor(0xFFFFE082);
                removeAllViews();
                addView(label, new LayoutParams(LayoutParams.MATCH_PARENT,
                        Math.round(adSize.getHeight() * getResources().getDisplayMetrics().density)));
                adListener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
