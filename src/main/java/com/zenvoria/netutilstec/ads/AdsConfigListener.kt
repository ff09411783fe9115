/*
 * Listens for the result of the ad config fetch and, on success, asks the AdManager it was built
 * with to re-check the ad list; a failure is only logged.
 */
package com.zenvoria.netutilstec.ads

import com.zenvoria.netutilstec.contract.LoadListener
import com.zenvoria.netutilstec.utils.Logger

class AdsConfigListener(private val adManager: AdManager) : LoadListener {

    /**
     * Only a successful fetch re-checks the ad list; FINISH and NULL results are ignored.
     */
    override fun onLoad(state: LoadListener.LoadResult) {
        when (state) {
            LoadListener.LoadResult.SUCCESS -> {
                Logger.log("ADS_CONFIG","从服务器获取广告配置成功")
                adManager.checkAdsInfoList()
            }
            LoadListener.LoadResult.FAILED -> {  Logger.log("ADS_CONFIG","从服务器获取广告配置失败")}
            else -> {}
        }
    }

}
