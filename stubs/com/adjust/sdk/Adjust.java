// Stands in for com.adjust.sdk.Adjust (Adjust SDK 4.x, not served): attribution is not tracked here.
package com.adjust.sdk;

public class Adjust {
    private Adjust() {
    }

    /**
     * Empty here; Adjust's real onCreate starts its SDK.
     */
    public static void onCreate(AdjustConfig adjustConfig) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }
}
