/*
 * Builds its views once in init: four text views stacked in a vertical column inside a
 * NativeAdView, each registered as one of that view's assets. setNativeAd copies the ad's texts
 * into them and then hands the ad to the NativeAdView. setStyles only stores the style object.
 */
package com.zenvoria.netutilstec.ui.adview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Native ad template (id ad_template in the ad, report and error screens): shows the headline,
 * advertiser, body and call to action of an AdMob NativeAd in text views built in code, inside a
 * NativeAdView that records the impression and takes the call-to-action click. A null ad clears
 * the texts.
 */
class TemplateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var styles: TemplateStyles? = null
    private val nativeAdView = NativeAdView(context)
    private val headlineView = TextView(context)
    private val advertiserView = TextView(context)
    private val bodyView = TextView(context)
    private val callToActionView = TextView(context)

    init {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        // Add order is display order: headline on top, then advertiser, body and call to action.
        listOf(headlineView, advertiserView, bodyView, callToActionView).forEach { column.addView(it) }
        nativeAdView.addView(column)
        nativeAdView.setHeadlineView(headlineView)
        nativeAdView.setAdvertiserView(advertiserView)
        nativeAdView.setBodyView(bodyView)
        nativeAdView.setCallToActionView(callToActionView)
        addView(nativeAdView)
    }

    fun setStyles(styles: TemplateStyles) {
        this.styles = styles
    }

    fun setNativeAd(nativeAd: NativeAd?) {
        // The texts are set before the ad is bound, so the asset views already show its content
        // when the NativeAdView takes the ad.
        headlineView.text = nativeAd?.headline
        advertiserView.text = nativeAd?.advertiser
        bodyView.text = nativeAd?.body
        callToActionView.text = nativeAd?.callToAction
        nativeAdView.setNativeAd(nativeAd)
    }
}
