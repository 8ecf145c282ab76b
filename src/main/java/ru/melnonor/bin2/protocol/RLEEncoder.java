package ru.melnonor.bin2.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class RLEEncoder {
    private final ByteBuffer src;

    public RLEEncoder(ByteBuffer src) {
        this.src = src;
    }

    public RLEEncoder(byte[] src) {
        this.src = ByteBuffer.wrap(src);
    }

    /**
     * Consumes the source buffer. Each block holds at most 127 bytes. Example: AA AA AA 01 02
     * encodes as 03 AA FE 01 02, and a lone final byte b becomes FF b.
     */
    public ByteBuffer encode() throws Exception {
        ByteArrayOutputStream dst = new ByteArrayOutputStream();
        while (src.remaining() > 0) {
            src.mark();
            byte ref = src.get();
            //A special case for the last element in the source buffer;
            //we pack it into the uncompressed block and are done with it;
            if (0 == src.remaining()) {
                byte[] unpacked = new byte[]{-1, ref};
                dst.write(unpacked);
                continue;
            }
            //Otherwise there are at least one more byte in buffer
            byte next = src.get();

            if (ref == next) {
                //We are at the beginning of some sequence of two or more identical bytes.
                int dups = 2;
                while (src.remaining() > 0 && dups < 0x7F) {
                    next = src.get();
                    if (next != ref) {
                        //The byte that ended our sequence was read out and now we have to put it back
                        src.position(src.position() - 1);
                        break;
                    }
                    dups++;
                }
                byte[] packed = new byte[]{(byte) dups, ref};
                dst.write(packed);
            } else {
                //We are at the beginning of some sequence of different bytes.
                int diffs = 2;
                byte prev = next;
                while (src.remaining() > 0 && diffs < 0x7F) {
                    next = src.get();
                    if (next == prev) {
                        //prev starts a run of identical bytes, so it is left for the next block
                        diffs--;
                        break;
                    }
                    prev = next;
                    diffs++;
                }
                //Copying the uncompressed block to the output
                src.reset();
                byte[] unpacked = new byte[1 + diffs];
                unpacked[0] = (byte)-diffs;
                src.get(unpacked, 1, diffs);
                dst.write(unpacked);
            }
        }

        return ByteBuffer.wrap(dst.toByteArray());
    }
}
