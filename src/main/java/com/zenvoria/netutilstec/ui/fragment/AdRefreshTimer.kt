/*
 * Counts down the given milliseconds, ignoring each one-second tick, then logs and clears
 * HomeFragment's ad-showing state when finished.
 */
package com.zenvoria.netutilstec.ui.fragment

import android.os.CountDownTimer
import com.zenvoria.netutilstec.utils.Logger

class AdRefreshTimer(millis: Long) : CountDownTimer(millis, 1000) {
    override fun onFinish() {
        Logger.log("ADS_MEM_TEST", "可以刷新--native_banner-admob")
        HomeFragment.clearAdShowing()
    }

    override fun onTick(millisUntilFinished: Long) = Unit
}
