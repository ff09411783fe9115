package com.zenvoria.netutilstec.adapter;

import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.contract.AdEventListener;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdStateHolder {
    private static CopyOnWriteArrayList<AdEventListener> listeners = new CopyOnWriteArrayList<>();
    private static AdEventListener.AdEvent state = AdEventListener.AdEvent.NONE;
    private static AppConfig.AdPlacement adType = AppConfig.AdPlacement.INTERSTITIAL4DC;
    private static AppConfig.AdFormat adSource = AppConfig.AdFormat.INTERSTITIALAD;
    private static AppConfig.AdScene adCategory = AppConfig.AdScene.NULL;

    public synchronized static void addListener(AdEventListener listener) {
        if (!AdStateHolder.listeners.contains(listener)) {
            AdStateHolder.listeners.add(listener);
            // Replays the last event to a newly added listener; a listener already present gets
            // nothing again.
            listener.onAdEvent(AdStateHolder.state, AdStateHolder.adCategory,AdStateHolder.adType, AdStateHolder.adSource);
        }
    }

    public synchronized static void removeListener(AdEventListener listener) {
        // Broadcasts NONE to all listeners, the departing one included, before removing it; the
        // format resets to NULL, not the initial INTERSTITIALAD.
        AdStateHolder.updateState(AdEventListener.AdEvent.NONE, AppConfig.AdScene.NULL, AppConfig.AdPlacement.INTERSTITIAL4DC,AppConfig.AdFormat.NULL);
        AdStateHolder.listeners.remove(listener);
    }

    public synchronized static void updateState(AdEventListener.AdEvent adResult, AppConfig.AdScene adCategory, AppConfig.AdPlacement adType, AppConfig.AdFormat adSource) {
        AdStateHolder.state = adResult;
        AdStateHolder.adType = adType;
        AdStateHolder.adSource = adSource;
        AdStateHolder.adCategory = adCategory;
        // The loop walks a snapshot, so listeners added or removed inside onAdEvent don't change
        // this round.
        for (AdEventListener listener : AdStateHolder.listeners) {
            listener.onAdEvent(adResult, adCategory,adType,adSource);
        }
    }

}
