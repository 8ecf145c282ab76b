/*
 * Console demos of BigDecimal rounding, date range intersection and an integer-to-colour
 * conversion.
 */
package ru.melnonor.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import ru.melnonor.util.datetime.DateRange;

public class UtilApp {

    public static void main(String[] args) {
        // The double's exact binary value is rounded to one significant digit: 0.888 prints 0.9
        // and 0.98 rounds up to 1.0.
        BigDecimal d = new BigDecimal(0.888, new MathContext(1, RoundingMode.HALF_UP));
        System.out.println("" + d.doubleValue());
        d = new BigDecimal(0.98, new MathContext(1, RoundingMode.HALF_UP));
        System.out.println("" + d.doubleValue());

        d = new BigDecimal(1, new MathContext(1, RoundingMode.HALF_UP));
        System.out.println("" + d.doubleValue());

        // Half-up rounding works on the magnitude, so -0.357 prints -0.4.
        d = new BigDecimal(-0.357, new MathContext(1, RoundingMode.HALF_UP));
        System.out.println("" + d.doubleValue());
    }

    public static void main0(String[] args) throws Exception {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The first pair of ranges do not overlap: 1–2 May against 3–4 May.
        DateRange di1 = new DateRange(df.parse("2012-05-01 00:00:00"), df.parse("2012-05-02 00:00:00"));
        DateRange di2 = new DateRange(df.parse("2012-05-03 00:00:00"), df.parse("2012-05-04 00:00:00"));

        System.out.println("inter: " + DateRange.intersect(di1, di2));

        System.out.println("-----------------------------------");
        
        di1 = new DateRange(df.parse("2012-05-01 23:00:00"), df.parse("2012-05-02 00:00:00"));
        // The 23:00 to midnight range lies inside the second range, and the intersection is
        // printed in both argument orders.
        di2 = new DateRange(df.parse("2012-05-01 16:00:00"), df.parse("2012-05-04 00:00:00"));
        
        System.out.println("inter: " + DateRange.intersect(di1, di2));
        System.out.println("inter: " + DateRange.intersect(di2, di1));
    }
    
    public static void main1(String[] args) {
        // Prints the result of Misc.int2rgb for one sample value.
        int i = 12615680;
        System.out.println(Misc.int2rgb(i));
    }
}
