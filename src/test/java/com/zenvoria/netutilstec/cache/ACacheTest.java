/*
 * Tests ACache with a plain Application. A value comes back without its expiry header until its
 * lifetime in seconds has passed, and the header format is checked. The 50,000,000-byte cap is
 * tested with 2 MiB strings written on a separate thread. fill() joins that thread with a timeout,
 * so a put that never returns makes the assertion fail instead of hanging the run.
 */
package com.zenvoria.netutilstec.cache;

import static org.junit.Assert.*;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import com.zenvoria.netutilstec.R;
import java.io.File;
import java.util.Arrays;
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
        // Shows that the app's resources still resolve when the plain Application is used.
        assertFalse(app.getString(R.string.app_name).isEmpty());
    }

    @Test
    public void valueComesBackWithoutItsHeaderUntilItExpires() {
        ACache cache = ACache.getInstance(app);
        cache.put("fresh", "a b", 60);
        assertEquals("a b", cache.get("fresh"));
        // A lifetime of -1 seconds is already expired when the value is stored.
        cache.put("stale", "old", -1);
        assertNull(cache.get("stale"));
        // A second read of the expired key must also give null.
        assertNull(cache.get("stale"));
        assertNull(cache.get("missing"));
    }

    @Test
    public void headerIsThirteenDigitsDashLifetime() {
        // The header is a 13-digit millisecond timestamp, a dash, the lifetime in seconds and a
        // space.
        String header = ACache.ExpiryUtils.buildHeader(60);
        assertTrue(header.matches("\\d{13}-60 "));
        assertTrue(ACache.ExpiryUtils.hasHeader((header + "x").getBytes()));
        assertFalse(ACache.ExpiryUtils.hasHeader("short -1 x".getBytes()));
    }

    /**
     * 2 << 20 is 2,097,152 one-byte characters.
     */
    private static final String TWO_MB = "x".repeat(2 << 20); // 24 of them pass the 50,000,000-byte cap

    /** Puts TWO_MB under each key on another thread; false if the puts do not end. */
    private static boolean fill(ACache cache, int seconds, String... keys) throws InterruptedException {
        Thread puts = new Thread(() -> {
            for (String key : keys) {
                cache.put(key, TWO_MB, seconds);
            }
        });
        // As a daemon, a put that never returns cannot keep the JVM alive after join gives up.
        puts.setDaemon(true);
        puts.start();
        // Waits at most 120 seconds; the thread still being alive then means the puts did not end.
        puts.join(120000);
        return !puts.isAlive();
    }

    private static String[] keys(String prefix, int n) {
        String[] keys = new String[n];
        for (int i = 0; i < n; i++) {
            keys[i] = prefix + i;
        }
        return keys;
    }

    @Test
    public void storingAgainAndReadingExpiredValuesFreeTheirSpace() throws Exception {
        ACache cache = ACache.getInstance(app);
        String[] again = new String[30];
        // 30 puts of 2,097,152 bytes total about 63 MB, so the puts only end if storing a key
        // again does not add its old size to the total.
        Arrays.fill(again, "peers"); // the node list is stored under one key on each refresh
        assertTrue(fill(cache, 300, again));
        assertTrue(TWO_MB.equals(cache.get("peers")));

        String[] stale = keys("stale", 20);
        // Together with "peers", the 20 expired values bring the tracked total to 21 × 2,097,152 =
        // 44,040,192 bytes. The 5 fresh ones would push it past the cap unless reading the expired
        // values freed their space.
        assertTrue(fill(cache, -1, stale));
        for (String key : stale) {
            assertNull(cache.get(key));
        }
        String[] fresh = keys("fresh", 5);
        assertTrue(fill(cache, 60, fresh));
        for (String key : fresh) {
            assertTrue(key, TWO_MB.equals(cache.get(key)));
        }
    }

    @Test
    public void storingEndsWhenTrackedFilesAreGone() throws Exception {
        ACache cache = ACache.getInstance(app);
        assertNull(cache.get("never stored"));
        // 23 × 2,097,152 = 48,234,496 bytes, so one more value crosses the cap.
        assertTrue(fill(cache, 60, keys("a", 23))); // just under the cap
        // The system may clear an app's cache folder at any time.
        for (File file : new File(app.getCacheDir(), "ACache").listFiles()) {
            assertTrue(file.delete());
        }
        // This put crosses the cap while every file the cache tracks has been deleted; it must
        // still end and be readable.
        assertTrue("the put ends", fill(cache, 60, "b"));
        assertTrue(TWO_MB.equals(cache.get("b")));
    }
}
