/*
 * Shows where the device appears on the network: IP address, country flag, city, region, country,
 * coordinates, and a map centred on those coordinates that cannot be interacted with. onCreate
 * binds the views, builds the WebView and calls loadConnectionInfo. While connected,
 * loadConnectionInfo first shows the server IP and flag cached in MMKV. It then asks
 * ApiClient.fetchIpInfo for full details, and the callback fills every field and loads the map
 * URL. Flags go through loadFlagImage, which takes either a web URL or a country code that
 * loadFlagBitmap turns into a bundled asset. finish posts a BACKAD MessageEvent once per activity
 * instance.
 */
package com.zenvoria.netutilstec.ui.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.ethanhua.skeleton.Skeleton
import com.ethanhua.skeleton.ViewSkeletonScreen
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.adcache.ServiceLocator
import com.zenvoria.netutilstec.ads.AdManager
import com.zenvoria.netutilstec.ads.ApiClient
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.config.ProductConfig
import com.zenvoria.netutilstec.contract.InfoCallback
import com.zenvoria.netutilstec.dao.LocalInfo
import com.zenvoria.netutilstec.dao.MessageEvent
import com.zenvoria.netutilstec.ads2.AdsConfigManager
import com.zenvoria.netutilstec.ads2.InterstitialAdManager
import com.zenvoria.netutilstec.ui.view.BorderTransform
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus

import java.io.IOException

class LocalsActivity : BaseAdActivity() {

    /**
     * The single %s receives "latitude,longitude" from the fetch result, e.g. latitude 48.85 and
     * longitude 2.35 give center=48.85,2.35 at zoom 12.
     */
    private val mapUrlFormat = "https://www.google.com/maps/@?api=1&map_action=map&center=%s&zoom=12"
    private val adsConfigManager = AdsConfigManager.getInstance()
    private val interstitialAdManager = InterstitialAdManager.getInstance()
    private var adPosition: AppConfig.AdPlacement = AppConfig.AdPlacement.NATIVE4C //广告展示位置

    private var adManager: AdManager? = null
    private var localInfoRepository: ApiClient? = null
    private var skeletonScreen: ViewSkeletonScreen? = null
    private var cityText: TextView? = null
    private var countryText: TextView? = null
    private var latitudeText: TextView? = null
    private var longitudeText: TextView? = null
    private var regionText: TextView? = null
    private var ipText: TextView? = null
    private var flagImage: ImageView? = null
    private var mapWebView: WebView? = null
    private var backLayout: LinearLayout? = null
    private var refreshButton: ImageView? = null
    private var loadingBar: ProgressBar? = null
    private var adContainer: FrameLayout? = null
    /**
     * Set by the first finish call so the BACKAD event is posted only once; onCreate clears it.
     */
    private var finishRequested = false
    private var destroyed = false

