/*
 * Picks the latest or earliest of several dates, skipping null entries, with a small printing
 * demo.
 */
package ru.melnonor.util;

import java.util.Date;
import java.util.Optional;
import java.util.stream.Stream;

public class Dates {

    /**
     * Null entries are dropped before comparing, so with no arguments or only nulls the result is
     * null.
     */
    public static Date max(Date... dates) {
        Optional<Date> max = Stream.of(dates)
                .filter(d -> d != null)
                .max((d1, d2) -> d1.compareTo(d2));

        return max.orElse(null);
    }

    public static Date min(Date... dates) {
        Optional<Date> max = Stream.of(dates)
                .filter(d -> d != null)
                .min((d1, d2) -> d1.compareTo(d2));

        return max.orElse(null);
    }

    /**
     * d2 is exactly one day earlier (24 * 3600 * 1000 = 86,400,000 ms, which fits in an int), so
     * max prints d1 and min prints d2.
     */
    public static void main(String[] args) {
        Date d1 = new Date();
        Date d2 = new Date(d1.getTime() - 24 * 3600 * 1000);
        System.out.println(max(d1, d2));
        System.out.println(min(d1, d2));
    }
}
