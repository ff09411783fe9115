/*
 * Shows the web page whose address comes in the "intent_url" extra, inside this activity. onCreate
 * looks up the container and back button, builds a WebView in code, configures it, loads the URL
 * and adds the view to the container. onDestroy destroys that WebView.
 */
package com.zenvoria.netutilstec.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zenvoria.netutilstec.R;

/**
 * 内部打开网页界面
 */
public class WebActivity extends BaseActivity {
    private WebView webView;
    private LinearLayout webContainer;
    private LinearLayout backLayout;

    private boolean finished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        try {
            webContainer = findViewById(R.id.webview_content);
            backLayout = findViewById(R.id.ll_web_back);
        } catch (Exception e) {
            e.printStackTrace();
        }
        backLayout.setOnClickListener(this::onBackClicked);
        Intent intent = getIntent();
        // The WebView is created with the activity as context instead of being declared in the
        // layout, and it is attached to webContainer only after loadUrl is called.
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // 设置可以使用JavaScript, false表示不可用, 默认是false
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true); // 将图片调整到适合WebView的大小
        settings.setDisplayZoomControls(false); // 隐藏缩放控件
        settings.setAllowFileAccess(true); // 允许访问文件
        settings.setSupportZoom(true); // 支持放大
        String url = intent.getStringExtra("intent_url");
        webView.loadUrl(url);
        webContainer.addView(webView);
    }

    private void onBackClicked(View view) {
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
        // The base finish runs first, and repeated calls leave the flag true.
        if (!finished) {
            finished = true;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers an onCreate that threw before the WebView was created.
        if (webView != null) {
            webView.destroy();
        }
    }
}
