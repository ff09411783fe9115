/*
 * Follows the start from the launcher icon through the splash to the home destination. It also
 * covers a new user's privacy consent, the warm start's ad page and the standalone splash screen.
 * Time is driven by playUntil, which checks a condition, runs the looper for 100 ms and steps
 * every View animation by hand; Robolectric draws no frames, so the rocket's animation would
 * otherwise never end. launch() gives the default network a type name, destination() reads the
 * navigation graph's current screen, and end() tears down each launch.
 */
package com.zenvoria.netutilstec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.NavHostFragment;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.tencent.mmkv.MMKV;
import com.zenvoria.netutilstec.adcache.AdCacheHelper;
import com.zenvoria.netutilstec.ads2.InterstitialAdManager;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.ui.activity.AdmobAdActivity;
import com.zenvoria.netutilstec.ui.activity.MainActivity;
import com.zenvoria.netutilstec.ui.activity.PrivacyActivity;
import com.zenvoria.netutilstec.ui.activity.SplashActivity;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6: the start from the launcher (MainActivity, SplashFragment), the privacy consent and SplashActivity. */
@RunWith(FreshRunner.class)
public class StartTest {
    @BeforeClass
    public static void backend() {
        AppDriver.backend();
    }

    private static ActivityController<? extends Activity> launched;

    /** Ends the launched app. */
    @After
    public void end() {
        if (launched != null) launched.pause().stop().destroy();
        // Cleared so that a test which launches nothing through launch(), such as the
        // SplashActivity test, leaves end() nothing to tear down.
        launched = null;
    }

    @Test
    public void returningUserReachesHomeWithTheNodeList() throws Exception {
        ConfigStore.markNotNewUser();
        // Emptied before the start, so its size afterwards counts only the nodes this start
        // fetched.
        AppConfig.fetchedServerList = new ArrayList<>();
        Activity main = launch();
        assertTrue(playUntil(main, () -> destination(main) == R.id.mainFragment, 11000));
        // A returning user on a network reaches home with no other activity started.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The stub backend's node file is read relative to the working directory. Both its node
        // count and its first child's id must match what the start stored.
        JSONArray nodes = JSON.parseArray(new String(Files.readAllBytes(Paths.get("stubs/server/data/nodes.json")), UTF_8));
        assertEquals(nodes.size(), AppConfig.fetchedServerList.size());
        // no node chosen yet: the first node's first child
        assertEquals(nodes.getJSONObject(0).getJSONArray("childrenNode").getJSONObject(0).getString("id"),
                MMKV.mmkvWithID("connection_data").decodeString("id"));
    }

