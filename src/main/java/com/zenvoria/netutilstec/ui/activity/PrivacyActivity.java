package com.zenvoria.netutilstec.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zenvoria.netutilstec.App;
import com.zenvoria.netutilstec.R;
import com.zenvoria.netutilstec.config.ConfigStore;
import com.zenvoria.netutilstec.dao.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Consent screen that Back cannot dismiss. The user either accepts or leaves through
 * clearActivityCache().
 */
public class PrivacyActivity extends BaseActivity {

    private LinearLayout closeLayout;
    private Button acceptButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so both flags are already true during base-class creation.
        // isPrivacyShowing is reset in onDestroy, and isServiceBound is reset on accept.
        App.isPrivacyShowing = true;
        App.isServiceBound = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        // Initialize UI components
        closeLayout = findViewById(com.zenvoria.tec.app.vpn.R.id.ll_close);
        acceptButton = findViewById(com.zenvoria.tec.app.vpn.R.id.btn_accept);

        // Set click listeners for close and accept buttons
        closeLayout.setOnClickListener(v -> onCloseClick(v));
        acceptButton.setOnClickListener(v -> onAcceptClick(v));
    }

    // Ignore back button press
    @Override
    public void onBackPressed() {}

    // Handle close button click
    private void onCloseClick(View view) {
        clearActivityCache();
    }

    // Handle accept button click
    private void onAcceptClick(View view) {
        // Marked before the event is posted, so a subscriber that reads ConfigStore sees the user
        // as not new.
        ConfigStore.markNotNewUser();
        EventBus.getDefault().post(new MessageEvent(true, PrivacyActivity.class)); // Post event to EventBus
        finish(); // Close the activity
        // Cleared only on accept. Leaving through the close button leaves it true.
        App.isServiceBound = false;
    }

    // Handle activity destruction
    @Override
    public void onDestroy() {
        super.onDestroy();
        App.isPrivacyShowing = false;
    }
}
