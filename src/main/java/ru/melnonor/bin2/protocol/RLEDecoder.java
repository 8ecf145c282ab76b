/*
 * Expands a run-length stream: a control byte n > 0 repeats the next byte n times, n < 0 copies
 * the following -n bytes, and 0 throws. Decoding consumes src up to its limit, and the result is a
 * new buffer at position 0.
 */
package ru.melnonor.bin2.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class RLEDecoder {
    private final ByteBuffer src;

    public RLEDecoder(ByteBuffer src) {
        this.src = src;
    }

    public ByteBuffer decode() throws Exception {
        ByteArrayOutputStream dst = new ByteArrayOutputStream(src.remaining());

        int total = 0;
        while (src.remaining() > 0) {
            // Truncated input ends in BufferUnderflowException. For example, 03 41 FE 01 02
            // decodes to 41 41 41 01 02.
            byte len = src.get();
            if (0 == len) {
                throw new Exception("zero byte in RLE buffer at position " + src.position());
            }
            byte[] bytes = new byte[Math.abs(len)];
            total += bytes.length;

            if (len > 0) {
                byte b = src.get();
                Arrays.fill(bytes, b);
            } else {
                src.get(bytes);
                Utils.bytesToHex(bytes);
            }
            dst.write(bytes);
        }

        return ByteBuffer.wrap(dst.toByteArray());
    }
}
