/*
 * A range that excludes its lower bound and includes its upper bound, built on the constructors
 * and bounds of Range.
 */
package ru.melnonor.util;

import java.text.Format;
import java.text.ParseException;

public class RangeOC<E extends Comparable<E>> extends Range<E> {

    public RangeOC() {
    }

    public RangeOC(E lowerBound, E upperBound) {
        super(lowerBound, upperBound);
    }

    public RangeOC(String s, Format fmt) throws ParseException {
        super(s, fmt);
    }

    /**
     * (]
     * @param value
     * @return
     */
    @Override
    public boolean contains(E value) {
        // An empty range contains nothing.
        if (isEmpty()) {
            return false;
        }
        // A null bound leaves that side open. Example: for (1, 5], 5 is inside and 1 is not.
        if (getUpperBound() != null) {
            // The value must not be null when either bound is set, since compareTo is called on
            // it.
            if (value.compareTo(getUpperBound()) > 0) return false;
        }
        if (getLowerBound() != null) {
            if (value.compareTo(getLowerBound()) <= 0) return false;
        }
        return true;
    }
}
