/*
 * Keeps key-value pairs in a linked list ordered most recent first, with a hash set mirroring the
 * keys for quick membership tests. put adds a new key at the front and get moves a found entry
 * there. Each of them may then drop the tail entry when the list outgrows its own limit, so the
 * tail holds the least recently used pair. Every public method is synchronized on the cache, and
 * the list and set are always changed together so they stay in step.
 */
package com.zenvoria.netutilstec.adcache;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

public final class LruCache<K, V> {
    private final LinkedList<LruEntry<K, V>> entries;
    private final HashSet<K> keys;
    /**
     * A limit of -1 turns trimming off for that operation; each trim removes only one tail entry
     * per call.
     */
    private volatile int getTrimLimit;
    private volatile int putTrimLimit;
    /**
     * When true, updating an existing key leaves it where it is, though get still moves entries to
     * the front.
     */
    volatile boolean keepInsertionOrder;

    public LruCache() {
        this.entries = new LinkedList<>();
        this.keys = new HashSet<>();
        this.getTrimLimit = 10;
        this.putTrimLimit = 20;
        this.keepInsertionOrder = false;
    }

    public synchronized void put(K key, V value) {
        // Null keys and values are ignored, so every stored key is non-null and the equals calls
        // below are safe.
        if (key == null || value == null) {
            return;
        }
        if (!this.keys.contains(key)) {
            this.keys.add(key);
            this.entries.addFirst(new LruEntry<>(key, value));
        } else {
            // A repeated key is found by a linear scan; previousIndex 0 means the entry is already
            // first, so it is not moved.
            ListIterator<LruEntry<K, V>> iterator = this.entries.listIterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                LruEntry<K, V> thisEntry = iterator.next();
                if (thisEntry.key.equals(key)) {
                    thisEntry.value = value;
                    if (!this.keepInsertionOrder && iterator.previousIndex() != 0) {
                        iterator.remove();
                        this.entries.addFirst(thisEntry);
                    }
                    break;
                }
            }
        }
        // One removal is enough because each put grows the list by at most one; with limit 20, the
        // 21st distinct key evicts the oldest.
        if (this.putTrimLimit != -1 && this.entries.size() > this.putTrimLimit) {
            this.removeAt(this.entries.size() - 1);
        }
    }

    public synchronized V get(K key) {
        if (this.keys.contains(key)) {
            ListIterator<LruEntry<K, V>> iterator = this.entries.listIterator();
            while (iterator.hasNext()) {
                LruEntry<K, V> thisEntry = iterator.next();
                if (thisEntry.key.equals(key)) {
                    if (iterator.previousIndex() != 0) {
                        iterator.remove();
                        this.entries.addFirst(thisEntry);
                    }
                    // get trims against its own lower limit of 10, so a read can evict an entry
                    // even though nothing was added: a hit on a 15-entry list leaves 14.
                    if (this.getTrimLimit != -1 && this.entries.size() > this.getTrimLimit) {
                        this.removeAt(this.entries.size() - 1);
                    }
                    return thisEntry.value;
                }
            }
        }
        return null;
    }

    public synchronized boolean containsKey(K key) {
        return this.keys.contains(key);
    }

    private synchronized int size() {
        return this.entries.size();
    }

    public synchronized void remove(K key) {
        if (this.keys.contains(key)) {
            ListIterator<LruEntry<K, V>> iterator = this.entries.listIterator();
            boolean removed = false;
            // Keys are unique in the list, so the scan stops at the first match.
            while (!removed && iterator.hasNext()) {
                LruEntry<K, V> thisEntry = iterator.next();
                if (thisEntry.key.equals(key)) {
                    iterator.remove();
                    this.keys.remove(thisEntry.key);
                    removed = true;
                }
            }
        }
    }

    private synchronized void removeAt(int index) {
        // Out-of-range indexes, including -1 from an empty list, are ignored.
        if (index >= 0 && index < this.size()) {
            LruEntry<K, V> removed = this.entries.remove(index);
            this.keys.remove(removed.key);
        }
    }

    static final class LruEntry<K, V> {
        final K key;
        V value;

        private LruEntry(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }
}
