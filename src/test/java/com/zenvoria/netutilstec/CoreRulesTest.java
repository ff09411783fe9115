/*
 * Tests core rules directly rather than through screens. It covers the one-hour ACache copy of the
 * ad list, and how refreshAdsConfig merges the server's ad list into per-scene MMKV records. It
 * also covers the daily show and click limits of canShowAds, language ids mapped to locales,
 * bitmap compression, decryption of served profiles, and token headers with renewal. The tests
 * share the static AppConfig fields and the backend stub started in startBackend, so each test
 * sets the fields it reads before calling the app's code.
 */
package com.zenvoria.netutilstec;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.LocaleList;
import com.alibaba.fastjson.JSON;
import com.tencent.mmkv.MMKV;
import com.zenvoria.netutilstec.adapter.AdStateManager;
import com.zenvoria.netutilstec.ads.ApiClient;
import com.zenvoria.netutilstec.ads2.AdsConfigManager;
import com.zenvoria.netutilstec.cache.ACache;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.cache.AppConfig.AdScene;
import com.zenvoria.netutilstec.contract.LoadListener;
import com.zenvoria.netutilstec.dao.AdsInfo;
import com.zenvoria.netutilstec.dao.ConfigInfo;
import com.zenvoria.netutilstec.dao.PositionAdsInfo;
import com.zenvoria.netutilstec.utils.AppUtils;
import com.zenvoria.netutilstec.utils.LocaleHelper;
import com.zenvoria.netutilstec.utils.LocaleUtils;
import com.zenvoria.netutilstec.utils.TokenUtils;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Rules of the app's core the jobs rest on: ad config cache and limits, locales, decryption, token headers. */
@RunWith(FreshRunner.class)
public class CoreRulesTest {
    /**
     * Counts requests per route through getReceived, which tells a cached load from a fetched one.
     */
    private static server.BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() {
        server = AppDriver.backend();
    }

    @Test
    public void adListComesFromTheCachedBodyWithinTheHourElseFromTheServer() throws Exception {
        // The number of ads the stub serves, read from its own data file, to compare with a
        // fetched list.
        int served = JSON.parseArray(Files.readString(Path.of("stubs/server/data/ads.json"))).size();
        ApiClient api = ApiClient.Companion.get(app);
        // Taken from the ApiClient's own context field, so the test writes to the same cache store
        // that loadAds reads.
        ACache cache = ACache.getInstance(ReflectionHelpers.<Context>getField(api, "context"));
        String route = "app/v2/ad/list";
        // A copy-on-write list, because the listener adds results from other threads while the
        // test reads them.
        List<LoadListener.LoadResult> states = new CopyOnWriteArrayList<>();
        LoadListener last = states::add; // added last, so it hears SUCCESS after the app's own listeners are done
        AdStateManager.addObserver(last);
        try {
            // A body cached for 3600 s with one ad "cached": the load must use it and send no
            // request, leaving the route count unchanged.
            cache.put("hello_ads_config", "{\"status\":200,\"data\":{\"ads\":[{\"adsPosition\":2,\"adsId\":\"cached\",\"isShow\":1}]}}", 3600);
            int before = server.getReceived(route).size();
            loadAds(api, states);
            assertEquals(1, AppConfig.adsInfoList.size());
            assertEquals("cached", AppConfig.adsInfoList.get(0).getAdsId());
            assertEquals(before, server.getReceived(route).size());

            // With the entry gone, the next load fetches from the server exactly once, so the
            // route count rises by one.
            cache.put("hello_ads_config", "", -1); // expired
            loadAds(api, states);
            assertEquals(served, AppConfig.adsInfoList.size());
            assertEquals(before + 1, server.getReceived(route).size());
            loadAds(api, states); // the server's body is now the cached one
            assertEquals(served, AppConfig.adsInfoList.size());
            assertEquals(before + 1, server.getReceived(route).size());
        } finally {
            AdStateManager.removeObserver(last);
        }
    }

    private static void loadAds(ApiClient api, List<LoadListener.LoadResult> states) {
        // The index of the first result this call can produce; earlier SUCCESS entries are
        // skipped.
        int heard = states.size();
        // Cleared, so only this load can fill the list the callers assert on.
        AppConfig.adsInfoList = new ArrayList<>();
        api.loadAds();
        assertTrue(AppDriver.runUntil(() -> {
            List<LoadListener.LoadResult> now = new ArrayList<>(states); // the listener is told on other threads
            return now.subList(heard, now.size()).contains(LoadListener.LoadResult.SUCCESS);
        }, 30000));
    }

