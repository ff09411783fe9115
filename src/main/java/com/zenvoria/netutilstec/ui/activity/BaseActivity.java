/*
 * Common base for screens. It wraps contexts with LocaleHelper, swaps in a
 * LocaleAppCompatDelegate, and keeps a soft-reference registry of live activities in the
 * ActivityList singleton. onCreate registers the activity, sets up locale, AppsFlyer and the
 * status bar, and only then calls super; onDestroy removes the entry again. clearActivityCache
 * finishes every tracked activity through the tracker.
 */
package com.zenvoria.netutilstec.ui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.LocaleAppCompatDelegate;

import com.zenvoria.netutilstec.App;
import com.zenvoria.netutilstec.activity.ActivityList;
import com.zenvoria.netutilstec.activity.AppBootstrap;
import com.zenvoria.netutilstec.utils.LocaleHelper;
import com.zenvoria.netutilstec.utils.LocaleUtils;

import java.lang.ref.SoftReference;

public class BaseActivity extends AppCompatActivity {
    private LocaleAppCompatDelegate delegate;
    /**
     * Shared singleton; entries are soft references, so the map alone does not keep an activity in
     * memory.
     */
    public ActivityList activityTracker = ActivityList.getInstance();

    @Override
    public void attachBaseContext(Context newBase) {
        // Locale wrapping applies only on API 24 and above; older versions receive the base
        // context unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.attachBaseContext(LocaleHelper.wrapContext(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Created once and cached; final so subclasses cannot replace the locale-aware delegate.
     */
    @Override
    public final AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = new LocaleAppCompatDelegate(super.getDelegate());
        }
        return delegate;
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        // Contexts built for other configurations are wrapped too, so they follow the same locale
        // rules.
        return LocaleHelper.wrapContext(
                super.createConfigurationContext(overrideConfiguration));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // 给当前activity添加软引用
        activityTracker.activities.put(this.toString(), new SoftReference<>(this));
        Log.i("PutActivity", String.valueOf(this));

        // These steps run before super.onCreate, so they finish before any subclass sets its
        // content view; initAppsFlyer needs the application to be an App instance, or the cast
        // fails.
        LocaleUtils.initLocale(this);
        AppBootstrap.initAppsFlyer((App) getApplication());
        AppBootstrap.applyStatusBarTheme(this);

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        // Removes the entry by the same toString key used at registration.
        activityTracker.activities.remove(this.toString());
        super.onDestroy();
    }

    public final void clearActivityCache() {
        // Delegates to the tracker, which acts on every activity in the shared registry, not just
        // this one.
        activityTracker.finishAll();
    }
}
