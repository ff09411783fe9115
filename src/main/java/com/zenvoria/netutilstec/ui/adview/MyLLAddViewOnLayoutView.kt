/*
 * On every layout request, posts a pass that measures and lays this view out again at its current
 * size and bounds.
 */
package com.zenvoria.netutilstec.ui.adview

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The home screen's ad container. An ad view added after layout asks for a new layout that no
 * pass would run, so each request also measures and lays this view out again on the next frame.
 */
class MyLLAddViewOnLayoutView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    // Nullable: the super constructor already calls requestLayout before this is set.
    private val relayout: Runnable? = Runnable {
        // EXACTLY with the current width and height keeps the size fixed; only the children are
        // measured and placed anew.
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    override fun requestLayout() {
        super.requestLayout()
        // Every call posts its own runnable, so several requests in one frame run several passes.
        relayout?.let { post(it) }
    }
}
