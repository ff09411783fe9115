/*
 * Keeps one process-wide registry of activities keyed by string, holding each through a soft
 * reference so the collector may reclaim it, and can close every activity still alive at once.
 */
package com.zenvoria.netutilstec.activity;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public final class ActivityList {
    private static ActivityList instance;
    public final HashMap<String, SoftReference<Activity>> activities;

    public static ActivityList getInstance() {
        if (instance == null) {
            instance = new ActivityList();
        }
        return instance;
    }

    private ActivityList() {
        this.activities = new HashMap<>();
    }

    public final void finishAll() {
        for (Map.Entry<String, SoftReference<Activity>> thisEntry : this.activities.entrySet()) {
            // A reference already cleared by the collector yields null, which is only logged; the
            // map is emptied afterwards either way.
            Activity thisActivity = thisEntry.getValue().get();
            Log.i("ActivityList", String.valueOf(thisActivity));
            if (thisActivity != null) {
                thisActivity.finish();
            }
        }
        this.activities.clear();
    }
}
