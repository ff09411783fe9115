// Stands in for com.adjust.sdk.AdjustConfig (Adjust SDK 4.x, not served). The getter of sendInBackground
// is added so Kotlin's property syntax compiles.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private boolean sendInBackground;

    /**
     * Ignores all arguments; Adjust's class keeps and checks them.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
    }

    public boolean getSendInBackground() {
        return sendInBackground;
    }

    public void setSendInBackground(boolean sendInBackground) {
        this.sendInBackground = sendInBackground;
    }
}
