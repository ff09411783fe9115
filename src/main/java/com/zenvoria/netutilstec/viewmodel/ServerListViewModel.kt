/*
 * Fetches the VPN server list over HTTP, caches the raw reply, and records the server or child
 * node to connect to in the "connection_data" MMKV store. requestServerList builds a GET request
 * with the device id and headers and queues it. The reply goes to handleServerResponse in the
 * companion object, which is handed this view model and sets its serverInfoList, serverIndex and
 * childIndex. The listener gets SUCCESS only after a status-200 reply is parsed and stored; a
 * network failure, another status, or any exception during parsing gives ERROR. getCityName picks
 * a localized city name, falling back to English.
 */
package com.zenvoria.netutilstec.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import com.alibaba.fastjson.JSON
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.ads2.AdsConfigManager
import com.zenvoria.netutilstec.ads2.InterstitialAdManager
import com.zenvoria.netutilstec.config.ApiConfig
import com.zenvoria.netutilstec.cache.ACache
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.contract.ResultCallback
import com.zenvoria.netutilstec.dao.AdsInfo
import com.zenvoria.netutilstec.dao.ServerInfo
import com.zenvoria.netutilstec.ads.AdManager
import com.zenvoria.netutilstec.ads.ApiClient
import com.zenvoria.netutilstec.ads.VpnConnector
import com.zenvoria.netutilstec.utils.CustomStringRequest
import com.zenvoria.netutilstec.utils.LocaleHelper
import com.zenvoria.netutilstec.utils.Logger
import com.zenvoria.netutilstec.utils.TokenUtils
import com.zenvoria.netutilstec.utils.VolleyRequestManager
import com.tencent.mmkv.MMKV
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale

