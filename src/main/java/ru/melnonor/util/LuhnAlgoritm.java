package ru.melnonor.util;

public class LuhnAlgoritm {

    /**
     * Luhn check of a digit string whose last digit is the check digit (IMEI, card numbers).
     * A non-digit throws NumberFormatException.
     */
    public static boolean check(String digits) {
        int sum = 0;
        boolean dbl = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = Integer.parseInt(digits.substring(i, i + 1));
            if (dbl) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }
}
