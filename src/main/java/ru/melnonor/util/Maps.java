/*
 * Helpers for string-keyed counter maps: adding one map into another, and a non-empty check.
 */
package ru.melnonor.util;

import java.util.Map;

public class Maps {

    /**
     * dest = dest + source (is!)
     *
     * @param dest
     * @param source
     * @return
     */
    public static Map<String, Integer> add(Map<String, Integer> dest, Map<String, Integer> source) {
        // Each source entry is merged into dest. Example: dest {a=1} plus source {a=2, b=3} leaves
        // dest {a=3, b=3}. dest is changed in place and also returned.
        for (Map.Entry<String, Integer> entry : source.entrySet()) {
            String key = entry.getKey();
            Integer val = entry.getValue();
            Integer destVal = dest.get(key);
            if (destVal == null) {
                // A key that is absent or mapped to null in dest takes the source value as is.
                dest.put(key, val);
            } else {
                // A null source value for a key that dest already holds throws
                // NullPointerException on unboxing.
                dest.put(key, val + destVal);
            }
        }
        return dest;
    }

    public static boolean isValid(Map map) {
        return map != null && !map.isEmpty();
    }
}
