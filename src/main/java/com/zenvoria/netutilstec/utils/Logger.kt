/*
 * Gates every debug line on App.isDebug, so with the flag off nothing is written. A null message
 * is logged as the text "null".
 */
package com.zenvoria.netutilstec.utils

import android.util.Log
import com.zenvoria.netutilstec.App

/**
 * The app's debug log. Lines are written to logcat only while App.isDebug is set.
 */
class Logger {

    companion object {
        @JvmStatic
        fun log(tag: String, msg: String?) {
            if (App.isDebug) {
                Log.d(tag, msg ?: "null")
            }
        }
    }
}
