/*
 * Shows an on/off switch as one of two drawables, with setState as the single place that changes
 * isOn and the image together. A click flips the state before calling the listener, so the
 * listener sees isOn already updated. toggleOn never calls it. Only one listener is held, and
 * setting another replaces it.
 */
package com.zenvoria.netutilstec.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import com.zenvoria.netutilstec.R

/**
 * An on/off switch drawn with ic_switch_on / ic_switch_off. A tap flips it and tells the
 * listener; toggleOn only shows the on state and tells nobody. It stores nothing itself.
 */
class ToggleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    var isOn = false
        private set
    private var listener: ((Boolean) -> Unit)? = null

    init {
        setImageResource(R.drawable.ic_switch_off)
        setOnClickListener {
            setState(!isOn)
            listener?.invoke(isOn)
        }
    }

    fun toggleOn() = setState(true)

    fun setOnCheckListener(listener: (Boolean) -> Unit) {
        this.listener = listener
    }

    private fun setState(on: Boolean) {
        isOn = on
        setImageResource(if (on) R.drawable.ic_switch_on else R.drawable.ic_switch_off)
    }
}
