package ru.melnonor.libegts;

import org.glassfish.grizzly.Buffer;

/**
 * EGTS transport-layer checksums. Bytes are read by absolute index; the buffer position is not moved.
 */
public class EgtsUtils {

    /**
     * CRC-8 of the header (poly 0x31, init 0xFF) over bytes 0..len-1.
     */
    public static byte crc8(Buffer buffer, int len) {
        return crc8(buffer, 0, len);
    }

    static byte crc8(Buffer buffer, int offset, int len) {
        int crc = 0xFF;
        for (int i = offset; i < offset + len; i++) {
            crc ^= buffer.get(i) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x31) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    /**
     * CRC-16 CCITT of the frame data (poly 0x1021, init 0xFFFF) over bytes offset..offset+len-1.
     */
    public static short crc16(Buffer buffer, int offset, int len) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + len; i++) {
            crc ^= (buffer.get(i) & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return (short) crc;
    }
}
