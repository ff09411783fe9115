/*
 * Checks LruCache: puts with a null key or value are ignored, and a put on an existing key
 * replaces its value. Two trimming rules are also tested: a put trims back to 20 entries by
 * dropping the least recently used, and each get drops one eldest entry while more than 10 remain.
 */
package com.zenvoria.netutilstec.adcache;

import static org.junit.Assert.*;

import org.junit.Test;

public class LruCacheTest {
    @Test
    public void putIgnoresNullsAndUpdatesExistingKey() {
        LruCache<String, String> cache = new LruCache<>();
        cache.put(null, "v");
        cache.put("k", null);
        assertFalse(cache.containsKey("k"));
        cache.put("k", "1");
        cache.put("k", "2");
        assertEquals("2", cache.get("k"));
        cache.remove("k");
        assertNull(cache.get("k"));
    }

    @Test
    public void putTrimsTheLeastRecentlyUsedBeyondTwenty() {
        LruCache<Integer, Integer> cache = new LruCache<>();
        for (int i = 0; i < 20; i++) cache.put(i, i);
        cache.get(0); // moves 0 to the front, so 1 is now the eldest
        // The 21st entry makes put drop the eldest, which is 1 after the get above.
        cache.put(20, 20);
        assertTrue(cache.containsKey(0));
        assertFalse(cache.containsKey(1));
    }

    @Test
    public void getTrimsOneEntryPerCallDownToTen() {
        LruCache<Integer, Integer> cache = new LruCache<>();
        for (int i = 0; i < 12; i++) cache.put(i, i);
        // With 12 entries, this get drops the eldest, 0, leaving 11.
        cache.get(11);
        assertFalse(cache.containsKey(0));
        assertTrue(cache.containsKey(1));
        // 11 entries are still above 10, so one more get drops 1.
        cache.get(11);
        assertFalse(cache.containsKey(1));
        // At 10 entries, get trims nothing, so 2 stays.
        cache.get(11);
        assertTrue(cache.containsKey(2));
    }
}
