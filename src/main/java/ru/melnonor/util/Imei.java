/*
 * Formats a numeric identifier as a zero-padded digit string, using a check-digit test to choose
 * the padded length.
 */
package ru.melnonor.util;

import java.util.Collections;

public class Imei {

    /**
     * Returns 15- and 16-digit values as is. Shorter values are padded with
     * leading zeros to 15 digits if they pass the Luhn check, otherwise to 16.
     *
     * @param imei
     * @return
     */
    public static String asString(Long imei) {
        // A null identifier becomes an empty string, not "null".
        if (imei == null) {
            return "";
        }
        // Any failure in the padding, including a negative count given to nCopies, falls back to
        // the plain decimal text.
        try {
            // The string form of a Long drops leading zeros, so the padding below restores them.
            String imeiS = "" + imei;
            if (imeiS.length() == 16 || imeiS.length() == 15) {
                return imeiS;
            }
            // Example: a 13-digit value that passes the check gets two zeros to reach 15 digits;
            // if it fails, it gets three to reach 16.
            if (LuhnAlgoritm.check(imeiS)) {
                return String.join("", Collections.nCopies(15 - imeiS.length(), "0")) + imeiS;
            }
            // A value longer than 16 digits makes 16 - length negative, nCopies throws, and the
            // catch returns the same digits unpadded.
            return String.join("", Collections.nCopies(16 - imeiS.length(), "0")) + imeiS;
        } catch (Exception e) {
            return "" + imei;
        }
    }

    /**
     * Prints each sample value next to its formatted form; the trailing notes give the digit count
     * of some samples.
     */
    public static void main(String[] args) {
        long[] val = {0,
            12497000608566L,
            12497000855702L,
            1249700168196L, // 13
            12497002878258L, // 14
            12497002925232L,
            1,
            1011802011106020L, // 16
            1011802011110310L, //  16
            1012602011409190L, // 16
            1023301011401140L, // 16
            1025501011512221L,
            111111111111111L, //15
            1111111111111111L, //  16
            111111111111112L, // 15
            111111111111113L,
            12207000832631L, //  14
            12497001740947L,
            12497001747686L,
            12497002408007L,
            151210050L, // 9
            2222222222222222L, // 16
            3000019914555392L, // 16
            3000019914555610L, // 16
            3000019914555615L, // 16
            3000019925827584L,
            3024723090871149L, // 16
            3070368744177848L,
            3070368744177890L
        };

        for (long l : val) {
            System.out.println(l + " -> " + Imei.asString(l));
        }
    }
}
