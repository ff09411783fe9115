/*
 * Drives the home screen after a launch through the splash, with every test in a fresh sandbox
 * from FreshRunner. The stub backend is set up once per class. Each test starts the app through
 * home(), which waits up to 20 s for HomeFragment, and reset tears the launched activity down
 * afterwards. The helpers poll views for the city text and the flag image, check which screen a
 * tap starts, and draw the window so the drawer's animation advances.
 */
package com.zenvoria.netutilstec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.tencent.mmkv.MMKV;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.dao.MessageEvent;
import com.zenvoria.netutilstec.dao.ServerInfo;
import com.zenvoria.netutilstec.ui.activity.AboutActivity;
import com.zenvoria.netutilstec.ui.activity.ChooseActivity;
import com.zenvoria.netutilstec.ui.activity.FeedBackActivity;
import com.zenvoria.netutilstec.ui.activity.LanguageActivity;
import com.zenvoria.netutilstec.ui.activity.LocalsActivity;
import com.zenvoria.netutilstec.ui.activity.SettingsActivity;
import com.zenvoria.netutilstec.ui.activity.SubActivity;
import com.zenvoria.netutilstec.ui.fragment.HomeFragment;
import com.zenvoria.netutilstec.ui.fragment.SplashFragment;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/** Issue 7: the home screen (HomeFragment, HomeViewModel) reached from the launcher through the splash. */
@RunWith(FreshRunner.class)
public class HomeTest {
    private ActivityController<? extends Activity> launched;

    @BeforeClass
    public static void backend() {
        AppDriver.backend();
    }

    @After
    public void reset() {
        if (launched != null) launched.pause().stop().destroy();
    }

    private Activity home() {
        // Marks the user as returning before the launch, so the start takes the path for a known
        // user.
        ConfigStore.markNotNewUser();
        launched = AppDriver.launch();
        Activity main = launched.get();
        assertTrue(AppDriver.runUntil(() -> AppDriver.shownFragment(main) instanceof HomeFragment, 20000));
        return main;
    }

    /** The flag Glide put in, once a new one has arrived (the placeholder and the layout's image are vectors). */
    private static Drawable flag(Activity main, Drawable previous) {
        ImageView iv = main.findViewById(R.id.iv_home_city);
        // With previous null, any bitmap counts. Otherwise the wait ends only when a different
        // drawable is put in, so a refresh is told apart from the old flag.
        assertTrue(AppDriver.runUntil(() -> iv.getDrawable() instanceof BitmapDrawable && iv.getDrawable() != previous, 5000));
        return iv.getDrawable();
    }

    private static String city(Activity main) {
        return ((TextView) main.findViewById(R.id.tv_home_city)).getText().toString();
    }

    @Test
    public void nodeRowShowsCityAndFlagAndSplashEventRefreshesIt() {
        Activity main = home();
        MMKV kv = MMKV.mmkvWithID("connection_data");
        // the splash saved the first node of stubs/server/data/nodes.json: New York, flag "US"
        assertTrue(AppDriver.runUntil(() -> city(main).equals(kv.decodeString("city")), 3000));
        assertEquals("New York", city(main));
        Drawable us = flag(main, null);
        // Writes a new city and flag code into connection_data, then posts the event as if from
        // SplashFragment. The home screen must show the new city within 100 ms.
        kv.encode("city", "Germany");
        kv.encode("image", "DE");
        EventBus.getDefault().post(new MessageEvent(true, SplashFragment.class));
        AppDriver.run(100);
        assertEquals("Germany", city(main));
        flag(main, us);
    }

    private static void opens(Activity main, int view, Class<?> screen) {
        main.findViewById(view).performClick();
        AppDriver.run(100);
        // getNextStartedActivity takes one intent off the queue, so each call checks one tap. The
        // message is the view's resource entry name, and a tap that started nothing compares null
        // with the class name.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(main.getResources().getResourceEntryName(view), screen.getName(),
                started == null ? null : started.getComponent().getClassName());
    }

    /** Robolectric draws no frames: draw the window for a while as a device does, so the drawer's slide runs. */
    private static void frames(Activity main) {
        View window = main.getWindow().getDecorView();
        // The canvas has the decor view's size, which must be above zero because
        // Bitmap.createBitmap rejects a zero width or height. Eight 100 ms steps plus a last one
        // give the drawer 900 ms.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 8; i++) {
            AppDriver.run(100);
            window.draw(canvas);
        }
        AppDriver.run(100);
    }

    @Test
    public void topBarNodeRowSubEntryAndDrawerStartTheirScreens() {
        Activity main = home();
        // Clears what the launch started, so the first check sees only its own tap.
        shadowOf(main).clearNextStartedActivities();
        opens(main, R.id.rl_main_choice, ChooseActivity.class);
        opens(main, R.id.iv_main_local, LocalsActivity.class);
        opens(main, R.id.iv_main_feedback, FeedBackActivity.class);
        opens(main, R.id.iv_main_vip, SubActivity.class);
        opens(main, R.id.fl_sub, SubActivity.class);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        int[] entries = {R.id.tv_nav_settings, R.id.tv_nav_language, R.id.tv_nav_feedback, R.id.tv_nav_about, R.id.tv_nav_sub};
        Class<?>[] screens = {SettingsActivity.class, LanguageActivity.class, FeedBackActivity.class, AboutActivity.class, SubActivity.class};
        main.findViewById(R.id.iv_main_menu).performClick();
        // Without drawn frames the drawer would not finish sliding, and isDrawerOpen would stay
        // false.
        frames(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // entries and screens are parallel arrays of equal length: entry i must start screens[i].
        for (int i = 0; i < entries.length; i++) opens(main, entries[i], screens[i]);
    }

    @Test
    public void speedTestMeasuresEveryNodeOfALongList() {
        Activity main = home();
        List<ServerInfo> nodes = new ArrayList<>();
        for (int i = 0; i < 170; i++) {
            ServerInfo node = new ServerInfo();
            node.setNodeIp("127.0.0." + (1 + i % 8));
            nodes.add(node);
        }
        AppConfig.fetchedServerList = nodes;
        HomeFragment.Companion.getHomeModelOf((HomeFragment) AppDriver.shownFragment(main)).testServerDelays();
        // The run is done when all 170 nodes are back in serverList and speedTestRunning is off,
        // within 60 s. Each delay must then be under 1000, and a failure names the node's address.
        assertTrue(AppDriver.runUntil(() -> AppConfig.serverList.size() == 170 && !AppConfig.speedTestRunning, 60000));
        for (ServerInfo node : AppConfig.serverList) assertTrue(node.getNodeIp(), node.getDelay() < 1000);
    }
}
