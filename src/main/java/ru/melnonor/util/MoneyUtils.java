/*
 * Converts between Double and BigDecimal money amounts at two decimal places, rounding half up.
 */
package ru.melnonor.util;

import java.math.BigDecimal;

public class MoneyUtils {

    public static int compareAmounts(BigDecimal amt1, Double amt2) {
        // Going through String.valueOf keeps the short decimal text of the double, so 0.125
        // becomes 0.13 rather than carrying the binary expansion. A null amt2 becomes the text
        // "null", which fails to parse.
        return amt1.compareTo(new BigDecimal(String.valueOf(amt2)).setScale(2, BigDecimal.ROUND_HALF_UP));
    }
    
    public static BigDecimal toMoney(Double d) {
        // A null amount is treated as zero.
        return d == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(d)).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public static Double toDouble(BigDecimal bd) {
        // A null amount gives 0.0.
        return bd == null ? 0.0d : bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    
    public static BigDecimal copy(BigDecimal bd) {
        // Null stays null.
        return bd == null ? null : bd.add(BigDecimal.ZERO);
    }
}
