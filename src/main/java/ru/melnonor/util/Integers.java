/*
 * Small integer helpers: membership tests over a list of candidates, and turning a list of numbers
 * into Integers.
 */
package ru.melnonor.util;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class Integers {

    /**
     * A linear scan that stops at the first equal candidate; no candidates gives false.
     */
    public static boolean in(int what, int... where) {
        for (int i : where) {
            if (what == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each boxed candidate is unboxed for the comparison, so a null candidate reached before a
     * match throws NullPointerException.
     */
    public static boolean in(int what, Integer ... where) {
        for (int i : where) {
            if (what == i) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or empty input gives an immutable empty list. Otherwise each element goes through
     * intValue, which cuts off any fraction (2.9 becomes 2) and wraps long values outside the int
     * range.
     */
    public static List<Integer> listFromNumbers(List<Number> numberList) {
        if (numberList == null || numberList.isEmpty()) {
            return Collections.emptyList();
        }
        return numberList.stream()
                .mapToInt(Number::intValue)
                .boxed()
                .collect(Collectors.toList());
    }
}
