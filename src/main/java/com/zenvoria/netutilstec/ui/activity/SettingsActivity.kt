/*
 * Loads four on/off settings from the MMKV store "vpn_settings", where each defaults to false, and
 * shows each one as an on or off drawable on its ImageView. Tapping an image flips that setting,
 * swaps the drawable and writes the new value back to the store. Each setting is held in a
 * Ref.BooleanRef that is created in onCreate and captured by its click lambda, so every tap reads
 * the value the previous tap wrote. Tapping the back layout closes the screen.
 */
package com.zenvoria.netutilstec.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.zenvoria.netutilstec.R
import com.zenvoria.netutilstec.ui.view.ToggleButton
import com.tencent.mmkv.MMKV
import kotlin.jvm.internal.Ref

class SettingsActivity :BaseActivity() {
    private var backLayout:LinearLayout ?=null
    /**
     * These ToggleButtons are looked up in onCreate and are only ever switched on there, to match
     * a stored true value.
     */
    private var allowSwitch:ToggleButton?=null
    private var pushSwitch:ToggleButton?=null
    private var autoConnectSwitch:ToggleButton?=null
    private var autoRetrySwitch:ToggleButton?=null
    private var finished=false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        backLayout =findViewById(com.zenvoria.tec.app.vpn.R.id.ll_settings_back)
        allowSwitch=findViewById(com.zenvoria.tec.app.vpn.R.id.tb_allow_switch)
        pushSwitch=findViewById(com.zenvoria.tec.app.vpn.R.id.tb_push_switch)
        autoConnectSwitch=findViewById(com.zenvoria.tec.app.vpn.R.id.tb_auto_connect_switch)
        autoRetrySwitch=findViewById(com.zenvoria.tec.app.vpn.R.id.tb_auto_retry_switch)
        backLayout?.setOnClickListener(::onBackClick)
        // The same MMKV instance is read here and passed to every toggle method, so reads and
        // writes all use the one "vpn_settings" store.
        val mmkv = MMKV.mmkvWithID("vpn_settings")

        // Shared holders so every click sees the latest state
        val allowLan=Ref.BooleanRef().apply { element = mmkv.decodeBool("allow_lan", false) }
        val allowPush=Ref.BooleanRef().apply { element = mmkv.decodeBool("allow_push", false) }
        val allowAutoConnect=Ref.BooleanRef().apply { element = mmkv.decodeBool("allow_auto_connect", false) }
        val allowAutoRetry=Ref.BooleanRef().apply { element = mmkv.decodeBool("allow_auto_retry", false) }

        // Registering the listeners before the initial drawables are set is harmless, because taps
        // are delivered on the main thread only after onCreate returns.
        findViewById<ImageView>(R.id.iv_allow_switch)?.setOnClickListener { toggleAllowLan(allowLan, mmkv) }
        findViewById<ImageView>(R.id.iv_auto_retry_switch)?.setOnClickListener { toggleAutoRetry(allowAutoRetry, mmkv) }
        findViewById<ImageView>(R.id.iv_auto_connect_switch)?.setOnClickListener { toggleAutoConnect(allowAutoConnect, mmkv) }
        findViewById<ImageView>(R.id.iv_push_switch)?.setOnClickListener{ togglePush(allowPush, mmkv) }

        // The ToggleButton is only ever switched on here, never off. The ImageView drawable is
        // what matches the stored value in both states.
        if (allowLan.element){
            allowSwitch?.toggleOn()
            findViewById<ImageView>(R.id.iv_allow_switch)?.setImageResource(R.drawable.ic_switch_on)
        }else{
            findViewById<ImageView>(R.id.iv_allow_switch)?.setImageResource(R.drawable.ic_switch_off)
        }

        if (allowAutoRetry.element){
            autoRetrySwitch?.toggleOn()
            findViewById<ImageView>(R.id.iv_auto_retry_switch)?.setImageResource(R.drawable.ic_switch_on)
        }else{
            findViewById<ImageView>(R.id.iv_auto_retry_switch)?.setImageResource(R.drawable.ic_switch_off)
        }

