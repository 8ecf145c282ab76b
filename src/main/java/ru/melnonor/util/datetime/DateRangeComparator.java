package ru.melnonor.util.datetime;

import java.util.Comparator;

/**
 * Orders ranges by start, then by end.
 */
public class DateRangeComparator implements Comparator<DateRange> {

    @Override
    public int compare(DateRange o1, DateRange o2) {
        final int c = o1.getFrom().compareTo(o2.getFrom());
        return c != 0 ? c : o1.getTo().compareTo(o2.getTo());
    }
}
