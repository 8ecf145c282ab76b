/*
 * Keeps a per-thread map of named values: put creates the map on first use, reads give null before
 * that, and cleanupCtx discards it.
 */
package ru.melnonor.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ThreadCtx {

    /**
     * Well-known keys for values stored in the context.
     */
    public static final String THREADUSER_ID = "thread-user-id";
    public static final String THREADUSERNAME = "thread-user-name";
    public static final String THREADUSERLOG = "thread-user-log";
    public static final String THREADUSERLOG_ADD_INFO = "thread-user-log-add-info";
    public static final String DO_NOT_CHECK_CONSTRAINTS = "thread-do-not-check-constraints";

    /**
     * Static-only class; instances are not needed.
     */
    private ThreadCtx() {

    }

    /**
     * Holds one map per thread and stays unset until the first put.
     */
    private static final ThreadLocal<Map<String, Object>> TL_CTX = new ThreadLocal<>();

    public static void put(String key, Object val) {
        if (TL_CTX.get() == null) {
            TL_CTX.set(new HashMap<String, Object>());
        }
        TL_CTX.get().put(key, val);
    }

    public static Object get(String key) {
        // Null both when the key is absent and when nothing was put on this thread.
        return TL_CTX.get() != null ? TL_CTX.get().get(key) : null;
    }

    public static Set<Map.Entry<String, Object>> entrySet() {
        // Returns the live entry set, so changes through it affect the thread's map; null before
        // any put.
        return TL_CTX.get() != null ? TL_CTX.get().entrySet() : null;
    }

    public static void cleanupCtx() {
        // Drops the map for this thread. Pooled threads otherwise keep their values for the next
        // task.
        TL_CTX.remove();
    }

    public static Map<String, Object> copyCtx() {
        // A shallow snapshot that can be handed to another thread; empty, never null, when nothing
        // is set.
        return TL_CTX.get() == null ? new HashMap<String, Object>() : new HashMap<String, Object>(TL_CTX.get());
    }

}
