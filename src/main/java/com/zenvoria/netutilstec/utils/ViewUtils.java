/*
 * Shows a hidden view with a 400 ms fade-in and enables it; a view that is already visible is only
 * enabled.
 */
package com.zenvoria.netutilstec.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class ViewUtils {

    /**
     * 设置 view 淡入显示（如果当前可见则忽略）
     * @param view 操作对象
     */
    private static void fadeIn(View view) {
        if (view.getVisibility() == View.VISIBLE) return;
        view.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(0f, 1f);
        // Fades from fully transparent to opaque over 400 ms; the view animation changes only
        // drawing, not the view's alpha property.
        animation.setDuration(400);
        view.startAnimation(animation);
    }

    /**
     * 设置 view 淡入显示并激活
     * @param view 操作对象
     */
    public static void showAndEnable(View view) {
        fadeIn(view);
        view.setEnabled(true);
    }

}
