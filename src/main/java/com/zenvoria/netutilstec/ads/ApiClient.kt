/*
 * ApiClient is a process-wide singleton that talks to the app's backend through Volley. It fetches
 * an access token, loads the ad list (re-using a cached reply when one exists), resolves an IP to
 * location info, copies remote settings into MMKV and reports device identifiers on install. Each
 * public method builds its work as a Runnable and hands it to TaskRunner after calling initialize,
 * so nothing returns a value. Results reach callers through callbacks or shared holders:
 * AppConfig, ConfigStore, ACache and MMKV stores. Requests to the token, ads, config and install
 * endpoints take their headers from TokenUtils.getHeaders().
 */
package com.zenvoria.netutilstec.ads

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.zenvoria.netutilstec.config.ApiConfig
import com.zenvoria.netutilstec.config.ConfigStore
import com.zenvoria.netutilstec.adapter.AdStateManager
import com.zenvoria.netutilstec.cache.ACache
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.contract.InfoCallback
import com.zenvoria.netutilstec.contract.LoadListener
import com.zenvoria.netutilstec.contract.TokenCallback
import com.zenvoria.netutilstec.dao.AdsInfo
import com.zenvoria.netutilstec.dao.ConfigInfo
import com.zenvoria.netutilstec.dao.LocalInfo
import com.zenvoria.netutilstec.utils.ApiJsonRequest
import com.zenvoria.netutilstec.utils.AppUtils
import com.zenvoria.netutilstec.utils.CustomStringRequest
import com.zenvoria.netutilstec.utils.Logger
import com.zenvoria.netutilstec.utils.TaskRunner
import com.zenvoria.netutilstec.utils.TokenUtils
import com.zenvoria.netutilstec.utils.VolleyRequestManager
import com.tencent.mmkv.MMKV

/**
 * Keeps the Context passed to the first get call for as long as the singleton lives; later calls
 * with a different context get the same instance back.
 */
class ApiClient private constructor(private val context: Context) {

    companion object {
        /**
         * Volatile makes a finished instance written inside the lock visible to the unlocked read
         * in get.
         */
        @Volatile
        private var instance: ApiClient? = null

        fun get(context: Context): ApiClient {
            // Double-checked locking: the fast path reads without a lock, and only a null result
            // locks the companion and checks again, so concurrent first calls construct a single
            // client.
            return instance ?: synchronized(this) {
                instance ?: ApiClient(context).also { instance = it }
            }
        }
    }

