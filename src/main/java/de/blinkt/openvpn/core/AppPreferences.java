package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences {
    /**
     * The file name depends only on the package name, so every context of this app gets the same
     * preferences.
     */
    public static SharedPreferences getPreferences(Context context) {
        // preferences named after the package, opened in multi-process mode
        return context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }
}
