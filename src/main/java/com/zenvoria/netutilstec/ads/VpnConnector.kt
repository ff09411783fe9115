/*
 * Fetches the VPN client config for the node stored in the "connection_data" MMKV store, and
 * reports connection status to the backend. Both are Volley GET requests, queued from TaskRunner
 * jobs with headers from TokenUtils. For the config, onFileResponse or onFileError first clears
 * the stored "file" entry, then either saves the encrypted clientInfo and protocol from a "200"
 * reply or sends an error result. The request-finished listener in requestFile then decrypts the
 * stored entry and sends SUCCESS. For status, reportStatus reads the node and server ids from the
 * same store, and sendStatus runs its ActionCallback once that request finishes, whether it
 * succeeded or failed.
 */
package com.zenvoria.netutilstec.ads

import android.content.Context
import android.os.Bundle
import com.alibaba.fastjson.JSON
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.config.ApiConfig
import com.zenvoria.netutilstec.config.ProductConfig
import com.zenvoria.netutilstec.contract.ActionCallback
import com.zenvoria.netutilstec.contract.ConfigFileListener
import com.zenvoria.netutilstec.utils.AppUtils
import com.zenvoria.netutilstec.utils.CustomStringRequest
import com.zenvoria.netutilstec.utils.Logger
import com.zenvoria.netutilstec.utils.TaskRunner
import com.zenvoria.netutilstec.utils.TokenUtils
import com.zenvoria.netutilstec.utils.VolleyRequestManager
import com.tencent.mmkv.MMKV
import java.net.URLEncoder

/**
 * The constructor is private, so the only instance is the one getInstance creates.
 */
class VpnConnector private constructor() {

    /**
     * Assigned from the context in onFileError just before it logs, the only place it is read.
     */
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Relative to ApiConfig.baseUrl; sendStatus appends the full query string to it.
     */
    private val connectPath = "app/v2/user/connect"

    companion object {
        @Volatile
        private var instance: VpnConnector? = null

        fun getInstance(): VpnConnector {
            return instance ?: synchronized(this) {
                instance ?: VpnConnector().also { instance = it }
            }
        }
    }



    fun fetchFile(
        context: Context,
        proxyType: Int,
        fileStatus: ConfigFileListener
    ) {
        // A missing id decodes to the text "NULL", which the check below treats the same as a null
        // id.
        val nodeId = MMKV.mmkvWithID("connection_data").decodeString("id", "NULL")
        val clientInfoUrl = "${ApiConfig.baseUrl}app/v2/vpn/clientInfo"
        if (clientInfoUrl != "NULL" && nodeId != null && nodeId != "NULL") {
            // The path itself has no "?", so "?" is used unless ApiConfig.baseUrl already carries
            // a query.
            val separator = if (clientInfoUrl.contains("?")) "&" else "?"
            // With proxyType 2 and nodeId "abc" this ends in
            // "clientInfo?appId=10021&deviceId=…&protocol=2&nodeId=abc". None of the values are
            // URL-encoded.
            val urlWithParams = "$clientInfoUrl${separator}appId=10021&deviceId=${TokenUtils.getDeviceId(context)}&protocol=$proxyType&nodeId=$nodeId"
            TaskRunner.initialize(context)
            // The job only queues the request, so fetchFile returns before any result reaches
            // fileStatus.
            TaskRunner.execute { requestFile(context, this, fileStatus, urlWithParams) }
        } else if (AppUtils.isNetworkConnected(context)) {
            // With no node id, LINKERROR is sent only while online; offline, fileStatus gets no
            // callback at all.
            fileStatus.onConfigFile(null, ConfigFileListener.FetchResult.LINKERROR)
        }
    }