    //获取Token
    fun fetchAccessToken(tokenCallback: TokenCallback) {

        val runnable: Runnable = Runnable {
            val url: String = ApiConfig.baseUrl + "app/v2/accessToken/get"
            val stringRequest: CustomStringRequest =
                object : CustomStringRequest(Request.Method.GET, url, CustomStringRequest@{ response ->
                    try {
                        val responseJson: JSONObject =
                            JSON.parseObject(response)
                        // Every outcome calls back exactly once. A token is stored (with its expiry
                        // and the server clock offset) before onSuccess; a null or empty token, a
                        // parse failure or a network error all report onFailure.
                        val token = responseJson.getString("data")
                        if (!token.isNullOrEmpty()) {
                            // getLongValue yields 0 when "expireTime" is absent, so a reply
                            // without it still stores the token, with expiry 0.
                            AppConfig.configInfo = ConfigInfo(token, responseJson.getLongValue("expireTime"))
                            // The offset is server time minus local time. For example, serverTime
                            // 1_000_500 with a local clock of 1_000_000 stores +500 ms. Without
                            // the key, the previously stored offset is left as it is.
                            if (responseJson.containsKey("serverTime")) ConfigStore.setDifferenceTime(responseJson.getLongValue("serverTime") - System.currentTimeMillis())
                            tokenCallback.onSuccess()
                            return@CustomStringRequest
                        }
                        tokenCallback.onFailure()
                    } catch (e: Exception) {
                        tokenCallback.onFailure()
                    }
                }, { volleyError -> tokenCallback.onFailure() }) {
                    override fun getHeaders(): Map<String, String> {
                        return TokenUtils.getHeaders()
                    }
                }
            // Zero retries, so a timeout reaches the error listener and onFailure at once, with no
            // resend.
            stringRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            )
            VolleyRequestManager.getInstance(context).requestQueue.add(stringRequest)
        }
        // initialize is called on every invocation, right before execute, so each public method
        // can be the first one used.
        TaskRunner.initialize(context)
        TaskRunner.execute(runnable)
    }

    //加载广告
    fun loadAds() {
        val runnable: Runnable = Runnable {
            val aCache = ACache.getInstance(context)
            // The key holds a whole server reply, written by the network branch below. A hit never
            // touches the network; only a miss makes a request.
            val cachedJson = aCache["hello_ads_config"]
            if (cachedJson != null) {
                try {
                    Logger.log("ADS_CACHE", cachedJson)
                    val responseJson = JSON.parseObject(cachedJson)
                    val status = responseJson.getInteger("status")
                    // A missing or non-200 status in the cached reply returns without changing
                    // AppConfig, ConfigStore or the AdStateManager state.
                    if (status == null) {
                        return@Runnable
                    } else if (status == 200) {
                        // "data" is itself a JSON string that is parsed a second time, and its
                        // "ads" field is a JSON array string handed to parseArray.
                        val adsString =
                            JSON.parseObject(responseJson.getString("data")).getString("ads")
                        // The raw ads string is stored before parsing, so if parseArray throws,
                        // ConfigStore already holds it while adsInfoList and the state stay as
                        // they were.
                        ConfigStore.setLastTimeAdsInfo(adsString)
                        val adsList = JSON.parseArray(adsString, AdsInfo::class.java)
                        // The new list replaces the previous one wholesale, and SUCCESS is set
                        // only after the list is in place.
                        AppConfig.adsInfoList = ArrayList(adsList)
                        AdStateManager.setState(LoadListener.LoadResult.SUCCESS)
                        return@Runnable
                    } else {
                        return@Runnable
                    }
                } catch (e: Exception) {
                    // A cached entry that fails to parse only prints the stack trace. This call
                    // does not go on to fetch from the network.
                    e.printStackTrace()
                }
            } else {
                // The query carries the fixed appId 10021, the device id from TokenUtils and
                // adsPlatform -1.
                val url: String = (ApiConfig.baseUrl
                        + "app/v2/ad/list?appId="
                        + "10021"
                        + "&deviceId="
                        + TokenUtils.getDeviceId(context)
                        + "&adsPlatform=" + "-1")
                val stringRequest: CustomStringRequest =
                    object : CustomStringRequest(
                        Request.Method.GET, url,
                        CustomStringRequest@{ response ->
                            try {
                                Logger.log("ADS_JSON", response)
                                val responseJson = JSON.parseObject(response)
                                val status = responseJson.getInteger("status")
                                if (status == null) {
                                    return@CustomStringRequest
                                } else if (status == 200) {
                                    val adsString =
                                        JSON.parseObject(responseJson.getString("data"))
                                            .getString("ads")
                                    // A null or empty ads field returns before anything is cached,
                                    // so the cache only ever holds replies that had ads.
                                    if (adsString == null || adsString.length <= 0) {
                                        return@CustomStringRequest
                                    }
                                    // This stores the full response body, not just the ads string,
                                    // because the cache branch above re-parses status, data and
                                    // ads from it. The lifetime argument is 60 * 60 = 3600.
                                    aCache.put("hello_ads_config", response, 60 * 60)

                                    ConfigStore.setLastTimeAdsInfo(adsString)
                                    val adsList = JSON.parseArray(
                                        adsString,
                                        AdsInfo::class.java
                                    )
                                    AppConfig.adsInfoList = ArrayList(adsList)
                                    AdStateManager.setState(LoadListener.LoadResult.SUCCESS)
                                } else {
                                    return@CustomStringRequest
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        },
                        { volleyError -> /* 错误回调 */
                            Logger.log("TOKEN_GET_", volleyError?.message + "")
                        }) {
                        override fun getHeaders(): Map<String, String> {
                            return TokenUtils.getHeaders()
                        }
                    }
                VolleyRequestManager.getInstance(context).addToRequestQueue(stringRequest)
            }
        }
        TaskRunner.initialize(context);
        TaskRunner.execute(runnable);
    }

    //获取location
    fun fetchIpInfo(ip: String, localInfoListener: InfoCallback) {
        val runnable: Runnable = Runnable {
            val url: String =
                ApiConfig.baseUrl + "app/v2/ip/get" + "/" + ip
            val ipInfoRequest: CustomStringRequest = CustomStringRequest(Request.Method.GET, url,
                { jsonStr ->
                    try {
                        var info: LocalInfo.LocalInfoFromMainBean? = null
                        val responseJson: JSONObject = JSON.parseObject(jsonStr)
                        // getInteger returns null for a missing status, and 200 == null is false,
                        // so a reply without status also reports null to the listener.
                        if (200 == responseJson.getInteger("status")) {
                            val dataJson: JSONObject =
                                JSON.parseObject(responseJson.getString("data"))
                            // "data" carries the same keys as the public geoip reply.
                            info = dataJson.toJavaObject(LocalInfo.LocalInfoFromMainBean::class.java)
                        }
                        // A status other than 200 still calls the listener, with null.
                        // A parse exception or a network error on this request never calls it.
                        localInfoListener.onInfo(info?.let { LocalInfo(it) })
                    } catch (e: Exception) {
                    }
                },
                { volleyError -> })
            // The fixed public geoip host is queried with the ip as the final path segment.
            val geoipUrl: String =
                "https://api.ip.sb/geoip/" + ip
            // The public geoip lookup runs first, and the app's own endpoint is queued only if it
            // fails with a network error. Its reply body is the LocalInfo bean itself.
            val geoipRequest: StringRequest = StringRequest(Request.Method.GET,
                geoipUrl,
                { newJsonStr ->
                    try {
                        val responseJson: JSONObject = JSON.parseObject(newJsonStr)
                        // toJavaObject maps the top-level reply fields directly onto
                        // LocalInfoFromMainBean. A non-null bean is wrapped in LocalInfo before it
                        // is reported.
                        val info = responseJson.toJavaObject(LocalInfo.LocalInfoFromMainBean::class.java)
                        localInfoListener.onInfo(info?.let { LocalInfo(it) })
                    } catch (e: Exception) {
                        // A body that cannot be parsed reports null and does not fall back to
                        // the own endpoint.
                        localInfoListener.onInfo(null)
                    }
                },
                { volleyError -> /* 失败时改用自有接口 */
                    VolleyRequestManager.getInstance(context)
                        .addToRequestQueue(ipInfoRequest)
                })
            // Only the geoip request is queued here; ipInfoRequest is queued solely from that
            // request's error listener.
            VolleyRequestManager.getInstance(context).addToRequestQueue(geoipRequest)
        }
        TaskRunner.initialize(context)
        TaskRunner.execute(runnable)
    }

    /**
     * The lock covers only building and scheduling the Runnable, not the network call or its
     * callbacks, so two overlapping calls can still send two requests.
     */
    @Synchronized
    fun fetchAppConfig() {
        val runnable: Runnable = Runnable {
            val url: String =
                (ApiConfig.baseUrl
                        + "app/v2/appProduct/cfg?appId="
                        + "10021"
                        + "&deviceId="
                        + TokenUtils.getDeviceId(context))
            val stringRequest: CustomStringRequest =
                object : CustomStringRequest(
                    Request.Method.GET,
                    url,
                    CustomStringRequest@{ response ->
                        try {
                            Logger.log("CONFIG_JSON", response)
                            // Settings go to the MMKV store "vpn_settings" under the keys written
                            // below.
                            val sp = MMKV.mmkvWithID("vpn_settings")
                            val responseJson = JSON.parseObject(response)
                            val status = responseJson.getInteger("status")
                            if (status == null) {
                                return@CustomStringRequest
                            } else if (status == 200) {
                                //缓存配置信息
                                ConfigStore.setConfigJson(response)

                                val dataJson =
                                    JSON.parseObject(responseJson.getString("data"))
                                val disableCountries = dataJson.getString("disableCountries")
                                val deviceWhiteList = dataJson.getString("deviceWhiteList")
                                // getIntValue returns 0 for a missing key, so a reply that omits a
                                // limit writes 0 for it.
                                val maxAdsClickNum = dataJson.getIntValue("userDailyMaxAdsClickNum")
                                val maxAdsShowNum = dataJson.getIntValue("userDailyMaxAdsShowNum")
                                val autoDisconnectMinute = dataJson.getIntValue("autoDisconnectMinute")
                                val fbInterButton = dataJson.getIntValue("fbInterButton")
                                val bannerRefreshTime = dataJson.getIntValue("bannerRefreshTime")
                                val localProxy = dataJson.getIntValue("localProxy")

                                // localProxy equal to 1 enables the filter flag; any other value,
                                // including 0 from a missing key, disables it.
                                ConfigStore.setAppFilterFlow(localProxy == 1)
                                // Each value is written in its own edit and apply, one key at a
                                // time.
                                sp.edit().putInt("ad_click_limit", maxAdsClickNum).apply()
                                sp.edit().putInt("ad_impress_limit", maxAdsShowNum).apply()
                                sp.edit().putString("block_country", disableCountries).apply()
                                sp.edit().putString("block_white", deviceWhiteList).apply()
                                sp.edit().putInt("auto_disconnect_time", autoDisconnectMinute).apply()
                                sp.edit().putInt("auto_refresh_ads_time", bannerRefreshTime).apply()
                            } else {
                                return@CustomStringRequest
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    },
                    CustomStringRequest@{ volleyError ->
                        val configJson = ConfigStore.getConfigJson()
                        // The replay runs only when the stored value differs from the literal
                        // string "NULL".
                        if ("NULL" != configJson) {
                            try {
                                val sp = MMKV.mmkvWithID("vpn_settings")
                                val responseJson = JSON.parseObject(configJson)
                                val status = responseJson.getInteger("status")
                                if (status == null) {
                                    return@CustomStringRequest
                                } else if (status == 200) {
                                    val dataJson =
                                        JSON.parseObject(responseJson.getString("data"))
                                    val disableCountries = dataJson.getString("disableCountries")
                                    val deviceWhiteList = dataJson.getString("deviceWhiteList")
                                    val maxAdsClickNum =
                                        dataJson.getIntValue("userDailyMaxAdsClickNum")
                                    val maxAdsShowNum =
                                        dataJson.getIntValue("userDailyMaxAdsShowNum")
                                    // The replay writes the same keys as the success path except
                                    // auto_disconnect_time, which keeps whatever value was stored
                                    // before.
                                    val localProxy = dataJson.getIntValue("localProxy")
                                    val bannerRefreshTime = dataJson.getIntValue("bannerRefreshTime")
                                    ConfigStore.setAppFilterFlow(localProxy == 1)
                                    sp.edit().putInt("ad_click_limit", maxAdsClickNum).apply()
                                    sp.edit().putInt("ad_impress_limit", maxAdsShowNum).apply()
                                    sp.edit().putString("block_country", disableCountries).apply()
                                    sp.edit().putString("block_white", deviceWhiteList).apply()
                                    sp.edit().putInt("auto_refresh_ads_time", bannerRefreshTime).apply()
                                } else {
                                    return@CustomStringRequest
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }) {
                    override fun getHeaders(): Map<String, String> {
                        return TokenUtils.getHeaders()
                    }
                }
            VolleyRequestManager.getInstance(context).addToRequestQueue(stringRequest)
        }
        TaskRunner.initialize(context)
        TaskRunner.execute(runnable)
    }

    /**
     * Gathers the device id, ANDROID_ID, advertising id and country code, stores the ids in the
     * MMKV store "vpn_unique_ids", then passes them to uploadInstallInfo.
     */
    fun collectDeviceIds() {

        val runnable: Runnable = Runnable {
            try {
                //生成id
                val uniqueId: String = TokenUtils.getDeviceId(context)
                // The value may be null; it is stored and uploaded as it is.
                val androidId: String? = Settings.System.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                // If any lookup in the try block throws, the catch block repeats the other lookups
                // and records the advertising id as the string "N/A" instead.
                val adId: String = TokenUtils.getAdvertisingId(context)
                val country: String = AppUtils.getCountryCode(context)
                val sp: MMKV = MMKV.mmkvWithID("vpn_unique_ids")
                // The ids are stored before the upload is scheduled, so they are saved whatever
                // the upload's outcome.
                sp.putString("google_ad_id", adId)
                sp.putString("unique_id", uniqueId)
                sp.putString("android_id", androidId)
                //上传
                uploadInstallInfo(adId, androidId, uniqueId, country)
            } catch (e: Exception) {
                e.printStackTrace()
                //生成id
                val uniqueId: String = TokenUtils.getDeviceId(context)
                val androidId: String? = Settings.System.getString(
                    context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                val country: String = AppUtils.getCountryCode(context)
                val sp: MMKV = MMKV.mmkvWithID("vpn_unique_ids")
                // The fallback stores and uploads "N/A" in place of the advertising id; the device
                // id, ANDROID_ID and country are read again.
                sp.putString("google_ad_id", "N/A")
                sp.putString("unique_id", uniqueId)
                sp.putString("android_id", androidId)
                //上传
                uploadInstallInfo("N/A", androidId, uniqueId, country)
            }
        }
        TaskRunner.initialize(context)
        TaskRunner.execute(runnable)
    }

    /**
     * Runs on its own TaskRunner Runnable and may skip the request entirely, depending on the
     * persisted upload flag.
     */
    private fun uploadInstallInfo(
        googleAdsId: String,
        androidId: String?,
        uniqueId: String,
        country: String
    ) {

        val runnable: Runnable = Runnable {
            // Values are nullable because androidId can be null. The map is converted to
            // org.json.JSONObject as the POST body.
            val params: HashMap<String, String?> = HashMap()
            params.put("googleAdsId", googleAdsId)
            params.put("deviceId", uniqueId)
            params.put("androidId", androidId)
            params.put("region", country)
            params.put("appId", "10021")
            // Model, release and SDK level are joined with "|". For example, model X on release 13
            // with SDK 33 gives "X|Android-13|33".
            params.put(
                "systemVersion",
                Build.MODEL + "|Android-" + Build.VERSION.RELEASE + "|" + Build.VERSION.SDK_INT
            )
            val jsonParams = org.json.JSONObject(params)

            Logger.log("IDSUP", jsonParams.toString())

            val url: String = ApiConfig.baseUrl + "app/v2/user/install"

            val jsonRequestPOST: ApiJsonRequest =
                object : ApiJsonRequest(
                    url,
                    jsonParams,
                    { jsonResponse ->
                        AppConfig.installReportPending = false
                    },
                    { volleyError ->
                        AppConfig.installReportPending = true
                    }) {
                    override fun getHeaders(): Map<String, String> {
                        return TokenUtils.getHeaders()
                    }
                }
            // Uploads only while the stored "vpn_upload_tag" is true. Before anything is stored,
            // it falls back to the current AppConfig.installReportPending. Success sets it to false and
            // failure sets it to true, so after one successful upload later calls skip the upload.
            if (MMKV.defaultMMKV().decodeBool("vpn_upload_tag", AppConfig.installReportPending)) {
                VolleyRequestManager.getInstance(context).addToRequestQueue(jsonRequestPOST)
                // Volley fires this listener once the request has finished, after the response or
                // error callback has set AppConfig.installReportPending. That is why the flag is written here
                // and not before the request is queued. The identity check makes sure that only
                // this POST writes the flag.
                VolleyRequestManager.getInstance(context).requestQueue.addRequestFinishedListener(
                    RequestQueue.RequestFinishedListener<Any?> { request ->
                        if (request === jsonRequestPOST) {
                            // The flag value left by the response or error callback becomes the
                            // persisted "vpn_upload_tag" checked by later calls.
                            MMKV.defaultMMKV()
                                .encode("vpn_upload_tag", AppConfig.installReportPending)
                        }
                    })
            }
        }
        TaskRunner.initialize(context)
        TaskRunner.execute(runnable)
    }
}
