/*
 * Checks the IP and location screen, opened from the home screen's locals icon, against the stub
 * backend's answers for ROUTE. Before the class, https traffic is sent to a proxy on a closed
 * local port, so any request to the public geo-IP service fails at once. Both proxy properties are
 * cleared after the class, since system properties are JVM-wide. Each test reaches the screen
 * through locals(), fakes a connection with connectedTo where needed, and counts backend requests
 * before and after a refresh.
 */
package com.zenvoria.netutilstec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.tencent.mmkv.MMKV;
import com.zenvoria.netutilstec.config.ProductConfig;
import com.zenvoria.netutilstec.ui.activity.LocalsActivity;
import com.zenvoria.netutilstec.ui.fragment.HomeFragment;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Issue 10: the IP and location screen opened from the home screen (LocalsActivity, ApiClient.fetchIpInfo). */
@RunWith(FreshRunner.class)
public class LocalsTest {
    /**
     * The path of the lookup request in the stub backend's record of received requests.
     */
    private static final String ROUTE = "app/v2/ip/get";
    private ActivityController<? extends Activity> launched;

    @BeforeClass
    public static void backendAndNoPublicService() throws Exception {
        AppDriver.backend();
        // the public geo-IP service is out of reach: https goes to a closed local port and is refused at once
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // https.proxyHost and https.proxyPort are the standard Java properties for the default
        // https proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
    }

    @AfterClass
    public static void publicServiceBack() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @After
    public void reset() {
        if (launched != null) launched.pause().stop().destroy();
    }

    private Activity locals() {
        launched = AppDriver.launch();
        Activity main = launched.get();
        assertTrue(AppDriver.runUntil(() -> AppDriver.shownFragment(main) instanceof HomeFragment, 20000));
        // The locals icon sits in the home screen's top bar; AppDriver.current gives the screen
        // the tap started.
        main.findViewById(R.id.iv_main_local).performClick();
        Activity a = AppDriver.current(main);
        assertTrue(a instanceof LocalsActivity);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Connects the way the app records it: the state and the node address in connection_data. */
    private static void connectedTo(String ip) {
        // Both values are needed: the state says connected, and server_ip is the address the
        // refresh then shows and gets a location for.
        App.connectionState = ProductConfig.ConnectionState.CONNECTED;
        MMKV.mmkvWithID("connection_data").encode("server_ip", ip);
    }

    @Test
    public void showsTheServersAnswerAndARefreshShowsTheConnectedNode() {
        Activity a = locals();
        // disconnected: the device's own address (the server sees 127.0.0.1)
        assertTrue(AppDriver.runUntil(() -> text(a, R.id.tv_city).equals("Amsterdam"), 5000));
        assertEquals("127.0.0.1", text(a, R.id.tv_ip));
        assertEquals("Netherlands", text(a, R.id.tv_country));
        assertEquals("North Holland", text(a, R.id.tv_region));
        assertEquals("52.3740", text(a, R.id.tv_latitude));
        assertEquals("4.8897", text(a, R.id.tv_longitude));
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_flag).getVisibility());

        connectedTo("127.0.0.4");
        // Counting before the tap makes the check exact: the refresh must send one request, no
        // more.
        int asked = AppDriver.backend().getReceived(ROUTE).size();
        a.findViewById(R.id.iv_refresh).performClick();
        assertTrue(AppDriver.runUntil(() -> text(a, R.id.tv_city).equals("Frankfurt"), 5000));
        assertEquals("127.0.0.4", text(a, R.id.tv_ip));
        assertEquals("Germany", text(a, R.id.tv_country));
        assertEquals("8.6821", text(a, R.id.tv_longitude));
        assertEquals(asked + 1, AppDriver.backend().getReceived(ROUTE).size());
    }

    @Test
    public void aFailedLookupLeavesTheScreenOpenAndBackClosesIt() {
        Activity a = locals();
        assertTrue(AppDriver.runUntil(() -> text(a, R.id.tv_city).equals("Amsterdam"), 5000));
        connectedTo("127.0.0.99"); // an address the server has no location for
        int asked = AppDriver.backend().getReceived(ROUTE).size();
        a.findViewById(R.id.iv_refresh).performClick();
        // First waits for the request to reach the backend, then gives the app 300 ms to handle
        // the failed answer.
        assertTrue(AppDriver.runUntil(() -> AppDriver.backend().getReceived(ROUTE).size() > asked, 5000));
        AppDriver.run(300);
        assertFalse(a.isFinishing());
        assertEquals("127.0.0.99", text(a, R.id.tv_ip)); // the stored address, shown while connected
        assertEquals("Amsterdam", text(a, R.id.tv_city)); // the last answer stays
        a.findViewById(R.id.ll_back).performClick();
        assertTrue(a.isFinishing());
    }

    /** A device whose WebView package is missing or being updated: creating a WebView throws. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        @Implementation
        protected void __constructor__(Context context) {
            throw new AndroidRuntimeException("no WebView package");
        }
    }

    @Test
    @Config(shadows = MissingWebView.class)
    public void withoutAWebViewTheScreenOpensWithoutTheMap() {
        Activity a = locals();
        assertTrue(AppDriver.runUntil(() -> text(a, R.id.tv_city).equals("Amsterdam"), 5000));
        // The lookup still shows its answer, while the map container stays empty because no
        // WebView could be added to it.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.ll_map)).getChildCount());
    }
}
