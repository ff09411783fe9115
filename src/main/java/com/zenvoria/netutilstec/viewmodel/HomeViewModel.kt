/*
 * Backs the home screen by copying VPN state from the OpenVPN and strongSwan listener callbacks
 * and from App globals into LiveData fields, posting each write through activity.runOnUiThread so
 * observers see it on the main thread. It passes file fetches and status reports to the
 * VpnConnector, sends connect-info and stop broadcasts, and shows notifications, dialogs, reports,
 * ads and server flags. testServerDelays pings every fetched server and child node on a 40-thread
 * pool, and each ping writes its delay into AppConfig.fetchedServerList by index. It then waits
 * for all futures, copies the list into unsortedServerList and serverList, and sorts serverList by
 * delay. Most of its state lives in App and AppConfig, so these methods read and change values
 * that other screens also see.
 */
package com.zenvoria.netutilstec.viewmodel

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.widget.ImageView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdView
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.adcache.AdCacheHelper
import com.zenvoria.netutilstec.ads2.AdsConfigManager
import com.zenvoria.netutilstec.ads2.InterstitialAdManager
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.contract.ActionCallback
import com.zenvoria.netutilstec.contract.ConfigFileListener
import com.zenvoria.netutilstec.dao.ServerInfo
import com.zenvoria.netutilstec.ads.AdManager
import com.zenvoria.netutilstec.ads.VpnConnector
import com.zenvoria.netutilstec.ui.activity.ConnectReportsActivity
import com.zenvoria.netutilstec.ui.fragment.HomeFragment
import com.zenvoria.netutilstec.ui.view.BorderTransform
import com.zenvoria.netutilstec.utils.AppUtils
import com.zenvoria.netutilstec.utils.Logger
import com.zenvoria.netutilstec.utils.TaskRunner
import com.zenvoria.netutilstec.config.ProductConfig.ConnectionState
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.VpnStatus
import org.strongswan.android.logic.VpnStateService
import per.goweii.anylayer.AnyLayer
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Collections
import java.util.Locale
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Listens for OpenVPN state and byte counts and for strongSwan state changes; callbacks that touch
 * LiveData post through runOnUiThread, because MutableLiveData.setValue must run on the main
 * thread.
 */
