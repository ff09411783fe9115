/*
 * Shows a report screen after a VPN connect attempt, in one of three layouts picked by the
 * "extra_show_type" intent extra: traffic data (0), a cancelled-connect panel (1) or an error
 * panel (2). onCreate reads the last server's flag, city and IP from the "connection_data" MMKV
 * store. It registers a broadcast receiver for close and duration-tick broadcasts and a VpnStatus
 * byte-count listener for live speeds and totals; onDestroy removes both. A native ad flows from
 * refreshAdVisibility into showConnectReportAd, which either binds a usable cached ad or asks
 * InterstitialAdManager for a new one. The ad callbacks below then re-enter refreshAdVisibility
 * until adShown is set.
 */
package com.zenvoria.netutilstec.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.ethanhua.skeleton.Skeleton
import com.ethanhua.skeleton.ViewSkeletonScreen
import com.google.android.gms.ads.nativead.NativeAd
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.adcache.AdCacheHelper
import com.zenvoria.netutilstec.ad.NativeLoadRequest
import com.zenvoria.netutilstec.ads2.AdsConfigManager
import com.zenvoria.netutilstec.ads2.InterstitialAdManager
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.dao.MessageEvent
import com.zenvoria.netutilstec.dao.PositionAdsInfo
import com.zenvoria.netutilstec.ui.adview.TemplateStyles
import com.zenvoria.netutilstec.ui.adview.TemplateView
import com.zenvoria.netutilstec.ui.view.BorderTransform
import com.zenvoria.netutilstec.utils.AppUtils
import com.zenvoria.netutilstec.utils.Logger
import com.zenvoria.netutilstec.config.ProductConfig
import com.tencent.mmkv.MMKV

import de.blinkt.openvpn.core.VpnStatus

import org.greenrobot.eventbus.EventBus

import java.io.IOException
import java.util.Locale
import java.util.Random

class ConnectReportsActivity : BaseAdActivity(), VpnStatus.ByteCountListener {
    private var msgReceiver: MsgReceiver? = null
    /**
     * Set to true once a native ad is bound to the template. It stops later load, click and
     * failure callbacks from binding again, and onDestroy resets it.
     */
    private var adShown = false
    /**
     * Set after a native load fails. It lets showConnectReportAd fall back to the NATIVE4DC
     * placement even while the connection is not DISCONNECTED.
     */
    private var adLoadPending = false
    /**
     * Set when leaving toward ChooseActivity through the change-node button, and by finish; only
     * finish reads it.
     */
    private var chooseNavigated = false
    private var adViewGroup: FrameLayout? = null
    private var templateView: TemplateView? = null
    private var skeletonScreen: ViewSkeletonScreen? = null
    /**
     * Layout mode from the intent extra: 0 shows the data panels, 1 the cancel panel, 2 the error
     * panel. Any other value leaves the inflated layout as it is.
     */
    private var showType = 0
    private var llBack: LinearLayout? = null
    private var cityIcon: ImageView? = null
    private var downloadText: TextView? = null
    private var uploadText: TextView? = null
    private var serviceText: TextView? = null
    private var durationText: TextView? = null
    /**
     * Placement of the most recently bound native ad. It stays NATIVE4C until showConnectReportAd
     * picks one.
     */
    private var adType: AppConfig.AdPlacement = AppConfig.AdPlacement.NATIVE4C
    private var flagName = "NULL"
    private var cityName = "NULL"
    /**
     * Caps the failure-driven refreshes at five per activity instance; onCreate resets it to 0.
     */
    private var retryCount = 0
    private val adConfigStore = AdsConfigManager.getInstance()
    private val adLoader = InterstitialAdManager.getInstance()

    private var nativeAdHolder: AdCacheHelper.AdEntry? = null
    /**
     * After a native click, adShown is already true, so showConnectReportAd does nothing. The call
     * only matters when ads are no longer allowed or the user is premium, in which case the ad
     * views are hidden.
     */
    override fun onAdClicked(position: AppConfig.AdScene, adCachePosition: AppConfig.AdPlacement, type: AppConfig.AdFormat) {
        super.onAdClicked(position, adCachePosition, type)
        if (type == AppConfig.AdFormat.NATIVEAD) {
            refreshAdVisibility()
        }
    }

