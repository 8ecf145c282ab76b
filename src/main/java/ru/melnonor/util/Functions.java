/*
 * Holds one shared predicate over collections.
 */
package ru.melnonor.util;

import java.util.Collection;
import java.util.function.Function;

public class Functions {

    /**
     * Yields true for a null or empty collection.
     */
    public static Function<Collection<? extends Object>, Boolean> nullOrEmpty = (c) -> c == null || c.isEmpty();

}
