/*
 * Drives the node-picker screen end to end. choose() launches the app, waits for the home fragment
 * and lets each test change AppConfig or App state. It then taps the node row and waits until the
 * list shows the five groups of the stub data. Tests click groups or children and check what was
 * saved in MMKV, which intents or broadcasts were sent, and how the speed-test overlay and delay
 * labels behave. @After tears the launched activity down.
 */
package com.zenvoria.netutilstec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.tencent.mmkv.MMKV;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.config.ProductConfig;
import com.zenvoria.netutilstec.dao.ServerInfo;
import com.zenvoria.netutilstec.ui.activity.ChooseActivity;
import com.zenvoria.netutilstec.ui.activity.SubActivity;
import com.zenvoria.netutilstec.ui.fragment.HomeFragment;
import com.zenvoria.netutilstec.utils.LocaleUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Issue 9: the node list opened from the home screen's node row (ChooseActivity + PeerListAdapter). */
@RunWith(FreshRunner.class)
public class ChooseTest {
    private ActivityController<? extends Activity> launched;
    private Activity main;
    /**
     * The number of node-list requests before the tap, so a test can tell whether opening the
     * screen asked the server.
     */
    private int listRequests;

    @BeforeClass
    public static void backend() {
        AppDriver.backend();
    }

    @After
    public void reset() {
        // Pause, stop and destroy in lifecycle order, so the screen's registrations end before the
        // next test.
        if (launched != null) launched.pause().stop().destroy();
    }

    /** The home screen, then (after beforeTap) a tap on its node row; the list comes from the screen's own sources. */
    private ChooseActivity choose(Runnable beforeTap) {
        launched = AppDriver.launch();
        main = launched.get();
        // Up to 20 s of looper time for the splash to hand over to the home screen.
        assertTrue(AppDriver.runUntil(() -> AppDriver.shownFragment(main) instanceof HomeFragment, 20000));
        // beforeTap runs only after home is shown, so the state it sets is what the picker finds
        // when it opens.
        beforeTap.run();
        listRequests = AppDriver.backend().getReceived("app/v2/vpsNode/list").size();
        main.findViewById(R.id.rl_main_choice).performClick();
        // current() builds the picker from the intent the tap recorded.
        Activity a = AppDriver.current(main);
        assertTrue(a instanceof ChooseActivity);
        ExpandableListView list = a.findViewById(R.id.el_peers);
        // Five is the group count of the stub node list.
        assertTrue(AppDriver.runUntil(() -> list.getExpandableListAdapter().getGroupCount() == 5, 5000));
        return (ChooseActivity) a;
    }

    private static ExpandableListView list(Activity a) {
        return a.findViewById(R.id.el_peers);
    }

    private static boolean speedTesting() {
        // A private static flag read by reflection; true while a speed test runs.
        return ReflectionHelpers.<Boolean>getStaticField(ChooseActivity.class, "speedTesting");
    }

    private static String groupText(Activity a, int group, int view) {
        ExpandableListView list = list(a);
        // getGroupView with a null convertView inflates a fresh row, so its text is read without
        // the list being laid out.
        return ((TextView) list.getExpandableListAdapter().getGroupView(group, false, null, list).findViewById(view)).getText().toString();
    }

    @Test
    public void serverListInTheChosenLanguageAndAChildChoiceReturnsHome() {
        LocaleUtils.setAppLanguage(RuntimeEnvironment.getApplication(), 4); // Spanish
        // nothing in memory nor saved: the screen asks the server
        ChooseActivity a = choose(() -> AppConfig.fetchedServerList = new ArrayList<>());
        // The request count grew, so opening the picker asked the server.
        assertTrue(listRequests < AppDriver.backend().getReceived("app/v2/vpsNode/list").size());
        assertEquals("Estados Unidos", groupText(a, 0, R.id.tv_group_name));
        assertEquals("United Kingdom", groupText(a, 3, R.id.tv_group_name)); // no Spanish name: English
        assertEquals("VIP", groupText(a, 4, R.id.tv_vip_tag));
        // on a node without children as on a group, the delay label stands at the right, beside the radio
        View row = list(a).getExpandableListAdapter().getGroupView(1, false, null, list(a));
        // Measured at full width with unconstrained height and then laid out, so getLeft and
        // getRight hold real positions.
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 1080, row.getMeasuredHeight());
        assertTrue(row.findViewById(R.id.tv_delay).getLeft() > row.findViewById(R.id.tv_group_name).getRight());

