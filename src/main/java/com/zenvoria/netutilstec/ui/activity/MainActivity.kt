/*
 * Hosts the main layout and handles entry behaviour. onCreate sets App.tagIdSet, and onResume
 * stores the first-ever resume time in MMKV. The back key notifies the home fragment if a
 * connection is still being made, then finishes the activity. Every activity started from here
 * slides in with one animation chosen at random.
 */
package com.zenvoria.netutilstec.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import com.zenvoria.netutilstec.App
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.contract.ApiContract
import com.zenvoria.netutilstec.config.ProductConfig
import com.tencent.mmkv.MMKV

import java.util.Calendar
import java.util.HashMap

class MainActivity : SubBaseActivity() , ApiContract {

    private val pendingRequests = HashMap<String, Boolean>()
    private var slideAnimations = intArrayOf(
        R.anim.slide_up,
        R.anim.slide_down,
        R.anim.slide_left,
        R.anim.slide_right
    )
    /**
     * Truncation gives 0 to 3, e.g. 0.7 * 4 = 2.8 becomes 2; one index is kept for the
     * activity's lifetime.
     */
    private var animIndex = (Math.random() * slideAnimations.size).toInt()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        App.tagIdSet = true
        setContentView(R.layout.main_activity)
    }

    override fun onResume() {
        super.onResume()

        val settingsStore = MMKV.mmkvWithID("vpn_settings")
        val now = Calendar.getInstance().getTimeInMillis()
        // MMKV returns 0 for a missing long, so the time is written only on the first resume and
        // kept across later launches.
        if (settingsStore.decodeLong("save_time_in_millis") == 0L) {
            settingsStore.encode("save_time_in_millis", now)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Broadcast type 1 goes out only in the CONNECTING state; in any other state the
            // activity just finishes.
            if (App.connectionState == ProductConfig.ConnectionState.CONNECTING) {
                val broadcast = Intent("home_fragment_broadcast")
                broadcast.putExtra("broadcast_type", 1)
                sendBroadcast(broadcast)
            }
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // The animation at animIndex is reused for every start; slide_no is the exit animation.
        this.overridePendingTransition(slideAnimations[animIndex], R.anim.slide_no)
    }

    override fun setupBilling() {
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
