/*
 * Opens the settings, language, about and web screens from the running home screen and checks what
 * they store and show. Every test runs in a fresh sandbox, and idle puts the JVM-wide default
 * locale back before and after each one, so a language change cannot leak into the next test.
 * home() starts the app for a returning user, drawer() taps a drawer entry and returns the screen
 * it starts, and drawn() tells which drawable resource an ImageView shows.
 */
package com.zenvoria.netutilstec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.LocaleList;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import com.tencent.mmkv.MMKV;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.config.ProductConfig.ConnectionState;
import com.zenvoria.netutilstec.ui.activity.AboutActivity;
import com.zenvoria.netutilstec.ui.activity.ChooseActivity;
import com.zenvoria.netutilstec.ui.activity.LanguageActivity;
import com.zenvoria.netutilstec.ui.activity.MainActivity;
import com.zenvoria.netutilstec.ui.activity.SettingsActivity;
import com.zenvoria.netutilstec.ui.activity.SubActivity;
import com.zenvoria.netutilstec.ui.activity.WebActivity;
import com.zenvoria.netutilstec.ui.fragment.HomeFragment;
import com.zenvoria.netutilstec.ui.fragment.SettingFragment;
import com.zenvoria.netutilstec.ui.view.ToggleButton;
import com.zenvoria.netutilstec.utils.TokenUtils;
import java.time.Duration;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Settings, language, about and web pages, each opened from the home screen (issue 11). */
@RunWith(FreshRunner.class)
public class SettingsTest {
    /**
     * Read when the class loads in a sandbox. Because every test restores the default afterwards,
     * each sandbox reads the same start locale.
     */
    private static final Locale START_LOCALE = Locale.getDefault();

    @BeforeClass
    public static void backend() {
        AppDriver.backend();
    }

    @Before
    @After
    public void idle() {
        // the default locale is the JVM's, outside the test's sandbox
        Locale.setDefault(START_LOCALE);
        // Sets Android's LocaleList default to the start locale as well.
        LocaleList.setDefault(new LocaleList(START_LOCALE));
    }

    /**
     * Set by home(). Only languageIsStoredAndRestartsIntoThatLocale ends it, which it does itself
     * before the restart.
     */
    private static ActivityController<? extends Activity> launched;

    /** Starts the app for a returning user and runs it to the home screen. */
    private static Activity home() {
        ConfigStore.markNotNewUser();
        launched = AppDriver.launch();
        Activity main = launched.get();
        // AppDriver.describe(main) is the message shown if HomeFragment is not reached within 20
        // s.
        assertTrue(AppDriver.describe(main), AppDriver.runUntil(() -> AppDriver.shownFragment(main) instanceof HomeFragment, 20000));
        return main;
    }

    /** Taps an entry of the home screen's drawer and gives the screen it opens. */
    private static Activity drawer(Activity main, int entry) {
        main.findViewById(entry).performClick(); // inside the drawer's UBFullScreenNavigationView
        return AppDriver.current(main);
    }

    private static int drawn(Activity a, int id) {
        // Robolectric's shadow records the resource id a drawable was loaded from, which tells the
        // switch's on and off images apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsSwitchIsStoredAndShownOnReopening() {
        Activity main = home();
        assertEquals(ConnectionState.DISCONNECTED, App.connectionState); // auto-connect off: the start does not connect
        Activity settings = drawer(main, R.id.tv_nav_settings);
        assertTrue(settings instanceof SettingsActivity);
        assertEquals(R.drawable.ic_switch_off, drawn(settings, R.id.iv_auto_connect_switch));
        settings.findViewById(R.id.iv_auto_connect_switch).performClick();
        // The default passed to decodeBool is the opposite of the expected value, so a missing key
        // cannot pass the check. The same holds at the second read below.
        assertTrue(MMKV.mmkvWithID("vpn_settings").decodeBool("allow_auto_connect", false));
        settings.findViewById(R.id.ll_settings_back).performClick();
        // The back row finishes the screen, so reopening it from the drawer has to read the stored
        // value again.
        assertTrue(settings.isFinishing());

        Activity again = drawer(main, R.id.tv_nav_settings);
        assertEquals(R.drawable.ic_switch_on, drawn(again, R.id.iv_auto_connect_switch));
        assertEquals(R.drawable.ic_switch_off, drawn(again, R.id.iv_push_switch));
        again.findViewById(R.id.iv_auto_connect_switch).performClick();
        assertFalse(MMKV.mmkvWithID("vpn_settings").decodeBool("allow_auto_connect", true));
        assertEquals(R.drawable.ic_switch_off, drawn(again, R.id.iv_auto_connect_switch));
    }

    @Test
    public void settingFragmentSwitchIsStoredAndShownOnReopening() {
        Activity main = home();
        Fragment homeFragment = AppDriver.shownFragment(main);
        // Goes to SettingFragment through the navigation graph directly, then runs 200 ms so the
        // fragment transaction completes before the shown fragment is read.
        NavHostFragment.findNavController(homeFragment).navigate(R.id.settingFragment);
        AppDriver.run(200);
        Fragment settings = AppDriver.shownFragment(main);
        assertTrue(settings instanceof SettingFragment);
        ToggleButton push = settings.requireView().findViewById(R.id.tb_push_switch);
        assertFalse(push.isOn());
        push.performClick();
        assertTrue(MMKV.mmkvWithID("vpn_settings").decodeBool("allow_push", false));

        settings.requireView().findViewById(R.id.ll_settings_back).performClick();
        AppDriver.run(200);
        Fragment back = AppDriver.shownFragment(main);
        assertTrue(back instanceof HomeFragment);
        NavHostFragment.findNavController(back).navigate(R.id.settingFragment);
        AppDriver.run(200);
        View view = AppDriver.shownFragment(main).requireView();
        assertTrue(((ToggleButton) view.findViewById(R.id.tb_push_switch)).isOn());
        // After going back to HomeFragment and navigating again, the new fragment must show push
        // as on from storage and auto retry as still off.
        assertFalse(((ToggleButton) view.findViewById(R.id.tb_auto_retry_switch)).isOn());
    }

