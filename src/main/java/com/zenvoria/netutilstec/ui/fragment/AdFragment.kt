/*
 * Base fragment for screens that react to ads: it subscribes to both ad event sources for its
 * whole lifetime and routes what they send into empty open hooks. onLoad and onAdEvent are final,
 * so subclasses change behaviour only by overriding a hook. A subclass that overrides onCreate or
 * onDestroy must call super to keep registration and removal paired.
 */
package com.zenvoria.netutilstec.ui.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zenvoria.netutilstec.adapter.AdStateHolder
import com.zenvoria.netutilstec.adapter.AdStateManager
import com.zenvoria.netutilstec.cache.AppConfig
import com.zenvoria.netutilstec.contract.AdEventListener
import com.zenvoria.netutilstec.contract.LoadListener

/**
 * Fragment counterpart of BaseAdActivity: registers with AdStateHolder and AdStateManager while
 * it exists and turns each ad event and the FINISH load result into one of the open hooks below.
 */
open class AdFragment : Fragment(), AdEventListener, LoadListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate and removed in onDestroy, so events also arrive while the view is
        // gone; hooks that touch views need their own check.
        AdStateHolder.addListener(this)
        AdStateManager.addObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        AdStateHolder.removeListener(this)
        AdStateManager.removeObserver(this)
    }

    // FINISH comes after the per-position ad config has been written, so ads can be loaded then.
    final override fun onLoad(state: LoadListener.LoadResult) {
        // SUCCESS, FAILED and NULL results are dropped here.
        if (state == LoadListener.LoadResult.FINISH) onAdConfigLoaded()
    }

    final override fun onAdEvent(
        event: AdEventListener.AdEvent,
        scene: AppConfig.AdScene,
        placement: AppConfig.AdPlacement,
        format: AppConfig.AdFormat
    ) {
        when (event) {
            // NONE carries no event and maps to no hook.
            AdEventListener.AdEvent.NONE -> {}
            AdEventListener.AdEvent.LOADED -> onAdLoaded(scene, placement, format)
            AdEventListener.AdEvent.SHOWED -> onAdShown(scene, placement, format)
            AdEventListener.AdEvent.CLICK -> onAdClicked(scene, placement, format)
            AdEventListener.AdEvent.FAILED -> onAdFailed(scene, placement, format)
            AdEventListener.AdEvent.CLOSE -> onAdClosed(scene, placement, format)
        }
    }

    /**
     * Each hook does nothing by default, so a subclass overrides only the ones it needs.
     */
    open fun onAdConfigLoaded() {}

    open fun onAdLoaded(scene: AppConfig.AdScene, placement: AppConfig.AdPlacement, format: AppConfig.AdFormat) {}

    open fun onAdShown(scene: AppConfig.AdScene, placement: AppConfig.AdPlacement, format: AppConfig.AdFormat) {}

    open fun onAdClicked(scene: AppConfig.AdScene, placement: AppConfig.AdPlacement, format: AppConfig.AdFormat) {}

    open fun onAdFailed(scene: AppConfig.AdScene, placement: AppConfig.AdPlacement, format: AppConfig.AdFormat) {}

    open fun onAdClosed(scene: AppConfig.AdScene, placement: AppConfig.AdPlacement, format: AppConfig.AdFormat) {}
}
