/*
 * A vertical LinearLayout that always measures itself as wide as the display. onMeasure swaps the
 * parent's width spec for an EXACTLY spec of displayMetrics.widthPixels and leaves the height spec
 * untouched. isClickable makes the layout consume taps itself.
 */
package com.zenvoria.netutilstec.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * The home drawer's menu: a vertical list of the entries declared inside it in home_fragment,
 * spanning the whole screen width.
 */
class UBFullScreenNavigationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        isClickable = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = resources.displayMetrics.widthPixels
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightMeasureSpec)
    }
}
