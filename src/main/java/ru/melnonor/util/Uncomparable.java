/*
 * Wraps a value so that it compares equal to everything and is equal to every wrapper of the same
 * runtime class, whatever the value.
 */
package ru.melnonor.util;

import java.util.Objects;

/**
 * In a sorted or hashed collection, all such wrappers collapse to one entry.
 */
public class Uncomparable<T> implements Comparable {

    private final T t;

    public Uncomparable(T t) {
        this.t = t;
    }

    public T get() {
        return t;
    }

    @Override
    public int compareTo(Object o) {
        return 0;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Depends only on the class, in keeping with equals.
        hash = 13 * hash + Objects.hashCode(getClass());
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // A subclass instance is not equal to a base instance because the classes differ.
        return !(obj == null || getClass() != obj.getClass());
    }

    @Override
    public String toString() {
        // Throws NullPointerException when the wrapped value is null.
        return t.toString();
    }
    
    
}
