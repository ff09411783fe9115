/*
 * Drives the whole app under Robolectric against a backend held by AppDriver. It checks ad
 * behavior through what the app persists: per-scene PositionAdsInfo records stored as JSON in the
 * h_admob_ads_settings MMKV store, the AdCacheHelper cache, and the requests the backend recorded
 * per route. The backend is started once for the class, and each test first marks the user as not
 * new. Most tests begin with startWithAds. They then compare request counts taken before and after
 * an action to detect new calls.
 */
package com.zenvoria.netutilstec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mmkv.MMKV;
import com.zenvoria.netutilstec.adcache.AdCacheHelper;
import com.zenvoria.netutilstec.ads.AdManager;
import com.zenvoria.netutilstec.ads.ApiClient;
import com.zenvoria.netutilstec.ads2.InterstitialAdManager;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.dao.PositionAdsInfo;
import com.zenvoria.netutilstec.ui.activity.AdmobAdActivity;
import com.zenvoria.netutilstec.ui.activity.ConnectReportsActivity;
import com.zenvoria.netutilstec.ui.activity.ErrorActivity;
import com.zenvoria.netutilstec.ui.adview.TemplateView;
import com.zenvoria.netutilstec.ui.fragment.SplashFragment;
import com.zenvoria.netutilstec.ui.view.CountdownView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Issue 14: ad positions, limits, interstitial and native ads, AdmobAdActivity, token and install report. */
@RunWith(FreshRunner.class)
public class AdsTest {
    @BeforeClass
    public static void backend() {
        AppDriver.backend();
    }

    @Before
    public void returningUser() {
        ConfigStore.markNotNewUser();
    }

    /**
     * Counts the requests the backend has recorded for a route. Tests read it before and after an
     * action, so the comparison holds whatever earlier tests already sent.
     */
    private static int received(String route) {
        return AppDriver.backend().getReceived(route).size();
    }

    /**
     * Reads a scene's record by its enum name. A scene with nothing stored yields null, which the
     * tests use to tell listed positions from unlisted ones.
     */
    private static PositionAdsInfo record(AppConfig.AdScene scene) {
        return JSON.parseObject(MMKV.mmkvWithID("h_admob_ads_settings").decodeString(scene.name()), PositionAdsInfo.class);
    }

    /** Launches from the launcher and runs until the splash has loaded the ad positions and both ads. */
    private static Activity startWithAds() {
        Activity activity = AppDriver.launch().get();
        // All three conditions are needed. The record proves the ad list was stored, and the
        // native entry must hold a loaded ad object, not just a cache slot. The wait is capped at
        // 8000 ms of run time.
        assertTrue("ads loaded", AppDriver.runUntil(() -> record(AppConfig.AdScene.CONNECTAD) != null
                && AdCacheHelper.get(AppConfig.AdPlacement.NATIVE4DC) != null
                && AdCacheHelper.get(AppConfig.AdPlacement.NATIVE4DC).nativeAd.getAdMobNativeAd() != null, 8000));
        return activity;
    }

    @Test
    public void adListBecomesPositionRecordsAndIsCachedForTheHour() {
        // Taken before launch, so a higher count afterwards shows the launch itself requested the
        // list.
        int requests = received("app/v2/ad/list");
        startWithAds();
        PositionAdsInfo connect = record(AppConfig.AdScene.CONNECTAD);
        // Each field comes from the ad list the backend returns for this scene: show limit 30,
        // click limit 5 and close button status 2.
        assertEquals("ca-app-pub-3940256099942544/1033173712", connect.getAdsId());
        assertEquals(30, connect.getAdsShowTimesLimit());
        assertEquals(5, connect.getAdsClickTimesLimit());
        assertEquals(2, connect.getCloseButtonStatus());
        assertNotNull(record(AppConfig.AdScene.MAINBANNERAD));
        assertNull("a position the server does not list", record(AppConfig.AdScene.LOCALAD));
        int requested = received("app/v2/ad/list");
        assertTrue(requested > requests);

        // A second start within the hour (a new process: no list in memory) reads the cached reply.
        AppConfig.adsInfoList = new ArrayList<>();
        // Clearing the in-memory list forces the start to fill it again. The unchanged request
        // count below then shows it was filled from the stored reply.
        AppDriver.launch();
        // Waits for the rebuilt list to reach 7 entries, the count the stored reply yields.
        assertTrue(AppDriver.runUntil(() -> AppConfig.adsInfoList.size() == 7, 2000));
        assertEquals(requested, received("app/v2/ad/list"));
    }

