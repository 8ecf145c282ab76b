/*
 * Describes one history parameter by id and byte size. It can also hold bit-field parts, each of
 * which can encode itself into a single descriptor byte.
 */
package ru.melnonor.bin2.protocol;

import java.util.List;

public class HistoryParamDesc {
    public int id = 0;
    public int size = 0; // bytes
    public List<BitParamDesc> bits = null;

    public HistoryParamDesc(int id, int size) {
        this.id = id;
        this.size = size;
    }

    public static class BitParamDesc {
        public int id = 0;
        public int size = 0; // bits
        public int shift = 0;

        public BitParamDesc(int id, int size, int shift) {
            this.id = id;
            this.size = size;
            this.shift = shift;
        }

        /**
         * Sets the top bit, sets 0x40 when mask is true, puts shift in bits 3–5 and size in bits
         * 0–2. For example, mask true, shift 2 and size 3 give 0xC0 + 16 + 3 = 0xD3. A shift or
         * size above 7 carries into the higher bits.
         */
        public byte compile(boolean mask) {
            int b = 0x80;
            if (mask)
                b |= 0x40;
            b += (shift << 3) + size;

            return (byte) b;
        }
    }
}