    override fun onAdLoaded(position: AppConfig.AdScene, adCachePosition: AppConfig.AdPlacement, type: AppConfig.AdFormat) {
        super.onAdLoaded(position, adCachePosition, type)
        if (type == AppConfig.AdFormat.NATIVEAD) {
            // Reacts only while no ad is bound, so a fresh load can fill the empty slot.
            if (!adShown) {
                refreshAdVisibility()
            }
        }
    }

    override fun onAdShowed(position: AppConfig.AdScene, adCachePosition: AppConfig.AdPlacement, type: AppConfig.AdFormat) {
        super.onAdShowed(position, adCachePosition, type)
        // One second after an ad of any format is shown, a new native ad is requested so the cache
        // has another entry ready.
        Handler().postDelayed({ reloadAd() }, 1000)
    }

    override fun onAdFailed(position: AppConfig.AdScene, adCachePosition: AppConfig.AdPlacement, type: AppConfig.AdFormat) {
        super.onAdFailed(position, adCachePosition, type)
        if (type == AppConfig.AdFormat.NATIVEAD) {
            // Bounds the failure loop, because refreshAdVisibility can call reloadAd, which can
            // fail again. Traced: the first failure moves retryCount from 0 to 1, the fifth from 4
            // to 5, and the sixth and later failures are ignored.
            if (retryCount < 5) {
                if (!adShown) {
                    adLoadPending = true
                    refreshAdVisibility()
                    retryCount++
                }
            }
        }
    }

    /**
     * Shows the ad only when the CONNECTREPORTAD scene is allowed and the user is not premium.
     * Otherwise both the container and the template are hidden.
     */
    private fun refreshAdVisibility() {
        if (AppUtils.canShowAds(AppConfig.AdScene.CONNECTREPORTAD)) {
            if (!AppConfig.premium) {
                showConnectReportAd()
                return
            }
        }
        adViewGroup?.setVisibility(View.GONE)
        templateView?.setVisibility(View.GONE)
    }

    private fun reloadAd() {
        // Passes this activity as the listener, so the outcome comes back through the onAd*
        // overrides above.
        adLoader.loadAd(AppConfig.AdFormat.NATIVEAD, this)
    }