        ExpandableListView list = list(a);
        list.expandGroup(0);
        View child = list.getExpandableListAdapter().getChildView(0, 1, false, null, list);
        assertEquals("Los Ángeles", ((TextView) child.findViewById(R.id.tv_peer_name)).getText().toString());
        // Flat position 2, id 1, is Los Ángeles, the node saved below as 1012.
        list.performItemClick(child, 2, 1); // group 0, its children at 1 and 2

        MMKV kv = MMKV.mmkvWithID("connection_data");
        assertEquals("1012", kv.decodeString("id"));
        assertEquals("Los Ángeles", kv.decodeString("city"));
        assertEquals("127.0.0.3", kv.decodeString("ip"));
        assertTrue(a.isFinishing());
        // The home screen's city label already shows the choice.
        assertEquals("Los Ángeles", ((TextView) main.findViewById(R.id.tv_home_city)).getText().toString());
    }

    @Test
    public void whileConnectedTheChoiceGoesToTheCache() {
        // Marking the state connected sends the choice to the cache store instead of the saved
        // node.
        ChooseActivity a = choose(() -> App.connectionState = ProductConfig.ConnectionState.CONNECTED);
        // With every group collapsed, flat position 1 is the second group.
        list(a).performItemClick(null, 1, 1); // Germany, a node without children

        MMKV cache = MMKV.mmkvWithID("connection_data_cache");
        assertEquals("s-de", cache.decodeString("server_id"));
        assertEquals("Germany", cache.decodeString("city"));
        assertEquals("127.0.0.4", cache.decodeString("ip"));
        assertTrue(a.isFinishing());
        // the home screen takes the waiting node over (no session is up to end first)
        assertEquals("Germany", ((TextView) main.findViewById(R.id.tv_home_city)).getText().toString());
    }

    @Test
    public void whileConnectedTheSpeedTestAsksToStopTheVpnFirst() {
        ChooseActivity a = choose(() -> App.connectionState = ProductConfig.ConnectionState.CONNECTED);
        View overlay = a.findViewById(R.id.cl_speed_test);
        a.findViewById(R.id.iv_choose_speed).performClick();
        // The latest dialog is the confirmation the speed button opened.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(View.GONE, overlay.getVisibility()); // nothing pinged while connected
        // Confirming sends the stop broadcast and then shows the overlay.
        ask.findViewById(R.id.tv_ok).performClick();
        assertFalse(ask.isShowing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "home_fragment_broadcast_stop".equals(i.getAction())));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        App.connectionState = ProductConfig.ConnectionState.DISCONNECTED; // as the stopped VPN leaves it
        assertTrue(AppDriver.runUntil(() -> overlay.getVisibility() == View.GONE, 15000)); // the test ran
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(ChooseActivity.class, "speedTesting"));
    }

    @Test
    public void aVipNodeOpensTheSubscriptionForAUserWhoIsNotPremium() {
        // A non-premium user, so a VIP node cannot be chosen directly.
        AppConfig.premium = false;
        ChooseActivity a = choose(() -> { });
        // With the list collapsed, flat position 4 is the fifth group.
        list(a).performItemClick(null, 4, 4); // Japan, VIP
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SubActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(a.isFinishing());
        // The saved node is not replaced by the VIP choice.
        assertEquals("1011", MMKV.mmkvWithID("connection_data").decodeString("id"));
    }

    @Test
    public void speedTestFillsDelaysAndSortOrdersByThem() {
        // Emptying both lists makes opening the picker start the silent test.
        ChooseActivity a = choose(() -> AppConfig.serverList = AppConfig.unsortedServerList = new ArrayList<>());
        View overlay = a.findViewById(R.id.cl_speed_test);
        // opening without measured lists runs a silent test first; the button then runs one on screen
        assertTrue(AppDriver.runUntil(() -> !AppConfig.serverList.isEmpty()
                && !ReflectionHelpers.<Boolean>getStaticField(ChooseActivity.class, "speedTesting"), 15000));
        AppConfig.fetchedServerList.get(1).setDelay(10001); // Germany unmeasured again
        a.findViewById(R.id.iv_choose_speed).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(AppDriver.runUntil(() -> overlay.getVisibility() == View.GONE, 15000));

        List<ServerInfo> shown = AppConfig.unsortedServerList;
        assertEquals("102", shown.get(1).getId());
        assertTrue(shown.get(1).getDelay() < 1000); // 127.0.0.4 answers
        assertTrue(shown.get(0).getChildrenNode().get(0).getDelay() < 1000);
        // 10000 is the value stored for a node that gave no reply, and its label reads N/A.
        assertEquals(10000, shown.get(3).getDelay()); // 127.255.255.255 does not
        // Digits are replaced so that any measured value, such as 3ms, matches.
        assertEquals("0ms", groupText(a, 1, R.id.tv_delay).replaceAll("\\d+", "0"));
        assertEquals("N/A", groupText(a, 3, R.id.tv_delay));

        // Sorting by delay moves the unreachable node to the last row (4), and Japan moves up to
        // row 3.
        a.findViewById(R.id.iv_choose_sort).performClick(); // by delay
        assertEquals("N/A", groupText(a, 4, R.id.tv_delay));
        assertEquals("Japan", groupText(a, 3, R.id.tv_group_name));
        a.findViewById(R.id.iv_choose_sort).performClick(); // received order again
        assertEquals("N/A", groupText(a, 3, R.id.tv_delay));
    }

    @Test
    public void aGroupShowsTheDelayOfItsFastestChild() {
        // The first group's children get delays of 45, 10000 and 80, so the group label must show
        // the smallest, 45.
        ChooseActivity a = choose(() -> {
            List<ServerInfo.ChildrenNodeBean> us = AppConfig.fetchedServerList.get(0).getChildrenNode();
            us.get(0).setDelay(45);
            us.get(1).setDelay(10000); // no reply
            ServerInfo.ChildrenNodeBean third = new ServerInfo.ChildrenNodeBean();
            third.setDelay(80);
            us.add(third);
            // A fresh copy, so the picker lists the groups with the changed children.
            AppConfig.unsortedServerList = new ArrayList<>(AppConfig.fetchedServerList);
        });
        assertEquals("45ms", groupText(a, 0, R.id.tv_delay));
    }

    @Test
    public void aSpeedTestWithNoNodeListEndsAtOnce() {
        launched = AppDriver.launch();
        main = launched.get();
        assertTrue(AppDriver.runUntil(() -> AppDriver.shownFragment(main) instanceof HomeFragment, 20000));
        AppConfig.fetchedServerList = new ArrayList<>();
        // With no list in memory and no server, there is nothing to ping, so the overlay must
        // clear within 5 s.
        AppDriver.backend().stop(); // the node list cannot load
        main.findViewById(R.id.rl_main_choice).performClick();
        Activity a = AppDriver.current(main);
        View overlay = a.findViewById(R.id.cl_speed_test);
        a.findViewById(R.id.iv_choose_speed).performClick();
        assertTrue(AppDriver.runUntil(() -> overlay.getVisibility() == View.GONE && !speedTesting(), 5000));
    }

    @Test
    public void thePingThreadsEndOnceTheSpeedTestIsOver() {
        // The threads alive before the test, so only threads started during it are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        choose(() -> AppConfig.unsortedServerList = new ArrayList<>()); // opening runs a silent speed test
        assertTrue(AppDriver.runUntil(() -> !speedTesting(), 15000));
        // No DownloadTask# thread that was started during the test may still be alive 5 s after
        // the test ends.
        assertTrue(AppDriver.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("DownloadTask#") && !before.contains(t)), 5000));
    }
}