    @Test
    public void interstitialShownForAllowedSceneCountedRefusedAtLimit() {
        Activity activity = startWithAds();
        // The splash showed the cold-start interstitial and counted it.
        assertTrue(AppDriver.runUntil(() -> record(AppConfig.AdScene.SPLASHADCOLD).getAdsShowTimes() == 1, 3000));
        // Once the daily show limit of a scene is reached, a loaded interstitial is not shown for it.
        // the app asks for the next interstitial from several places; a load still in flight after 3 s is restarted
        assertTrue(AppDriver.runUntil(() -> {
            // loadAd is called inside the condition, so it requests again on every check. The wait
            // ends only once the cached interstitial reports isFinish.
            InterstitialAdManager.Companion.getInstance().loadAd(AppConfig.AdFormat.INTERSTITIALAD, activity);
            return AdCacheHelper.isCached(AppConfig.AdPlacement.INTERSTITIAL4DC)
                    && AdCacheHelper.get(AppConfig.AdPlacement.INTERSTITIAL4DC).interstitialAd.isFinish();
        }, 8000));
        MMKV store = MMKV.mmkvWithID("h_admob_ads_settings");
        PositionAdsInfo back = record(AppConfig.AdScene.BACKAD);
        // Storing the count at its limit, with the flag time set to now, puts BACKAD at its cap
        // before showAd reads the record.
        back.setAdsShowTimes(back.getAdsShowTimesLimit());
        back.setAdsShowTimeFlag(System.currentTimeMillis());
        store.encode(AppConfig.AdScene.BACKAD.name(), JSON.toJSONString(back));
        InterstitialAdManager.Companion.getInstance().showAd(AppConfig.AdScene.BACKAD, activity);
        AppDriver.run(500);
        // A refused show leaves the ad in the cache and the count unchanged, whereas a shown ad
        // leaves the cache, as the second half checks.
        assertTrue("not shown", AdCacheHelper.isCached(AppConfig.AdPlacement.INTERSTITIAL4DC));
        assertEquals(back.getAdsShowTimesLimit(), record(AppConfig.AdScene.BACKAD).getAdsShowTimes());
        // Under the limit, the same ad is shown and counted.
        back.setAdsShowTimes(0);
        store.encode(AppConfig.AdScene.BACKAD.name(), JSON.toJSONString(back));
        // The same cached ad is offered again; only the stored count changed between the two
        // calls.
        InterstitialAdManager.Companion.getInstance().showAd(AppConfig.AdScene.BACKAD, activity);
        AppDriver.run(500);
        assertFalse("shown", AdCacheHelper.isCached(AppConfig.AdPlacement.INTERSTITIAL4DC));
        assertEquals(1, record(AppConfig.AdScene.BACKAD).getAdsShowTimes());
    }

    @Test
    public void homeBannerShowsAndANewOneReplacesItAfterTheRefreshTime() {
        Activity main = startWithAds();
        // The banner may take up to 12 s of run time to appear after the ads have loaded.
        assertTrue(AppDriver.runUntil(() -> banner(main) != null, 12000));
        View first = banner(main);
        assertTrue(AppDriver.describe(main), AppDriver.describe(main).contains("[Stand-in banner]"));
        int seconds = MMKV.mmkvWithID("vpn_settings").decodeInt("auto_refresh_ads_time", 0);
        assertEquals(30, seconds); // settings.json's bannerRefreshTime
        // Runs to one second before the refresh, 29000 ms for a 30 s interval. The same view must
        // still be shown then, and the next 3 s must bring a different one.
        AppDriver.run(seconds * 1000L - 1000);
        assertSame(first, banner(main));
        assertTrue(AppDriver.runUntil(() -> banner(main) != null && banner(main) != first, 3000));
    }

    /** The ad view in the home screen's ad card, or null. */
    private static View banner(Activity main) {
        // Walks to ll_adview's first child and then to that child's first child. Any missing level
        // gives null, so callers can poll before the card is built.
        ViewGroup card = main.findViewById(R.id.ll_adview);
        ViewGroup area = card == null ? null : (ViewGroup) card.getChildAt(0);
        return area == null || area.getChildCount() == 0 ? null : area.getChildAt(0);
    }

    @Test
    public void premiumUserGetsNoAds() {
        // Set before launch, so every ad decision during the start sees the premium state.
        AppConfig.premium = true;
        AppDriver.launch();
        // The SPLASHADCOLD record still appears, which shows the ad list is fetched even for
        // premium; only showing and loading are withheld.
        assertTrue(AppDriver.runUntil(() -> record(AppConfig.AdScene.SPLASHADCOLD) != null, 5000));
        // An extra 3 s gives a splash interstitial time to show, if one were going to, before its
        // count is checked.
        AppDriver.run(3000);
        assertEquals(0, record(AppConfig.AdScene.SPLASHADCOLD).getAdsShowTimes());
        assertFalse(AdCacheHelper.isCached(AppConfig.AdPlacement.INTERSTITIAL4DC));
        assertFalse(AdCacheHelper.isCached(AppConfig.AdPlacement.NATIVE4DC));
        // The screens with an ad card hide it, and its loading placeholder, at once.
        for (Class<? extends Activity> screen : List.of(ConnectReportsActivity.class, ErrorActivity.class)) {
            // setup() takes each screen through create, start and resume, so the ad group must
            // already be GONE by then.
            Activity a = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
            assertEquals(screen.getSimpleName(), View.GONE, a.findViewById(R.id.adview_group).getVisibility());
        }
    }

