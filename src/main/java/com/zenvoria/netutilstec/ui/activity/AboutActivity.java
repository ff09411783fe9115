/*
 * Shows the app version and an about text whose link underlines are removed. It also holds a
 * hidden device id panel that five quick taps on the icon reveal. The id can be copied to the
 * clipboard, and the panel is hidden again whenever the screen pauses. The back row closes the
 * screen.
 */
package com.zenvoria.netutilstec.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvoria.netutilstec.R;
import com.zenvoria.netutilstec.utils.TokenUtils;
import com.zenvoria.netutilstec.utils.AppUtils;

public class AboutActivity extends BaseActivity {
    private TextView aboutText;
    private LinearLayout backLayout;
    private TextView versionText;
    private String appVersion;
    private ImageView iconImage;
    private TextView copyText;
    private TextView deviceIdText;
    private ConstraintLayout deviceIdLayout;
    /**
     * Set on the first finish call; super.finish runs on every call regardless.
     */
    private boolean finishCalled = false;
    /**
     * Rolling window of the last five icon tap times, created lazily and reset to null after a
     * reveal so the count starts over.
     */
    long[] clickTimes = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        backLayout = findViewById(com.zenvoria.tec.app.vpn.R.id.ll_back);
        versionText = findViewById(R.id.tv_version_app);
        iconImage = findViewById(R.id.iv_icon_app);
        copyText = findViewById(R.id.tv_copy);
        deviceIdText = findViewById(R.id.tv_id);
        deviceIdLayout = findViewById(R.id.cl_device_id);
        aboutText = findViewById(R.id.tv_about);


        // Falls back to 1.0.0 if the package lookup fails, so the version label always gets text.
        try {
            appVersion = AppUtils.getVersionName(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "1.0.0";
        }

        versionText.setText("V" + appVersion);

        NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
        // Only styled when the about text was set as a Spannable; the span then covers the whole
        // text.
        if (aboutText.getText() instanceof Spannable)
        {
            Spannable ss = (Spannable) aboutText.getText();
            ss.setSpan(noUnderlineSpan, 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        backLayout.setOnClickListener(this::onBackClick);
        iconImage.setOnClickListener(this::onIconClick);
        copyText.setOnClickListener(this::onCopyClick);
    }

    @Override
    public void onPause() {
        // Hiding here means the id must be unlocked again with the tap sequence after the user
        // leaves and comes back.
        deviceIdLayout.setVisibility(View.GONE);
        super.onPause();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onCopyClick(View view) {
        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Copies the id fetched from TokenUtils, not the text shown in deviceIdText.
        ClipData myClip = ClipData.newPlainText("Label", TokenUtils.getDeviceId(AboutActivity.this));
        myClipboard.setPrimaryClip(myClip);
        Toast.makeText(AboutActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finish() {
        super.finish();
        // super.finish has already run at this point; the flag only records that finish was called
        // at least once.
        if (finishCalled) {
            return;
        }
        finishCalled = true;
    }

    private void onIconClick(View view) {
        if (clickTimes== null) {
            clickTimes = new long[5];
        }
        // Shifts the window left by one to drop the oldest time, then stores the newest in the
        // last slot.
        System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length-1);
        clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
        // Reveals when the oldest of the five stored taps is at most 2000 ms old. Example: taps at
        // 10000, 10400, 10800, 11200 and 11600 ms leave 10000 in slot 0, and 11600 - 10000 = 1600
        // passes.
        if (SystemClock.uptimeMillis() - clickTimes[0] <= 2000) {
            clickTimes = null;
            deviceIdText.setText(TokenUtils.getDeviceId(AboutActivity.this));
            deviceIdLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inner class so it can read resources; it keeps the span but paints the text in
     * colorTextBlack with no underline.
     */
    public class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint ds)
        {
            ds.setColor(getResources().getColor(R.color.colorTextBlack));
            ds.setUnderlineText(false);
        }
    }
}
