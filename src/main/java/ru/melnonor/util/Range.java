/*
 * Generic closed range with optional open ends, built directly, through setters or by parsing text
 * with a java.text.Format. contains() rules out an empty range and then tests the value against
 * each bound. join() and intersect() build a new range and leave both operands unchanged. A null
 * bound means unbounded on that side in every method, and toString() prints it as an empty side,
 * the form the string constructor accepts.
 */
package ru.melnonor.util;

import java.text.Format;
import java.text.ParseException;

/**
 * Closed range [lowerBound, upperBound]; a null bound leaves that side unbounded. The range is
 * empty when the lower bound is above the upper one.
 */
public class Range<E extends Comparable<E>> {

    private E lowerBound;
    private E upperBound;

    public Range() {
    }

    public Range(E lowerBound, E upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * Parses "lower,upper" (brackets around it allowed); an empty side is unbounded.
     */
    @SuppressWarnings("unchecked")
    public Range(String s, Format fmt) throws ParseException {
        // Strips one leading [ or ( and one trailing ] or ), then splits with limit -1 so empty
        // sides are kept: "[5,]" gives "5" and "", a range unbounded above. Without -1 the
        // trailing empty side would be dropped and the length check would reject the text.
        final String[] parts = s.trim().replaceAll("^[\\[(]|[\\])]$", "").split(",", -1);
        // No comma, or more than one comma as in "1,2,3", gives a ParseException.
        if (parts.length != 2) {
            throw new ParseException(s, 0);
        }
        // The cast is unchecked, so the Format must produce E; a value of another type fails only
        // later, when it is compared. parseObject throws ParseException for text it cannot parse.
        this.lowerBound = parts[0].trim().isEmpty() ? null : (E) fmt.parseObject(parts[0].trim());
        this.upperBound = parts[1].trim().isEmpty() ? null : (E) fmt.parseObject(parts[1].trim());
    }

    public E getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(E lowerBound) {
        this.lowerBound = lowerBound;
    }

    public E getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(E upperBound) {
        this.upperBound = upperBound;
    }

    public boolean isEmpty() {
        // A range with a null side is never empty.
        return lowerBound != null && upperBound != null && lowerBound.compareTo(upperBound) > 0;
    }

    /**
     * [] : both bounds included.
     */
    public boolean contains(E value) {
        if (isEmpty()) {
            return false;
        }
        // Both bounds are inclusive: [1,5] contains 1 and 5 but not 6. A null value throws
        // NullPointerException unless both bounds are null.
        if (upperBound != null && value.compareTo(upperBound) > 0) return false;
        if (lowerBound != null && value.compareTo(lowerBound) < 0) return false;
        return true;
    }

    /**
     * Smallest range that covers both (gaps between them included).
     */
    public Range<E> join(Range<E> other) {
        // A null on either side makes that side of the result unbounded; e.g. [1,3] join [5,] is
        // [1,].
        final E lo = lowerBound == null || other.lowerBound == null ? null
                : (lowerBound.compareTo(other.lowerBound) <= 0 ? lowerBound : other.lowerBound);
        final E hi = upperBound == null || other.upperBound == null ? null
                : (upperBound.compareTo(other.upperBound) >= 0 ? upperBound : other.upperBound);
        return new Range<>(lo, hi);
    }

    /**
     * Overlap of both; isEmpty() when they do not overlap.
     */
    public Range<E> intersect(Range<E> other) {
        // A null side takes the other range's bound, because an unbounded side adds no limit. E.g.
        // [1,5] intersect [3,] is [3,5], while [1,2] intersect [4,6] is [4,2], which isEmpty().
        final E lo = lowerBound == null ? other.lowerBound : other.lowerBound == null ? lowerBound
                : (lowerBound.compareTo(other.lowerBound) >= 0 ? lowerBound : other.lowerBound);
        final E hi = upperBound == null ? other.upperBound : other.upperBound == null ? upperBound
                : (upperBound.compareTo(other.upperBound) <= 0 ? upperBound : other.upperBound);
        return new Range<>(lo, hi);
    }

    @Override
    public String toString() {
        return "[" + (lowerBound == null ? "" : lowerBound) + "," + (upperBound == null ? "" : upperBound) + "]";
    }
}
