/*
 * An ordered, growable list of mixed values, compared and hashed by its contents in order, with
 * typed access through unchecked casts.
 */
package ru.melnonor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class Tuple {

    private final List<Object> val;

    /**
     * Only a declared Collection<Object> selects this constructor; a List<String> goes to the
     * varargs form and becomes a single element.
     */
    public Tuple(Collection<Object> vals) {
        this.val = new ArrayList<>(vals.size());
        this.val.addAll(vals);
    }

    public Tuple(Object... vals) {
        this.val = new ArrayList<>(vals.length);
        this.val.addAll(Arrays.asList(vals));
    }

    public Tuple add(Object o) {
        val.add(o);
        return this;
    }

    /**
     * The cast is unchecked, so a wrong type fails with ClassCastException where the caller uses
     * the result; a bad index throws IndexOutOfBoundsException from the list.
     */
    public <T> T get(int index) {
        return (T) val.get(index);
    }

    public <T> void set(int index, T t) {
        // Example: on an empty tuple, set(0, x) throws with the bound shown as [0, -1].
        if (index < 0 || index > size() - 1) {
            throw new IllegalArgumentException("index " + index + " out of bounds [0, " + (val.size() - 1) + "]");
        }
        val.set(index, t);
    }

    public <T> T remove(int index) {
        return (T) val.remove(index);
    }

    public int size() {
        return val.size();
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The hash follows the contents, so a tuple used as a map key or set member must not be
        // changed afterwards.
        hash = 47 * hash + Objects.hashCode(this.val);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Tuple other = (Tuple) obj;
        if (!Objects.equals(this.val, other.val)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Tuple{" + "val=" + val + '}';
    }
    
    /**
     * t1 and t3 differ because Integer 2 is not equal to Double 2.0, and t4 and t6 differ by the
     * string.
     */
    public static void main(String[] args) {
        Tuple t1 = new Tuple(1, 2);
        Tuple t2 = new Tuple(1, 2);
        Tuple t3 = new Tuple(1, 2.0);
        Tuple t4 = new Tuple(100, "ship");
        Tuple t5 = new Tuple(100, "ship");
        Tuple t6 = new Tuple(100, "train");
        System.out.println("t1, t2: " + t1.equals(t2));
        System.out.println("t1, t3: " + t1.equals(t3));
        System.out.println("t4, t5: " + t4.equals(t5));
        System.out.println("t4, t6: " + t4.equals(t6));
    }
}
