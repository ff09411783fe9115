/*
 * Runs the subscription screen, where the user picks one of three plans and buys it through the
 * billing client provided by the base activity. setupBilling inflates the layout and wires every
 * click, so all view fields stay null until it has run. The three plan rows each set selectedPlan
 * and repaint all rows, and the subscribe click maps that plan to a sku and calls startPurchase.
 * When onPurchased gets a purchase, it sets AppConfig.premium, posts the purchase details to the
 * server's sub endpoint with TokenUtils headers, and stores an active flag, a start time and an
 * end time in the "sub_user_info" MMKV store. Then the screen finishes.
 */
package com.zenvoria.netutilstec.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvoria.netutilstec.App;
import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.R;
import com.zenvoria.netutilstec.config.ApiConfig;
import com.zenvoria.netutilstec.utils.ApiJsonRequest;
import com.zenvoria.netutilstec.utils.Logger;
import com.zenvoria.netutilstec.utils.TokenUtils;
import com.zenvoria.netutilstec.utils.VolleyRequestManager;
import com.tencent.mmkv.MMKV;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 订阅页面
 */
public class SubActivity extends SubBaseActivity {

    /**
     * The whole container is the subscribe target: its click listener, not subButton's, calls
     * onSubscribeClicked.
     */
    private ConstraintLayout subLayout;
    private LinearLayout weekLayout;
    private LinearLayout monthLayout;
    private LinearLayout yearLayout;
    private Button subButton;
    private ImageView closeIcon;
    private LinearLayout backSubLayout;
    private TextView restoreText;
    private TextView termsText;
    private TextView privacyText;
    private ImageView weekSelectIcon;
    private ImageView monthSelectIcon;
    private ImageView yearSelectIcon;

    //当前选中 0周 1月 2年
    private int selectedPlan = 2;
    /**
     * Holds the sku last passed to startPurchase; it stays empty until a subscribe click gets past
     * the billing readiness check.
     */
    private String selectedSku = "";

    /**
     * True between onStop and onRestart, so it is true while the screen is not visible.
     */
    private boolean stopped;
    /**
     * Becomes true the first time finish() runs and never goes back to false.
     */
    private boolean finished = false;


    int[] tipImages = {
            R.drawable.bg_tips_sub,
            R.drawable.tips_sub_stream,
            R.drawable.tips_sub_local,
            R.drawable.tips_sub_tech,
            R.drawable.tips_sub_encryption,
            R.drawable.tips_sub_linked,
            R.drawable.tips_sub_noad
    };

    int[] featureIcons = {
            R.drawable.ic_speed_sub,
            R.drawable.ic_hd_sub,
            R.drawable.ic_local_sub,
            R.drawable.ic_tech_sub,
            R.drawable.ic_encryption_sub,
            R.drawable.ic_device_sub,
            R.drawable.ic_no_ad_sub
    };

    int[] featureTitles = {
            R.string.string_sub_connection_speed,
            R.string.string_sub_streaming_hd,
            R.string.string_sub_virtual_locations,
            R.string.string_sub_tech,
            R.string.string_sub_encryption,
            R.string.string_sub_linked,
            R.string.string_sub_no_ad
    };

    /**
     * Only delegates to the base class; the layout and listeners are set up in setupBilling, not
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the whole UI, so it must run before any click handler or view field is used.
     */
    @Override
    public final void setupBilling() {
        // Must come before the findViewById calls below, which return null until the layout is
        // inflated.
        setContentView(R.layout.activity_sub_new);

        weekLayout = findViewById(R.id.rl_week);
        monthLayout = findViewById(R.id.rl_month);
        yearLayout = findViewById(R.id.rl_year);
        subButton = findViewById(R.id.btn_sub);
        subLayout = findViewById(R.id.cl_sub);
        closeIcon = findViewById(R.id.iv_close);
        backSubLayout = findViewById(R.id.ll_back_sub);
        restoreText = findViewById(R.id.tv_restore);
        termsText = findViewById(R.id.tv_terms);
        privacyText = findViewById(R.id.tv_privacy);

        weekSelectIcon = findViewById(R.id.iv_week_select);
        monthSelectIcon = findViewById(R.id.iv_month_select);
        yearSelectIcon = findViewById(R.id.iv_year_select);

        // Wiring comes after every lookup because each handler touches the view fields assigned
        // above.
        closeIcon.setOnClickListener(this::onCloseClicked);
        backSubLayout.setOnClickListener(this::onBackClicked);
        weekLayout.setOnClickListener(this::selectWeekPlan);
        monthLayout.setOnClickListener(this::selectMonthPlan);
        yearLayout.setOnClickListener(this::selectYearPlan);
        termsText.setOnClickListener(this::openTerms);
        privacyText.setOnClickListener(this::openPrivacy);
        subLayout.setOnClickListener(this::onSubscribeClicked);

    }


