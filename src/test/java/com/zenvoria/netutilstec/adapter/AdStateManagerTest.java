/*
 * Checks two static listener registries: AdStateManager, which carries LoadResult values, and
 * AdStateHolder, which carries ad events with scene, placement and format. In both, adding a
 * listener immediately replays the current state to it, and adding the same listener twice
 * delivers nothing extra. Removing a listener sends it a reset value, after which it receives no
 * more updates. Each test sets a state before adding its listener, so the replayed value is known
 * whatever earlier tests left in the shared static state.
 */
package com.zenvoria.netutilstec.adapter;

import static org.junit.Assert.*;

import com.zenvoria.netutilstec.cache.AppConfig.AdFormat;
import com.zenvoria.netutilstec.cache.AppConfig.AdPlacement;
import com.zenvoria.netutilstec.cache.AppConfig.AdScene;
import com.zenvoria.netutilstec.contract.AdEventListener;
import com.zenvoria.netutilstec.contract.AdEventListener.AdEvent;
import com.zenvoria.netutilstec.contract.LoadListener;
import com.zenvoria.netutilstec.contract.LoadListener.LoadResult;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class AdStateManagerTest {
    @Test
    public void newObserverGetsCurrentStateAndRemovalBroadcastsNull() {
        List<LoadResult> seen = new ArrayList<>();
        LoadListener listener = seen::add;
        AdStateManager.setState(LoadResult.FINISH);
        AdStateManager.addObserver(listener);
        AdStateManager.addObserver(listener);
        AdStateManager.setState(LoadResult.SUCCESS);
        AdStateManager.removeObserver(listener);
        AdStateManager.setState(LoadResult.FAILED);
        // FINISH is the replay on the first add, SUCCESS the update, and NULL the removal notice;
        // FAILED is never delivered.
        assertEquals(List.of(LoadResult.FINISH, LoadResult.SUCCESS, LoadResult.NULL), seen);
    }

    @Test
    public void adStateHolderReplaysTheLastEventToANewListenerAndSendsNoneOnRemoval() {
        List<String> seen = new ArrayList<>();
        AdEventListener listener = (event, scene, placement, format) -> seen.add(event + " " + scene + " " + placement + " " + format);
        AdStateHolder.updateState(AdEvent.LOADED, AdScene.CONNECTAD, AdPlacement.INTERSTITIAL4C, AdFormat.INTERSTITIALAD);
        AdStateHolder.addListener(listener);
        AdStateHolder.addListener(listener);
        AdStateHolder.updateState(AdEvent.SHOWED, AdScene.CONNECTREPORTAD, AdPlacement.NATIVE4C, AdFormat.NATIVEAD);
        AdStateHolder.removeListener(listener);
        AdStateHolder.updateState(AdEvent.CLOSE, AdScene.CONNECTAD, AdPlacement.INTERSTITIAL4C, AdFormat.INTERSTITIALAD);
        // The removal notice is NONE with a NULL scene, the INTERSTITIAL4DC placement and a NULL
        // format; the final CLOSE update is never delivered.
        assertEquals(List.of("LOADED CONNECTAD INTERSTITIAL4C INTERSTITIALAD", "SHOWED CONNECTREPORTAD NATIVE4C NATIVEAD",
                "NONE NULL INTERSTITIAL4DC NULL"), seen);
    }
}