    @Test
    public void autoConnectOnMakesTheStartConnect() {
        // Counted before the launch, so only a clientInfo request caused by this start can pass
        // the wait below.
        int asked = AppDriver.backend().getReceived("app/v2/vpn/clientInfo").size();
        MMKV.mmkvWithID("vpn_settings").encode("allow_auto_connect", true);
        MMKV.mmkvWithID("connection_data").encode("id", "1011"); // the node of an earlier session
        Activity main = home();
        // With auto-connect stored as on and a node id saved, the start has left the disconnected
        // state by the time home() returns.
        assertNotEquals(ConnectionState.DISCONNECTED, App.connectionState);
        assertTrue(AppDriver.runUntil(() -> AppDriver.backend().getReceived("app/v2/vpn/clientInfo").size() > asked, 5000));
    }

    @Test
    public void languageIsStoredAndRestartsIntoThatLocale() {
        Activity main = home();
        Activity language = drawer(main, R.id.tv_nav_language);
        assertTrue(language instanceof LanguageActivity);
        assertEquals(View.VISIBLE, language.findViewById(R.id.iv_english_done).getVisibility()); // the current locale's row
        assertEquals(View.INVISIBLE, language.findViewById(R.id.iv_spanish_done).getVisibility());

        language.findViewById(R.id.cl_spanish).performClick();
        assertEquals(4, ConfigStore.getLanguage());
        assertTrue(main.isFinishing());
        launched.pause().stop().destroy(); // as the system ends the finished task
        // The language screen starts MainActivity again; building it from that intent gives the
        // restart the locale just stored.
        Intent restart = shadowOf(language).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        Activity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("es", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(AppDriver.runUntil(() -> AppDriver.shownFragment(restarted) instanceof HomeFragment, 20000));
        // The home screen's city now reads in Spanish as well.
        assertEquals("Nueva York", ((TextView) restarted.findViewById(R.id.tv_home_city)).getText().toString());

        restarted.findViewById(R.id.rl_main_choice).performClick();
        Activity choose = AppDriver.current(restarted);
        assertTrue(choose instanceof ChooseActivity);
        ExpandableListView list = choose.findViewById(R.id.el_peers);
        // Waits up to 3 s for the node list's adapter to hold a group. The result is not asserted,
        // and the next line reads group 0 directly.
        AppDriver.runUntil(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0, 3000);
        View group = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Estados Unidos", ((TextView) group.findViewById(R.id.tv_group_name)).getText().toString());

        Activity reopened = drawer(restarted, R.id.tv_nav_language);
        // Reopened in the restarted app, the language screen marks Spanish as current and no
        // longer marks English.
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.iv_spanish_done).getVisibility());
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.iv_english_done).getVisibility());
    }

    @Test
    public void aboutRevealsAndCopiesTheDeviceIdAfterFiveQuickTaps() throws Exception {
        Activity about = drawer(home(), R.id.tv_nav_about);
        assertTrue(about instanceof AboutActivity);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertEquals("V" + version, ((TextView) about.findViewById(R.id.tv_version_app)).getText().toString());
        View icon = about.findViewById(R.id.iv_icon_app);
        View deviceId = about.findViewById(R.id.cl_device_id);
        // Four quick taps are one short of five, so the device id stays hidden.
        for (int i = 0; i < 4; i++) icon.performClick();
        assertEquals(View.GONE, deviceId.getVisibility());
        // Advances the main looper's clock by 2100 ms, past the 2 s window, so the first four taps
        // no longer count together with new ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        for (int i = 0; i < 4; i++) icon.performClick(); // the fifth tap counted is over 2 s old
        assertEquals(View.GONE, deviceId.getVisibility());
        // A fifth tap within 2 s of four others shows the id row.
        icon.performClick();
        assertEquals(View.VISIBLE, deviceId.getVisibility());
        String id = TokenUtils.getDeviceId(about);
        assertEquals(id, ((TextView) about.findViewById(R.id.tv_id)).getText().toString());
        // Copying puts the id into the first item of the primary clip.
        about.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void webActivityLoadsTheTermsUrl() {
        Activity main = home();
        main.findViewById(R.id.iv_main_vip).performClick();
        Activity sub = AppDriver.current(main);
        assertTrue(sub instanceof SubActivity);
        sub.findViewById(R.id.tv_terms).performClick();
        Activity web = AppDriver.current(sub);
        assertTrue(web instanceof WebActivity);
        // The WebView is the first child of webview_content, and its Robolectric shadow records
        // the last URL it was asked to load.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(R.id.webview_content)).getChildAt(0);
        assertEquals("https://app.vendor.example/TermsOfService.html", shadowOf(webView).getLastLoadedUrl());
    }
}
