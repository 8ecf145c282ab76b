package ru.melnonor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class TtlHashMapTest {

    @Test
    public void entriesExpireAfterTtl() throws Exception {
        TtlHashMap<String, Integer> m = new TtlHashMap<>(TimeUnit.MILLISECONDS, 100);
        m.put("a", 1);
        assertEquals(Integer.valueOf(1), m.putIfAbsent("a", 2));
        assertEquals(Integer.valueOf(1), m.get("a"));
        Thread.sleep(150);
        assertNull(m.get("a"));
        assertEquals(Integer.valueOf(0), m.getOrDefault("a", 0));
        assertEquals(0, m.keySet().size());
    }

    @Test
    public void concurrentPutsAreNotLost() throws Exception {
        TtlHashMap<Integer, Integer> m = new TtlHashMap<>(TimeUnit.HOURS, 1);
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            final int base = t * 5000;
            threads.add(new Thread(() -> {
                for (int i = 0; i < 5000; i++) {
                    m.put(base + i, i);
                    if (i % 100 == 0) m.keySet().size();
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread th : threads) th.join();
        assertEquals(20000, m.keySet().size());
    }
}
