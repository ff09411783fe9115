/*
 * Same pattern as the ad snapshot holder, applied to a single load result. New observers receive
 * the current result at once, and setState stores a result and then broadcasts it.
 */
package com.zenvoria.netutilstec.adapter;

import com.zenvoria.netutilstec.contract.LoadListener;
import java.util.Vector;

/*
* 管理广告加载结果的监听者，并向其通知当前结果
* */
public final class AdStateManager{
    private static Vector<LoadListener> observers = new Vector<>();
    private static LoadListener.LoadResult currentState = LoadListener.LoadResult.NULL;

    public synchronized static void addObserver(LoadListener loadListener) {
        // Duplicate registration is a no-op.
        if (!observers.contains(loadListener)) {
            observers.add(loadListener);
            loadListener.onLoad(currentState);
        }
    }

    public synchronized static void removeObserver(LoadListener loadListener) {
        // Removal resets the result to NULL and notifies every observer, the departing one
        // included, before dropping it.
        setState(LoadListener.LoadResult.NULL);
        observers.remove(loadListener);
    }

    public synchronized static void setState(LoadListener.LoadResult loadState) {
        currentState = loadState;
        for (LoadListener loadListener : observers) {
            loadListener.onLoad(loadState);
        }
    }
}
