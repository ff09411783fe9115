package com.zenvoria.netutilstec.adapter;

import static org.junit.Assert.*;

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
        assertEquals(List.of(LoadResult.FINISH, LoadResult.SUCCESS, LoadResult.NULL), seen);
    }
}