    /**
     * A null purchase skips reporting and storage but still finishes the screen. Any exception
     * while reporting or storing is printed and swallowed, so finish() at the end always runs.
     */
    @Override
    protected final void onPurchased(Purchase purchase) {
        try {
            if (purchase != null) {
                // The flag is set before the network report, so it holds even if the request later
                // fails.
                AppConfig.premium = true;
                String sku = purchase.getSku();
                //上报订阅信息
                SkuDetails skuWithDetail = getIapManager() == null ? null : getIapManager().getBillingService().getSkuDetails(sku);

                // The default is sent when the iap manager is null, when no details exist for the
                // sku, or when getOriginalPrice throws.
                String price = "0.0";
                if (skuWithDetail != null) {
                    try {
                        price = skuWithDetail.getOriginalPrice();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Logger.log("Billing", "OrderJson---" + purchase.getOriginalJson());
                boolean autoRenewing = purchase.isAutoRenewing();
                long purchaseTime = purchase.getPurchaseTime();
                String deviceId = TokenUtils.getDeviceId(this);
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("deviceId", deviceId);
                hashMap.put("appId", "10021");
                hashMap.put("subscribeId", sku);
                hashMap.put("unitPrice", price);
                hashMap.put("currency", "");
                hashMap.put("autoSubStatus", autoRenewing);
                hashMap.put("subscribeTime", purchaseTime);
                // The request body is built from the map, so each key above becomes a top-level
                // JSON field.
                JSONObject subJson = new JSONObject(hashMap);
                String subUrl = ApiConfig.baseUrl + "app/v2/user/sub";
                // onResponse and onError are empty, so the server's answer is ignored. The
                // anonymous subclass overrides getHeaders so that every attempt carries the
                // TokenUtils headers.
                ApiJsonRequest jsonObjectRequest = new ApiJsonRequest(subUrl, subJson, (Response.Listener<JSONObject>) SubActivity::onResponse, SubActivity::onError) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return TokenUtils.getHeaders();
                    }

                };
                // The request is queued and runs asynchronously; finish() below does not wait for
                // it.
                VolleyRequestManager.getInstance(this).addToRequestQueue(jsonObjectRequest);
                if (purchase != null) {
                    String sku1 = purchase.getSku();
                    Calendar calendar = Calendar.getInstance();
                    // startTime is read as "now" before the next line moves the calendar to the
                    // purchase time. The two values feed different keys.
                    long startTime = calendar.getTimeInMillis();
                    // From here on the calendar holds the purchase time, and each case below adds
                    // its term to it.
                    calendar.setTimeInMillis(purchase.getPurchaseTime());
                    MMKV subUserInfoMMKV = MMKV.mmkvWithID("sub_user_info");
                    // decodeLong yields 0 when the key is absent, which the check below treats as
                    // "no start recorded yet".
                    long start_time = subUserInfoMMKV.decodeLong("start_time");
                    subUserInfoMMKV.encode("active", "true");
                    // Only the first recorded subscription writes start_time; later purchases keep
                    // the earlier value.
                    if (start_time == 0) {
                        subUserInfoMMKV.encode("start_time", startTime);
                    }
                    // Example: a weekly sku bought at time T stores end_time = T + 7 days. A sku
                    // matching no case leaves end_time as it was, while active and start_time are
                    // still written.
                    switch (sku1) {

                        // Adds 365 days to the purchase time; this is the sku started for
                        // selectedPlan 2.
                        case "zenvoria.29.99.year.0dayfree.0grace.nofree":
                            calendar.add(Calendar.DAY_OF_YEAR, 365);
                            subUserInfoMMKV.encode("end_time", calendar.getTimeInMillis());
                            break;
                        // Adds 30 days to the purchase time; this is the sku started for
                        // selectedPlan 1.
                        case "zenvoria.7.99.year.0dayfree.0grace":
                            calendar.add(Calendar.DAY_OF_YEAR, 30);
                            subUserInfoMMKV.encode("end_time", calendar.getTimeInMillis());
                            break;
                        // Adds 7 days to the purchase time; this is the sku started for
                        // selectedPlan 0.
                        case "zenvoria.4.9.week.3dayfree.0grace":
                            calendar.add(Calendar.DAY_OF_YEAR, 7);
                            subUserInfoMMKV.encode("end_time", calendar.getTimeInMillis());
                            break;
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on success, on a null purchase and after a caught exception alike.
        finish();
    }

    @Override
    public void finish() {
        // The base finish runs before the flag is set, and repeated calls leave the flag true.
        super.finish();
        if (!finished) {
            finished = true;
        }

    }

    private static void onResponse(JSONObject response) {
    }

    private static void onError(VolleyError error) {
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Each of the three select methods repaints all three rows and radios. This keeps exactly one
     * row shown as selected, whatever the previous state was.
     */
    private void selectWeekPlan(View view) {
        weekLayout.setBackgroundResource(R.drawable.bg_sub_select);
        monthLayout.setBackgroundResource(R.drawable.bg_sub_unselected);
        yearLayout.setBackgroundResource(R.drawable.bg_sub_unselected);
        weekSelectIcon.setImageResource(R.drawable.ic_radio_selected_white);
        monthSelectIcon.setImageResource(R.drawable.ic_radio_unselected);
        yearSelectIcon.setImageResource(R.drawable.ic_radio_unselected);
        // 0 means weekly in onSubscribeClicked's mapping.
        selectedPlan = 0;
    }

    private void selectMonthPlan(View view) {
        weekLayout.setBackgroundResource(R.drawable.bg_sub_unselected);
        monthLayout.setBackgroundResource(R.drawable.bg_sub_select);
        yearLayout.setBackgroundResource(R.drawable.bg_sub_unselected);
        weekSelectIcon.setImageResource(R.drawable.ic_radio_unselected);
        monthSelectIcon.setImageResource(R.drawable.ic_radio_selected_white);
        yearSelectIcon.setImageResource(R.drawable.ic_radio_unselected);
        selectedPlan = 1;
    }

    private void selectYearPlan(View view) {
        weekLayout.setBackgroundResource(R.drawable.bg_sub_unselected);
        monthLayout.setBackgroundResource(R.drawable.bg_sub_unselected);
        yearLayout.setBackgroundResource(R.drawable.bg_sub_select);
        weekSelectIcon.setImageResource(R.drawable.ic_radio_unselected);
        monthSelectIcon.setImageResource(R.drawable.ic_radio_unselected);
        yearSelectIcon.setImageResource(R.drawable.ic_radio_selected_white);
        selectedPlan = 2;
    }

    private void openTerms(View view) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("intent_url", "https://app.vendor.example/TermsOfService.html");
        startActivity(intent);
    }

    private void openPrivacy(View view) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("intent_url", "https://app.vendor.example/PrivacyPolicy.html ");
        startActivity(intent);
    }

    /**
     * Does nothing but log and show a toast when there is no iap manager or its billing service is
     * not ready. The toast uses App.appContext instead of the activity.
     */
    private void onSubscribeClicked(View view) {
        boolean billingClientReady = false;
        if (getIapManager() != null) {
            billingClientReady = getIapManager().getBillingService().isReady();
        }
        if (!billingClientReady) {
            Logger.log("SUB", "In-app billing service is unavailable");
            Toast.makeText(App.appContext, getString(R.string.string_sub_error_no_gp), Toast.LENGTH_LONG).show();
            return;
        }
        // selectedPlan starts at 2, so a click with no row tapped starts the plan-2 sku. A value
        // outside 0 to 2 starts nothing.
        if (selectedPlan == 0) {
            startPurchase("zenvoria.4.9.week.3dayfree.0grace");
            selectedSku = "zenvoria.4.9.week.3dayfree.0grace";
        } else if (selectedPlan == 1) {
            startPurchase("zenvoria.7.99.year.0dayfree.0grace");
            selectedSku = "zenvoria.7.99.year.0dayfree.0grace";
        } else if (selectedPlan == 2) {
            startPurchase("zenvoria.29.99.year.0dayfree.0grace.nofree");
            selectedSku = "zenvoria.29.99.year.0dayfree.0grace.nofree";
        }
    }

    @Override
    protected void onRestart() {
        // The flag is cleared before the base onRestart runs, so code that reacts to the restart
        // already sees it false.
        stopped = false;
        super.onRestart();
    }

    @Override
    public void onStop() {
        // The flag is set before the base onStop runs.
        stopped = true;
        super.onStop();
    }


}