    @Test
    public void nativeAdLoadsIntoCacheAndReportScreenBindsIt() {
        startWithAds();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectReportsActivity.class);
        // Built after startWithAds, so the native ad is already cached when the report screen
        // binds it.
        Activity report = Robolectric.buildActivity(ConnectReportsActivity.class, intent).setup().get();
        TemplateView template = report.findViewById(R.id.ad_template);
        // Waits up to 3 s for the template to become visible and show the ad's text.
        assertTrue(AppDriver.describe(report), AppDriver.runUntil(() -> template.getVisibility() == View.VISIBLE
                && AppDriver.describe(report).contains("[Stand-in ad]"), 3000));
        // Binding records the impression: counted for the report scene, and the entry leaves the cache.
        assertEquals(1, record(AppConfig.AdScene.CONNECTREPORTAD).getAdsShowTimes());
    }

    @Test
    public void splashWithoutInterstitialShowsNativePageWhoseCountdownGatesSkip() {
        Activity main = startWithAds();
        // With both interstitial slots emptied, the splash has only the native ad left, which it
        // opens as a full page.
        AdCacheHelper.remove(AppConfig.AdPlacement.INTERSTITIAL4C);
        AdCacheHelper.remove(AppConfig.AdPlacement.INTERSTITIAL4DC);
        // Status 2 is set on the cached native ad before the page reads it.
        AdCacheHelper.get(AppConfig.AdPlacement.NATIVE4DC).nativeAd.setCloseButtonStatus(2);
        ReflectionHelpers.setStaticField(SplashFragment.class, "interstitialShown", false); // a splash with no ad shown yet
        InterstitialAdManager.Companion.getInstance().showAd(AppConfig.AdScene.SPLASHADCOLD, main);
        Intent started;
        // Drains started intents until it finds the AdmobAdActivity one. Other screens started
        // along the way are skipped, and null ends the loop when none is left.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (started != null && !started.getComponent().getClassName().equals(AdmobAdActivity.class.getName()));
        assertNotNull("AdmobAdActivity started", started);
        assertTrue(started.getBooleanExtra("extra_ad_to_main", false));
        Activity ad = Robolectric.buildActivity(AdmobAdActivity.class, started).setup().get();
        assertTrue(AppDriver.describe(ad).contains("[Stand-in ad]"));
        CountdownView countdown = ad.findViewById(R.id.cd_view);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // One second in, the countdown is still running, so this click is the one that must be
        // ignored.
        AppDriver.run(1000);
        ad.findViewById(R.id.ll_skip).performClick();
        assertFalse("no skip during the countdown", ad.isFinishing());
        // The further 5000 ms covers the rest of a 5 s countdown, after which the view shows the
        // skip label and the next click closes the page.
        AppDriver.run(5000);
        assertEquals(ad.getString(R.string.string_ads_skip_btn), countdown.getText().toString());
        ad.findViewById(R.id.ll_skip).performClick();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void requestsCarryTheTokenAndInstallIsReportedOnce() {
        // Taken before launch, so any report the launch sends shows as an increase.
        int installs = received("app/v2/user/install");
        startWithAds();
        assertNotNull("token fetched", AppConfig.configInfo);
        int configs = received("app/v2/appProduct/cfg");
        // A fresh config request made after the start. Only the last recorded request is checked,
        // since the start may have sent earlier ones.
        ApiClient.Companion.get(RuntimeEnvironment.getApplication()).fetchAppConfig();
        assertTrue(AppDriver.runUntil(() -> received("app/v2/appProduct/cfg") > configs, 3000));
        List<JSONObject> cfg = AppDriver.backend().getReceived("app/v2/appProduct/cfg");
        JSONObject last = cfg.get(cfg.size() - 1);
        // a token the server issued (the start may fetch more than one; each stays valid)
        assertNotNull(last.getString("Authorization"));
        assertTrue(last.getBooleanValue("tokenValid"));

        assertTrue(AppDriver.runUntil(() -> received("app/v2/user/install") > installs, 3000));
        // An extra second lets any further install report from the same start arrive before the
        // count is fixed.
        AppDriver.run(1000);
        int reported = received("app/v2/user/install");
        // The next start's report is not sent again.
        ApiClient.Companion.get(RuntimeEnvironment.getApplication()).collectDeviceIds();
        AppDriver.run(2000);
        assertEquals(reported, received("app/v2/user/install"));
    }
}