    @Test
    public void adsConfigRefreshKeepsCountersAndDropsUnusedPositions() {
        // Records in this store are kept per scene name. CONNECTAD holds counters that must
        // survive the refresh, and LOCALAD is missing from the new list.
        MMKV store = MMKV.mmkvWithID("h_admob_ads_settings");
        store.encode("CONNECTAD", "{\"adsId\":\"old\",\"isShow\":1,\"adsShowTimes\":3,\"adsClickTimes\":1,\"adsShowTimesLimit\":9,\"adsShowTimeFlag\":1234}");
        store.encode("LOCALAD", "{\"adsId\":\"gone\",\"isShow\":1}");
        // In the new list, CONNECTAD is shown with a show limit of 30, and BACKAD is turned off.
        AppConfig.adsInfoList = List.of(ad(AdScene.CONNECTAD, "unit-c", 1, 30, 5), ad(AdScene.BACKAD, "unit-b", 0, 30, 5));
        AdsConfigManager.Companion.getInstance().refreshAdsConfig();
        assertNull(store.decodeString("LOCALAD")); // no longer listed
        assertNull(store.decodeString("BACKAD")); // switched off (isShow 0)
        // The record takes the new unit and limit but keeps the old counters (3 shows, 1 click)
        // and the stamp 1234.
        PositionAdsInfo kept = AppUtils.getAdsInfo(AdScene.CONNECTAD);
        assertEquals("unit-c", kept.getAdsId());
        assertEquals(30, kept.getAdsShowTimesLimit());
        assertEquals(3, kept.getAdsShowTimes());
        assertEquals(1, kept.getAdsClickTimes());
        assertEquals(1234, kept.getAdsShowTimeFlag());

        AppConfig.adsInfoList = List.of(ad(AdScene.CONNECTAD, "unit-c", 0, 30, 5)); // switched off at the next refresh
        AdsConfigManager.Companion.getInstance().refreshAdsConfig();
        assertNull(store.decodeString("CONNECTAD"));
    }

    @Test
    public void canShowAdsKeepsTheDailyLimits() {
        // The scene gets limits of 2 shows and 1 click for the day.
        AdScene scene = AdScene.DISCONNECTAD;
        assertFalse(AppUtils.canShowAds(scene)); // no record
        AppConfig.adsInfoList = List.of(ad(scene, "unit", 1, 2, 1));
        AdsConfigManager.Companion.getInstance().refreshAdsConfig();
        assertTrue(AppUtils.canShowAds(scene)); // the first check stamps the day
        // The full-screen "showed" callback counts a show with countAdShow, the "clicked" one a click with countAdClick.
        AppUtils.countAdShow(scene);
        assertTrue(AppUtils.canShowAds(scene));
        AppUtils.countAdShow(scene);
        assertFalse(AppUtils.canShowAds(scene)); // 2 shows of 2
        PositionAdsInfo info = AppUtils.getAdsInfo(scene);
        // Moving the stamp two days back and storing it makes the next check see a new day, which
        // resets the counts.
        info.setAdsShowTimeFlag(System.currentTimeMillis() - 2 * 86400000L);
        MMKV.mmkvWithID("h_admob_ads_settings").encode(scene.name(), JSON.toJSONString(info));
        assertTrue(AppUtils.canShowAds(scene)); // another day: counts start again
        assertEquals(0, AppUtils.getAdsInfo(scene).getAdsShowTimes());
        AppUtils.countAdClick(scene);
        // A single click reaches the click limit of 1.
        assertFalse(AppUtils.canShowAds(scene)); // 1 click of 1
    }

    @Test
    public void languageIdsMapToLocales() {
        // The index is the language id. Slot 0 is null because 0 follows the system, which is
        // checked below, and ids 1 and 2 both give "zh".
        String[] languages = {null, "zh", "zh", "en", "es", "th", "ja", "ko", "ar", "ru", "de", "pt", "fr", "hi", "in", "fa"};
        for (int id = 1; id < languages.length; id++) {
            LocaleUtils.setAppLanguage(app, id);
            // Both sides pass through Locale.getLanguage, so the table's codes compare in Java's
            // normalized form.
            assertEquals("id " + id, new Locale(languages[id]).getLanguage(), LocaleHelper.getLocale(app).getLanguage());
        }
        LocaleUtils.setAppLanguage(app, 99); // unknown: the stored choice stays
        assertEquals("fa", LocaleHelper.getLocale(app).getLanguage());
        LocaleUtils.setAppLanguage(app, 0); // follows the system
        // With id 0, the app's locale is the system configuration's first locale.
        assertEquals(Resources.getSystem().getConfiguration().getLocales().get(0), LocaleHelper.getLocale(app));
        // The JVM-wide defaults are saved here and restored in finally, so a default changed by
        // wrapping cannot reach later tests.
        Locale saved = Locale.getDefault();
        LocaleList savedList = LocaleList.getDefault();
        try {
            // Id 8 is "ar" in the table above; the wrapped context's resources must carry it.
            LocaleUtils.setAppLanguage(app, 8);
            Context wrapped = LocaleHelper.wrapContext(app);
            assertEquals("ar", wrapped.getResources().getConfiguration().getLocales().get(0).getLanguage());
        } finally {
            Locale.setDefault(saved);
            LocaleList.setDefault(savedList);
        }
    }

