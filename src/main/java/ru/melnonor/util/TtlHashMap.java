/*
 * Keeps values in a HashMap and their last put times in an insertion-ordered LinkedHashMap, both
 * guarded by the instance lock. Each read and write runs expire() first. expire() walks the times
 * from the oldest and drops entries until it meets one younger than the TTL. put() moves a key's
 * time to the end, so the times stay in put order and expire() can stop early.
 */
package ru.melnonor.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Thread-safe map whose entries expire ttl after they were last put. Expired entries are dropped
 * on each access. keySet() and entrySet() are snapshots.
 */
public class TtlHashMap<K, V> extends AbstractMap<K, V> {

    private final Map<K, V> map = new HashMap<>();
    // put times in put order, so the oldest come first
    private final LinkedHashMap<K, Long> times = new LinkedHashMap<>();
    private final long ttlMs;

    public TtlHashMap(TimeUnit unit, long ttl) {
        this.ttlMs = unit.toMillis(ttl);
    }

    private void expire() {
        final long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<K, Long>> it = times.entrySet().iterator(); it.hasNext();) {
            final Map.Entry<K, Long> e = it.next();
            // Stops at the first young entry, since every later one was put later. An entry
            // expires once its age reaches ttlMs: with a TTL of 1000 ms, an entry put at 0 is gone
            // at 1000.
            if (now - e.getValue() < ttlMs) break;
            map.remove(e.getKey());
            it.remove();
        }
    }

    @Override
    public synchronized V get(Object key) {
        expire();
        return map.get(key);
    }

    @Override
    public synchronized V getOrDefault(Object key, V defaultValue) {
        expire();
        return map.getOrDefault(key, defaultValue);
    }

    @Override
    public synchronized V put(K key, V value) {
        expire();
        // Removing first moves the key to the end; LinkedHashMap.put alone keeps an existing key's
        // old position and would break the order expire relies on.
        times.remove(key);
        times.put(key, System.currentTimeMillis());
        return map.put(key, value);
    }

    @Override
    public synchronized V putIfAbsent(K key, V value) {
        expire();
        final V old = map.get(key);
        // A present key keeps its original put time. A key mapped to null counts as absent and is
        // overwritten.
        return old != null ? old : put(key, value);
    }

    @Override
    public synchronized V remove(Object key) {
        times.remove(key);
        return map.remove(key);
    }

    @Override
    public synchronized void clear() {
        map.clear();
        times.clear();
    }

    @Override
    public synchronized Set<Map.Entry<K, V>> entrySet() {
        expire();
        // Returns a copy, so callers can iterate without holding the lock; changes to the returned
        // set do not reach this map.
        return new HashMap<>(map).entrySet();
    }
}
