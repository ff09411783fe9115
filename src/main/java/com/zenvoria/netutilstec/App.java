/*
 * Starts the app process: onCreate sets up MMKV storage, the utilcode helpers, locale, a device
 * id, Glide's view tag, the SDK, ads, attribution and a notification channel, and decides whether
 * the subscription prompt should show today. Process-wide state is kept in public static fields
 * that other classes read and write. The remaining startup work is deferred: a delayed message
 * reaches the handler, which initializes TaskRunner and hands it backgroundTask.
 */
package com.zenvoria.netutilstec;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.bumptech.glide.request.target.ViewTarget;
import com.zenvoria.netutilstec.activity.AppBootstrap;
import com.zenvoria.netutilstec.activity.AppStatusListener;
import com.zenvoria.netutilstec.adcache.AdCacheHelper;
import com.zenvoria.netutilstec.adcache.LruCache;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.config.ProductConfig;
import com.zenvoria.netutilstec.utils.AppUtils;
import com.zenvoria.netutilstec.utils.LocaleUtils;
import com.zenvoria.netutilstec.utils.TaskRunner;
import com.zenvoria.netutilstec.utils.TokenUtils;
import com.tencent.mmkv.MMKV;

import de.blinkt.openvpn.core.StatusListener;
import de.blinkt.openvpn.core.PRNGFixes;

import java.util.Calendar;
import java.util.Locale;

import sdk.core.startup.SdkInitializer;

public class App extends Application {

  /**
   * Shared connection state, reset to DISCONNECTED each time the process starts.
   */
  public static ProductConfig.ConnectionState connectionState =
      ProductConfig.ConnectionState.DISCONNECTED;
  public static Context appContext;
  public static boolean tagIdSet = false;
  public static boolean isConnecting = false;
  public static int connectMode = 0;

  public static boolean isVpnStarted = false;
  public static Bundle extras = new Bundle();
  public static boolean isPrivacyShowing = false;
  public static boolean isResumed = false;
  /**
   * Read when the class loads, before onCreate calls LocaleUtils.initLocale, so it holds the
   * device's default country at that moment.
   */
  public static String countryCode = Locale.getDefault().getCountry();
  public static boolean isFirstRun = true;
  public static boolean isAdShown = false;
  public static boolean isEnabled = true;
  public static boolean isDebug = false;
  public static boolean isNotificationEnabled = true;
  public static int lastErrorCode = 0;

  public static boolean isUpdating = false;
  public static boolean isHotStart = false;
  public static boolean isInBackground = false;
  public static boolean isServiceBound = false;
  public static boolean splashClosed = false;
  private static boolean glideTagIdSet = false;
  public static String deviceId;
  public static LruCache<AppConfig.AdPlacement, AdCacheHelper.AdEntry> adCache =
      new LruCache<>();
  /**
   * Obtained while the Application is being constructed, so before onCreate runs and before MMKV
   * is initialized.
   */
  AppBootstrap bootstrap = AppBootstrap.Companion.getInstance(this);
  /**
   * The no-argument Handler binds to the constructing thread's Looper, the main thread, so
   * handleMessage runs there.
   */
  private Handler handler =
      new Handler() {
        @Override
        public final void handleMessage(Message msg) {
          super.handleMessage(msg);
          if (msg.what == 16) {
            // Clearing every pending message and callback first means a second queued message 16
            // cannot start the background task again.
            handler.removeCallbacksAndMessages(null);
            TaskRunner.initialize(App.this);
            TaskRunner.execute(backgroundTask);
          }
        }
      };

  /**
   * Null until the end of onCreate, and only the handler reads it.
   */
  private Runnable backgroundTask;

  @Override
  public void onCreate() {
    super.onCreate();
    // MMKV.initialize has to come before any MMKV instance is opened, such as the mmkvWithID call
    // below.
    MMKV.initialize(this);
    com.blankj.utilcode.util.Utils.init(this);
    LocaleUtils.initLocale(this);
    appContext = this.getApplicationContext();
    deviceId = TokenUtils.getDeviceId(this);
    // The view tag id used by Glide may only be set once, before any request is made, so a
    // second App in the same process keeps the first setting.
    if (!glideTagIdSet) {
      ViewTarget.setTagId(R.id.glideIndexTag);
      glideTagIdSet = true;
    }
    SdkInitializer.init(this, "application");
    MMKV mmkv = MMKV.mmkvWithID("vpn_settings");

    Calendar calendar = Calendar.getInstance();

    long timeInMillis = calendar.getTimeInMillis();
    // decodeLong gives 0 when nothing has been saved yet, which is the first-run case tested
    // below.
    long savedTime = mmkv.decodeLong("save_time_in_millis");
    boolean sameDay = AppUtils.isSameDay(savedTime);
    // needShowSub is written on every launch: true unless AppUtils.isSameDay accepts the saved
    // time.
    if (!sameDay) {
      ConfigStore.setNeedShowSub(true);

    } else {
      ConfigStore.setNeedShowSub(false);
    }
    // Only the first saved time is stored, and later launches never overwrite it, so the same-day
    // check keeps comparing against that first value.
    if (savedTime == 0) {
      mmkv.encode("save_time_in_millis", timeInMillis);
    }

    AppBootstrap.initAds();
    AppBootstrap.initAdjust(this);
    AppBootstrap.initAppsFlyer(this);
    com.blankj.utilcode.util.AppUtils.registerAppStatusChangedListener(new AppStatusListener(this));

    AppBootstrap.createNotificationChannel(this);
    // Deferred startup work runs once the handler receives this message.
    handler.sendEmptyMessageDelayed(16, 500);

    // Assigned after the message is posted, but still in time, because the handler cannot run on
    // the main thread until onCreate returns.
    backgroundTask =
        new Runnable() {
          @Override
          public final void run() {
            // Background priority, so this work yields to the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            PRNGFixes.apply();
            new StatusListener().init(getApplicationContext());
          }
        };
  }
}
