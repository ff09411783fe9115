/*
 * Exercises the stub backend through the app's own networking classes. Each test sets the
 * persisted state the code reads (MMKV stores, AppConfig statics), fires a request and waits with
 * AppDriver.runUntil for a callback or a recorded request. It then compares the outcome with the
 * stub's data files or with the bodies returned by getReceived(route). The server comes from
 * AppDriver.backend() and is shared by the class.
 */
package com.zenvoria.netutilstec;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mmkv.MMKV;
import com.zenvoria.netutilstec.ads.ApiClient;
import com.zenvoria.netutilstec.ads.VpnConnector;
import com.zenvoria.netutilstec.cache.ACache;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.contract.ResultCallback;
import com.zenvoria.netutilstec.contract.TokenCallback;
import com.zenvoria.netutilstec.contract.ConfigFileListener;
import com.zenvoria.netutilstec.dao.AdsInfo;
import com.zenvoria.netutilstec.dao.ServerInfo;
import com.zenvoria.netutilstec.utils.TokenUtils;
import com.zenvoria.netutilstec.viewmodel.ServerListViewModel;
import com.zenvoria.netutilstec.viewmodel.ViewModelInjector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The backend replacement (stubs/server) through the app's own ApiClient, ServerListViewModel and VpnConnector. */
@RunWith(FreshRunner.class)
public class BackendTest {
    /**
     * The same instance AppDriver holds; assertions read the requests it recorded.
     */
    private static server.BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() {
        server = AppDriver.backend();
    }

    /** What the splash asks (SplashFragment: loadAds, then requestServerList, which also fetches the app settings). */
    @Test
    public void splashRequestsBringNodesSettingsAndAds() throws Exception {
        ConfigStore.setLanguage(4); // Spanish: the saved node's city is stored by its Spanish name
        // The saved node id. The node list reply is expected to fill the rest of this entry
        // (server_id, ip, city, country) for 1012.
        MMKV.mmkvWithID("connection_data").encode("id", "1012");
        // Starting empty means the size check below can only pass once ads arrive from the
        // backend.
        AppConfig.adsInfoList = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ServerListViewModel model = ViewModelInjector.serverListFactory(activity).create(ServerListViewModel.class);
        ApiClient api = model.getConfigRepository();
        // The cache is taken for the exact context the client holds, so the entry lands in the
        // same ACache instance that client uses.
        ACache.getInstance(ReflectionHelpers.<Context>getField(api, "context")).put("hello_ads_config", "", -1);
        List<ResultCallback.ResultStatus> results = new ArrayList<>();
        api.loadAds();
        model.requestServerList(results::add);
        MMKV settings = MMKV.mmkvWithID("vpn_settings");
        // Waits for all three outcomes: the status callback, the settings key and more than one
        // ad.
        assertTrue(AppDriver.runUntil(() -> !results.isEmpty() && settings.contains("auto_disconnect_time")
                && AppConfig.adsInfoList.size() > 1, 60000)); // looper time; the first requests of a JVM are slow

        // Exactly one callback, and it is SUCCESS.
        assertEquals(List.of(ResultCallback.ResultStatus.SUCCESS), results);
        // The expected group order is read straight from nodes.json, so the test follows the data
        // file.
        List<String> groups = JSON.parseArray(Files.readString(Path.of("stubs/server/data/nodes.json")), JSONObject.class)
                .stream().map(g -> g.getString("id")).collect(Collectors.toList());
        assertEquals(groups, AppConfig.fetchedServerList.stream().map(ServerInfo::getId).collect(Collectors.toList()));
        MMKV node = MMKV.mmkvWithID("connection_data");
        assertEquals("1012", node.decodeString("id"));
        assertEquals("s-us-la", node.decodeString("server_id"));
        assertEquals("127.0.0.3", node.decodeString("ip"));
        assertEquals("Los Ángeles", node.decodeString("city"));
        assertEquals("United States", node.decodeString("country"));
        assertEquals(5, settings.decodeInt("ad_click_limit"));
        assertEquals(30, settings.decodeInt("ad_impress_limit"));
        assertEquals(60, settings.decodeInt("auto_disconnect_time"));
        assertEquals(30, settings.decodeInt("auto_refresh_ads_time"));
        assertEquals("CN,IR", settings.decodeString("block_country"));
        // The ad positions must match ads.json in the same order.
        assertEquals(JSON.parseArray(Files.readString(Path.of("stubs/server/data/ads.json")), JSONObject.class)
                .stream().map(a -> a.getInteger("adsPosition")).collect(Collectors.toList()), AppConfig.adsInfoList.stream().map(AdsInfo::getAdsPosition).collect(Collectors.toList()));
    }