    @Test
    public void warmStartOpensTheAdPageOnceAndGoesHomeWhenItCloses() {
        ConfigStore.markNotNewUser();
        Activity first = launch();
        assertTrue(playUntil(first, () -> destination(first) == R.id.mainFragment, 11000));
        // Only the activity is destroyed; the app's static state stays, so the next launch is a
        // warm start.
        launched.pause().stop().destroy(); // the user leaves; the process goes on
        assertTrue(App.isHotStart);
        // the cold start's interstitial was shown and the next one is still loading; its native ad is ready
        ReflectionHelpers.setField(InterstitialAdManager.Companion.getInstance(), "interstitialLoading", true);
        ReflectionHelpers.setField(InterstitialAdManager.Companion.getInstance(), "lastInterstitialLoadTime", System.currentTimeMillis());
        AdCacheHelper.remove(AppConfig.AdPlacement.INTERSTITIAL4DC);
        assertTrue(AppDriver.runUntil(() -> AdCacheHelper.get(AppConfig.AdPlacement.NATIVE4DC) != null
                && AdCacheHelper.get(AppConfig.AdPlacement.NATIVE4DC).nativeAd.isFinish(), 5000));
        // The package's launcher intent, as a tap on the app icon sends it.
        Intent icon = first.getPackageManager().getLaunchIntentForPackage(first.getPackageName());
        launched = Robolectric.buildActivity(MainActivity.class, icon).setup();
        Activity main = launched.get();
        play(main, 11500); // the rocket, then the splash's 10 s timer
        List<Intent> pages = new ArrayList<>();
        // getNextStartedActivity takes one intent off the queue per call, so the loop drains them
        // all and keeps only those for AdmobAdActivity; exactly one must be found.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(AdmobAdActivity.class.getName())) pages.add(next);
        }
        assertEquals(1, pages.size());
        Activity page = Robolectric.buildActivity(AdmobAdActivity.class, pages.get(0)).setup().get();
        // Runs 6 s before the skip row is tapped. Closing the page must leave main on the home
        // destination.
        AppDriver.run(6000);
        page.findViewById(R.id.ll_skip).performClick();
        assertTrue(page.isFinishing());
        assertEquals(R.id.mainFragment, destination(main));
    }

    @Test
    public void newUserAcceptsPrivacyAndTheSplashGoesOn() {
        Activity main = launch();
        Activity privacy = privacyAfterRocket(main);
        // A second later the splash still waits, since consent has not been given yet.
        play(main, 1000);
        assertEquals(R.id.splashFragment, destination(main));
        privacy.findViewById(R.id.btn_accept).performClick();
        assertFalse(ConfigStore.isNewUser());
        assertTrue(privacy.isFinishing());
        // the splash's 10 s fallback starts again and leads on (its ad was shown before the privacy screen)
        assertTrue(playUntil(main, () -> destination(main) == R.id.mainFragment, 10500));
    }

    @Test
    public void newUserClosesPrivacyAndEveryActivityFinishes() {
        Activity main = launch();
        Activity privacy = privacyAfterRocket(main);
        // Closing the consent screen instead finishes both activities and keeps the user new.
        privacy.findViewById(R.id.ll_close).performClick();
        assertTrue(privacy.isFinishing());
        assertTrue(main.isFinishing());
        assertTrue(ConfigStore.isNewUser());
    }

    @Test
    public void newUserOfflineSkipsPrivacyAndTheTimerLeavesTheSplash() {
        Activity main = launch();
        // Removing the active network makes the start take the offline path, in which no privacy
        // screen is started.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        play(main, 9000);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(R.id.splashFragment, destination(main));
        // Nothing happens for 9 s, then the splash timer leads home within 2 s more, so it fires
        // between 9 and 11 s after the launch.
        assertTrue(playUntil(main, () -> destination(main) == R.id.mainFragment, 2000));
    }

    @Test
    public void splashActivityClosesAfterTheRocketAndItsColdStartAd() {
        ConfigStore.markNotNewUser();
        // Emptied so the check below shows the ad config was loaded during this start.
        AppConfig.adsInfoList = new ArrayList<>();
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)).setup().get();
        play(splash, 1100);
        assertFalse(splash.isFinishing());
        // the app came to the foreground with no ad config held: AppStatusListener loaded it
        assertFalse(AppConfig.adsInfoList.isEmpty());
        // Within 800 ms more, at most 1.9 s after the start, the splash screen finishes itself.
        assertTrue(playUntil(splash, splash::isFinishing, 800));
    }

    /**
     * AppDriver.launch(), then names Robolectric's default mobile network (its type name is null, which no device
     * gives and which makes AppUtils.isNetworkConnected throw and answer false).
     */
    private static Activity launch() {
        launched = AppDriver.launch();
        Activity main = launched.get();
        for (NetworkInfo info : connectivity().getAllNetworkInfo()) {
            // Sets the private field mTypeName by reflection, only on entries whose type name is
            // null.
            if (info.getTypeName() == null) ReflectionHelpers.setField(info, "mTypeName", "MOBILE");
        }
        return main;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Lets the rocket fly (its end starts the privacy screen of a new user on a network) and returns that screen. */
    private static Activity privacyAfterRocket(Activity main) {
        assertTrue(ConfigStore.isNewUser());
        // 1.2 s is enough for the rocket to end and start the privacy screen.
        play(main, 1200);
        Activity privacy = AppDriver.current(main);
        assertTrue(privacy instanceof PrivacyActivity);
        return privacy;
    }

    private static int destination(Activity main) {
        NavHostFragment host = (NavHostFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        return host.getNavController().getCurrentDestination().getId();
    }

    /**
     * Runs the looper as AppDriver.run does and advances the views' animations as a device's frame drawing does
     * (Robolectric draws no frames, so a View animation set with setAnimation() never runs by itself).
     */
    private static void play(Activity activity, long millis) {
        playUntil(activity, () -> false, millis);
    }

    private static boolean playUntil(Activity activity, BooleanSupplier condition, long millis) {
        // The condition is checked before every step and once after the last. So millis = 1000
        // gives ten 100 ms steps and eleven checks, and a condition already true returns at once
        // without running the looper.
        for (long t = 0; t < millis; t += 100) {
            if (condition.getAsBoolean()) return true;
            AppDriver.run(100);
            frame(activity.getWindow().getDecorView());
        }
        return condition.getAsBoolean();
    }

    private static void frame(View view) {
        Animation animation = view.getAnimation();
        if (animation != null && !animation.hasEnded()) {
            // getTransformation at the animation clock's current time advances the animation; once
            // its time is up, it ends the animation and notifies its listener. Animations that
            // have already ended are skipped.
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        }
        if (view instanceof ViewGroup) {
            // Recurses into every child, so animations anywhere under the decor view advance.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) frame(((ViewGroup) view).getChildAt(i));
        }
    }
}
