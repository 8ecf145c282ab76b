/*
 * String helpers: emptiness tests, a random token, membership lookup, a null-tolerant
 * case-insensitive compare, and an all-equal test.
 */
package ru.melnonor.util;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

public class Strings {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * Every argument must be non-empty. No arguments gives true, and all arguments are checked
     * even after a failure.
     */
    public static boolean isNotEmpty(String ... str) {
        boolean ret = true;
        for (String string : str) {
            ret &= isNotEmpty(string);
        }
        return ret;
    }
    
    /**
     * A single generator shared by every caller of nextRandomString.
     */
    private static final SecureRandom random = new SecureRandom();

    public static String nextRandomString() {
        // 130 random bits in base 32 give at most 26 characters, fewer when the leading bits are
        // zero.
        return new BigInteger(130, random).toString(32);
    }
    
    /**
     * Returns the matching array element or null. A null element reached before a match throws
     * NullPointerException.
     */
    public static String in(String what, String ... array) {
        if (what == null) {
            return null;
        }
        for (String string : array) {
            if (string.equals(what)) {
                return string;
            }
        }
        return null;
    }
    
    public static boolean equalsIgnoreCase(String s1, String s2) {
        // A null s1 always gives false, even when s2 is also null.
        return s1 != null && s1.equalsIgnoreCase(s2);
    }
    
    /**
     * True only when the collection is non-empty and every element is non-null and equal to the
     * first. Example: ["a", "a"] and ["a"] give true, [null] gives false. A null collection
     * throws.
     */
    public static boolean allEquals(Collection<String> col) {
        if (col.isEmpty()) {
            return false;
        }
        Iterator<String> it = col.iterator();
        String s = it.next();
        while (it.hasNext()) {
            String s1 = it.next();
            if (s1 == null || !Objects.equals(s, s1)) {
                return false;
            }
        }
        return s != null;
    }

    /**
     * The blank-only sample shows that whitespace counts as not empty.
     */
    public static void main(String[] args) {
        System.out.println("aaaaasd -> " + Strings.isNullOrEmpty("aaaaasd"));
        System.out.println("null -> " + Strings.isNullOrEmpty(null));
        System.out.println("      -> " + Strings.isNullOrEmpty("      "));
        System.out.println("empty -> " + Strings.isNullOrEmpty(""));
    }
}