class HomeViewModel(
    private val activity: Activity,
    private val connectRepository: VpnConnector,
    private val adsRepository: AdManager
) : ViewModel(), VpnStatus.StateListener, VpnStatus.ByteCountListener,
    VpnStateService.VpnStateListener {

    /**
     * Assigned from outside; stateChanged reads its state and does nothing while it is null.
     */
    var vpnStateService: VpnStateService? = null
    private val connectionStarted = MutableLiveData(false)
    /**
     * Refreshed from App.connectionState each time getConnectState is called.
     */
    private val connectState = MutableLiveData(ConnectionState.DISCONNECTED)
    val busy = MutableLiveData(false)
    val mainVisible = MutableLiveData(true)
    val flagEnabled = MutableLiveData(false)

    /**
     * Starts at the companion's defaultTime until resetConnectTime replaces it.
     */
    val connectTime = MutableLiveData(defaultTime)
    /**
     * Holds the last OpenVPN status accepted by updateState and reads NOPROCESS until the first
     * one arrives.
     */
    val processStatus = MutableLiveData("NOPROCESS")
    val vpnState = MutableLiveData(VpnStateService.State.DISABLED)

    private val adsConfigManager: AdsConfigManager = AdsConfigManager.getInstance()

    val interstitialAdManager: InterstitialAdManager = InterstitialAdManager.getInstance()

    /**
     * Size of the ping pool; init sets it to 40 again and uses it as both core and maximum size.
     */
    private var maxThreads = 40 //测试的线程个数
    private var pingEnabled = true
    private var executor: ExecutorService
    /**
     * pingServer adds one Future per submitted ping, and testServerDelays spins over the list
     * until every entry reports isDone; this class adds entries and never removes them.
     */
    private val futures: MutableList<Future<*>> = ArrayList()
    private var lastStatus: String? = null

    /**
     * Can be called from any thread; when called off the main thread the write lands after the
     * current main-thread work rather than immediately.
     */
    fun setBusy(busy: Boolean) {
        activity.runOnUiThread {
            this.busy.value = busy
        }
    }

    fun resetConnectTime() {
        // AppConfig.connectTimeText holds the elapsed connect time, "HH:MM:SS", which ConnectInfoService
        // sets on each tick before its "hello_connect_time_broadcast".
        activity.runOnUiThread {
            connectTime.value = AppConfig.connectTimeText
        }
    }

    /**
     * Returns the LiveData at once; when called off the main thread the refresh is only queued, so
     * reading value right away may give the previous state.
     */
    fun getConnectState(): MutableLiveData<ConnectionState> {
        activity.runOnUiThread {
            connectState.value = App.connectionState
        }
        return connectState
    }

    /**
     * The flag written is mainVisible, so passing true makes the main view visible.
     */
    fun setConnecting(connecting: Boolean) {
        activity.runOnUiThread {
            mainVisible.value = connecting
        }
    }

    /**
     * Only clears flagEnabled; nothing else changes here.
     */
    fun hideMainView() {
        activity.runOnUiThread {
            flagEnabled.value = false
        }
    }

    /**
     * App.isVpnStarted is written on the main thread, so other threads see the new value only
     * after the posted block runs.
     */
    fun setVpnStarted(started: Boolean) {
        activity.runOnUiThread {
            App.isVpnStarted = started
            Log.d("PROCESS_", "----$started")
        }
    }

    /**
     * Passes the request straight to the VpnConnector, with the activity as context.
     */
    fun fetchFile(cmd: Int, fileStatus: ConfigFileListener) {
        connectRepository.fetchFile(activity, cmd, fileStatus)
    }

    override fun updateState(
        status: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus,
        intent: Intent?
    ) {
        activity.runOnUiThread {
            // In Kotlin && binds tighter than ||, so modes 1 and 3 always pass and mode 0 passes
            // only while App.isFirstRun is true; for example, a status in mode 2 is dropped.
            if (App.connectMode == 1 || App.connectMode == 3 || App.connectMode == 0 && App.isFirstRun) {
                processStatus.value = status
                lastStatus = status
                Logger.log("OP_STATUS", "-----$status")
            }
        }
    }

    /**
     * Reports with an empty reason string; reportFailure instead uses the fixed cmd 3 and passes
     * its reason.
     */
    fun reportStatus(cmd: Int, status: ActionCallback) {
        connectRepository.reportStatus(activity, cmd, "", status)
    }

    fun reportFailure(failureReason: String, status: ActionCallback) {
        connectRepository.reportStatus(activity, 3, failureReason, status)
    }

    /**
     * Both notifications use id 10005, so each notify replaces the one shown before it.
     */
    fun showNotification(city: String, status: String, force: Boolean) {
        val notification: Notification = AppUtils.buildStatusNotification(activity, city)
        val notificationManager =
            activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(10005, notification)

        // With force, the notification just posted under 10005 is removed; otherwise it is
        // replaced by the one from buildAppNotification.
        if (force) {
            notificationManager.cancel(10005)
        } else {
            notificationManager.notify(
                10005,
                AppUtils.buildAppNotification(activity)
            )
        }
    }

    @Synchronized
    fun sendConnectInfoBroadcast() {
        val intent = Intent("update_connect_info_broadcast")
        intent.putExtra("connect_type", 0)
        activity.sendBroadcast(intent)
    }

    @Synchronized
    fun sendConnectStopBroadcast() {
        // stopConnectTimer is set before the broadcast goes out, so receivers already see it.
        AppConfig.stopConnectTimer = true
        val intent = Intent("connect_stop")
        activity.sendBroadcast(intent)
    }

    /**
     * The ImageView tag remembers the last flag code, so a repeat call with the same code returns
     * without reloading; the tag must be a String or null, or the cast throws ClassCastException.
     */
    fun loadFlag(ivFlag: ImageView, flagCode: String) {
        if ((ivFlag.tag != null) && ((ivFlag.tag as String) == flagCode))
            return
        // The tag is set before loading, so a later call with the same code skips the load even if
        // this one fails.
        ivFlag.tag = flagCode
        if (flagCode.contains("http")) {
            Glide.with(App.appContext)
                .load(flagCode)
                .placeholder(R.drawable.ic_logo_app)
                .transform(
                    BorderTransform(
                        activity,
                        8,
                        1,
                        activity.resources.getColor(R.color.gnt_gray),
                        15
                    )
                )
                .into(ivFlag)
        } else {
            val iso = flagCode.lowercase(Locale.getDefault())
            val bitmap: Bitmap? = loadFlagBitmap(iso)
            // A missing or undecodable asset leaves the view as it was, without even the
            // placeholder.
            if (bitmap != null) {
                Glide.with(App.appContext)
                    .load(bitmap)
                    .placeholder(R.drawable.ic_logo_app)
                    .transform(
                        BorderTransform(
                            activity,
                            8,
                            1,
                            activity.resources.getColor(R.color.gnt_gray),
                            15
                        )
                    )
                    .into(ivFlag)
            }
        }
    }

    override fun setConnectedVPN(uuid: String?) {
    }

    /**
     * Returns null when the asset cannot be opened, and use closes the stream whether or not
     * decoding succeeds.
     */
    private fun loadFlagBitmap(iso: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = activity.assets.open("flags/$iso@3x.png").use { BitmapFactory.decodeStream(it) }
        } catch (ioException: IOException) {
            ioException.printStackTrace()
        }
        return bitmap
    }

    @Synchronized
    fun showReports(
        fragment: HomeFragment,
        scene: AppConfig.AdScene,
        adOnly: Boolean,
        showType: Int,
        showAd: Boolean
    ) {
        // Reports open only when adOnly is true, App.isAdShown is false and the fragment still has
        // a context; the result comes back to the fragment under request code 275.
        if (adOnly && !App.isAdShown && fragment.context != null) {
            val intent = Intent(fragment.context, ConnectReportsActivity::class.java)
            intent.putExtra("extra_show_type", showType)
            fragment.startActivityForResult(intent, 275)
        }
        // This is separate from the reports branch: the interstitial for scene is requested
        // whenever showAd is true and the fragment still has an activity.
        if (showAd) {
            fragment.activity?.let { activity ->
                InterstitialAdManager.getInstance().showAd(scene, activity)
            }
        }
    }

    /**
     * The dialog closes on an outside touch, the back key or a click on tv_ok.
     */
    fun showBlockDialog() {
        val layer = AnyLayer.dialog(activity)
            .contentView(R.layout.layout_dialog_block)
        layer.cancelableOnTouchOutside(true)
        layer.backgroundDimDefault()
        layer.gravity(Gravity.CENTER)
        layer.cancelableOnClickKeyBack(true)
        layer.onClick({ _, _ ->
            layer.dismiss(true)
        }, R.id.tv_ok)
        layer.show()
    }

    override fun updateByteCount(
        bytesIn: Long,
        bytesOut: Long,
        diffIn: Long,
        diffOut: Long
    ) {
        // Both counters must be non-zero before either is stored. bytesOut goes to uploadedBytes
        // and bytesIn to downloadedBytes.
        if (bytesIn != 0L && bytesOut != 0L) {
            AppConfig.uploadedBytes = bytesOut
            AppConfig.downloadedBytes = bytesIn
        }
    }

    /**
     * Copies the service state into vpnState on the main thread; the call has no effect until
     * vpnStateService is assigned.
     */
    override fun stateChanged() {
        activity.runOnUiThread {
            vpnStateService?.let { vpnState.value = it.state }
        }
    }

    /**
     * Returns at once while speedTestRunning is set or unsortedServerList is non-empty, and
     * measures only while App.connectionState is DISCONNECTED.
     */
    @Synchronized
    fun testServerDelays() {
        // Only measures when no delay-sorted list exists yet
        if (AppConfig.speedTestRunning || AppConfig.unsortedServerList.isNotEmpty()) {
            return
        }
        if (App.connectionState === ConnectionState.DISCONNECTED) {
            // stopSpeedTest is cleared here. If it becomes true while servers are being walked, no
            // more servers are submitted, and the ones already queued still finish.
            AppConfig.stopSpeedTest = false
            // CompletableFuture needs API 24 (N), so older devices run the same walk through
            // TaskRunner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                CompletableFuture.runAsync({
                    if (AppConfig.fetchedServerList != null && AppConfig.fetchedServerList.isNotEmpty()) {
                        // speedTestRunning is raised only when there is at least one server to
                        // ping.
                        AppConfig.speedTestRunning = true
                        // For each index i, one ping is submitted for the server itself (type 0)
                        // and one for each child j (type 1); the stop flag is checked only after a
                        // whole server, so its children are always submitted.
                        for (i in AppConfig.fetchedServerList.indices) {
                            val serverInfo = AppConfig.fetchedServerList[i]
                            val ip = serverInfo.nodeIp
                            pingServer(ip, i, 0, 0)
                            for (j in serverInfo.childrenNode.indices) {
                                val child = serverInfo.childrenNode[j].nodeIp
                                pingServer(child, i, j, 1)
                            }
                            if (AppConfig.stopSpeedTest) {
                                break
                            }
                        }


                    }
                }).whenComplete { unused: Void?, throwable: Throwable? ->
                    while (true) {
                        // Spins on this thread until every recorded future is done, so the copies
                        // below see every delay the pool has written.
                        var allDone = true
                        for (future in futures) {
                            if (!future.isDone) {
                                allDone = false
                                break
                            }
                        }
                        if (allDone) {
                            break
                        }
                    }
                    //按照延迟排序
                    AppConfig.unsortedServerList = ArrayList(AppConfig.fetchedServerList)
                    // serverList gets its own list, which sortBySpeed reorders while
                    // unsortedServerList keeps the fetched order; both hold the same ServerInfo
                    // objects, so delays and child orders set by sortBySpeed show in both.
                    AppConfig.serverList = ArrayList(AppConfig.fetchedServerList)
                    sortBySpeed()
                    // Cleared only after sorting, so a testServerDelays call made meanwhile still
                    // returns early.
                    AppConfig.speedTestRunning = false
                    Log.d("SPEED_HOME", "执行完成")
                }
            } else {
                // Same walk as the branch above, but the wait and the sort run inside this task,
                // and only when the list was non-empty.
                val runnable = Runnable {
                    if (AppConfig.fetchedServerList != null && AppConfig.fetchedServerList.isNotEmpty()) {
                        AppConfig.speedTestRunning = true
                        for (i in AppConfig.fetchedServerList.indices) {
                            val serverInfo = AppConfig.fetchedServerList[i]
                            val ip = serverInfo.nodeIp
                            pingServer(ip, i, 0, 0)
                            for (j in serverInfo.childrenNode.indices) {
                                val child = serverInfo.childrenNode[j].nodeIp
                                pingServer(child, i, j, 1)
                            }
                            if (AppConfig.stopSpeedTest) {
                                break
                            }
                        }
                        while (true) {
                            var allDone = true
                            for (future in futures) {
                                if (!future.isDone) {
                                    allDone = false
                                    break
                                }
                            }
                            if (allDone) {
                                break
                            }
                        }
                        //按照延迟排序
                        AppConfig.unsortedServerList = ArrayList(AppConfig.fetchedServerList)
                        AppConfig.serverList = ArrayList(AppConfig.fetchedServerList)
                        sortBySpeed()

                        AppConfig.speedTestRunning = false
                        Log.d("SPEED_HOME", "执行完成")
                    }
                }
                // TaskRunner is initialized with the activity before every execute.
                TaskRunner.initialize(activity)
                TaskRunner.execute(runnable)

            }
        }
    }

    /**
     * Sorts each server's children by ascending delay, gives the server its fastest child's delay,
     * then sorts the servers by ascending delay; children at 120, 45 and 10000 become 45, 120,
     * 10000 and the server's delay becomes 45.
     */
    private fun sortBySpeed() {
        if (AppConfig.serverList != null && AppConfig.serverList.isNotEmpty()) {
            for (i in AppConfig.serverList.indices) {
                val childrenNode = AppConfig.serverList[i].childrenNode
                Collections.sort(childrenNode,
                    Comparator<ServerInfo.ChildrenNodeBean> { o1, o2 ->
                        if (o2 != null && o1 != null) {
                            // Returns -1 when o1 has the smaller delay, so lower delays come
                            // first; a null entry compares as equal to anything.
                            if (o2.delay > o1.delay) {
                                return@Comparator -1
                            } else if (o2.delay < o1.delay) {
                                return@Comparator 1
                            }
                        }
                        0
                    })

                val child = AppConfig.serverList[i].childrenNode
                if (child.isNotEmpty()) {
                    AppConfig.serverList[i].delay = childrenNode[0].delay
                } else {
                    AppConfig.serverList[i].delay = AppConfig.serverList[i].delay
                }
                AppConfig.serverList[i].childrenNode = childrenNode
            }

            // Collections.sort is stable, so servers with equal delays, for example several at
            // 10000, keep their fetched order.
            Collections.sort(AppConfig.serverList, Comparator { o1: ServerInfo, o2: ServerInfo ->
                if (o2 != null && o1 != null) {
                    if (o2.delay > o1.delay) {
                        return@Comparator -1
                    } else if (o2.delay < o1.delay) {
                        return@Comparator 1
                    }
                }
                0
            })
        }
    }

    /**
     * @Description: 获取ping的网络延迟
     */
    private fun pingServer(ip: String, index: Int, child: Int, type: Int) {
        // Submits one ping task and returns at once; its Future is recorded for the wait in
        // testServerDelays.
        val future = executor.submit(Runnable {
            try {
                // 10000 stays the result when no line contains avg, for example when every echo
                // times out.
                var ms = 10000
                val process =
                    Runtime.getRuntime().exec(arrayOf("ping", "-c", "4", "-i", "0.2", "-W", "1", ip))
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                var line = ""
                while (reader.readLine()?.also { line = it } != null) {
                    if (line.contains("avg")) {
                        // On a summary like rtt min/avg/max/mdev = 12.345/23.456/34.567/1.234 ms,
                        // the first slash at or after index 20 sits just before the avg value, and
                        // the text up to the next dot is parsed, giving 23.
                        val slashIndex = line.indexOf("/", 20)
                        val dotIndex = line.indexOf(".", slashIndex)
                        line = line.substring(slashIndex + 1, dotIndex)
                        println("延迟:$ip------$line")
                        // Only the whole milliseconds are kept; a parse failure jumps to the
                        // catch, which records 10000.
                        ms = Integer.parseInt(line)
                    }
                }
                reader.close()
                process.destroy()
                // Type 0 writes the server's own delay; other types write child j, and only if
                // that index still exists.
                if (type == 0) {
                    AppConfig.fetchedServerList[index].delay = ms
                } else {
                    if (AppConfig.fetchedServerList[index].childrenNode.size > child) {
                        AppConfig.fetchedServerList[index].childrenNode[child].delay = ms
                    }
                }
            } catch (e: Exception) {
                // Any failure, from exec to parsing, records 10000 as the delay.
                e.printStackTrace()
                println("延迟:$ip------超时$e")
                if (AppConfig.fetchedServerList.size >= index) {
                    if (type == 0) {
                        AppConfig.fetchedServerList[index].delay = 10000
                    } else {
                        if (AppConfig.fetchedServerList[index].childrenNode.size > child) {
                            AppConfig.fetchedServerList[index].childrenNode[child].delay = 10000
                        }
                    }
                }
            }
        })
        futures.add(future)
    }

    init {
        // Names pool threads DownloadTask#1, #2 and so on, counting from 1 for each view model.
        val namedThreadFactory: ThreadFactory = object : ThreadFactory {
            private val threadNumber = AtomicInteger(1)
            override fun newThread(r: Runnable): Thread {
                return Thread(r, "DownloadTask#" + threadNumber.getAndIncrement())
            }
        }
        // The pool has a fixed 40 threads; further pings wait in an unbounded queue, so every
        // server and child node is measured however long the list is. Threads idle for 60 s end,
        // so a cleared view model leaves none behind.
        val queue: BlockingQueue<Runnable> = LinkedBlockingQueue()
        maxThreads = 40
        pingEnabled = true
        executor = ThreadPoolExecutor(
            maxThreads,
            maxThreads,
            60,
            TimeUnit.SECONDS,
            queue,
            namedThreadFactory
        ).apply { allowCoreThreadTimeOut(true) }
    }


    companion object {
        /**
         * Initial value for connectTime.
         */
        private var defaultTime = "00:00:00"

        /**
         * Shows a centered toast on the UI thread for 6000 ms.
         */
        fun showServerBusyToast(activity: Activity) {
            activity.runOnUiThread {
                AnyLayer.toast(activity)
                    .duration(6000L)
                    .gravity(Gravity.CENTER)
                    .message(R.string.string_main_server_busy_toast)
                    .show()
            }
        }

        /**
         * Returns the cached AdMob banner view only when the ad_can_show setting (default true)
         * allows it, the BANNER4NORMAL cache entry reports its banner finished, and
         * AppConfig.premium is false; otherwise it returns null.
         */
        fun loadBannerAd(): AdView? {
            val mmkv = MMKV.mmkvWithID("vpn_settings")
            val canShow = mmkv.decodeBool("ad_can_show", true)
            var bannerLoaded: Boolean
            // bannerLoaded is only a first check; the entry is fetched again below and checked
            // again before use.
            if (AdCacheHelper.isCached(AppConfig.AdPlacement.BANNER4NORMAL)) {
                val entry = AdCacheHelper.get(AppConfig.AdPlacement.BANNER4NORMAL)
                bannerLoaded = entry?.bannerAd?.isFinish ?: false
            } else {
                bannerLoaded = false
            }

            if (canShow && bannerLoaded) {
                Logger.log("ADS_MEM_TEST", "准备展示--banner-admob")
                val entry = AdCacheHelper.get(AppConfig.AdPlacement.BANNER4NORMAL)
                if (entry != null && entry.bannerAd != null && !AppConfig.premium) {
                    val finish = entry.bannerAd.isFinish
                    if (finish) {
                        val ad = entry.bannerAd.adMobBannerAd
                        return ad
                    }
                }
            }
            return null
        }

        fun showReports(
            viewModel: HomeViewModel,
            fragment: HomeFragment,
            scene: AppConfig.AdScene,
            adOnly: Boolean
        ) {
            // The Int showType is always 0, and an ad is always requested.
            viewModel.showReports(fragment, scene, adOnly, 0, true)
        }

    }

}