        if (allowAutoConnect.element){
            autoConnectSwitch?.toggleOn()
            findViewById<ImageView>(R.id.iv_auto_connect_switch)?.setImageResource(R.drawable.ic_switch_on)
        }else{
            findViewById<ImageView>(R.id.iv_auto_connect_switch)?.setImageResource(R.drawable.ic_switch_off)
        }

        if (allowPush.element){
            pushSwitch?.toggleOn()
            findViewById<ImageView>(R.id.iv_push_switch)?.setImageResource(R.drawable.ic_switch_on)
        }else{
            findViewById<ImageView>(R.id.iv_push_switch)?.setImageResource(R.drawable.ic_switch_off)
        }
    }

    /**
     * The View parameter lets this method be passed as a function reference to setOnClickListener.
     */
    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * Flips the LAN flag and then persists it. For example, a stored false becomes true on the
     * first tap, the image shows ic_switch_on and true is written. A second tap writes false and
     * shows ic_switch_off again.
     */
    private fun toggleAllowLan(allowLan: Ref.BooleanRef, mmkv: MMKV) {
        if (allowLan.element) {
            allowLan.element=false
            findViewById<ImageView>(R.id.iv_allow_switch)?.setImageResource(R.drawable.ic_switch_off)
        } else {
            allowLan.element=true
            findViewById<ImageView>(R.id.iv_allow_switch)?.setImageResource(R.drawable.ic_switch_on)

        }
        // Writing after the branch stores whichever value the branch just set, so the holder, the
        // image and the stored value agree after every tap.
        mmkv.encode("allow_lan", allowLan.element)
    }

    /**
     * Uses the same flip, redraw and persist pattern for the auto-retry flag, stored under
     * "allow_auto_retry".
     */
    private fun toggleAutoRetry(allowAutoRetry: Ref.BooleanRef, mmkv: MMKV) {
        if (allowAutoRetry.element) {
            allowAutoRetry.element=false
            findViewById<ImageView>(R.id.iv_auto_retry_switch)?.setImageResource(R.drawable.ic_switch_off)
        } else {
            allowAutoRetry.element=true
            findViewById<ImageView>(R.id.iv_auto_retry_switch)?.setImageResource(R.drawable.ic_switch_on)

        }
        mmkv.encode("allow_auto_retry", allowAutoRetry.element)
    }


    /**
     * Uses the same flip, redraw and persist pattern for the auto-connect flag, stored under
     * "allow_auto_connect".
     */
    private fun toggleAutoConnect(allowAutoConnect: Ref.BooleanRef, mmkv: MMKV) {
        if (allowAutoConnect.element) {
            allowAutoConnect.element=false
            findViewById<ImageView>(R.id.iv_auto_connect_switch)?.setImageResource(R.drawable.ic_switch_off)
        } else {
            allowAutoConnect.element=true
            findViewById<ImageView>(R.id.iv_auto_connect_switch)?.setImageResource(R.drawable.ic_switch_on)

        }
        mmkv.encode("allow_auto_connect", allowAutoConnect.element)
    }

    /**
     * Uses the same flip, redraw and persist pattern for the push flag, stored under "allow_push".
     */
    private fun togglePush(allowPush: Ref.BooleanRef, mmkv: MMKV) {
        if (allowPush.element) {
            allowPush.element=false
            findViewById<ImageView>(R.id.iv_push_switch)?.setImageResource(R.drawable.ic_switch_off)
        } else {
            allowPush.element=true
            findViewById<ImageView>(R.id.iv_push_switch)?.setImageResource(R.drawable.ic_switch_on)

        }
        mmkv.encode("allow_push", allowPush.element)
    }

    /**
     * Every call reaches super.finish(). The flag is set on the first call, and later calls return
     * early after the super call.
     */
    override fun finish() {
        super.finish()
        if (finished) {
            return
        }
        finished = true
    }
}
