package com.zenvoria.netutilstec.cache;

import static org.junit.Assert.*;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import com.zenvoria.netutilstec.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.zenvoria.netutilstec.FreshRunner;
import org.robolectric.annotation.Config;

@RunWith(FreshRunner.class)
@Config(application = Application.class)
public class ACacheTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appResourcesAreLinked() {
        assertFalse(app.getString(R.string.app_name).isEmpty());
    }

    @Test
    public void valueComesBackWithoutItsHeaderUntilItExpires() {
        ACache cache = ACache.getInstance(app);
        cache.put("fresh", "a b", 60);
        assertEquals("a b", cache.get("fresh"));
        cache.put("stale", "old", -1);
        assertNull(cache.get("stale"));
        assertNull(cache.get("stale"));
        assertNull(cache.get("missing"));
    }

    @Test
    public void headerIsThirteenDigitsDashLifetime() {
        String header = ACache.ExpiryUtils.buildHeader(60);
        assertTrue(header.matches("\\d{13}-60 "));
        assertTrue(ACache.ExpiryUtils.hasHeader((header + "x").getBytes()));
        assertFalse(ACache.ExpiryUtils.hasHeader("short -1 x".getBytes()));
    }
}
