/*
 * Turns the ad list in AppConfig into one JSON record per ad position in the MMKV store
 * "h_admob_ads_settings", keyed by position name. A refresh walks every configured ad and keeps
 * those that are switched on and have an ID. It merges each kept ad with the counters already
 * stored for its position and writes the record back. It then deletes stored records for the known
 * scenes that were not kept. validPositions links these two steps, so the deletion has to run
 * after the loop inside the same synchronized refresh.
 */
package com.zenvoria.netutilstec.ads2

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.dao.PositionAdsInfo
import com.zenvoria.netutilstec.utils.AppUtils
import com.zenvoria.netutilstec.utils.Logger
import com.tencent.mmkv.MMKV

/**
 * 广告配置类
 */
class AdsConfigManager {

    /**
     * 可用的广告位
     */
    private var validPositions: ArrayList<Int> = ArrayList();

    // the start refreshes from the main thread and from request threads at once; they share validPositions
    @Synchronized
    fun refreshAdsConfig() {
        // each refresh starts over, so a position switched off since the last one is removed below
        validPositions.clear()

        //遍历广告位
        val adsInfoList = AppConfig.adsInfoList
        // Entries are handled in list order, so when two entries share a position, the later
        // entry's write replaces the earlier one under the same key.
        for (adsInfo in adsInfoList) {
            val adsPosition = adsInfo.adsPosition
            Logger.log("ADS_INFO_LIST", adsInfo.toString())

            //如果数据不完整或者广告开关未打开
            if (adsInfo == null || adsInfo.adsId == null || TextUtils.isEmpty(
                    adsInfo.adsId
                ) || adsInfo.isShow != 1
            ) {
                continue
            }
            // The position is recorded before the storage step, so a position whose write throws
            // below still counts as kept and its old record is not deleted.
            validPositions.add(adsPosition)

            val positionAdsInfo = PositionAdsInfo()
            positionAdsInfo.adsId = adsInfo.adsId
            positionAdsInfo.adsType = adsInfo.adsType
            positionAdsInfo.adsPosition = adsInfo.adsPosition
            positionAdsInfo.adButtonStatus = adsInfo.adButtonStatus
            positionAdsInfo.closeButtonStatus = adsInfo.closeButtonStatus
            positionAdsInfo.adsShowTimesLimit = adsInfo.maxShowNum;
            positionAdsInfo.adsClickTimesLimit = adsInfo.maxClickNum;

            //广告总开关
            positionAdsInfo.isShow = adsInfo.isShow

            //付费用户标志位
            positionAdsInfo.setSubUser(AppConfig.premium);
            // A failure for one position is only printed, and the loop goes on with the next
            // entry.
            try {
                val mmkv = MMKV.mmkvWithID("h_admob_ads_settings")
                //获取历史数据
                val dbInfo = JSON.parseObject(
                    mmkv.decodeString(AppUtils.getAdPositionName(adsInfo.adsPosition)),
                    PositionAdsInfo::class.java
                )
                //需要手动赋值之前的值
                if (dbInfo != null) {
                    // Only these four usage fields carry over. IDs, type, button states, limits
                    // and the subscriber flag come from the current config, so config changes take
                    // effect while the counts survive the refresh.
                    positionAdsInfo.adsShowTimes = dbInfo.adsShowTimes
                    positionAdsInfo.adsClickTimes = dbInfo.adsClickTimes
                    positionAdsInfo.isCanShow = dbInfo.isCanShow
                    positionAdsInfo.adsShowTimeFlag = dbInfo.adsShowTimeFlag
                }
                val json = JSON.toJSONString(positionAdsInfo)
                mmkv.encode(AppUtils.getAdPositionName(adsInfo.adsPosition), json)
                Logger.log(
                    "ADS_POSITION_CONFIG",
                    "-----" + AppUtils.getAdPositionName(adsInfo.adsPosition) + "---" + json
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        removeUnusedPositions()
    }

    /**
     * 删除无用的位置标识
     */
    private fun removeUnusedPositions() {
        // Starts from the eight known scenes and strikes out each kept one. For example, keeping
        // CONNECTAD and BACKAD leaves six scenes whose records are deleted. A kept position
        // outside these eight is ignored, and a repeated kept position finds nothing left to
        // strike.
        val unusedPositions: MutableList<Int> = ArrayList(
            listOf(
                AppConfig.AdScene.CONNECTAD.mValue,
                AppConfig.AdScene.DISCONNECTAD.mValue,
                AppConfig.AdScene.MAINBANNERAD.mValue,
                AppConfig.AdScene.LOCALAD.mValue,
                AppConfig.AdScene.CONNECTREPORTAD.mValue,
                AppConfig.AdScene.BACKAD.mValue,
                AppConfig.AdScene.SPLASHADCOLD.mValue,
                AppConfig.AdScene.SPLASHADHOT.mValue
            )
        )
        //拿到无用的广告位
        for (position in validPositions) {
            if (unusedPositions.contains(position)) {
                unusedPositions.remove(position)
            }
        }
        val mmkv =
            MMKV.mmkvWithID("h_admob_ads_settings")
        for (position in unusedPositions) {
            try {
                // A failure on one key does not stop the removal of the rest.
                mmkv.remove(AppUtils.getAdPositionName(position))
            } catch (e: java.lang.Exception) {
                // ignore
            }
        }
    }

    /**
     * 单例实体
     */
    companion object {

        @Volatile
        private var instance: AdsConfigManager? = null

        /**
         * The volatile read skips the lock once an instance exists, and the second check under the
         * lock stops two threads from each creating one.
         */
        fun getInstance(): AdsConfigManager {
            return instance ?: synchronized(this) {
                instance ?: AdsConfigManager()
                    .also { instance = it }
            }
        }
    }
}
