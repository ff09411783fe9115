package com.zenvoria.netutilstec.contract

import com.zenvoria.netutilstec.cache.AppConfig

/**
 * Receives ad lifecycle events. NONE is reported when no ad config exists for the requested scene.
 */
interface AdEventListener {
    /**
     * 当广告触发事件时的回调（如点击、显示、加载、失败、关闭等）。
     * 广告事件监听接口,
     *
     * @param event 广告事件类型
     * @param scene 广告场景
     * @param placement 广告位置
     * @param format 广告形式
     */
    fun onAdEvent(event: AdEvent, scene: AppConfig.AdScene, placement: AppConfig.AdPlacement, format: AppConfig.AdFormat)


    enum class AdEvent {
        CLOSE,
        FAILED,
        LOADED,
        SHOWED,
        NONE,
        CLICK
    }

}