    /**
     * Views must be bound before loadConnectionInfo runs at the end, because both its cached-value
     * branch and its callback write straight into them.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        finishRequested = false

        setContentView(R.layout.activity_local)

        adManager = ServiceLocator.getAdManager(this)
        localInfoRepository = ServiceLocator.getApiClient(this)

        backLayout = findViewById(com.zenvoria.tec.app.vpn.R.id.ll_back)
        refreshButton = findViewById(R.id.iv_refresh)
        ipText = findViewById(R.id.tv_ip)
        flagImage = findViewById(R.id.iv_flag)
        cityText = findViewById(R.id.tv_city)
        countryText = findViewById(R.id.tv_country)
        regionText = findViewById(R.id.tv_region)
        latitudeText = findViewById(R.id.tv_latitude)
        longitudeText = findViewById(R.id.tv_longitude)
        loadingBar = findViewById(R.id.pb_loading)
        adContainer = findViewById(R.id.adview_group_l)

        // The shimmer skeleton is shown only when the layout contains the adview4max container.
        val adLayout = findViewById<ConstraintLayout>(R.id.adview4max)
        if (adLayout != null) {
            skeletonScreen = Skeleton.bind(adLayout)
                .load(R.layout.layout_skeleton_screen)
                .shimmer(true)
                .angle(30)
                .show()
        }

        // If the WebView constructor throws, mapWebView stays null: the map area stays empty and
        // the later loadUrl is skipped by its null check.
        try {
            mapWebView = WebView(this)
            mapWebView?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val settings = mapWebView?.settings
            settings?.javaScriptEnabled = true
            mapWebView?.webChromeClient = object : WebChromeClient() {
                // The loading bar is hidden either here at 100% progress or by onPageFinished
                // below, whichever fires first; hiding it twice changes nothing.
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    if (newProgress == 100) {
                        loadingBar?.visibility = View.GONE
                    }
                }
            }
            mapWebView?.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    loadingBar?.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            //忽略WebView创建异常
        }

        // The !! makes a layout without ll_map fail here with a NullPointerException.
        val llMap = findViewById<LinearLayout>(R.id.ll_map)!!
        mapWebView?.let { llMap.addView(it) }
        //地图区域拦截点击和触摸
        llMap.setOnClickListener {
        }
        // Returning true consumes every touch. A parent's touch listener only sees events that its
        // children leave unconsumed, so the WebView added inside needs its own consuming listener
        // below to keep the map from being dragged or zoomed.
        llMap.setOnTouchListener { view, motionEvent ->
            true
        }
        mapWebView?.setOnClickListener {
        }
        mapWebView?.setOnTouchListener { view, motionEvent ->
            true
        }

        // Refresh repeats the whole lookup, including the cached-value step, without clearing the
        // fields first.
        refreshButton?.setOnClickListener { view: View? -> loadConnectionInfo() }
        backLayout?.setOnClickListener { view: View? -> finish() }
        loadConnectionInfo()
    }

    override fun onAdShowed(
        position: AppConfig.AdScene,
        adCachePosition: AppConfig.AdPlacement,
        type: AppConfig.AdFormat
    ) {
        super.onAdShowed(position, adCachePosition, type)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Shows cached connection data immediately, then requests full location details; the
     * callback's IP and flag replace the cached ones whenever they are present.
     */
    private fun loadConnectionInfo() {
        val mmkv = MMKV.mmkvWithID("connection_data")
        // "NULL" is the default that marks a missing key, and it is compared as a string below
        // (as "null" for the lowercased image key).
        var serverIp: String? = mmkv.decodeString("server_ip", "NULL")
        val countryCode = mmkv.decodeString("image", "NULL").lowercase()

        // The stored server IP is sent to fetchIpInfo only while connected; in any other state an
        // empty string is passed instead.
        if (App.connectionState == ProductConfig.ConnectionState.CONNECTED) {
            // Both keys must be present for the cached values to show; if either is missing, the
            // IP and flag stay hidden until the callback supplies them.
            if ("NULL" != serverIp && "null" != countryCode) {
                ipText?.text = serverIp
                ipText?.visibility = View.VISIBLE
                loadFlagImage(flagImage, countryCode)
                flagImage?.visibility = View.VISIBLE
            } else {
                flagImage?.visibility = View.GONE
                ipText?.visibility = View.GONE
            }
        } else {
            serverIp = ""
        }

        localInfoRepository?.fetchIpInfo(serverIp!!, object : InfoCallback {
            override fun onInfo(localInfo: LocalInfo?) {
                // A null result leaves every view as it was, including any cached IP and flag
                // shown above.
                if (localInfo == null) return
                if (localInfo.localInfoFromMain.ip != null) {
                    ipText?.text = localInfo.localInfoFromMain.ip
                    ipText?.visibility = View.VISIBLE
                } else {
                    ipText?.visibility = View.GONE
                }

                if (localInfo.localInfoFromMain.country_code != null) {
                    loadFlagImage(flagImage, localInfo.localInfoFromMain.country_code.lowercase())
                    flagImage?.visibility = View.VISIBLE
                } else {
                    flagImage?.visibility = View.GONE
                }

                cityText?.text = localInfo.localInfoFromMain.city
                countryText?.text = localInfo.localInfoFromMain.country
                regionText?.text = localInfo.localInfoFromMain.region
                latitudeText?.text = localInfo.localInfoFromMain.latitude
                longitudeText?.text = localInfo.localInfoFromMain.longitude

                // The map reloads on every non-null callback, so each refresh starts a new page
                // load.
                if (mapWebView != null) {
                    mapWebView!!.loadUrl(String.format(mapUrlFormat,
                        localInfo.localInfoFromMain.latitude + "," + localInfo.localInfoFromMain.longitude))
                }
            }
        })
    }

    //根据国家编码加载国旗
    private fun loadFlagImage(imageView: ImageView?, countryCode: String?) {
        // The ImageView's tag holds the last code requested for it. Repeating the same code, as
        // when the cached flag matches the fetched country code, skips a second Glide load.
        if (countryCode == null) {
            return
        }

        if (imageView!!.tag != null && (imageView.tag as String) == countryCode) {
            return
        }
        // The tag is set before the load starts, so it records the request rather than a
        // successful result.
        imageView.tag = countryCode

        if (countryCode.contains("http")) {//包含http的为外链
            Glide.with(this).load(countryCode)
                .placeholder(R.drawable.ic_logo_app)
                .transform(BorderTransform(this, 8, 1, resources.getColor(R.color.gnt_gray), 15))
                .into(imageView)
        } else {
            // A code that is not a URL is read from bundled assets; when the asset is missing,
            // null comes back and the view keeps what it showed before.
            val flagBitmap = loadFlagBitmap(countryCode.lowercase())
            if (flagBitmap != null) {
                Glide.with(this).load(flagBitmap).placeholder(R.drawable.ic_logo_app)
                    .transform(BorderTransform(this, 8, 1, resources.getColor(R.color.gnt_gray), 15))
                    .into(imageView)
            }
        }
    }

    //从assets读取国旗图片
    private fun loadFlagBitmap(countryCode: String?): Bitmap? {
        return try {
            val inputStream = assets.open("flags/$countryCode@3x.png")
            inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * super.finish runs on every call, but the guard lets the BACKAD MessageEvent post only on the
     * first call.
     */
    override fun finish() {
        super.finish()

        if (finishRequested) {
            return
        }

        finishRequested = true
        EventBus.getDefault().post(MessageEvent(true,AppConfig.AdScene.BACKAD))
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyed = false
    }
}