// 网络请求管理类
class ServerListViewModel(context: Activity,
    private val connectRepository: VpnConnector,
    private val adsRepository: AdManager, val configRepository:ApiClient)  : ViewModel() {
    // The application's context: the view model outlives the activity across a rotation.
    private val context: Context = context.applicationContext
    // 成员变量
    private lateinit var serverInfoList: List<ServerInfo>
    /**
     * Position in serverInfoList of the server whose id equals the stored "id". It is set only by
     * handleServerResponse and is 0 when no server matches.
     */
    private var serverIndex = 0
    /**
     * Position inside the chosen server's childrenNode list. It is set only when that list is
     * non-empty.
     */
    private var childIndex = 0
    companion object {
        private var defaultTime = "00:00:00"

        /**
         * Static helper, so the view model is passed in explicitly and its private fields are
         * written through it. MMKV writes made before an exception stay in place even though the
         * listener then gets ERROR.
         */
        private fun handleServerResponse(viewModel:ServerListViewModel,listener: ResultCallback, response: String) {
            var responseString= response
            Logger.log("PEERSINFO_JSON", response)
            try {
                // Encoding to UTF-8 bytes and decoding with the same charset gives back the same
                // text for well-formed strings.
                val charset =
                    Charset.forName("UTF-8") // 可以根据您的实际情况替换为适当的字符编码
                val temp = responseString.toByteArray(charset)
                responseString = String(temp, charset)
            } catch (e1: UnsupportedEncodingException) {
                e1.printStackTrace()
            }

            try {
                Logger.log("PEERSINFO_JSON", responseString)
                // Malformed JSON throws here and reaches the outer catch, which reports ERROR.
                val jsonObject = JSON.parseObject(responseString) // 转Json对象
                // getInteger returns null when "status" is absent, which the check below treats
                // like any non-200 value.
                val status = jsonObject.getInteger("status")
                // Only status 200 updates the cache, the server lists and the stored connection.
                // Any other status is an ERROR.
                if (status != null && status == 200) {
                    val aCache: ACache = ACache.getInstance(App.appContext)
                    // The raw response, not the re-decoded copy, is cached with a lifetime
                    // argument of 300. This happens before "data" is parsed, so a status-200 reply
                    // whose data later fails to parse is still cached but reported as ERROR.
                    aCache.put("hello_save_last_time_peers_info_json", response, 300)
                    // "data" is read back as JSON text and then mapped into ServerInfo objects by
                    // parseArray.
                    val jsonArray = jsonObject.getString("data") // 读取集合json对象
                    viewModel.serverInfoList = JSON.parseArray(jsonArray, ServerInfo::class.java)
                    // AppConfig gets a copy of serverInfoList with the same order. Because of
                    // that, the later reads from fetchedServerList at serverIndex see the same server
                    // as serverInfoList.
                    AppConfig.fetchedServerList = ArrayList(viewModel.serverInfoList)

                    // The stored id, or "NULL" when none is stored, is compared with every server.
                    // The last match wins. With no match, serverIndex is 0.
                    val connectedID = MMKV.mmkvWithID("connection_data").getString("id", "NULL")

                    viewModel.serverIndex = 0
                    for (i in 0 until viewModel.serverInfoList.size) {
                        if (viewModel.serverInfoList[i].id == connectedID) {
                            viewModel.serverIndex = i
                        }
                    }

                    // With an empty server list, index 0 is out of range, so this throws and the
                    // outer catch reports ERROR. A server without children is stored directly;
                    // otherwise one of its children is.
                    if (viewModel.serverInfoList[viewModel.serverIndex].childrenNode.size == 0) {
                        val kv = MMKV.mmkvWithID("connection_data")
                        kv.encode("id", AppConfig.fetchedServerList[viewModel.serverIndex].id)
                        kv.encode("server_id", AppConfig.fetchedServerList[viewModel.serverIndex].serverId)
                        kv.encode("link_op", viewModel.serverInfoList[viewModel.serverIndex].link)
                        kv.encode("link_wg", viewModel.serverInfoList[viewModel.serverIndex].wgLink)
                        kv.encode("file_id", viewModel.serverInfoList[viewModel.serverIndex].nodeIp)

                        // In this branch, both "city" and "country" receive the same getCityName
                        // result.
                        kv.encode("city", getCityName(viewModel.serverInfoList,viewModel.serverIndex))
                        kv.encode("country", getCityName(viewModel.serverInfoList,viewModel.serverIndex))
                        kv.encode("image", viewModel.serverInfoList[viewModel.serverIndex].enSimpleName)
                        kv.encode("service_id", viewModel.serverInfoList[viewModel.serverIndex].serverId)
                        kv.encode("ip", viewModel.serverInfoList[viewModel.serverIndex].nodeIp)
                        // "active" is stored as the string "true", not as a boolean.
                        kv.encode("active", "true")
                    } else {
                        // The child search only looks in the children of the server at
                        // serverIndex. For example, if the stored id belongs only to a child of
                        // server 3 and no top-level id matches, serverIndex stays 0 and the search
                        // runs over server 0's children, ending at child 0.
                        val pingIpList = viewModel.serverInfoList[viewModel.serverIndex].childrenNode
                        val kv = MMKV.mmkvWithID("connection_data")
                        // With no matching child id, childIndex is 0.
                        viewModel.childIndex = 0
                        // If several children share the stored id, the last one wins.
                        for (j in pingIpList.indices) {
                            if (pingIpList[j].id == connectedID) {
                                viewModel.childIndex = j
                            }
                        }
                        kv.encode("id", pingIpList[viewModel.childIndex].id)
                        kv.encode("server_id", pingIpList[viewModel.childIndex].serverId)
                        kv.encode("link_op", pingIpList[viewModel.childIndex].link)
                        kv.encode("link_wg", pingIpList[viewModel.childIndex].wgLink)
                        kv.encode("file_id", pingIpList[viewModel.childIndex].nodeIp)

                        // 按当前语言取子节点的城市名，缺失时回退到英文
                        val language = LocaleHelper.getLocale(App.appContext).language
                        var cityName: String? = ""
                        if (pingIpList.isNotEmpty() && pingIpList[viewModel.childIndex] != null) {
                            val nodeName = pingIpList[viewModel.childIndex]?.nodeNames
                            // Each language prefers its own field and falls back to en, then to
                            // "". For example, with language "fr", a null fr and en = "Paris", the
                            // result is "Paris". If both are null, the result is "".
                            cityName = when (language) {
                                Locale.ENGLISH.language -> nodeName?.en ?: ""
                                Locale.CHINESE.language -> nodeName?.cn ?: (nodeName?.en ?: "")
                                Locale.FRENCH.language -> nodeName?.fr ?: (nodeName?.en ?: "")
                                LocaleHelper.spanish.language -> nodeName?.es ?: (nodeName?.en ?: "")
                                LocaleHelper.portuguese.language -> nodeName?.pt ?: (nodeName?.en ?: "")
                                LocaleHelper.arabic.language -> nodeName?.sa ?: (nodeName?.en ?: "")
                                LocaleHelper.persian.language -> nodeName?.ir ?: (nodeName?.en ?: "")
                                LocaleHelper.indonesian.language -> nodeName?.id ?: (nodeName?.en ?: "")
                                LocaleHelper.hindi.language -> nodeName?.`in` ?: (nodeName?.en ?: "")
                                else -> nodeName?.en ?: ""
                            }
                        }
                        kv.encode("city", cityName)

                        // "country" and "image" come from the parent server, while id, links and
                        // ip come from the child.
                        kv.encode("country", viewModel.serverInfoList[viewModel.serverIndex].enNodeName)
                        kv.encode("image", viewModel.serverInfoList[viewModel.serverIndex].enSimpleName)
                        kv.encode("service_id", pingIpList[viewModel.childIndex].serverId)
                        kv.encode("ip", pingIpList[viewModel.childIndex].nodeIp)
                        kv.encode("active", "true")
                    }
                } else {
                    // For a non-200 or missing status, nothing is cached or stored before ERROR.
                    listener.onResult(ResultCallback.ResultStatus.ERROR)
                    return
                }
            } catch (e: Exception) {
                // Index errors and JSON errors both end here, so they are reported the same way as
                // a bad status.
                listener.onResult(ResultCallback.ResultStatus.ERROR)
                return
            }
            // This line is reached only when the status-200 branch finishes without an exception.
            listener.onResult(ResultCallback.ResultStatus.SUCCESS)
        }

        /**
         * The result is "" for an empty list, a null entry, or null childrenNode.
         */
        private fun getCityName(serverList: List<ServerInfo?>,serverIndex:Int): String? {
            // The language is read from the app's current locale before the empty and null checks.
            val language = LocaleHelper.getLocale(App.appContext).language

            // A non-empty list with an out-of-range serverIndex is not caught here and throws. The
            // caller passes an index it has already used on the same list.
            if (serverList.isEmpty() || serverList[serverIndex] == null) {
                return ""
            }
            // The check is on childrenNode, but the name comes from the server's own nodeNames.
            // The only caller runs when childrenNode has size 0, so the list is non-null and the
            // localized name is returned.
            if ( serverList[serverIndex]?.childrenNode != null) {
                val nodeName =serverList[serverIndex]?.nodeNames
                val cityNames = when (language) {
                    Locale.ENGLISH.language -> nodeName?.en ?: ""
                    Locale.CHINESE.language -> nodeName?.cn ?: (nodeName?.en ?: "")
                    Locale.FRENCH.language -> nodeName?.fr ?: (nodeName?.en ?: "")
                    LocaleHelper.spanish.language -> nodeName?.es ?: (nodeName?.en ?: "")
                    LocaleHelper.portuguese.language -> nodeName?.pt ?: (nodeName?.en ?: "")
                    LocaleHelper.arabic.language -> nodeName?.sa ?: (nodeName?.en ?: "")
                    LocaleHelper.persian.language -> nodeName?.ir ?: (nodeName?.en ?: "")
                    LocaleHelper.indonesian.language -> nodeName?.id ?: (nodeName?.en ?: "")
                    LocaleHelper.hindi.language -> nodeName?.`in` ?: (nodeName?.en ?: "")
                    else -> nodeName?.en ?: ""
                }
                return cityNames
            } else {
                return ""
            }
        }

        /**
         * Nothing is done with the error here. The error listener in requestServerList still
         * reports ERROR to the caller.
         */
        private fun onRequestError(error: VolleyError) {
            // 忽略请求错误
        }
    }
    private val adsList = ArrayList<AdsInfo>()
    private val adsConfigManager = AdsConfigManager.getInstance()
    private val interstitialAdManager = InterstitialAdManager.getInstance()

     /**
      * The result arrives only through the listener, once per request, with either SUCCESS or
      * ERROR. fetchAppConfig is called first, and its outcome is not used by this method.
      */
     fun requestServerList(listener: ResultCallback) {
         //获取配置
         configRepository.fetchAppConfig()
         // The device id is appended as is, without URL encoding, after a fixed appId.
         val SERVER_INFO_URL =
             ApiConfig.baseUrl + "app/v2/vpsNode/list?appId=10021&deviceId=" + TokenUtils.getDeviceId(
                 context
             )
         // this is passed so that the companion helper can set this instance's server list and
         // indices.
         val responseListener = Response.Listener<String> { response ->
             handleServerResponse(this,listener, response)
         }
         // Any Volley failure, including the 10-second timeout, goes through here.
         val errorListener =
             Response.ErrorListener { error -> onRequestError(error); listener.onResult(ResultCallback.ResultStatus.ERROR) }
         val request = object : CustomStringRequest(
             Request.Method.GET, SERVER_INFO_URL,
             responseListener, errorListener
         ) {
             // Every request sends the headers from TokenUtils.getHeaders().
             override fun getHeaders(): Map<String, String> {
                 return TokenUtils.getHeaders()
             }
         }
         // The timeout is 10000 ms, with no retries and a backoff multiplier of 1.0. A failed or
         // timed-out request gives the listener ERROR.
         request.setRetryPolicy(DefaultRetryPolicy(
             10000,  // 设置超时时间
             0, // 重试次数
             1.0f
         ))
         // The request goes on the shared queue obtained with the application context held in this
         // view model.
         VolleyRequestManager.getInstance(context).addToRequestQueue(request)
     }
}
