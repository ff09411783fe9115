/*
 * Forwards clicks to onThrottledClick, dropping any that arrive within 1500 ms of the last
 * forwarded one.
 */
package com.zenvoria.netutilstec.utils;

import android.view.View;

import java.util.Calendar;

public abstract class ThrottledClickListener implements View.OnClickListener {

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {

        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Because lastClickTime starts at zero, the first click always passes.
        if (currentTime - lastClickTime > 1500) {
            lastClickTime = currentTime;
            onThrottledClick();
        }
    }

    protected abstract void onThrottledClick();
}
