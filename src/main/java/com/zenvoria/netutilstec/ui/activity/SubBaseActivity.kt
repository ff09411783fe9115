/*
 * Connects a base activity to Google Play subscription billing and keeps the app's premium flag
 * and stored subscription status in line with what the billing library reports. onCreate first
 * calls the subclass hook setupBilling, then builds the connector with the subscription ids and
 * registers a listener. Restored purchases drive a small state machine on the ConfigStore status,
 * which flips AppConfig.premium and reports changes to the server through postSubscription.
 * onDestroy closes the billing service.
 */
package com.zenvoria.netutilstec.ui.activity

import android.os.Bundle
import android.util.Log
import com.alphelios.iap.SubscriptionServiceListener
import com.alphelios.iap.IapConnector
import com.android.billingclient.api.Purchase
import com.android.volley.AuthFailureError
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.config.ApiConfig
import com.zenvoria.netutilstec.config.ConfigStore
import com.zenvoria.netutilstec.utils.ApiJsonRequest
import com.zenvoria.netutilstec.utils.TokenUtils
import com.zenvoria.netutilstec.utils.VolleyRequestManager
import org.json.JSONObject
import java.util.HashMap

/**
 * Subclasses must implement setupBilling and may override onPurchased; startPurchase works only
 * after onCreate has created iapManager.
 */
abstract class SubBaseActivity : BaseActivity() {

    private val subscribePath = "app/v2/user/sub"
    private val unsubscribePath = "app/v2/user/unsub"

    // 设置 TAG 用于打印 Log
    private val TAG = "Billing"

    /**
     * Only these subscription ids are given to the connector, and a restored purchase counts as
     * active only when its sku is one of them.
     */
    private val skus = listOf(
        "zenvoria.4.9.week.3dayfree.0grace",
        "zenvoria.7.99.year.0dayfree.0grace",
        "zenvoria.29.99.year.0dayfree.0grace.nofree"
    )

    // 初始化 IAP 管理器
    var iapManager: IapConnector? = null

    /**
     * Runs after super.onCreate and before iapManager exists, so an implementation cannot use
     * iapManager yet.
     */
    abstract fun setupBilling()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupBilling()

        // 初始化支付管理器
        iapManager = IapConnector(
            this,
            emptyList(),
            emptyList(),
            skus,
            "YOUR_GOOGLE_PLAY_LICENSE_KEY" // 替换为您的 Google Play 开发者公钥
        )

        // 监听订阅状态
        iapManager?.apply {
            addSubscriptionListener(object : SubscriptionServiceListener {
                override fun onSubscriptionPurchased(purchase: Purchase?) {
                    Log.d(TAG, "SKU--PURCHASED${purchase?.sku}")
                    // A new purchase is only handed to the subclass hook, and the stored status is
                    // left untouched here.
                    this@SubBaseActivity.onPurchased(purchase)
                }

                // Server reports go out only on a change of state. For example, with the stored
                // status "false" and a restored sku from the list, premium becomes true, the
                // status becomes "true", and a subscribe request is posted. With the status "true"
                // and the same sku, only the flags are refreshed.
                override fun onSubscriptionRestored(purchase: Purchase?) {
                    Log.d(TAG, "SKU--RESTORED${purchase?.sku}")
                    val currentSku = purchase?.sku
                    // A null purchase gives a null sku, contains(null) is false, and the case is
                    // handled as not subscribed.
                    val isSkuContained = skus.contains(purchase?.sku)

                    // 这里的订阅核心状态判断 和 上报逻辑
                    val subStatus = ConfigStore.getSubStatus()
                    // There is no else branch, so any stored value other than these three strings
                    // changes nothing.
                    when (subStatus) {
                        "NULL" -> {
                            // 添加新的订阅，更新 SubStatus，并上报
                            if (isSkuContained) {
                                AppConfig.premium = true

                                ConfigStore.setSubStatus(isSkuContained.toString())

                                val path = subscribePath
                                postSubscription(path,currentSku)
                                Log.d("SUBTAG", "新的订阅")
                            }
                        }
                        "true" -> {
                            // 退订了产品
                            if (!isSkuContained) {
                                AppConfig.premium = false

                                ConfigStore.setSubStatus(isSkuContained.toString())

                                // 上报退订成功
                                val path = unsubscribePath
                                postSubscription(path,currentSku)
                                // The unsubscribe request has already been queued with currentSku
                                // before the stored status is cleared.
                                ConfigStore.clearSubStatus()
                                Log.d("SUBTAG", "退订")
                            } else {
                                AppConfig.premium = true

                                ConfigStore.setSubStatus(isSkuContained.toString())

                                Log.d("SUBTAG", "更新订阅状态_订阅")
                            }
                        }
                        "false" -> {
                            // 重新订阅
                            if (isSkuContained) {
                                AppConfig.premium = true

                                ConfigStore.setSubStatus(isSkuContained.toString())

                                val path = subscribePath
                                postSubscription(path,currentSku)
                                Log.d("SUBTAG", "重新订阅")
                            } else {
                                AppConfig.premium = false

                                ConfigStore.setSubStatus(isSkuContained.toString())

                                Log.d("SUBTAG", "更新订阅状态_退订")
                            }
                        }
                    }
                }

                override fun onPricesUpdated(iapKeyPrices: Map<String, String>) {
                    Log.d(TAG, "SKU--PRICEUPDATED${iapKeyPrices}")
                }
            })
        }
    }

    // 启动购买流程
    fun startPurchase(sku: String) {
        iapManager?.subscribe(this, sku)
    }

    // 当购买完成时调用
    protected open fun onPurchased(purchase: Purchase?) {
        // 子类可以重写此方法以处理购买结果
    }

    override fun onDestroy() {
        // Closes the billing connection before the activity is torn down, so the listener gets no
        // more callbacks.
        iapManager?.getBillingService()?.close()
        super.onDestroy()
    }

    // 提交订阅和退订动作到服务器
    private fun postSubscription(path: String,subscribeId: String?) {
        val deviceId = TokenUtils.getDeviceId(this)
        val subscribeData = HashMap<String, String>().apply {
            put("deviceId", deviceId)
            put("appId", "10021")
            // When the sku is null, the subscribeId key is left out, and only deviceId and appId
            // are sent.
            if(subscribeId!=null){
                put("subscribeId",subscribeId)
            }
        }

        // The cast picks JSONObject's Map constructor, so each map entry becomes a JSON field.
        val subscribePayload = JSONObject(subscribeData as Map<*, *>)

        // 服务器的响应和错误均不处理
        val subscribeRequest = object : ApiJsonRequest(
            ApiConfig.baseUrl+path,
            subscribePayload,
            { response ->
            },
            { error ->
            }

        ) {
            // Headers are read from TokenUtils when Volley sends the request, not when the request
            // is built.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                return TokenUtils.getHeaders()
            }
        }
        // Add the request to the Volley queue
        VolleyRequestManager.getInstance(this).addToRequestQueue(subscribeRequest)
    }

}
