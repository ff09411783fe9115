/*
 * Drives the home screen's connect flow and the views around it. A connect click goes through
 * toggleConnect to connect, which sets CONNECTING, starts ConnectInfoService and a watchdog, and
 * asks the view model for a profile. HomeConfigFileListener then calls startVpn, and the first
 * CONNECTED signal from either VPN core, observed through the view model, reaches onConnected.
 * disconnect, cancelConnect and resetService bring the state back to DISCONNECTED. State shared
 * with the helper classes lives in the companion and in App, and node data is read from the
 * connection_data MMKV store.
 */
package com.zenvoria.netutilstec.ui.fragment

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.createViewModelLazy
import com.google.firebase.analytics.FirebaseAnalytics
import com.tencent.mmkv.MMKV
import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.DataBinderMapperImpl
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.ads2.InterstitialAdManager
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.config.ProductConfig.ConnectionState
import com.zenvoria.netutilstec.dao.MessageEvent
import com.zenvoria.netutilstec.databinding.ActivityMainBinding
import com.zenvoria.netutilstec.service.ConnectInfoService
import com.zenvoria.netutilstec.ui.activity.AboutActivity
import com.zenvoria.netutilstec.ui.activity.ChooseActivity
import com.zenvoria.netutilstec.ui.activity.FeedBackActivity
import com.zenvoria.netutilstec.ui.activity.LanguageActivity
import com.zenvoria.netutilstec.ui.activity.SettingsActivity
import com.zenvoria.netutilstec.ui.activity.SubActivity
import com.zenvoria.netutilstec.utils.AppUtils
import com.zenvoria.netutilstec.viewmodel.HomeViewModel
import com.zenvoria.netutilstec.viewmodel.ViewModelInjector
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.strongswan.android.logic.CharonVpnService
import org.strongswan.android.logic.VpnStateService

/**
 * The home screen (nav destination mainFragment): the chosen node, the connect control, time and
 * traffic, the protocol row, the main ad, and the top bar and drawer that open the other screens.
 * Connect: CONNECTING, fetch the client profile, start the VPN core for the connect mode
 * (App.connectMode: 0, 1, 3 OpenVPN, otherwise strongSwan); the core's CONNECTED state starts the
 * session (ConnectInfoService), the status report, the notification and the report screen.
 */
class HomeFragment : AdFragment() {

    /**
     * Companion fields outlive any one HomeFragment, so a re-created fragment sees the same timer,
     * pending profile, ad flag and session flag.
     */
    companion object {
        /** The 30 s watchdog of the current connect attempt (ConnectTimeoutTimer). */
        @JvmField
        var timeOutTimer: CountDownTimer? = null

        /** The last profile the server sent, or null after a failed attempt. */
        private var pendingConfig: String? = null

        /** A main (banner) ad is on screen; AdRefreshTimer clears it so the ad can be refreshed. */
        private var adShowing = false

        /** A session reached CONNECTED and was not ended yet. */
        private var sessionUp = false

        /**
         * These bridges let the listener and timer classes outside this file reach private
         * members; each takes the fragment explicitly.
         */
        fun toggleConnect(f: HomeFragment) = f.toggleConnect()

        fun setPendingConfig(config: String?) {
            pendingConfig = config
        }

        fun startVpn(f: HomeFragment, config: String) = f.startVpn(config)

        /**
         * Reads the lazy view model, so it must not be called before the fragment is attached.
         */
        fun getHomeModelOf(f: HomeFragment): HomeViewModel = f.viewModel

        fun resetService(f: HomeFragment, failed: Boolean) = f.resetService(failed)

        fun openDrawer(f: HomeFragment) = f.binding.drawerLayout.openDrawer(f.binding.navigationView)

        fun getAnalytics(f: HomeFragment): FirebaseAnalytics? = f.analytics

        fun clearAdShowing() {
            adShowing = false
            // a new banner takes the place of the shown one once it has loaded
            InterstitialAdManager.getInstance().loadAd(AppConfig.AdFormat.BANNERAD, App.appContext)
        }
    }

