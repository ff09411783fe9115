/*
 * Drives the home screen through connect and disconnect cycles under Robolectric. Each check looks
 * at App's connection state, the MMKV connection data, the timer text, the notification, the
 * report screens and the status reports the backend stub receives. Every test first calls home to
 * launch the app and choose a node, then presses the controls through tap or connected.
 * runSessionService plays the startService the home screen issued as a real ConnectInfoService.
 * App state, the VPN core's listener lists and MMKV are shared across the whole process, so reset
 * tears them down after each test, and reportsBefore limits report lookups to this test's posts.
 */
package com.zenvoria.netutilstec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mmkv.MMKV;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.config.ProductConfig.ConnectionState;
import com.zenvoria.netutilstec.service.ConnectInfoService;
import com.zenvoria.netutilstec.ui.activity.AdmobAdActivity;
import com.zenvoria.netutilstec.ui.activity.ConnectReportsActivity;
import com.zenvoria.netutilstec.ui.fragment.HomeFragment;
import com.zenvoria.netutilstec.viewmodel.HomeViewModel;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

/** Issue 8: connect and disconnect from the home screen (profile, VPN core stand-in, ConnectInfoService, reports). */
@RunWith(FreshRunner.class)
public class ConnectTest {
    /**
     * Every controller launched in this test, so reset can pause, stop and destroy each one;
     * activities left alive would keep reacting to the shared connection state.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Stays null until runSessionService plays the home screen's startService; connected checks it
     * so the session service is built only once per test.
     */
    private ServiceController<ConnectInfoService> service;
    private Activity main;
    /**
     * JUnit builds a new instance for every test, so this counts the connect reports received
     * before the test began. reported only looks past this index: with 4 earlier reports it scans
     * subList(4, size).
     */
    private final int reportsBefore = AppDriver.backend().getReceived("app/v2/user/connect").size();

    /**
     * Starts the backend stub once for the class, before the app's first requests.
     */
    @BeforeClass
    public static void backend() {
        AppDriver.backend();
    }

