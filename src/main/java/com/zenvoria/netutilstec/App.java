package com.zenvoria.netutilstec;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

import com.bumptech.glide.u62fu623u62du62cu62fu627u62eu644.u623u628.u628u62du639u639u628u628u629;
import com.zenvoria.netutilstec.activity.AppBootstrap;
import com.zenvoria.netutilstec.activity.AppBootstrap.InitCallback;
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

import de.blinkt.openvpn.core.u629u623u62cu623u639u627;
import de.blinkt.openvpn.core.u639u623u62eu639u627;

import java.util.Calendar;
import java.util.Locale;

import sdk.core.startup.SdkInitializer;

public class App extends Application {

  public static ProductConfig.ConnectionState connectionState =
      ProductConfig.ConnectionState.DISCONNECTED;
  public static Context appContext;
  public static boolean tagIdSet = false;
  public static boolean isConnecting = false;
  public static int retryCount = 0;

  public static boolean isVpnStarted = false;
  public static Bundle extras = new Bundle();
  public static boolean isPaused = false;
  public static boolean isResumed = false;
  public static String countryCode = Locale.getDefault().getCountry();
  public static boolean isFirstRun = true;
  public static boolean isAdShown = false;
  public static boolean isEnabled = true;
  public static boolean isDebug = false;
  public static boolean isNotificationEnabled = true;
  public static int lastErrorCode = 0;

  public static boolean isUpdating = false;
  public static boolean isLoggedIn = false;
  public static String processName;
  public static LruCache<AppConfig.AdPlacement, AdCacheHelper.AdEntry> connectionStates =
      new LruCache<>();
  AppBootstrap vpnHelper = AppBootstrap.factory.create(this);
  private Handler handler =
      new Handler() {
        @Override
        public final void handleMessage(Message msg) {
          super.handleMessage(msg);
          // Message 16 is the one posted from onCreate after a 500 ms delay. Clearing the queue
          // first drops every other pending message and callback on this handler.
          if (msg.what == 16) {
            handler.removeCallbacksAndMessages(null);
            TaskRunner.init(App.this);
            // backgroundTask is assigned at the end of onCreate. It is already set here because
            // the handler runs on the main looper, so the delayed message can only be handled
            // after onCreate returns.
            TaskRunner.execute(backgroundTask);
          }
        }
      };

  private Runnable backgroundTask;

  @Override
  public void onCreate() {
    super.onCreate();
    MMKV.أب(this);
    LocaleUtils.initLocale(this);
    appContext = this.getApplicationContext();
    processName = TokenUtils.getDeviceId(this);
    // The view tag id used by Glide may only be set once, before any request is made.
    if (u628u62du639u639u628u628u629.ةعج != null || u628u62du639u639u628u628u629.أب) {
      throw new IllegalArgumentException(
          "You cannot set the tag id more than once or change the tag id after the first request has been made");
    }
    u628u62du639u639u628u628u629.ةعج = R.id.glideIndexTag;
    SdkInitializer.init(this, "application");
    MMKV mmkv = MMKV.أب("vpn_settings");

    Calendar calendar = Calendar.getInstance();

    long timeInMillis = calendar.getTimeInMillis();
    // A stored value of 0 means no save time has been written yet.
    long aLong = mmkv.عاح("save_time_in_millis");
    boolean sameDay = AppUtils.isSameDay(aLong);
    if (!sameDay) {
      ConfigStore.setNeedShowSub(true);

    } else {
      ConfigStore.setNeedShowSub(false);
    }
    // The time is written only when nothing was stored. Later launches keep comparing against that
    // first saved time, which this method never updates.
    if (aLong == 0) {
      mmkv.أب("save_time_in_millis", timeInMillis);
    }

    AppBootstrap.initAds();
    AppBootstrap.initAdjust(this);
    AppBootstrap.initAppsFlyer(this);
    com.blankj.utilcode.util.u628u62du639u639u628u628u629.u623u628_2 lifecycle = new InitCallback(this);
    com.blankj.utilcode.util.u646u623u62du62eu646.أب.دخنبحدة.add(lifecycle);

    AppBootstrap.createNotificationChannel2(this);
    // Deferred startup work runs once the handler receives this message.
    handler.sendEmptyMessageDelayed(16, 500);

    backgroundTask =
        new Runnable() {
          @Override
          public final void run() {
            // 10 equals Process.THREAD_PRIORITY_BACKGROUND, so this work yields to the UI thread.
            Process.setThreadPriority(10);
            u639u623u62eu639u627.أب();
            new u629u623u62cu623u639u627().أب(getApplicationContext());
          }
        };
  }
}
