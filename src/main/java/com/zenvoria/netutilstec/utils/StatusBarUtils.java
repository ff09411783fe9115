/*
 * Switches status-bar icons to the dark style and returns which path worked as the documented 0–3
 * code. It tries two vendor-specific reflection hooks before the standard API 23 light-status-bar
 * flag. resetStatusBarMode undoes this by clearing every system UI visibility flag on the decor
 * view.
 */
package com.zenvoria.netutilstec.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class StatusBarUtils {

    /**
     * 0: 未设置
     * 1: MIUI
     * 2: Flyme
     * 3: Android 6.0 及以上
     */
    public static int applyStatusBarDarkMode(Activity activity) {
        // Below API 19 nothing is tried and 0 is returned; on API 19–22 with neither hook present,
        // 0 is also returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // When this first hook succeeds on API 23+, it also sets the standard flag itself but
            // still reports 1.
            if (applyMiuiDarkMode(activity)) {
                return 1;
            } else if (applyMeizuDarkIcon(activity.getWindow())) {
                return 2;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    return 3;
                }
            }
        }
        return 0;
    }

    public static void resetStatusBarMode(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Clears all flags at once, including LAYOUT_STABLE and any set elsewhere, not only the
        // light-status-bar bit.
        decor.setSystemUiVisibility(0);
    }

    /**
     * 修改魅族状态栏字体颜色
     *
     * @param window 需要设置的窗口
     * @return boolean 成功执行返回true
     */
    private static boolean applyMeizuDarkIcon(Window window) {
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The static bit is ORed into the window's instance field so other bits there
                // survive, and setAttributes applies the change. A missing field throws and yields
                // false.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                value |= bit;
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * 修改小米状态栏字体颜色
     *
     * @param activity 需要设置的 activity
     *
     * @return boolean 成功执行返回 true
     */
    private static boolean applyMiuiDarkMode(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            Class clazz = window.getClass();
            try {
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                int darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                // Passing the flag as both value and mask sets only that bit.
                setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
            } catch (Exception e) {
                return false;
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                // Once the reflective call has succeeded, true is returned even if setting the
                // standard flag throws.
                return true;
            } catch (Exception e) {
                return true;
            }
        }
        return false;
    }

}
