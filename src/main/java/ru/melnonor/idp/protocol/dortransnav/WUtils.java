/*
 * Static helpers for the protocol code: conversion between decimal degrees and the NMEA
 * degrees-minutes form, an XOR checksum, reversal of byte arrays and hex strings, and hex, bit and
 * debug formatting of byte arrays. The helpers keep no state, and each one works only on its
 * arguments. The two main methods are console demos. One reverses little-endian hex fields with
 * swapHex before parsing them with BigInteger, and the other fills a ConcurrentLinkedDeque and
 * then drains it with peek followed by poll.
 */
package ru.melnonor.idp.protocol.dortransnav;

import java.math.BigInteger;
import java.util.Date;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class WUtils {

    /*
        nmea в местной проекцие, десятичные градусы в географических координатах wgs84. пересчитать.
     */
    public static double wgs84ToNMEA(double dw) {
        // The sign is removed first and restored at the end, so the degree split works the same
        // for negative values. Example: 55.75 has 55 whole degrees, and 55*100 + 0.75*60 = 5545.0,
        // which puts the minutes in the last two integer digits.
        double dwA = Math.abs(dw);
        // Casting to long truncates toward zero, and since dwA is non-negative this equals floor.
        double dwG = (long) dwA;
        double dn = dwG * 100 + (dwA - dwG) * 60;
        return dw > 0 ? dn : -dn;
    }

    /*
        nmea в местной проекцие, десятичные градусы в географических координатах wgs84. пересчитать.
     */
    public static double NMEAtoWgs84(double nmea) {
        double absnmea = Math.abs(nmea);
        // Dividing by 100 and flooring recovers the degrees, and the remainder is minutes.
        // Example: 5545.0 gives 55 + 45/60 = 55.75, which is the inverse of wgs84ToNMEA.
        double gr = Math.floor(absnmea / 100);
        double dg = gr + (absnmea - gr * 100) / 60.0;
        return nmea > 0 ? dg : -dg;
    }

    public static byte controlSum8(byte[] buffer, int offset, int length) {
        byte crc8 = 0;
        // XORs length bytes starting at offset, and a zero length gives 0. Example: {0x01,0x03}
        // gives 0x02. If offset+length goes past the array, an ArrayIndexOutOfBoundsException is
        // thrown.
        for (int i = 0; i < length; i++) {
            crc8 ^= buffer[offset + i];
        }
        return crc8;
    }

    public static byte[] swapBytes(byte[] inBytes) {
        // Fills a new array so the input stays unchanged, e.g. {1,2,3} becomes {3,2,1}.
        byte[] outBytes = new byte[inBytes.length];
        for (int i = 0; i < inBytes.length; i++) {
            outBytes[inBytes.length - 1 - i] = inBytes[i];
        }
        return outBytes;
    }

//Получить перевернутую строку hex, "E37812BE" => "BE1278E3"
    public static String swapHex(String inHex) {
        String outHex = "";
        // Copies two-character pairs from the end backwards. With an odd length the first
        // character is never copied, e.g. "ABC" yields "BC".
        for (int i = 0; i < inHex.length() / 2; i++) {
            outHex += inHex.substring(inHex.length() - 2 - i * 2, inHex.length() - i * 2);
        }
        return outHex;
    }

    public static void main_0(String args[]) {
        // Each field is byte-reversed before BigInteger reads it as big-endian, so it is decoded
        // as little-endian. The timestamp is in seconds, so it is multiplied by 1000 for Date.
        Long ts = new BigInteger(swapHex("CFFD725E"), 16).longValue();
        System.out.println("ts = " + ts + " date = " + new Date(ts * 1000));
        System.out.println("flags = " + printBytesBits(new byte[]{(byte) 0xe0}));
        System.out.println("lat = " + new BigInteger(swapHex("0FA5BC23"), 16).longValue() / 1e7);
        System.out.println("lon = " + new BigInteger(swapHex("5C792312"), 16).longValue() / 1e7);
        System.out.println("speed = " + new BigInteger(swapHex("0000"), 16).intValue());
        System.out.println("course = " + new BigInteger(swapHex("CB00"), 16).intValue());
        System.out.println("alt = " + new BigInteger(swapHex("1000"), 16).shortValue());
    }

    /**
     * Lookup table indexed by a 4-bit nibble value from 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    //Преобразовать массив в строку hex, {0xB1,0xC8} =>"B1C8". hex пары в верхнем регистре
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into the range 0..255, so the shift gives a nibble
            // index from 0 to 15 rather than a negative number.
            int v = bytes[j] & 0xFF; //255
            hexChars[j * 2] = hexArray[v >>> 4];//4 бита
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexToBytes(String str) {
        // Two characters make one byte, so an odd trailing character is ignored. A non-hex pair
        // throws NumberFormatException.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    //Преобразовать битовое поле в строку, например {0xB1,0xC8} => "1011000111001000"
    public static String bytesToBitsString(byte[] bytes) {
        char[] bits = new char[8 * bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            byte byteval = bytes[i];
            int bytei = i << 3;
            // The mask starts at the lowest bit while j fills positions from 7 down, so each
            // 8-character group starts with the most significant bit.
            int mask = 0x1;
            for (int j = 7; j >= 0; j--) {
                int bitval = byteval & mask;
                if (bitval == 0) {
                    bits[bytei + j] = '0';
                } else {
                    bits[bytei + j] = '1';
                }
                mask <<= 1;
            }
        }
        return String.valueOf(bits);
    }

    public static String printBytes(byte[] bytes) {
        String out = "{";
        for (int ib = 0; ib < bytes.length; ib++) {
            if (ib > 0) {
                out += ",";
            }
            // %02X formats a byte as its unsigned two-digit value, so (byte)0xB1 prints as 0xB1.
            out += String.format("0x%02X", bytes[ib]);
        }
        out += "}";
        return out;
    }

    public static String printBytesBits(byte[] bytes) {
        String out = "{";
        for (int ib = 0; ib < bytes.length; ib++) {
            if (ib > 0) {
                out += ",";
            }
            // toBinaryString drops leading zeros, so the value is right-aligned in an 8-wide field
            // and the padding spaces become zeros, e.g. 0x05 prints as b00000101.
            out += String.format("b%8s", Integer.toBinaryString(bytes[ib] & 0xFF)).replaceAll(" ", "0");
        }
        out += "}";
        return out;
    }

    public static void main(String args[]) {
        new WUtils().testQueue();
    }

    /**
     * A non-static inner class can only be created through a WUtils instance, which is why main
     * constructs one.
     */
    class EQueue {

        byte[] frame = null;
        Object lastMessage;
    }

    public void testQueue() {
        Deque<EQueue> SENDQ = new ConcurrentLinkedDeque<>();
        //заполнить
        for (int ie = 0; ie < 10; ie++) {
            EQueue eq = new EQueue();
            SENDQ.add(eq);
            eq.frame = new byte[]{1, 2, 3};
            eq.lastMessage = ie + 1;
        }
        System.out.println("SENDQ.size = " + SENDQ.size());
        while (true) {
            //взять элемент по чтению.. метод peek()
            EQueue eq = SENDQ.peek();
            // Peek does not remove the element, and the loop ends only when the deque is empty.
            if (eq == null) {
                break;
            }
            System.out.println("peek SENDQ.size = " + SENDQ.size() + " val = " + eq.lastMessage);

            //взять элемент по чтению с удалением.. метод poll()
            eq = SENDQ.poll();
            // poll removed the element just peeked, so this size is one smaller, and the values
            // come out in insertion order, 1 to 10.
            System.out.println("pool SENDQ.size = " + SENDQ.size() + " val = " + eq.lastMessage);
        }
    }
}