    // Shows a finished, not yet shown cached native ad; otherwise requests a new one.
    private fun showConnectReportAd() {
        // This repeats the checks in refreshAdVisibility, which calls it only after them.
        if (AppUtils.canShowAds(AppConfig.AdScene.CONNECTREPORTAD) && !AppConfig.premium) {
            if (!adShown) {
                val native4cReady = AdCacheHelper.isCached(AppConfig.AdPlacement.NATIVE4C)
                val native4dcReady = AdCacheHelper.isCached(AppConfig.AdPlacement.NATIVE4DC)
                var readyPlacement: AppConfig.AdPlacement? = null
                // NATIVE4C is preferred. If its cached entry lacks an AdMob ad, is unfinished or
                // was already shown, a reload is requested, but NATIVE4DC can still be tried
                // below.
                if (native4cReady) {
                    nativeAdHolder = AdCacheHelper.get(AppConfig.AdPlacement.NATIVE4C)
                    if (nativeAdHolder?.nativeAd?.adMobNativeAd != null && (nativeAdHolder?.nativeAd?.isFinish ?: false) && !(nativeAdHolder?.nativeAd?.isShowed ?: false)) {
                        readyPlacement = AppConfig.AdPlacement.NATIVE4C
                    } else {
                        reloadAd()
                    }
                }
                // The disconnected placement is only used while disconnected or after a failed load.
                if (readyPlacement == null && native4dcReady && (App.connectionState == ProductConfig.ConnectionState.DISCONNECTED || adLoadPending)) {
                    nativeAdHolder = AdCacheHelper.get(AppConfig.AdPlacement.NATIVE4DC)
                    if (nativeAdHolder?.nativeAd?.adMobNativeAd != null && (nativeAdHolder?.nativeAd?.isFinish ?: false) && !(nativeAdHolder?.nativeAd?.isShowed ?: false)) {
                        readyPlacement = AppConfig.AdPlacement.NATIVE4DC
                    }
                }
                // With no usable entry in either placement, a new native ad is requested and the
                // views keep their current state; adShown stays false so the load callback can
                // retry.
                if (readyPlacement == null) {
                    reloadAd()
                    return
                }
                adViewGroup?.setVisibility(View.VISIBLE)
                templateView?.setVisibility(View.VISIBLE)
                Logger.log("ADS_CRA_", "进入Admob原生流程")
                adType = readyPlacement
                // The shared NativeLoadRequest.adPosition is tagged with this scene only when the
                // entry carries a loader.
                if (nativeAdHolder?.nativeAd?.nativeAdLoader != null) {
                    NativeLoadRequest.adPosition = AppConfig.AdScene.CONNECTREPORTAD
                }
                val nativeAdObj: NativeAd? = nativeAdHolder?.nativeAd?.adMobNativeAd
                val info: PositionAdsInfo? = AppUtils.getAdsInfo(AppConfig.AdScene.CONNECTREPORTAD)
                // Falls back to button status 2 when the scene has no ads info.
                val buttonStatus = info?.adButtonStatus ?: 2
                val styles = TemplateStyles.Builder().build()
                styles.adButtonStatus = buttonStatus
                styles.templateType = 5
                templateView?.setStyles(styles)
                templateView?.setNativeAd(nativeAdObj)
                // The skeleton placeholder is hidden only after the ad is set. adShown is set
                // last, so any callback arriving before this point still tries to bind.
                skeletonScreen?.hide()
                adShown = true
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to 0, the data layout, when the extra is absent.
        showType = getIntent().getIntExtra("extra_show_type", 0)
        retryCount = 0
        setContentView(R.layout.activity_connect_report)
        msgReceiver = MsgReceiver()
        val filter = IntentFilter()
        filter.addAction("h_connect_report_broadcast")
        filter.addAction("hello_connect_time_broadcast")
        filter.addAction("hello_connect_data_statistics")
        // onDestroy unregisters this receiver, so the register and unregister calls must stay
        // paired.
        registerReceiver(msgReceiver, filter)
        llBack = findViewById<LinearLayout>(com.zenvoria.tec.app.vpn.R.id.ll_back)
        cityIcon = findViewById<ImageView>(R.id.iv_city_icon)
        durationText = findViewById<TextView>(R.id.tv_connect_duration)
        downloadText = findViewById<TextView>(com.zenvoria.tec.app.vpn.R.id.tv_cr_download)
        uploadText = findViewById<TextView>(com.zenvoria.tec.app.vpn.R.id.tv_cr_upload)
        serviceText = findViewById<TextView>(R.id.tv_connect_service)
        templateView = findViewById<TemplateView>(com.zenvoria.tec.app.vpn.R.id.ad_template)
        adViewGroup = findViewById<FrameLayout>(com.zenvoria.tec.app.vpn.R.id.adview_group)
        // While no ad is bound, a shimmering skeleton drawn from layout_skeleton_screen covers
        // selk_view; the skeleton screen exists only if that view is in the layout.
        val selkView = findViewById<LinearLayout?>(R.id.selk_view)
        if (selkView != null) {
            val skeletonBuilder = Skeleton.bind(selkView)
            skeletonBuilder.load(R.layout.layout_skeleton_screen)
            skeletonBuilder.shimmer(true)
            skeletonBuilder.angle(0)
            skeletonScreen = skeletonBuilder.show()
        }
        // Data mode hides the info panel and shows both data panels with the report title.
        if (showType == 0) {
            val infoView = findViewById<ConstraintLayout?>(R.id.cl_info)
            infoView?.setVisibility(View.GONE)
            val dataView = findViewById<ConstraintLayout?>(R.id.cl_data)
            dataView?.setVisibility(View.VISIBLE)
            val dataViewBox = findViewById<ConstraintLayout?>(R.id.cl_data_box)
            dataViewBox?.setVisibility(View.VISIBLE)
            val titleView = findViewById<TextView?>(R.id.tv_cr_title)
            titleView?.setText(getString(R.string.string_cr_title))
        } else if (showType == 1) {
            val infoView = findViewById<ConstraintLayout?>(R.id.cl_info)
            infoView?.setVisibility(View.VISIBLE)
            val dataView = findViewById<ConstraintLayout?>(R.id.cl_data)
            dataView?.setVisibility(View.GONE)
            val rateView = findViewById<ConstraintLayout?>(R.id.cl_rate)
            rateView?.setVisibility(View.GONE)
            val dataViewBox = findViewById<ConstraintLayout?>(R.id.cl_data_box)
            dataViewBox?.setVisibility(View.GONE)
            val adViewGroupView = findViewById<FrameLayout?>(R.id.adview_group)
            adViewGroupView?.setVisibility(View.GONE)
            val titleView = findViewById<TextView?>(R.id.tv_cr_title)
            titleView?.setText(getString(R.string.string_error_cancel_title))
            val cancelHeaderView = findViewById<TextView?>(R.id.tv_1)
            cancelHeaderView?.setText(getString(R.string.string_error_cancel))
            val retryTextView = findViewById<TextView?>(R.id.tv_retry_connect)
            retryTextView?.setOnClickListener {
                EventBus.getDefault().post(MessageEvent(true, ChooseActivity::class.java))
                finish()
            }
            val changeView = findViewById<TextView?>(R.id.tv_change_node)
            changeView?.setOnClickListener {
                chooseNavigated = true
                startActivity(Intent(this@ConnectReportsActivity, ChooseActivity::class.java))
                finish()
            }
        } else if (showType == 2) {
            val rateView = findViewById<ConstraintLayout?>(R.id.cl_rate)
            rateView?.setVisibility(View.GONE)
            val dataView = findViewById<ConstraintLayout?>(R.id.cl_data)
            dataView?.setVisibility(View.GONE)
            val infoView = findViewById<ConstraintLayout?>(R.id.cl_info)
            infoView?.setVisibility(View.VISIBLE)
            val dataViewBox = findViewById<ConstraintLayout?>(R.id.cl_data_box)
            dataViewBox?.setVisibility(View.GONE)
            val adViewGroupView = findViewById<FrameLayout?>(R.id.adview_group)
            adViewGroupView?.setVisibility(View.GONE)
            val titleView = findViewById<TextView?>(R.id.tv_cr_title)
            titleView?.setText(getString(R.string.string_dialog_error_title))
            val errorHeaderView = findViewById<TextView?>(R.id.tv_1)
            errorHeaderView?.setText(getString(R.string.string_error_sorry))
            val retryTextView = findViewById<TextView?>(R.id.tv_retry_connect)
            retryTextView?.setOnClickListener {
                EventBus.getDefault().post(MessageEvent(true, ChooseActivity::class.java))
                finish()
            }
            val changeErrorView = findViewById<TextView?>(R.id.tv_change_node)
            changeErrorView?.setOnClickListener {
                chooseNavigated = true
                startActivity(Intent(this@ConnectReportsActivity, ChooseActivity::class.java))
                finish()
            }
        }
        llBack?.setOnClickListener { finish() }
        // Keys missing from the store fall back to "NULL", which shows as text in the IP and city
        // views.
        val mmkv = MMKV.mmkvWithID("connection_data")
        flagName = mmkv.decodeString("image", "NULL").lowercase(Locale.getDefault())
        cityName = mmkv.decodeString("city", "NULL")
        val serverIp = mmkv.decodeString("server_ip", "NULL").trim()
        findViewById<TextView?>(R.id.tv_cr_ip_data)?.setText(serverIp)
        // nextInt(45) returns 0 to 44, so the value shown is 15 to 59. For example, a draw of 30
        // displays "45%".
        val usageRate: Int = Random().nextInt(45) + 15
        findViewById<TextView?>(R.id.tv_cr_usage_data)?.setText(usageRate.toString() + "%")
        cityIcon?.let { iconView ->
            if (iconView.getTag() == null || iconView.getTag() as String != flagName) {
                iconView.setTag(flagName)
                // Values containing "http" are loaded by Glide as a URL, and anything else is
                // treated as an asset flag name.
                if (flagName.contains("http")) {
                    Glide.with(this).load(flagName).placeholder(R.drawable.ic_logo_app).transform(BorderTransform(this, 8, 1, getResources().getColor(R.color.gnt_gray), 15)).into(iconView)
                } else {
                    val bitmap = loadFlagBitmap(flagName.lowercase(Locale.getDefault()))
                    // If the asset is missing or cannot be decoded, the icon keeps whatever the
                    // layout gave it.
                    if (bitmap != null) {
                        Glide.with(this).load(bitmap).placeholder(R.drawable.ic_logo_app).transform(BorderTransform(this, 8, 1, getResources().getColor(R.color.gnt_gray), 15)).into(iconView)
                    }
                }
            }
        }
        serviceText?.setText(cityName)
        refreshAdVisibility()
        VpnStatus.addByteCountListener(this)
    }

    private fun loadFlagBitmap(country: String): Bitmap? {
        try {
            val assetManager = getAssets()
            val inputStream = assetManager.open("flags/" + country + "@3x.png")
            return inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Clearing these flags and removing both listeners mirrors what onCreate set up.
        adLoadPending = false
        adShown = false
        if (msgReceiver != null) {
            unregisterReceiver(msgReceiver)
        }
        VpnStatus.removeByteCountListener(this)
    }

    /**
     * After the normal finish, this only marks chooseNavigated as true; it has no other effect.
     */
    override fun finish() {
        super.finish()
        if (chooseNavigated) {
            return
        }
        chooseNavigated = true
    }

    /**
     * Each update is posted to its own view, so setText runs on the UI thread whatever thread
     * VpnStatus calls from. Speeds get a "/s" suffix, and totals are shown as plain sizes.
     */
    override fun updateByteCount(downloadTotal: Long, uploadTotal: Long, downloadSpeed: Long, uploadSpeed: Long) {
        findViewById<TextView?>(R.id.tv_cr_upload)?.post { findViewById<TextView?>(R.id.tv_cr_upload)?.setText(AppUtils.formatFileSize(uploadSpeed) + "/s") }
        findViewById<TextView?>(R.id.tv_cr_download)?.post { findViewById<TextView?>(R.id.tv_cr_download)?.setText(AppUtils.formatFileSize(downloadSpeed) + "/s") }
        findViewById<TextView?>(R.id.tv_cr_download_data)?.post { findViewById<TextView?>(R.id.tv_cr_download_data)?.setText(AppUtils.formatFileSize(downloadTotal)) }
        findViewById<TextView?>(R.id.tv_cr_upload_data)?.post { findViewById<TextView?>(R.id.tv_cr_upload_data)?.setText(AppUtils.formatFileSize(uploadTotal)) }
    }

    inner class MsgReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getAction()
            // A close broadcast finishes the screen only when "h_connect_report_close" is true;
            // without that extra it is ignored.
            if ("h_connect_report_broadcast" == action) {
                if (intent.getBooleanExtra("h_connect_report_close", false)) {
                    finish()
                    return
                }
            } else if ("hello_connect_time_broadcast" == action) {
                updateDurationText(this@ConnectReportsActivity)
            }
        }
    }

    companion object {
        /**
         * Takes the activity explicitly because the companion has no instance. Nothing happens if
         * durationText was never bound.
         */
        fun updateDurationText(activity: ConnectReportsActivity) {
            // AppConfig.connectDurationText holds the elapsed connect time as "HHh MMm SSs", set by
            // ConnectInfoService on each tick.
            activity.durationText?.setText(AppConfig.connectDurationText)
        }
    }
}
