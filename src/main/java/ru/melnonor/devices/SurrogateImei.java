/*
 * Builds 16-digit surrogate device numbers as long values from an object id and a prefix. from4
 * takes an id of up to 16 bits and a caller-given leading protocol digit, while from8 takes an id
 * of up to 32 bits and always leads with 2. Both reject out-of-range input with
 * SurrogateImeiException, zero-pad the digits to 15 after the leading digit, and parse the result.
 */
package ru.melnonor.devices;

public class SurrogateImei {

    public static class SurrogateImeiException extends Exception {
        SurrogateImeiException(String msg) {
            super(msg);
        }
    }

    /**
     * Leading-digit strings for from4; the first four all hold 1, so for equal oid and prefix they
     * yield the same number.
     */
    public static final String PROTOCOL_SURGARD = "1";
    public static final String PROTOCOL_ALTONIKA = "1";
    public static final String PROTOCOL_ADEMCO_685 = "1";
    public static final String PROTOCOL_CONTACT = "1";
    public static final String PROTOCOL_SURGARD_V4 = "2";

    public static final int MAX_IMEI_LEN = 16; // 8byte (64b) - long
    public static final int MAX_PRE_IMEI_LEN = 15;

    /**
     * Prepends dcount zeros to src; a dcount of zero or less returns src unchanged.
     */
    private static String padZero(String src, int dcount) {
        StringBuilder _strb = new StringBuilder();
        for (int i = 0; i < dcount; i++)
            _strb.append("0");
        _strb.append(src);
        return _strb.toString();
    }

    /**
     * Digits are protocol, 7 zeros, prefix as 3 digits, then oid as 5 digits. For example oid
     * 1234, prefix 7 and protocol "1" give 1000000000701234.
     */
    public static long from4(int oid, int prefix, String protocol)
            throws SurrogateImeiException {
        if (oid < 0 || oid > 65535)
            throw new SurrogateImeiException("invalid oid: " + oid);
        if (prefix < 0 || prefix > 255)
            throw new SurrogateImeiException("invalid prefix: " + prefix);

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%03d", prefix));
        sb.append(String.format("%05d", oid));

        // protocol digit goes first, the zero padding sits between it and the tail
        String numstr = protocol + padZero(sb.toString(),
                MAX_PRE_IMEI_LEN - sb.length()).replace(" ", "0");

        // A protocol that is not numeric makes this throw NumberFormatException instead of
        // SurrogateImeiException.
        return Long.parseLong(numstr, 10);
    }

    /**
     * Digits are 2, 2 zeros, prefix as 3 digits, then oid as 10 digits. For example oid 4294967295
     * and prefix 255 give 2002554294967295, which fits in a long.
     */
    public static long from8(long oid, int prefix)
            throws SurrogateImeiException {
        if (oid < 0 || oid > 4294967295l)
            throw new SurrogateImeiException("invalid oid: " + oid);

        if (prefix < 0 || prefix > 255)
            throw new SurrogateImeiException("invalid prefix: " + prefix);

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%03d", prefix));
        sb.append(String.format("%010d", oid));

        String prfx = "2";
        String numstr = prfx + padZero(sb.toString(),
                MAX_PRE_IMEI_LEN - sb.length());

        return Long.parseLong(numstr, 10);
    }
}
