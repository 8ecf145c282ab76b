/*
 * Walks a throwable's cause chain, either to the first link of an exact class or down to the
 * deepest cause.
 */
package ru.melnonor.util;

public class CallStackProcessor {
    
    /**
     * Matches the exact runtime class, so a subclass of clazz is skipped; returns null when
     * nothing matches or t is null.
     */
    public static <T> T findCause(Throwable t, Class<T> clazz) {
        while (t != null) {
            if (t.getClass().equals(clazz)) return (T)t;
            t = t.getCause();
        }
        return null;
    }
    
    /**
     * Returns the last link whose getCause is null, or t itself when it has no cause; t must not
     * be null.
     */
    public static Throwable findCause(Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
