/*
 * Keeps one process-wide ad snapshot (event, scene, placement, format) in static fields and pushes
 * it to registered listeners. A new listener receives the current snapshot as soon as it
 * registers. Each updateState overwrites all four fields, then calls every listener on the
 * caller's thread. All three methods lock on the class, so callbacks run while that lock is held.
 */
package com.zenvoria.netutilstec.adapter;

import com.zenvoria.netutilstec.cache.AppConfig;
import com.zenvoria.netutilstec.contract.AdEventListener;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdStateHolder {
    private static CopyOnWriteArrayList<AdEventListener> listeners = new CopyOnWriteArrayList<>();
    private static AdEventListener.AdEvent state = AdEventListener.AdEvent.NONE;
    private static AppConfig.AdPlacement placement = AppConfig.AdPlacement.INTERSTITIAL4DC;
    private static AppConfig.AdFormat format = AppConfig.AdFormat.INTERSTITIALAD;
    private static AppConfig.AdScene scene = AppConfig.AdScene.NULL;

    public synchronized static void addListener(AdEventListener listener) {
        // A listener already present is ignored and gets no replay of the snapshot.
        if (!AdStateHolder.listeners.contains(listener)) {
            AdStateHolder.listeners.add(listener);
            listener.onAdEvent(AdStateHolder.state, AdStateHolder.scene,AdStateHolder.placement, AdStateHolder.format);
        }
    }

    public synchronized static void removeListener(AdEventListener listener) {
        // Removing any listener first broadcasts a reset to every listener, including the one
        // being removed. The format becomes NULL, not the initial INTERSTITIALAD.
        AdStateHolder.updateState(AdEventListener.AdEvent.NONE, AppConfig.AdScene.NULL, AppConfig.AdPlacement.INTERSTITIAL4DC,AppConfig.AdFormat.NULL);
        AdStateHolder.listeners.remove(listener);
    }

    public synchronized static void updateState(AdEventListener.AdEvent event, AppConfig.AdScene scene, AppConfig.AdPlacement placement, AppConfig.AdFormat format) {
        AdStateHolder.state = event;
        AdStateHolder.placement = placement;
        AdStateHolder.format = format;
        AdStateHolder.scene = scene;
        for (AdEventListener listener : AdStateHolder.listeners) {
            listener.onAdEvent(event, scene,placement,format);
        }
    }

}
