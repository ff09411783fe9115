/*
 * Resolves the API base URL once at class load, from the app.baseUrl system property or a fixed
 * default.
 */
package com.zenvoria.netutilstec.config;

import android.util.Log;

/**
 * API配置中心
 */
public final class ApiConfig {


    public static final String baseUrl;
    static {
        Log.d("API_TYPE", "release");
        baseUrl = System.getProperty("app.baseUrl", "https://api.vpn-service.example/"); //production
    }
}
