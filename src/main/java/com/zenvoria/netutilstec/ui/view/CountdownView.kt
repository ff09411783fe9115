/*
 * Counts down in a TextView by reposting one Runnable on a main-looper Handler every 1000 ms.
 * start cancels any pending tick, loads the shared countdownSeconds and posts the first tick. Each
 * tick shows the current value and then decrements; the tick that finds zero calls onFinish and
 * stops reposting. With countdownSeconds 5 the text shows 5, 4, 3, 2, 1 at one-second steps, and
 * onFinish runs five seconds after start. reset and detaching from the window both remove the
 * pending tick.
 */
package com.zenvoria.netutilstec.ui.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.TextView

/**
 * A text view counting down from countdownSeconds once a second. start() returns the view itself,
 * so prefixText, suffixText and onFinish set right after start() apply from the first tick, which
 * runs on the next main-loop turn. TEXT shows prefix + seconds left + suffix; onFinish runs at 0.
 */
class CountdownView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    enum class Mode { TEXT }

    var prefixText = ""
    var suffixText = ""
    var onFinish: (() -> Unit)? = null
    private var currentMode = Mode.TEXT
    private var remaining = 0
    private val tickHandler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // The text is set before the decrement, so the shown value counts the current second.
            // A countdownSeconds of 0 or less calls onFinish on the first tick without ever
            // setting text.
            if (remaining > 0) {
                if (currentMode == Mode.TEXT) text = prefixText + remaining + suffixText
                remaining--
                tickHandler.postDelayed(this, 1000)
            } else {
                onFinish?.invoke()
            }
        }
    }

    /** Stops a running countdown and clears the text. */
    fun reset() {
        tickHandler.removeCallbacks(tick)
        remaining = 0
        text = ""
    }

    fun start(): CountdownView {
        // Removing the pending tick first keeps a restart from running two tick chains at once,
        // which would count down twice a second.
        tickHandler.removeCallbacks(tick)
        remaining = countdownSeconds
        tickHandler.post(tick)
        return this
    }

    fun setMode(mode: Mode): CountdownView {
        currentMode = mode
        return this
    }

    override fun onDetachedFromWindow() {
        tickHandler.removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    companion object {
        /** Shared by every CountdownView; callers set it before start(). */
        var countdownSeconds = 5
    }
}
