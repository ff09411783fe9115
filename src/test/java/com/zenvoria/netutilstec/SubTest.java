/*
 * Drives the subscription screen under Robolectric against the backend that AppDriver.backend()
 * provides. The first test opens the screen from the home screen's VIP icon and checks the plan
 * selection marks, the toast when subscribing is unavailable, and the terms link opening
 * WebActivity. The other tests feed Purchase objects built from JSON straight to the activity's
 * IAP manager. They then check the AppConfig.premium flag, the values stored in the
 * "sub_user_info" MMKV or ConfigStore, and the bodies posted to the sub and unsub routes. Each
 * report check first counts the bodies a route has already received, then waits for one more.
 */
package com.zenvoria.netutilstec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.Purchase;
import com.tencent.mmkv.MMKV;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.ui.activity.SubActivity;
import com.zenvoria.netutilstec.ui.activity.WebActivity;
import com.zenvoria.netutilstec.ui.fragment.HomeFragment;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: SubActivity and SubBaseActivity with the billing stand-in, which answers unpaid. */
@RunWith(FreshRunner.class)
public class SubTest {
    private static final String WEEK = "zenvoria.4.9.week.3dayfree.0grace";
    private static final String MONTH = "zenvoria.7.99.year.0dayfree.0grace";
    private static final String YEAR = "zenvoria.29.99.year.0dayfree.0grace.nofree";
    private static final String SUB = "app/v2/user/sub";
    private static final String UNSUB = "app/v2/user/unsub";
    /**
     * Purchase time in epoch milliseconds; the stored end_time must equal this plus the plan's
     * days, e.g. the 7-day plan gives 1,700,000,000,000 + 604,800,000 = 1,700,604,800,000.
     */
    private static final long BOUGHT = 1_700_000_000_000L;

    @BeforeClass
    public static void backend() {
        // Run once before any activity starts, so the requests made on the app's start reach this
        // backend; the tests later read what it received through getReceived.
        AppDriver.backend();
    }

    private static Purchase purchase(String sku) throws Exception {
        // The Purchase constructor parses the JSON, which is why callers declare Exception; only
        // productId, purchaseTime and autoRenewing are set, and the signature is empty.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseTime\":" + BOUGHT + ",\"autoRenewing\":true}", "");
    }

    /** The plan row shows the selected background and its radio icon the selected mark. */
    private static boolean marked(Activity a, int row, int icon) {
        int bg = ((GradientDrawable) a.findViewById(row).getBackground()).getColor().getDefaultColor();
        int dot = ((GradientDrawable) ((ImageView) a.findViewById(icon)).getDrawable()).getColor().getDefaultColor();
        // Both the row's fill and the icon's fill must match these exact ARGB values; a row
        // showing only one of them does not count as marked.
        return bg == 0xFFBBDEFB && dot == 0xFFFFFFFF;
    }

    /** The last report on a route once it has more than {@code before}. */
    private static JSONObject reportAfter(String route, int before) {
        // Fails the test if no new body arrives within 5000 ms; if several have arrived, the
        // newest one is returned.
        assertTrue(AppDriver.runUntil(() -> AppDriver.backend().getReceived(route).size() > before, 5000));
        List<JSONObject> got = AppDriver.backend().getReceived(route);
        return got.get(got.size() - 1);
    }

    @Test
    public void fromHomePlansSubscribeUnavailableAndTerms() {
        Activity main = AppDriver.launch().get();
        // Waits up to 20000 ms for HomeFragment to be shown, since the VIP icon is only clicked
        // once it is.
        assertTrue(AppDriver.runUntil(() -> AppDriver.shownFragment(main) instanceof HomeFragment, 20000));
        main.findViewById(R.id.iv_main_vip).performClick();
        Activity s = AppDriver.current(main);
        assertTrue(s instanceof SubActivity);

        int[][] plans = {{R.id.rl_week, R.id.iv_week_select}, {R.id.rl_month, R.id.iv_month_select},
                {R.id.rl_year, R.id.iv_year_select}};
        // The year plan is the one marked when the screen opens.
        assertTrue(marked(s, R.id.rl_year, R.id.iv_year_select));
        for (int[] chosen : plans) {
            s.findViewById(chosen[0]).performClick();
            // Arrays are compared by reference, so after each click exactly the clicked row must
            // be marked and the other two unmarked.
            for (int[] p : plans) assertEquals(p == chosen, marked(s, p[0], p[1]));
        }

        s.findViewById(R.id.cl_sub).performClick();
        // With billing unavailable, subscribing only shows the no-GP toast: premium stays false
        // and the screen stays open.
        assertEquals(s.getString(R.string.string_sub_error_no_gp), ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.premium);
        assertFalse(s.isFinishing());

        s.findViewById(R.id.tv_terms).performClick();
        // peekNextStartedActivity reads the queued intent without removing it.
        Intent web = shadowOf(s).peekNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        Activity w = AppDriver.current(s);
        // The WebView is looked up as the first child of the webview_content container rather than
        // by an id.
        WebView view = (WebView) ((ViewGroup) w.findViewById(R.id.webview_content)).getChildAt(0);
        assertEquals("https://app.vendor.example/TermsOfService.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void purchaseSetsPremiumReportsAndStoresPlanEndTime() throws Exception {
        // Built directly, not reached from the home screen.
        SubActivity s = Robolectric.buildActivity(SubActivity.class).setup().get();
        MMKV info = MMKV.mmkvWithID("sub_user_info");
        Object[][] plans = {{WEEK, 7}, {MONTH, 30}, {YEAR, 365}};
        for (Object[] plan : plans) {
            // Reset on every pass, so the assertion below proves that this purchase set the flag.
            AppConfig.premium = false;
            int before = AppDriver.backend().getReceived(SUB).size();
            s.getIapManager().reportPurchase(purchase((String) plan[0]), false);
            assertTrue(AppConfig.premium);
            // The expected end time is the purchase time plus 7, 30 or 365 days, as paired in
            // plans.
            assertEquals(BOUGHT + TimeUnit.DAYS.toMillis((Integer) plan[1]), info.decodeLong("end_time"));
            assertEquals("true", info.decodeString("active"));
            JSONObject sent = reportAfter(SUB, before);
            assertEquals(plan[0], sent.getString("subscribeId"));
            assertEquals(BOUGHT, sent.getLongValue("subscribeTime"));
        }
        assertTrue(info.decodeLong("start_time") > 0);
        // A successful purchase closes the subscription screen.
        assertTrue(s.isFinishing());
    }

    @Test
    public void restoreOfKnownThenUnknownProductReportsSubThenUnsub() throws Exception {
        SubActivity s = Robolectric.buildActivity(SubActivity.class).setup().get();
        // Before any purchase, the stored status reads "NULL".
        assertEquals("NULL", ConfigStore.getSubStatus());
        int subs = AppDriver.backend().getReceived(SUB).size();
        s.getIapManager().reportPurchase(purchase(MONTH), true);
        assertTrue(AppConfig.premium);
        assertEquals("true", ConfigStore.getSubStatus());
        assertEquals(MONTH, reportAfter(SUB, subs).getString("subscribeId"));

        int unsubs = AppDriver.backend().getReceived(UNSUB).size();
        // Reporting a product outside the three plans clears premium, resets the status to "NULL"
        // and posts to the unsub route instead.
        s.getIapManager().reportPurchase(purchase("other.product"), true);
        assertFalse(AppConfig.premium);
        assertEquals("NULL", ConfigStore.getSubStatus());
        assertEquals("other.product", reportAfter(UNSUB, unsubs).getString("subscribeId"));
    }
}
