/*
 * Keeps app settings as key-value pairs in MMKV. Each call looks up the store and reads or writes
 * the value directly, with no caching in this object. Most keys live in the "vpn_default"
 * instance, but the difference time and the app filter flow flag use the default MMKV instance, so
 * they form a separate store. When a key has never been written, the getters return fixed
 * defaults: "NULL" text for strings, 0 for language, and true for the new-user and filter flags.
 * MMKV must be initialized before any of these calls.
 */
package com.zenvoria.netutilstec.config

import com.tencent.mmkv.MMKV
import java.util.Locale

/**
 * 配置存储类
 */
object ConfigStore {
    private val ENGLISH_LOCALE = Locale("en")

    @JvmStatic
    fun getLanguage(): Int {
        // Returns 0 until setLanguage has been called.
        return MMKV.mmkvWithID("vpn_default").decodeInt("hello_vpn_language", 0)
    }

    @JvmStatic
    fun setLanguage(language: Int) {
        MMKV.mmkvWithID("vpn_default").encode("hello_vpn_language", language)
    }

    @JvmStatic
    fun setSubStatus(status: String) {
        MMKV.mmkvWithID("vpn_default").encode("hello_check_sub_statue", status)//是否订阅
    }

    @JvmStatic
    fun getSubStatus(): String {
        // Absence is reported as the literal string "NULL" rather than Kotlin null, so callers
        // must compare against that text.
        return MMKV.mmkvWithID("vpn_default").decodeString("hello_check_sub_statue", "NULL")//是否订阅
    }

    @JvmStatic
    fun clearSubStatus() {
        // Writes the same "NULL" text that getSubStatus returns for a missing key, so a cleared
        // status reads the same as one never set.
        MMKV.mmkvWithID("vpn_default").encode("hello_check_sub_statue", "NULL")//是否订阅
    }

    @JvmStatic
    fun setSavedPeersInfo(info: String) {
        MMKV.mmkvWithID("vpn_default").encode("hello_save_last_time_peers_info_json", info)//保存上次连接的线路字符串
    }

    @JvmStatic
    fun getSavedPeersInfo(): String {
        // Returns the text "NULL" when no peers info has been saved.
        return MMKV.mmkvWithID("vpn_default").decodeString("hello_save_last_time_peers_info_json", "NULL")//保存上次连接的线路字符串
    }

    @JvmStatic
    fun setLastTimeAdsInfo(info: String) {
        MMKV.mmkvWithID("vpn_default").encode("hello_save_last_time_ads_info_json", info)
    }

    @JvmStatic
    fun setConfigJson(json: String) {
        MMKV.mmkvWithID("vpn_default").encode("hello_save_config_json", json)
    }

    @JvmStatic
    fun getConfigJson(): String {
        // Returns the text "NULL" when no config JSON has been stored.
        return MMKV.mmkvWithID("vpn_default").decodeString("hello_save_config_json", "NULL")
    }


    @JvmStatic
    fun markNotNewUser() {
        MMKV.mmkvWithID("vpn_default").encode("is_new_user", false)// 新用户标记
    }

    @JvmStatic
    fun isNewUser(): Boolean {
        // Defaults to true, so it stays true until markNotNewUser has run once.
        return MMKV.mmkvWithID("vpn_default").decodeBool("is_new_user", true)
    }


    @JvmStatic
    fun setNeedShowSub(needShowSub: Boolean) {

        MMKV.mmkvWithID("vpn_default").encode("need_show_sub", needShowSub)

    }

    @JvmStatic
    fun setDifferenceTime(differenceTime: Long) {

        // This key goes to defaultMMKV, not "vpn_default", so it is not stored alongside the other
        // keys.
        MMKV.defaultMMKV().encode("difference_time", differenceTime)

    }

    @JvmStatic
    fun getDifferenceTime(): Long {

        // MMKV's decodeLong without a default returns 0 for a missing key.
        return MMKV.defaultMMKV().decodeLong("difference_time")

    }

    @JvmStatic
    fun setAppFilterFlow(appFilterFlow: Boolean) {
        MMKV.defaultMMKV().encode("app_filter_flow", appFilterFlow)
    }

    @JvmStatic
    fun isAppFilterFlow():Boolean {
        // Defaults to true when setAppFilterFlow has never been called.
        return MMKV.defaultMMKV().decodeBool("app_filter_flow", true)
    }
}