    private fun requestFile(
        context: Context,
        vpnConnector: VpnConnector,
        fileStatus: ConfigFileListener,
        urlWithParams: String
    ) {
        val responseListener = Response.Listener<String> { response ->
            onFileResponse(vpnConnector, context, fileStatus, response)
        }

        val errorListener = Response.ErrorListener { error ->
            onFileError(vpnConnector, context, fileStatus, error)
        }

        val stringRequest = object : CustomStringRequest(
            Request.Method.GET,
            urlWithParams,
            responseListener,
            errorListener
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                // Headers are taken from TokenUtils each time Volley asks for them.
                return TokenUtils.getHeaders()
            }
        }

        VolleyRequestManager.getInstance(context).addToRequestQueue(stringRequest)
        // Volley runs this after the request's response or error listener, so "file" holds only
        // what onFileResponse stored for this response, or nothing once it was removed. Without a
        // stored config the result (BUSYERROR or JSONERROR) was already sent, so nothing is added.
        VolleyRequestManager.getInstance(context).requestQueue.addRequestFinishedListener<String> { request ->
            if (request == stringRequest && MMKV.mmkvWithID("connection_data").contains("file")) {
                // Connectivity is checked again when the request finishes. If the device is
                // offline by then, the stored config is not used and FILENULLERROR is sent.
                if (AppUtils.isNetworkConnected(context)) {
                    val mmkv = MMKV.mmkvWithID("connection_data")
                    val clientInfo = mmkv.getString(
                        "file",
                        "NULL"
                    )
                    val protocol = mmkv.getInt(
                        "proxy_type_from_server",
                        -1
                    )
                    // The config stays encrypted in MMKV and is decrypted only here, right before
                    // it is handed to the listener.
                    val decodeFile = AppUtils.decryptString(clientInfo)
                    Logger.log("File_OP_CONFIG", decodeFile)
                    Integer.valueOf(protocol)
                    fileStatus.onConfigFile(decodeFile, ConfigFileListener.FetchResult.SUCCESS)
                } else {
                    fileStatus.onConfigFile(null, ConfigFileListener.FetchResult.FILENULLERROR)
                }
            }
        }
    }

    private fun onFileResponse(
        vpnConnector: VpnConnector,
        context: Context,
        fileStatus: ConfigFileListener,
        response: String
    ) {
        Logger.log("LINK_JSON", response)
        val mmkv = MMKV.mmkvWithID("connection_data")
        // Because this runs before parsing, every branch below that does not store a new value
        // leaves no "file" entry behind.
        mmkv.removeValueForKey("file")

        // This parse is outside the try below, so only failures inside the "200" branch are turned
        // into JSONERROR.
        val jsonObject = JSON.parseObject(response)
        val status = jsonObject.getString("status")

        // A busy reply (status ProductConfig.port, "40016") is reported with status 3 and reason
        // "SERVER_BUSY" before BUSYERROR is sent.
        if (ProductConfig.port == status) {
            // The report uses a no-op callback, and BUSYERROR is sent without waiting for it.
            vpnConnector.reportStatus(
                context,
                3,
                "SERVER_BUSY",
                object : ActionCallback {
                    override fun run() {}
                }
            )
            fileStatus.onConfigFile(null, ConfigFileListener.FetchResult.BUSYERROR)
        } else if ("200" == status) {
            try {
                val dataObject = JSON.parseObject(jsonObject.getString("data"))
                // fastjson's getIntValue gives 0 when "protocol" is absent. A missing "data"
                // object or "clientInfo" ends in JSONERROR.
                val proxyTypeFromServer = dataObject.getIntValue("protocol")
                mmkv.encode("file", dataObject.getString("clientInfo")!!)
                mmkv.encode("proxy_type_from_server", proxyTypeFromServer)
            } catch (e: Exception) {
                e.printStackTrace()
                fileStatus.onConfigFile(null, ConfigFileListener.FetchResult.JSONERROR)
            }
        } else {
            // Any other status, including a missing one, is reported as JSONERROR.
            fileStatus.onConfigFile(null, ConfigFileListener.FetchResult.JSONERROR)
        }
    }

    private fun onFileError(
        vpnConnector: VpnConnector,
        context: Context,
        fileStatus: ConfigFileListener,
        error: VolleyError
    ) {
        // As in onFileResponse: the finished listener must not pass on an earlier node's config.
        MMKV.mmkvWithID("connection_data").removeValueForKey("file")
        // The Volley error's text goes into the reason, which sendStatus URL-encodes.
        vpnConnector.reportStatus(
            context,
            3,
            "Get_File_Error_$error",
            object : ActionCallback {
                override fun run() {}
            }
        )
        val eventBundle = Bundle()
        eventBundle.putString("device_id", App.deviceId)
        eventBundle.putString(
            "exception",
            "WA3$error"
        )
        // A fresh lookup on every error, which also makes this the point where the lateinit field
        // is set.
        analytics = FirebaseAnalytics.getInstance(context)
        analytics.logEvent("app_param_error", eventBundle)
        // Network failures share the JSONERROR result with malformed replies; the listener cannot
        // tell them apart.
        fileStatus.onConfigFile(null, ConfigFileListener.FetchResult.JSONERROR)
    }

    fun reportStatus(
        context: Context,
        connectStatus: Int,
        failureReason: String,
        status: ActionCallback
    ) {
        val mmkv = MMKV.mmkvWithID("connection_data")
        // Missing ids decode to the text "NULL", and that text is sent unchanged in the query.
        val nodeId = mmkv.decodeString("id", "NULL")
        val serverId = mmkv.decodeString("server_id", "NULL")
        mmkv.decodeString("wg_address", "NULL")
        TaskRunner.initialize(context)
        // Only the status request is built on the TaskRunner job; reportStatus itself returns at
        // once.
        TaskRunner.execute {
            sendStatus(context, this, nodeId, serverId, connectStatus, failureReason, status)
        }
    }

    private fun sendStatus(
        context: Context,
        vpnConnector: VpnConnector,
        nodeId: String?,
        serverId: String?,
        connectStatus: Int,
        failureReason: String,
        status: ActionCallback
    ) {
        val deviceId = TokenUtils.getDeviceId(context)
        // The failure reason is free text, so it is encoded before going into the query
        val encodedReason = URLEncoder.encode(failureReason, "UTF-8")
        // deviceId, nodeId and serverId go in unencoded, and a null id becomes the text "null"
        // through the string template. versionName is the app_name_for_data string followed by
        // "/1.3.11".
        val urlWithParams = "${ApiConfig.baseUrl}${vpnConnector.connectPath}?appId=10021&deviceId=$deviceId&nodeId=$nodeId&versionName=${context.getString(
            R.string.app_name_for_data
        )}/1.3.11&serverId=$serverId&status=$connectStatus&failureReason=$encodedReason"
        Logger.log(
            "upDateConnectStatus",
            urlWithParams
        )
        val responseListener = Response.Listener<String> { response ->
            logStatus(connectStatus, response)
        }
        val errorListener = Response.ErrorListener { error ->
            logStatusError(error)
        }

        val stringRequest = object : CustomStringRequest(
            Request.Method.GET,
            urlWithParams,
            responseListener,
            errorListener
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                return TokenUtils.getHeaders()
            }
        }

        VolleyRequestManager.getInstance(context).addToRequestQueue(stringRequest)
        // Volley fires this after either the response or the error listener, so the callback runs
        // in both cases. The identity check limits it to this one request.
        VolleyRequestManager.getInstance(context).requestQueue.addRequestFinishedListener<String> { request ->
            if (request === stringRequest) {
                status.run()
            }
        }
    }

    private fun logStatus(connectStatus: Int, response: String) {
        // Logs the raw server reply with the status code that was sent, separated by dashes.
        Logger.log(
            "upDateConnectStatus",
            "$response------$connectStatus"
        )
    }

    private fun logStatusError(error: VolleyError) {
        // Logs only the error text; the caller still gets its callback through the finished
        // listener.
        Logger.log(
            "upDateConnectStatus",
            "----$error"
        )
    }

}
