package ru.melnonor.bin2.protocol;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.melnonor.devinfo.ejb.DeviceServerClientBean;
import ru.melnonor.idp.protocol.dortransnav.WUtils;

/**
 * Static helpers shared by the protocol library and the IDP (ru.melnonor.idp.server.Utils extends
 * this class).
 */
public class Utils {

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Преобразует массив байт в строку HEX для отображения в отладке
     *
     * @param bytes массив байт
     * @return hex строка
     */
    public static String bytesToHex(byte[] bytes) {
        // Gives two uppercase hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF". An empty
        // array gives an empty string.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into 0..255. Without it, 0xFF would be -1 and v >>> 4
            // would index far past the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Inverse of bytesToHex: two hex digits (either case) per byte, "0AFF" gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexToBytes(String str) {
        return WUtils.hexToBytes(str);
    }

    /**
     * From BCD to int
     */
    public static int[] fromBCD(byte[] src) {
        int i;
        int dst[] = new int[src.length];
        int pos = 0;
        for (byte b : src) {
            i = b & 0xFF;
            // Each byte holds two decimal digits, with the high nibble as tens: 0x42 gives 42.
            // Nibbles above 9 are not rejected, so 0x1A gives 20.
            dst[pos] = (i & 0xF) + (i >> 4) * 10;
            pos++;
        }
        return dst;
    }

    /**
     * Meant for a single byte value 0..0xFF. Higher bits are multiplied into the tens, e.g. 0x123
     * gives 183.
     */
    public static int fromBCD(int bcd) {
        int i = bcd;
        return (i & 0xF) + (i >> 4) * 10;
    }

    /**
     * MD5 of the data as 32 lower-case hex digits, the form the device-info server gives.
     */
    public static String digest(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * DeviceServerClientBean.prepareRev; null gives null.
     */
    public static String prepareRev(String rev) {
        return null == rev ? null : DeviceServerClientBean.prepareRev(rev);
    }
}
