/*
 * Base activity that registers itself with AdStateHolder and AdStateManager for its whole lifetime
 * and splits the single onAdEvent callback into one open hook per event kind. Subclasses override
 * only the hooks they need. onAdEvent and onLoad are final, so subclasses cannot replace this
 * dispatch. Registration happens after super.onCreate and removal after super.onDestroy.
 */
package com.zenvoria.netutilstec.ui.activity

import android.os.Bundle
import com.zenvoria.netutilstec.adapter.AdStateHolder
import com.zenvoria.netutilstec.adapter.AdStateManager
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.contract.AdEventListener
import com.zenvoria.netutilstec.contract.LoadListener

open class BaseAdActivity : BaseActivity(), AdEventListener, LoadListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdStateHolder.addListener(this)
        AdStateManager.addObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        AdStateHolder.removeListener(this)
        AdStateManager.removeObserver(this)
    }

    /**
     * Every load result, FINISH included, is ignored here, and being final, subclasses cannot
     * react to it.
     */
    final override fun onLoad(state: LoadListener.LoadResult) {
        when (state) {
            LoadListener.LoadResult.FINISH -> {}
            else -> {}
        }
    }

    final override fun onAdEvent(
        state: AdEventListener.AdEvent,
        position: AppConfig.AdScene,
        adCachePosition: AppConfig.AdPlacement,
        type: AppConfig.AdFormat
    ) {
        // NONE is dropped; each other event forwards its scene, placement and format unchanged to
        // the matching hook.
        when (state) {
            AdEventListener.AdEvent.NONE -> {}
            AdEventListener.AdEvent.LOADED -> onAdLoaded(
                position,
                adCachePosition,
                type
            )

            AdEventListener.AdEvent.SHOWED -> onAdShowed(
                position,
                adCachePosition,
                type
            )

            AdEventListener.AdEvent.CLICK -> onAdClicked(
                position,
                adCachePosition,
                type
            )

            AdEventListener.AdEvent.FAILED -> onAdFailed(
                position,
                adCachePosition,
                type
            )

            AdEventListener.AdEvent.CLOSE -> onAdClosed(
                position,
                adCachePosition,
                type
            )
        }
    }

    // 从 AdEventListener 回调分发，用户需要时覆写
    open fun onAdLoaded(
        position: AppConfig.AdScene,
        adCachePosition: AppConfig.AdPlacement,
        type: AppConfig.AdFormat
    ) {
    }

    open fun onAdShowed(
        position: AppConfig.AdScene,
        adCachePosition: AppConfig.AdPlacement,
        type: AppConfig.AdFormat
    ) {
    }

    open fun onAdClicked(
        position: AppConfig.AdScene,
        adCachePosition: AppConfig.AdPlacement,
        type: AppConfig.AdFormat
    ) {
    }

    open fun onAdFailed(
        position: AppConfig.AdScene,
        adCachePosition: AppConfig.AdPlacement,
        type: AppConfig.AdFormat
    ) {
    }

    open fun onAdClosed(
        position: AppConfig.AdScene,
        adCachePosition: AppConfig.AdPlacement,
        type: AppConfig.AdFormat
    ) {
    }
}