    @After
    public void reset() throws Exception {
        // The core is stopped and the timeout timer cancelled before the statics are reset, so no
        // late callback can move connectionState again after the reset.
        OpenVPNService.stopVpn();
        if (HomeFragment.timeOutTimer != null) HomeFragment.timeOutTimer.cancel();
        // These statics outlive the test, and the next test asserts CONNECTING right after its
        // first tap, so the state goes back to DISCONNECTED and connectMode back to 0.
        App.connectionState = ConnectionState.DISCONNECTED;
        App.connectMode = 0;
        // The session service is destroyed before the activities; the final idle then runs the
        // main-looper work that both teardowns posted.
        if (service != null) service.destroy();
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen of a returning user, with the node of the given id chosen (as ChooseActivity stores it). */
    private void home(String nodeId, String city) {
        // Marks the user as returning, so the launch must reach the home fragment within the 20 s
        // wait below.
        ConfigStore.markNotNewUser();
        ActivityController<? extends Activity> launched = AppDriver.launch();
        opened.add(launched);
        main = launched.get();
        assertTrue(AppDriver.runUntil(() -> AppDriver.shownFragment(main) instanceof HomeFragment, 20000));
        while (shadowOf(main).getNextStartedActivity() != null) { } // the splash's ad
        // home screens other test classes left alive still listen to the process-wide VPN core: only this one may
        HomeViewModel vm = HomeFragment.Companion.getHomeModelOf((HomeFragment) AppDriver.shownFragment(main));
        // retainAll keeps only this view model in the core's state and byte-count listener lists,
        // dropping every other home screen's model.
        ReflectionHelpers.<List<Object>>getStaticField(VpnStatus.class, "stateListeners").retainAll(List.of(vm));
        ReflectionHelpers.<List<Object>>getStaticField(VpnStatus.class, "byteCountListeners").retainAll(List.of(vm));
        // The connect tap reads the chosen node from this store: id selects the profile the stub
        // serves, and city is what the report screen shows.
        MMKV kv = MMKV.mmkvWithID("connection_data");
        kv.encode("id", nodeId);
        kv.encode("city", city);
        kv.encode("ip", "0.0.0.0"); // the address shown must come from the profile, not from here
    }

    /** Taps the connect control; its four views have their own 1.5 s throttles, so taps alternate views. */
    private void tap(int viewId) {
        // performClick runs the listener synchronously, which is why connected can assert
        // CONNECTING on the very next line.
        main.findViewById(viewId).performClick();
    }

    /** Runs ConnectInfoService as the system would for the startService the home screen made. */
    private void runSessionService() {
        Intent started;
        // Started-service intents wait in the shadow application's queue; non-matching ones are
        // consumed and skipped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(ConnectInfoService.class.getName())) {
                // The first ConnectInfoService intent is built into a service and given
                // onStartCommand with flags 0 and start id 1, as the system would deliver it.
                service = Robolectric.buildService(ConnectInfoService.class, started).create().startCommand(0, 1);
                return;
            }
        }
        // Reached only when the queue empties without a ConnectInfoService start.
        throw new AssertionError("ConnectInfoService was not started");
    }

    /** Whether the server received a status report of this node since the test began. */
    private boolean reported(String nodeId, String status, String reason) {
        List<JSONObject> all = AppDriver.backend().getReceived("app/v2/user/connect");
        // Only reports after reportsBefore count. In these tests status "1" follows a connect, "2"
        // a disconnect and "3" a failure.
        for (JSONObject r : all.subList(reportsBefore, all.size())) {
            // A null reason accepts any failureReason; otherwise it is a prefix match, so
            // "SERVER_BUSY" also matches a reason with extra text after it.
            if (nodeId.equals(r.getString("nodeId")) && status.equals(r.getString("status"))
                    && (reason == null || r.getString("failureReason").startsWith(reason))) return true;
        }
        return false;
    }

    /** The report screen the home screen opened (past any interstitial ad), with its show type. */
    private Activity report(int showType) {
        Intent next;
        // Pops started activities one by one and skips interstitial ad screens; running out of
        // started activities fails the assertNotNull.
        do {
            next = shadowOf(main).getNextStartedActivity();
            assertNotNull(next);
        } while (next.getComponent().getClassName().equals(AdmobAdActivity.class.getName()));
        assertEquals(ConnectReportsActivity.class.getName(), next.getComponent().getClassName());
        // A missing extra reads as -1, so it can never equal a requested show type. The tests ask
        // for 0 after a session and 2 after an error.
        assertEquals(showType, next.getIntExtra("extra_show_type", -1));
        // setup takes the report through create, start and resume; the controller is kept so reset
        // can destroy it.
        ActivityController<ConnectReportsActivity> c = Robolectric.buildActivity(ConnectReportsActivity.class, next).setup();
        opened.add(c);
        return c.get();
    }

    /**
     * Casts without a check, so the id must name a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void connected(String nodeId) {
        // Connects to nodeId from the home screen, then waits up to 10 s for CONNECTED and up to 5
        // s for the node's status "1" report.
        tap(R.id.btn_main_connect);
        assertEquals(ConnectionState.CONNECTING, App.connectionState);
        // Plays the session service only when this test has not done so already.
        if (service == null) runSessionService();
        assertTrue(AppDriver.runUntil(() -> App.connectionState == ConnectionState.CONNECTED, 10000));
        assertTrue(AppDriver.runUntil(() -> reported(nodeId, "1", null), 5000));
    }

    @Test
    public void connectReachesConnectedWithTheReportAndTheTimerAndDisconnectStopsIt() {
        home("1012", "Los Angeles");
        connected("1012");
        assertEquals("127.0.0.3", MMKV.mmkvWithID("connection_data").decodeString("server_ip")); // nodes.json
        Activity report = report(0);
        assertEquals("Los Angeles", text(report, R.id.tv_connect_service));
        assertEquals("127.0.0.3", text(report, R.id.tv_cr_ip_data));
        TextView time = main.findViewById(R.id.tv_home_time_data);
        // Waits until the home timer shows three seconds; the report screen must then show the
        // same count as "00h 00m 03s".
        assertTrue(AppDriver.runUntil(() -> "00:00:03".equals(time.getText().toString()), 5000));
        assertEquals("00h 00m 03s", text(report, R.id.tv_connect_duration));
        // Accepts a whole or one-decimal KB value, such as "12 KB" or "3.5 KB".
        assertTrue(text(report, R.id.tv_cr_download_data).matches("\\d+(\\.\\d)? KB")); // the core's byte counts
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The session service's notification must be posted while the session is connected.
        assertNotNull(shadowOf(notifications).getNotification(10005));

        // Disconnects through animation_disconnected, a different view from the connect button, so
        // that button's 1.5 s throttle cannot swallow the tap.
        tap(R.id.animation_disconnected);
        assertEquals(ConnectionState.DISCONNECTED, App.connectionState);
        assertTrue(AppDriver.runUntil(() -> reported("1012", "2", null), 5000));
        // The timer text is captured after the disconnect; it must be unchanged two seconds later,
        // which shows the ticking stopped.
        String stoppedAt = AppConfig.connectTimeText;
        AppDriver.run(2000);
        assertEquals(stoppedAt, AppConfig.connectTimeText);
        assertEquals("00:00:00", time.getText().toString());
        assertEquals(main.getString(R.string.string_main_disconnected), text(main, R.id.tv_connect_message));
        assertNull(shadowOf(notifications).getNotification(10005)); // removed once the report is done
    }

    @Test
    public void ikev2ModeConnectsOverStrongSwanAndStopsItThroughCharon() {
        // The service is built here and registered for bindService, so the app's bind receives
        // this instance and the test can read its state.
        VpnStateService states = Robolectric.buildService(VpnStateService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), VpnStateService.class), states.onBind(null));
        home("102", "Germany");
        // Tapping tv_ike before connecting sends the connect over strongSwan, as the following
        // steps check.
        tap(R.id.tv_ike);
        connected("102");
        assertEquals("127.0.0.4", MMKV.mmkvWithID("connection_data").decodeString("server_ip")); // its gateway line
        tap(R.id.animation_disconnected);
        // The disconnect reaches Charon as a started intent with DISCONNECT_ACTION. The test plays
        // that intent and idles a second for the state to settle at DISABLED.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CharonVpnService.DISCONNECT_ACTION, stop.getAction());
        Robolectric.buildService(CharonVpnService.class, stop).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(VpnStateService.State.DISABLED, states.getState());
        assertEquals(ConnectionState.DISCONNECTED, App.connectionState);
        assertTrue(AppDriver.runUntil(() -> reported("102", "2", null), 5000));
    }

    @Test
    public void autoDisconnectAfterTheConfiguredMinutes() {
        home("102", "Germany");
        // Written before connecting, so the session picks up the one-minute limit.
        MMKV.mmkvWithID("vpn_settings").encode("auto_disconnect_time", 1);
        connected("102");
        // one tick a second, the first one counting 1 s: the 60th ends the session
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000 - AppConfig.connectedMillis - 1500));
        assertEquals(ConnectionState.CONNECTED, App.connectionState);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(ConnectionState.DISCONNECTED, App.connectionState);
        assertTrue(AppDriver.runUntil(() -> reported("102", "2", null), 5000));
    }

    @Test
    public void aBusyNodeGivesTheErrorReportOnce() {
        // This node's data makes the server answer as busy, so the attempt ends without a session.
        home("1031", "Singapore"); // stubs/server/data/busy.json
        tap(R.id.btn_main_connect);
        // The state falls back to DISCONNECTED without CONNECTED in between, and a status "3"
        // report carries SERVER_BUSY.
        assertTrue(AppDriver.runUntil(() -> App.connectionState == ConnectionState.DISCONNECTED, 5000));
        assertTrue(AppDriver.runUntil(() -> reported("1031", "3", "SERVER_BUSY"), 5000));
        // Show type 2 is the error report, whose title must be the error dialog title.
        Activity report = report(2);
        assertEquals(report.getString(R.string.string_dialog_error_title), text(report, R.id.tv_cr_title));
        // the attempt is over: its 30 s watchdog must not end it a second time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // No second report screen was started, so the watchdog did not fire after the attempt had
        // ended.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anUnknownNodeTimesOutIntoTheErrorReportAfterAnEarlierSession() {
        home("1011", "New York");
        // A finished session first, so a profile is already stored when the unknown node fails.
        connected("1011"); // leaves this node's profile stored
        report(0);
        tap(R.id.animation_disconnected);
        assertTrue(AppDriver.runUntil(() -> reported("1011", "2", null), 5000));
        while (shadowOf(main).getNextStartedActivity() != null) { } // the disconnect's interstitial
        // No profile exists for 9999, so fetching its file fails with Get_File_Error.
        MMKV.mmkvWithID("connection_data").encode("id", "9999");
        // Uses iv_main_connect, a different connect view from the one connected tapped, so the
        // per-view throttle does not apply.
        tap(R.id.iv_main_connect);
        assertTrue(AppDriver.runUntil(() -> reported("9999", "3", "Get_File_Error"), 5000));
        AppDriver.run(2000);
        assertEquals(ConnectionState.CONNECTING, App.connectionState); // not the earlier node's profile
        assertNull(shadowOf(main).getNextStartedActivity());
        // Together with the 2 s run above, these 28 s bring the attempt to its 30 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28)); // ConnectTimeoutTimer: 30 s
        assertEquals(ConnectionState.DISCONNECTED, App.connectionState);
        // The timeout opens the error report (type 2) and sends a CONNECT_TIMEOUT report for the
        // unknown node.
        report(2);
        assertTrue(AppDriver.runUntil(() -> reported("9999", "3", "CONNECT_TIMEOUT"), 5000));
    }
}
