/*
 * Pages through the elements of a list that pass a filter.
 */
package ru.melnonor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class PagingFilter {

    /**
     * @param list оригинальный
     * @param start
     * @param limit
     * @param filter
     * @param <T>
     * @return
     */
    public static <T> List<T> paging(List<T> list, int start, int limit, Function<T, Boolean> filter) {
        // start is checked against the unfiltered size, so a start below the size can still yield
        // an empty page once filtering is applied.
        if (list == null || list.isEmpty() || start >= list.size() || limit <= 0) {
            return Collections.emptyList();
        }
        // An unbounded limit uses the default capacity so that Integer.MAX_VALUE is not
        // preallocated.
        List<T> filtered = limit == Integer.MAX_VALUE ? new ArrayList<T>() : new ArrayList<T>(limit);
        for (T t : list) {
            // The filter must not return null, since the Boolean is unboxed here.
            boolean match = filter.apply(t);
            if (!match) {
                continue;
            }
            // start counts matching elements only. A negative start acts like zero.
            if (start > 0) {
                start--;
                continue;
            }
            if (limit > 0) {
                limit--;
                filtered.add(t);
                continue;
            }
            // The loop stops at the first match after the page is full. Example: 1..10 with an
            // even filter, start 1, limit 2: skips 2, takes 4 and 6, then stops at 8.
            if (limit == 0) {
                break;
            }
        }
        return filtered;
    }
}
