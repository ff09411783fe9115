package com.zenvoria.netutilstec.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The splash screen's message view (iv_message); its callers only post delayed work on it.
 */
class RenderingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs)