    /** A node list answered with another status, or not answered at all, is an ERROR to the splash. */
    @Test
    public void serverListWithoutNodesOrWithoutAnswerIsAnError() throws Exception {
        Path data = Files.createTempDirectory("data");
        // The data directory is copied to a temporary one, so only nodes.json differs from the
        // shared server's data.
        for (Path file : Files.newDirectoryStream(Path.of("stubs/server/data"))) Files.copy(file, data.resolve(file.getFileName()));
        Files.writeString(data.resolve("nodes.json"), "[]"); // answered with status 404
        // The shared server is stopped to free its port, and the replacement reuses that port so
        // the app's base URL stays valid.
        int port = server.getPort();
        server.stop();
        server.BackendServer noNodes = new server.BackendServer(data.toFile()).start(port);
        try {
            ServerListViewModel model = ViewModelInjector.serverListFactory(Robolectric.buildActivity(Activity.class).get())
                    .create(ServerListViewModel.class);
            List<ResultCallback.ResultStatus> results = new ArrayList<>();
            model.requestServerList(results::add);
            assertTrue(AppDriver.runUntil(() -> !results.isEmpty(), 20000));
            // The first ERROR comes from the 404 answer; after this stop, the second comes from
            // there being no server to reach.
            noNodes.stop(); // no server at all
            model.requestServerList(results::add);
            assertTrue(AppDriver.runUntil(() -> results.size() > 1, 20000));
            assertEquals(List.of(ResultCallback.ResultStatus.ERROR, ResultCallback.ResultStatus.ERROR), results);
        } finally {
            // Also stops the server when an assertion fails early, freeing the port.
            noNodes.stop();
        }
    }

    @Test
    public void tokenIsStoredAndSentAsAuthorization() {
        // With no config in memory, the token checked below can only come from this fetch.
        AppConfig.configInfo = null;
        TokenUtils.tokenReady = true;
        List<String> outcome = new ArrayList<>();
        ApiClient.Companion.get(app).fetchAccessToken(new TokenCallback() {
            @Override public void onSuccess() { outcome.add("success"); }
            @Override public void onFailure() { outcome.add("failure"); }
        });
        assertTrue(AppDriver.runUntil(() -> !outcome.isEmpty() && TokenUtils.tokenReady, 20000));
        assertEquals("success", outcome.get(0));
        String token = AppConfig.configInfo.getToken();
        // The server recorded the token it issued, and the client stored exactly that token.
        assertTrue(server.getReceived("app/v2/accessToken/get").stream().anyMatch(r -> token.equals(r.getString("issuedToken"))));
        // The expiry is more than two minutes ahead of now.
        assertTrue(AppConfig.configInfo.getExpireTime() > System.currentTimeMillis() + 120000);

        String route = "app/v2/appProduct/cfg";
        // The count before the call, so only the request this fetch makes is inspected.
        int before = server.getReceived(route).size();
        ApiClient.Companion.get(app).fetchAppConfig();
        assertTrue(AppDriver.runUntil(() -> server.getReceived(route).size() > before, 20000));
        JSONObject sent = server.getReceived(route).get(before);
        assertEquals(token, sent.getString("Authorization"));
        // tokenValid is the server's own verdict on the Authorization value it received.
        assertTrue(sent.getBooleanValue("tokenValid"));
    }

    @Test
    public void clientProfileOfTheSavedNodeArrivesDecrypted() {
        AppDriver.online();
        // The node whose client profile is expected. Each result reaches the list as result, a
        // space, then the text, so "SUCCESS client\n..." means result SUCCESS with the profile
        // text.
        MMKV.mmkvWithID("connection_data").encode("id", "1011");
        List<String> got = fetchFile(1, 1);
        assertEquals(1, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("SUCCESS client\n"));
        assertTrue(got.get(0), got.get(0).contains("\nremote 127.0.0.2 1194\n"));
        // The protocol type the server reply carries is saved for the node.
        assertEquals(1, MMKV.mmkvWithID("connection_data").decodeInt("proxy_type_from_server"));
        JSONObject asked = last("app/v2/vpn/clientInfo");
        assertEquals("1011", asked.getString("nodeId"));
        // The request named the saved node and this device.
        assertEquals(TokenUtils.getDeviceId(app), asked.getString("deviceId"));
    }

    /** A busy node gives BUSYERROR alone (and a SERVER_BUSY failure report); an unknown one JSONERROR alone. */
    @Test
    public void busyNodeGivesBusyErrorAndUnknownNodeAnError() {
        AppDriver.online();
        MMKV.mmkvWithID("connection_data").encode("id", "1031");
        List<String> got = fetchFile(3, 1);
        // The failure report may reach the server after the callback, so the test waits on the
        // server's records rather than on the result list.
        assertTrue(AppDriver.runUntil(() -> "SERVER_BUSY".equals(last("app/v2/user/connect").getString("failureReason")), 20000));
        assertEquals(List.of("BUSYERROR null"), got); // the error result alone, no SUCCESS after it
        JSONObject report = last("app/v2/user/connect");
        assertEquals("1031", report.getString("nodeId"));
        assertEquals("3", report.getString("status"));

        // An id that is not in the stub data.
        MMKV.mmkvWithID("connection_data").encode("id", "999");
        assertEquals(List.of("JSONERROR null"), fetchFile(3, 1));
    }

    /**
     * Collects "result text" strings and waits up to 20 s for at least `results` of them. Whatever
     * arrived is returned even if fewer, so the caller's assertion shows the shortfall.
     */
    private List<String> fetchFile(int protocol, int results) {
        List<String> got = new ArrayList<>();
        VpnConnector.Companion.getInstance().fetchFile(app, protocol, (text, result) -> got.add(result + " " + text));
        AppDriver.runUntil(() -> got.size() >= results, 20000);
        return got;
    }

    private static JSONObject last(String route) {
        List<JSONObject> all = server.getReceived(route);
        // An empty JSONObject when nothing was recorded, so getString returns null instead of
        // failing; runUntil conditions rely on this while polling.
        return all.isEmpty() ? new JSONObject() : all.get(all.size() - 1);
    }
}
