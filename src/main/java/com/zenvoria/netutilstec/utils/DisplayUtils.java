/*
 * Returns the default display's height in pixels through WindowManager; it has one static method
 * and keeps no state.
 */
package com.zenvoria.netutilstec.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class DisplayUtils {

    /**
     * 获取当前屏幕的高度（像素）
     */
    public static int getScreenHeight(Context context) {
        // The context must supply WINDOW_SERVICE; the cast expects a WindowManager back.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

}
