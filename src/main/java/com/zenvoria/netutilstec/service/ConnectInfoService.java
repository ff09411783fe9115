/*
 * Counts how long a VPN connection has lasted, measures its traffic and ends the connection once a
 * configured number of minutes has passed. onCreate starts the service in the foreground and
 * registers MsgReceiver. An "update_connect_info_broadcast" with connect_type 0 starts a
 * one-second CountDownTimer, or cancels the running one. "connect_stop" cancels it. Each tick
 * writes elapsed time and byte counts into AppConfig statics and broadcasts
 * "hello_connect_time_broadcast". At the time limit it stops OpenVPN or strongSwan, chosen by
 * App.connectMode, and tells the home fragment.
 */
package com.zenvoria.netutilstec.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;

import com.zenvoria.netutilstec.App;
import com.zenvoria.netutilstec.R;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.config.ProductConfig;
import com.zenvoria.netutilstec.ui.fragment.HomeFragment;
import com.zenvoria.netutilstec.utils.AppUtils;
import com.zenvoria.netutilstec.utils.LocaleHelper;
import com.tencent.mmkv.MMKV;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.strongswan.android.logic.CharonVpnService;

public class ConnectInfoService extends VpnService {
    protected MsgReceiver receiver;
    /**
     * Grows by 1000 on each tick, so it counts ticks rather than reading a clock. It is reset to 0
     * wherever the timer is cancelled by a stop, a toggle or onDestroy.
     */
    long elapsedMillis = 0;
    /**
     * A non-null timer is how MsgReceiver tells that counting has already begun. Stop and destroy
     * set it back to null.
     */
    CountDownTimer timer;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Only API 24 and above get the context wrapped by LocaleHelper. Older versions use the
        // base context unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            super.attachBaseContext(LocaleHelper.wrapContext(newBase));
        else
            super.attachBaseContext(newBase);
    }


    @Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // call is wrapped in try and teardown carries on.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cancelling here stops ticks from firing after the service is gone, since each tick calls
        // getString and sendBroadcast on this service.
        if (timer != null) {
            timer.cancel();
            timer = null;
            elapsedMillis = 0;
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Foreground start only runs on API 26 and above, with notification id 10005. A
                // failure is caught, so the receiver below is still registered.
                startForeground(10005, AppUtils.buildStatusNotification(this, getString(R.string.string_notification_tap_to_app)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        receiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_connect_info_broadcast");
        intentFilter.addAction("connect_stop");
        // The receiver lives from onCreate until onDestroy, and its callbacks run on the main
        // thread, as the timer does.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no interface, so this service is driven only by the broadcasts it
        // receives.
        return null;
    }

    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A stop cancels the count and nulls the timer, so the next update broadcast starts a
            // fresh count from zero.
            if ("connect_stop".equals(intent.getAction())) {
                if (ConnectInfoService.this.timer != null) {
                    ConnectInfoService.this.timer.cancel();
                    ConnectInfoService.this.elapsedMillis = 0;
                    ConnectInfoService.this.timer = null;
                }
            } else if (intent.getIntExtra("connect_type", 0) == 0) {
                // Only updates whose connect_type is 0 reach this branch. A missing extra also
                // reads as 0.
                try {
                    // A timer that already exists makes this update a toggle: cancel it, zero the
                    // counters and return without starting another. The field stays non-null here,
                    // so a later update takes this branch again.
                    if (ConnectInfoService.this.timer != null) {
                        ConnectInfoService.this.timer.cancel();
                        ConnectInfoService.this.elapsedMillis = 0;

                        AppConfig.txBytesAtConnect = 0L;
                        AppConfig.rxBytesAtConnect = 0L;
                        return;
                    }
                    // Clearing the flag first matters: if a stale true were left, the first tick
                    // would cancel the new timer at once.
                    AppConfig.stopConnectTimer = false;
                    // Traffic baselines, so later ticks can report the bytes used since connecting
                    AppConfig.rxBytesAtConnect = TrafficStats.getTotalRxBytes();
                    AppConfig.txBytesAtConnect = TrafficStats.getTotalTxBytes();
                    // Runs for one day with a 1000 ms interval. onFinish does nothing, so ticks
                    // end after 24 hours, which fits the hours value wrapping at % 24.
                    timer = new CountDownTimer(TimeUnit.DAYS.toMillis(1), 1000) {
                        @Override
                        public final void onFinish() {
                        }

                        @Override
                        public final void onTick(long millisUntilFinished) {
                            // Setting AppConfig.stopConnectTimer stops the timer at its next tick.
                            if (AppConfig.stopConnectTimer) {
                                // Calling cancel from inside onTick stops all later ticks for this
                                // timer.
                                cancel();
                                return;
                            }
                            elapsedMillis += 1000;
                            // Hours are (ms / 3,600,000) % 24, minutes are toMinutes % 60, and
                            // seconds are total seconds minus whole minutes. For 3,725,000 ms that
                            // gives 1, 62 % 60 = 2 and 3725 − 3720 = 5. Each part is formatted
                            // with string_of_two_number.
                            AppConfig.connectTimeText = String.format(Locale.ENGLISH, getString(R.string.string_of_two_number), (elapsedMillis / 3600000) % 24) + ":" + String.format(Locale.ENGLISH, getString(R.string.string_of_two_number), TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) % 60) + ":" + String.format(Locale.ENGLISH, getString(R.string.string_of_two_number), TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis)));
                            // Takes the same three parts as connectTimeText, but adds "h ", "m "
                            // and "s" suffixes instead of colons.
                            AppConfig.connectDurationText = String.format(Locale.ENGLISH, getString(R.string.string_of_two_number), (elapsedMillis / 3600000) % 24) + "h " + String.format(Locale.ENGLISH, getString(R.string.string_of_two_number), TimeUnit.MILLISECONDS.toMinutes(elapsedMillis) % 60) + "m " + String.format(Locale.ENGLISH, getString(R.string.string_of_two_number), TimeUnit.MILLISECONDS.toSeconds(elapsedMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedMillis))) + "s";
                            AppConfig.connectedMillis = elapsedMillis;
                            // The setting is read on every tick, so a changed value applies from
                            // the next second. It defaults to 5 minutes when unset.
                            final int autoDisconnectTime = MMKV.mmkvWithID("vpn_settings").decodeInt("auto_disconnect_time", 5);

                            // The finally block runs the auto-disconnect check even if reading
                            // traffic or broadcasting throws. With 5 minutes, it fires once
                            // connectedMillis reaches 300,000 ms, the 300th tick.
                            try {
                                // TrafficStats totals are device-wide, so these deltas count all
                                // traffic since the baselines, not only VPN traffic.
                                AppConfig.downloadedBytes = TrafficStats.getTotalRxBytes() - AppConfig.rxBytesAtConnect;
                                AppConfig.uploadedBytes = TrafficStats.getTotalTxBytes() - AppConfig.txBytesAtConnect;
                                Intent hello_update_time_broadcast = new Intent("hello_connect_time_broadcast");
                                // setPackage limits delivery to receivers in this app.
                                hello_update_time_broadcast.setPackage(getPackageName());
                                sendBroadcast(hello_update_time_broadcast);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Auto-disconnect once the configured number of minutes has elapsed
                                if (AppConfig.connectedMillis >= autoDisconnectTime * 60 * 1000) {
                                    // Tells the home fragment, with broadcast_type 1, before the
                                    // tunnel itself is stopped.
                                    Intent hello_disconnect_broadcast = new Intent("home_fragment_broadcast");
                                    hello_disconnect_broadcast.putExtra("broadcast_type", 1);
                                    hello_disconnect_broadcast.setPackage(getPackageName());
                                    sendBroadcast(hello_disconnect_broadcast);

                                    App.tagIdSet = false;
                                    App.isAdShown = false;
                                    int connectMode = App.connectMode;
                                    // These modes run over OpenVPN, the others over strongSwan
                                    if (connectMode == 1 || connectMode == 0 || connectMode == 3) {
                                        try {
                                            // stopVpn can throw RemoteException. The catch below
                                            // still marks the app as disconnected and cancels the
                                            // home timeout timer.
                                            OpenVPNService.stopVpn();
                                            if (HomeFragment.timeOutTimer != null) {
                                                HomeFragment.timeOutTimer.cancel();
                                            }
                                            App.isVpnStarted = false;
                                            // Cancelling the timer ends the ticks, so the limit
                                            // check does not fire the disconnect again on the next
                                            // second.
                                            if (timer != null) {
                                                timer.cancel();
                                            }
                                            App.connectionState = ProductConfig.ConnectionState.DISCONNECTED;

                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                            App.isVpnStarted = false;
                                            App.connectionState = ProductConfig.ConnectionState.DISCONNECTED;
                                            if (HomeFragment.timeOutTimer != null) {
                                                HomeFragment.timeOutTimer.cancel();
                                            }
                                        }
                                    } else {
                                        // The strongSwan path cancels the count first, so a
                                        // failing disconnect request cannot leave ticks running.
                                        if (timer != null) {
                                            timer.cancel();
                                        }
                                        try {
                                            final Context context = getApplicationContext();
                                            final Intent charonIntent = new Intent(context, CharonVpnService.class);
                                            charonIntent.setPackage(getPackageName());
                                            // The tunnel is stopped by starting CharonVpnService
                                            // with its DISCONNECT action through an explicit
                                            // intent.
                                            charonIntent.setAction("org.strongswan.android.CharonVpnService.DISCONNECT");
                                            context.startService(charonIntent);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            // Runs even if startService throws. This sends the
                                            // home fragment a second broadcast_type 1, after the
                                            // one sent above.
                                            Intent hello_disconnect_broadcast2 = new Intent("home_fragment_broadcast");
                                            hello_disconnect_broadcast2.putExtra("broadcast_type", 1);
                                            hello_disconnect_broadcast2.setPackage(getPackageName());
                                            sendBroadcast(hello_disconnect_broadcast2);
                                        }
                                    }
                                }
                            }
                        }
                    };
                    // Any exception while setting up the baselines or the timer is swallowed, and
                    // no count starts in that case.
                    timer.start();
                } catch (Exception unused) {
                }
            }
        }
    }


}
