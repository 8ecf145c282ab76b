/*
 * A null-safe check that a collection holds at least one element.
 */
package ru.melnonor.util;

import java.util.Collection;

@SuppressWarnings("unchecked")
public class CollectionsUtil {

    /**
     * Null and empty both give false.
     */
    public static boolean isValid(Collection col) {
        return col != null && !col.isEmpty();
    }

}