    @Test
    public void feedbackPictureStillOverTheSizeAtQualityZeroIsKept() {
        // A detailed square photo, which the feedback screen passes on at full size.
        int side = 2000;
        // A seeded Random gives the same noise on every run. Noise compresses badly, so the
        // picture stays over the size even at quality zero.
        int[] pixels = new int[side * side];
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        }
        Bitmap photo = Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888);
        Bitmap small = AppUtils.compressBitmap(photo);
        // compressBitmap returns the picture at its full width instead of shrinking it.
        assertEquals(side, small.getWidth());
    }

    @Test
    public void decryptStringUndoesTheServersEncryption() throws Exception {
        // Fetches the encrypted profile for node 102 straight from the stub, with the same
        // parameters the app sends.
        String reply = new String(new URL(server.getBaseUrl() + "app/v2/vpn/clientInfo?appId=10021&deviceId=t&protocol=3&nodeId=102")
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
        String text = AppUtils.decryptString(JSON.parseObject(reply).getJSONObject("data").getString("clientInfo"));
        assertTrue(text, text.startsWith("client\ndev tun\nproto tcp-client\nremote 127.0.0.4 443\n"));
        assertTrue(text, text.endsWith("# node 102\n"));
        assertEquals("NULL", AppUtils.decryptString("NULL")); // what VpnConnector passes when no profile is stored
        assertEquals("NULL", AppUtils.decryptString(null));
    }

    @Test
    public void headersCarryTheStoredTokenAndRenewItAfterExpiry() {
        String route = "app/v2/accessToken/get";
        // the app's own start gets a token for its install report first (and its token request's headers a second)
        assertTrue(AppDriver.runUntil(() -> !server.getReceived("app/v2/user/install").isEmpty() && TokenUtils.tokenReady, 30000));
        // With no stored config, the headers carry no Authorization; asking for them starts a
        // fetch that fills configInfo.
        AppConfig.configInfo = null;
        TokenUtils.tokenReady = true;
        Map<String, String> headers = TokenUtils.getHeaders();
        assertFalse(headers.containsKey("Authorization"));
        assertEquals("1.3.11", headers.get("versionName"));
        assertEquals("1", headers.get("versionCode"));
        assertTrue(AppDriver.runUntil(() -> AppConfig.configInfo != null && TokenUtils.tokenReady, 30000)); // fetched

        // A token valid for another hour is sent as it is and starts no request; this is checked
        // 300 ms later.
        AppConfig.configInfo = new ConfigInfo("fresh", System.currentTimeMillis() + 3600000);
        int asked = server.getReceived(route).size();
        assertEquals("fresh", TokenUtils.getHeaders().get("Authorization"));
        AppDriver.run(300);
        assertEquals(asked, server.getReceived(route).size());

        AppConfig.configInfo = new ConfigInfo("stale", System.currentTimeMillis() - 180000); // over the 2 min margin past expiry
        // The stale token is still sent on this call; renewal runs in the background until the
        // stored token changes.
        assertEquals("stale", TokenUtils.getHeaders().get("Authorization"));
        assertTrue(AppDriver.runUntil(() -> !"stale".equals(AppConfig.configInfo.getToken()), 30000));
        assertTrue(server.getReceived(route).size() > asked);
    }

    private static AdsInfo ad(AdScene scene, String unit, int isShow, int maxShowNum, int maxClickNum) {
        // Builds one server ad entry; the scene's mValue is what goes into adsPosition.
        AdsInfo ad = new AdsInfo();
        ad.setAdsPosition(scene.mValue);
        ad.setAdsId(unit);
        ad.setIsShow(isShow);
        ad.setMaxShowNum(maxShowNum);
        ad.setMaxClickNum(maxClickNum);
        return ad;
    }
}