    /**
     * The owner and factory come from helper classes, and the factory needs requireActivity, so
     * the first read must come after attach, as it does in onCreate.
     */
    private val viewModel by createViewModelLazy(
        HomeViewModel::class,
        OwnerViewModelStoreProvider(HomeFragmentSelfProvider(this)),
        { ViewModelInjector.homeFactory(requireActivity()) }
    )
    /**
     * Set in onCreateView; paths that can run without a view check view before touching it.
     */
    private lateinit var binding: ActivityMainBinding
    private var analytics: FirebaseAnalytics? = null
    /**
     * Holds the result of bindService, so onDestroy unbinds only a service it actually bound.
     */
    private var stateServiceBound = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // back while connecting, auto-disconnect, or the speed test's stop-VPN dialog
                "home_fragment_broadcast", "home_fragment_broadcast_stop" ->
                    if (App.connectionState == ConnectionState.CONNECTING) cancelConnect() else if (sessionUp) disconnect()
                "hello_connect_time_broadcast" -> {
                    // The counter resets even with no view; only the traffic labels need one.
                    viewModel.resetConnectTime()
                    if (view == null) return
                    binding.tvHomeDownloadData.text = AppUtils.formatFileSize(AppConfig.downloadedBytes)
                    binding.tvHomeUploadData.text = AppUtils.formatFileSize(AppConfig.uploadedBytes)
                }
            }
        }
    }

    private val stateServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of another type leaves the state service unset.
            val stateService = (service as? VpnStateService.LocalBinder)?.service ?: return
            viewModel.vpnStateService = stateService
            // The view model now receives strongSwan state changes; onDestroy unregisters it
            // through the same reference.
            stateService.registerListener(viewModel)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Cleared so onDestroy skips unregistering from a service that is gone.
            viewModel.vpnStateService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(requireContext())
        // the splash stays on the back stack: neither its 10 s timer nor its ad callbacks may navigate here again
        SplashFragment.clearFirstLaunch()
        SplashFragment.clearSkipFlag()
        // Registered before any event can target onMessageEvent; onDestroy unregisters.
        EventBus.getDefault().register(this)
        // The view model receives OpenVPN state and byte counts until onDestroy removes it.
        VpnStatus.addStateListener(viewModel)
        VpnStatus.addByteCountListener(viewModel)
        val context = requireContext()
        stateServiceBound = context.bindService(Intent(context, VpnStateService::class.java), stateServiceConnection, Context.BIND_AUTO_CREATE)
        val filter = IntentFilter("home_fragment_broadcast")
        filter.addAction("home_fragment_broadcast_stop")
        filter.addAction("hello_connect_time_broadcast")
        // Every registration in onCreate has a matching removal in onDestroy.
        context.registerReceiver(receiver, filter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.home_fragment, container, false)
        // The view is inflated first and then bound; the binder result is cast to
        // ActivityMainBinding for this layout.
        binding = DataBinderMapperImpl().getDataBinder(null, root, R.layout.home_fragment) as ActivityMainBinding
        binding.setViewModel(viewModel)
        binding.setActivity(requireActivity())
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.ivMainConnect.setOnClickListener(ConnectClickListener(this))
        binding.btnMainConnect.setOnClickListener(ConnectClickListener(this))
        binding.animationDisconnected.setOnClickListener(ConnectClickListener(this))
        binding.animationConnecting.setOnClickListener(ConnectClickListener(this))
        binding.rlMainChoice.setOnClickListener(OpenChooseActivityClick(this))
        binding.ivMainLocal.setOnClickListener(OpenLocalsActivityClick(this))
        binding.ivMainMenu.setOnClickListener { openDrawer(this) }
        binding.ivMainFeedback.setOnClickListener { open(FeedBackActivity::class.java) }
        binding.ivMainVip.setOnClickListener { open(SubActivity::class.java) }
        binding.flSub.setOnClickListener { open(SubActivity::class.java) }
        // Read once per view creation, so a change of premium takes effect the next time the view
        // is built.
        binding.flSub.visibility = if (AppConfig.premium) View.GONE else View.VISIBLE
        val entries = mapOf(
            R.id.tv_nav_settings to SettingsActivity::class.java, R.id.tv_nav_language to LanguageActivity::class.java,
            R.id.tv_nav_feedback to FeedBackActivity::class.java, R.id.tv_nav_about to AboutActivity::class.java,
            R.id.tv_nav_sub to SubActivity::class.java
        )
        for ((id, screen) in entries) {
            // An id missing from the drawer layout is skipped rather than failing.
            binding.navigationView.findViewById<View>(id)?.setOnClickListener {
                // The drawer closes before the screen opens, so it is shut when the user comes
                // back.
                binding.drawerLayout.closeDrawers()
                open(screen)
            }
        }
        // The protocol row sets the connect mode: auto, UDP 1, UDP 2, TCP (OpenVPN) and IKEv2.
        val modes = listOf(binding.tvAuto, binding.tvUdp1, binding.rlUdp2, binding.tvTcp, binding.tvIke)
        // The list index is the mode number: auto 0, UDP 1 1, UDP 2 2, TCP 3, IKEv2 4. Through
        // isOpenVpnMode, modes 0, 1 and 3 use OpenVPN, while UDP 2 (2) and IKEv2 (4) use
        // strongSwan.
        modes.forEachIndexed { mode, v ->
            v.isSelected = mode == App.connectMode
            v.setOnClickListener {
                // The mode changes only while disconnected; clicks during a connect or a session
                // change neither App.connectMode nor the selection.
                if (App.connectionState == ConnectionState.DISCONNECTED) {
                    App.connectMode = mode
                    modes.forEachIndexed { m, other -> other.isSelected = m == mode }
                }
            }
        }
        viewModel.getConnectState().observe(viewLifecycleOwner) { showState(it) }
        viewModel.connectTime.observe(viewLifecycleOwner) {
            binding.tvConnectTime.text = it
            binding.tvHomeTimeData.text = it
        }
        viewModel.busy.observe(viewLifecycleOwner) {
            if (it) {
                timeOutTimer?.cancel() // the busy attempt is over (HomeConfigFileListener showed its report)
                HomeViewModel.showServerBusyToast(requireActivity())
                // Resetting the flag makes each busy report run this block once.
                viewModel.setBusy(false)
            }
        }
        // Either core can signal CONNECTED; the CONNECTING check in onConnected turns a second or
        // late signal into a no-op.
        viewModel.processStatus.observe(viewLifecycleOwner) { if (it == "CONNECTED") onConnected() }
        viewModel.vpnState.observe(viewLifecycleOwner) { if (it == VpnStateService.State.CONNECTED) onConnected() }
        showNode()
        // A banner load is requested each time the view is built; onAdLoaded then puts the banner
        // on screen.
        InterstitialAdManager.getInstance().loadAd(AppConfig.AdFormat.BANNERAD, requireContext())
        if (arguments?.getBoolean("auto_connect") == true) {
            // Removed before connecting, so the flag is consumed once and a rebuilt view does not
            // reconnect.
            arguments?.remove("auto_connect")
            if (App.connectionState == ConnectionState.DISCONNECTED) connect()
        }
    }

    override fun onResume() {
        super.onResume()
        showMainAd()
    }

    override fun onAdLoaded(scene: AppConfig.AdScene, placement: AppConfig.AdPlacement, format: AppConfig.AdFormat) {
        super.onAdLoaded(scene, placement, format)
        // Only the home banner placement matters here; events for other placements, or arriving
        // with no view, are ignored.
        if (placement == AppConfig.AdPlacement.BANNER4NORMAL && view != null) showMainAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Removal mirrors onCreate, so the view model stops hearing either core once this fragment
        // goes.
        VpnStatus.removeStateListener(viewModel)
        VpnStatus.removeByteCountListener(viewModel)
        // Null when the state service never connected or has disconnected.
        viewModel.vpnStateService?.unregisterListener(viewModel)
        val context = requireContext()
        if (stateServiceBound) context.unbindService(stateServiceConnection)
        // a fragment replaced before it was created (two navigations in one batch) registered nothing
        runCatching { context.unregisterReceiver(receiver) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        if (event.getBooleanMessage(ChooseActivity::class.java)) {
            // a node was chosen, or retry: (re)connect to the node in connection_data
            if (sessionUp) disconnect() else applyPendingNode()
            showNode()
            // After disconnect the state is DISCONNECTED, so a node chosen during a session leads
            // straight to a new attempt: disconnect, apply the cached node, show it, connect.
            // While CONNECTING nothing starts here.
            if (App.connectionState == ConnectionState.DISCONNECTED) connect()
        } else if (event.getBooleanMessage(AppConfig.AdScene.BACKAD)) {
            // The back interstitial needs an activity; with the fragment detached the event is
            // dropped.
            activity?.let { InterstitialAdManager.getInstance().showAd(AppConfig.AdScene.BACKAD, it) }
        } else if (event.getBooleanMessage(SplashFragment::class.java)) {
            showNode()
        }
    }

    private fun open(screen: Class<*>) {
        startActivity(Intent(requireContext(), screen))
    }

    private fun toggleConnect() {
        // Any state other than CONNECTED or CONNECTING starts a connect.
        when (App.connectionState) {
            ConnectionState.CONNECTED -> disconnect()
            ConnectionState.CONNECTING -> cancelConnect()
            else -> connect()
        }
    }

    private fun connect() {
        val settings = MMKV.mmkvWithID("vpn_settings")
        // The stored list is split on commas and blank parts are dropped, e.g. "US,,CN" gives [US,
        // CN]; App.countryCode must equal an entry exactly.
        val blocked = settings.decodeString("block_country", "").orEmpty().split(",").filter { it.isNotBlank() }.contains(App.countryCode)
        if (blocked && !settings.decodeString("block_white", "").orEmpty().contains(App.deviceId.orEmpty())) {
            viewModel.showBlockDialog()
            return
        }
        // Set before fetching, because startVpn and onConnected both act only while the state is
        // CONNECTING.
        App.connectionState = ConnectionState.CONNECTING
        viewModel.getConnectState()
        // the session service must be running before CONNECTED sends it update_connect_info_broadcast
        requireContext().startService(Intent(requireContext(), ConnectInfoService::class.java))
        // Cancelling first keeps a single watchdog running when connect is called again.
        timeOutTimer?.cancel()
        timeOutTimer = ConnectTimeoutTimer(this).start()
        // The profile comes back through HomeConfigFileListener, which calls startVpn.
        viewModel.fetchFile(App.connectMode, HomeConfigFileListener(this))
    }

    /** Starts the VPN core with the decrypted profile; "NULL" is what a failed decryption gives. */
    private fun startVpn(config: String) {
        // A cancel during the fetch moves the state off CONNECTING, so a profile arriving
        // afterwards starts nothing.
        if (config == "NULL" || App.connectionState != ConnectionState.CONNECTING) return
        // The application context outlives this fragment, as the VPN core does.
        val context = requireContext().applicationContext
        if (isOpenVpnMode()) {
            VPNLaunchHelper.startOpenVpn(config, context)
        } else {
            VpnStateService.startProfile(context, config)
        }
    }

    /** Connect modes 0, 1 and 3 run over OpenVPN, the others over strongSwan (as in ConnectInfoService). */
    private fun isOpenVpnMode() = App.connectMode == 0 || App.connectMode == 1 || App.connectMode == 3

    /** Stops the VPN core of the connect mode, as ConnectInfoService does. */
    private fun stopVpn() {
        if (isOpenVpnMode()) {
            try {
                // A failure to stop is printed and swallowed, so the state change that follows
                // still happens.
                OpenVPNService.stopVpn()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            // strongSwan is stopped by sending its service the disconnect action.
            val intent = Intent(requireContext(), CharonVpnService::class.java)
            intent.action = CharonVpnService.DISCONNECT_ACTION
            requireContext().startService(intent)
        }
    }

    private fun onConnected() {
        // Only the first signal of an attempt passes; CONNECTED is set right after, which closes
        // the gate.
        if (App.connectionState != ConnectionState.CONNECTING) return
        timeOutTimer?.cancel()
        App.connectionState = ConnectionState.CONNECTED
        sessionUp = true
        viewModel.setVpnStarted(true)
        viewModel.getConnectState()
        viewModel.sendConnectInfoBroadcast()
        // Status 1 is reported on connect and 2 on disconnect.
        viewModel.reportStatus(1, ConnectSuccessCallback())
        val kv = MMKV.mmkvWithID("connection_data")
        // the node address the core connected to, for the report and the IP screen
        kv.encode("server_ip", if (isOpenVpnMode()) VpnStatus.getLastConnectedVpn() else VpnStateService.getGateway())
        viewModel.showNotification(kv.decodeString("city", "").orEmpty(), getString(R.string.string_main_connected), false)
        HomeViewModel.showReports(viewModel, this, AppConfig.AdScene.CONNECTAD, true)
    }

    private fun disconnect() {
        // The core is stopped before the state flips, as in cancelConnect and the failed branch of
        // resetService.
        stopVpn()
        timeOutTimer?.cancel()
        // Cleared so the receiver and the node picker stop treating a session as running.
        sessionUp = false
        App.connectionState = ConnectionState.DISCONNECTED
        viewModel.setVpnStarted(false)
        viewModel.sendConnectStopBroadcast()
        viewModel.getConnectState()
        viewModel.reportStatus(2, ResetStateCallback(this))
        viewModel.showReports(this, AppConfig.AdScene.DISCONNECTAD, false, 0, true)
        // A node chosen during the session is applied only now that the session has ended.
        applyPendingNode()
    }

    private fun cancelConnect() {
        // No session existed yet, so sessionUp and the pending node are left alone.
        stopVpn()
        timeOutTimer?.cancel()
        App.connectionState = ConnectionState.DISCONNECTED
        viewModel.setVpnStarted(false)
        viewModel.getConnectState()
        viewModel.reportFailure("CONNECT_CANCEL", NoOpCallback())
        viewModel.showReports(this, AppConfig.AdScene.BACKAD, true, 1, false)
    }

    /** Back to idle; failed = the attempt timed out or failed, so the core is stopped and reported. */
    private fun resetService(failed: Boolean) {
        // Without failed, nothing is stopped; only the notification and the state refresh below
        // run.
        if (failed) {
            stopVpn()
            timeOutTimer?.cancel()
            App.connectionState = ConnectionState.DISCONNECTED
            viewModel.setVpnStarted(false)
            viewModel.reportFailure("CONNECT_TIMEOUT", NoOpCallback())
        }
        // Also true for a non-failed call made after another path has already reset the state.
        if (App.connectionState == ConnectionState.DISCONNECTED) {
            val city = MMKV.mmkvWithID("connection_data").decodeString("city", "").orEmpty()
            // App's context: a status report may end after this fragment has left (ResetStateCallback)
            viewModel.showNotification(city, App.appContext.getString(R.string.string_main_disconnected), true)
        }
        viewModel.getConnectState()
    }

    /** A node chosen while connected waits in connection_data_cache until the session ends. */
    private fun applyPendingNode() {
        val cache = MMKV.mmkvWithID("connection_data_cache")
        // "NULL" is the default for a missing id, so an absent or already consumed cache means
        // nothing is pending.
        if (cache.decodeString("id", "NULL") == "NULL") return
        val kv = MMKV.mmkvWithID("connection_data")
        // String fields are copied as they are, with "" for any the cache lacks; the next line
        // does the same for the int fields, with 0.
        for (key in listOf("id", "server_id", "link_op", "link_wg", "city", "country", "image", "service_id", "ip", "active")) {
            kv.encode(key, cache.decodeString(key, ""))
        }
        for (key in listOf("ping", "index_group", "index_child")) kv.encode(key, cache.decodeInt(key, 0))
        // Only id is removed; the other keys stay, but without id the check above treats the cache
        // as empty.
        cache.removeValueForKey("id")
        showNode()
    }

    private fun showNode() {
        // Called from message and node paths that can run while no view exists.
        if (view == null) return
        val kv = MMKV.mmkvWithID("connection_data")
        // Falls back to the unknown-city text when no node has been stored yet.
        binding.tvHomeCity.text = kv.decodeString("city", getString(R.string.string_main_city_unknown))
        val image = kv.decodeString("image", "").orEmpty()
        // An empty image leaves the previous flag on screen.
        if (image.isNotEmpty()) viewModel.loadFlag(binding.ivHomeCity, image)
    }

    private fun showState(state: ConnectionState) {
        // Only CONNECTING shows the connecting animation; CONNECTED and DISCONNECTED both show the
        // other one.
        val connecting = state == ConnectionState.CONNECTING
        binding.animationConnecting.visibility = if (connecting) View.VISIBLE else View.GONE
        binding.animationDisconnected.visibility = if (connecting) View.GONE else View.VISIBLE
        binding.tvConnectMessage.setText(
            when (state) {
                ConnectionState.CONNECTED -> R.string.string_main_connected
                ConnectionState.CONNECTING -> R.string.string_main_connecting
                else -> R.string.string_main_disconnected
            }
        )
        binding.tvConnectMessageTop.setText(if (state == ConnectionState.CONNECTED) R.string.string_main_connected else R.string.string_main_tap_to_connect)
        // The time labels reset only on DISCONNECTED; during CONNECTING they keep their last text.
        if (state == ConnectionState.DISCONNECTED) {
            binding.tvConnectTime.setText(R.string.string_zero_time)
            binding.tvHomeTimeData.setText(R.string.string_zero_time)
        }
    }

    /** Puts the cached banner into the main ad area and lets it be refreshed after auto_refresh_ads_time seconds. */
    private fun showMainAd() {
        // The flag lives in the companion, so one banner is kept until clearAdShowing runs, even
        // across rebuilt fragments.
        if (adShowing) return
        // With nothing cached this returns, and a later onResume or BANNER4NORMAL load tries
        // again.
        val ad = HomeViewModel.loadBannerAd() ?: return
        (ad.parent as? ViewGroup)?.removeView(ad)
        binding.adView.removeAllViews()
        binding.adView.addView(ad)
        adShowing = true
        // The setting is in seconds, with 60 as the default; for example, 60 becomes 60000 ms for
        // the timer.
        val seconds = MMKV.mmkvWithID("vpn_settings").decodeInt("auto_refresh_ads_time", 60)
        AdRefreshTimer(seconds * 1000L).start()
    }
}
