/*
 * Turns bytes into little-endian int words, splits the words into blocks of two (ORIGINAL, ONE) or
 * four (TWO, THREE), runs each block through the matching Xtea, Xtea1, Xtea2 or Xtea3 routine, and
 * joins the results in order. The byte overloads only wrap the int overloads with byte2int and
 * int2byte, so input is zero-padded to whole words and then to whole blocks, and deciphering
 * returns that padding as trailing zeros. The key length is checked before any block is touched: 4
 * ints for ORIGINAL, ONE and TWO, and 8 for THREE.
 */
package ru.melnonor.xtea;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

public class XTEACipher {

    /**
     * ORIGINAL and ONE use 2-word blocks. TWO and THREE use 4-word blocks. Only THREE takes an
     * 8-word key.
     */
    public static enum XTEAVersion {

        ORIGINAL,
        ONE,
        TWO,
        THREE;
    }

    /**
     * A 5-byte input becomes 2 words and gives an 8-byte result. Deciphering that result returns
     * the 5 bytes followed by 3 zero bytes.
     */
    public static byte[] encipher(byte[] v, int[] k, int rounds, XTEAVersion ver) {
        return int2byte(encipher(byte2int(v), k, rounds, ver));
    }

    public static byte[] decipher(byte[] v, int[] k, int rounds, XTEAVersion ver) {
        return int2byte(decipher(byte2int(v), k, rounds, ver));
    }

    public static int[] encipher(int v[], int[] k, int rounds, XTEAVersion ver) {
        if (ver == XTEAVersion.ORIGINAL || ver == XTEAVersion.ONE || ver == XTEAVersion.TWO) {
            if (k.length != 4) {
                throw new IllegalArgumentException("unappropriate key lenght of " + k.length + " for algorithm version of " + ver);
            }
        } else if (ver == XTEAVersion.THREE) {
            if (k.length != 8) {
                throw new IllegalArgumentException("unappropriate key lenght of " + k.length + " for algorithm version of " + ver);
            }
        }
        int [] res = new int[0];
        int [] r;
        int [][] chunks;
        int pos = 0;
        // A null ver gets past the key checks, because they only compare, and then the switch
        // throws NullPointerException.
        switch (ver) {
            case ORIGINAL:
                // A 2-word input is used as its only block. Any other length is split into
                // zero-padded 2-word blocks: 5 words give 3 blocks, the last being [v[4], 0], and
                // a 6-word result.
                chunks = v.length == 2 ? new int[][]{v} : splitArray(v, 2);
                res = new int [chunks.length * 2];
                for (int[] chunk : chunks) {
                    r = Xtea.encipher(rounds, chunk, k);
                    // Each block is enciphered independently with the same key, so equal plaintext
                    // blocks give equal ciphertext blocks.
                    System.arraycopy(r, 0, res, pos, chunk.length);
                    pos = pos + 2;
                }
                break;
            case ONE:
                chunks = v.length == 2 ? new int[][]{v} : splitArray(v, 2);
                res = new int [chunks.length * 2];
                for (int[] chunk : chunks) {
                    r = Xtea1.encipher(rounds, chunk, k);
                    System.arraycopy(r, 0, res, pos, chunk.length);
                    pos = pos + 2;
                }
                break;
            case TWO:
                // Inputs of up to 4 words go to the block routine whole. Longer ones are split
                // into 4-word blocks, with the last one zero-padded: 6 words give 2 blocks and an
                // 8-word result.
                chunks = v.length <= 4 ? new int[][]{v} : splitArray(v, 4);
                res = new int [chunks.length * 4];
                for (int[] chunk : chunks) {
                    r = Xtea2.encipher(rounds, chunk, k);
                    System.arraycopy(r, 0, res, pos, chunk.length);
                    pos = pos + 4;
                }
                break;
            case THREE:
                chunks = v.length <= 4 ? new int[][]{v} : splitArray(v, 4);
                res = new int [chunks.length * 4];
                for (int[] chunk : chunks) {
                    r = Xtea3.encipher(rounds, chunk, k);
                    System.arraycopy(r, 0, res, pos, chunk.length);
                    pos = pos + 4;
                }
                break;
        }
        return res;
    }

    /**
     * Mirrors encipher block by block, so it needs the same version, key and rounds, and the
     * padded length that encipher returned.
     */
    public static int[] decipher(int v[], int[] k, int rounds, XTEAVersion ver) {
        if (ver == XTEAVersion.ORIGINAL || ver == XTEAVersion.ONE || ver == XTEAVersion.TWO) {
            if (k.length != 4) {
                throw new IllegalArgumentException("unappropriate key lenght of " + k.length + " for algorithm version of " + ver);
            }
        } else if (ver == XTEAVersion.THREE) {
            if (k.length != 8) {
                throw new IllegalArgumentException("unappropriate key lenght of " + k.length + " for algorithm version of " + ver);
            }
        }
        int [] res = new int[0];
        int [] r;
        int [][] chunks;
        int pos = 0;
        switch (ver) {
            case ORIGINAL:
                chunks = v.length == 2 ? new int[][]{v} : splitArray(v, 2);
                res = new int [chunks.length * 2];
                for (int[] chunk : chunks) {
                    r = Xtea.decipher(rounds, chunk, k);
                    System.arraycopy(r, 0, res, pos, chunk.length);
                    pos = pos + 2;
                }
                break;
            case ONE:
                chunks = v.length == 2 ? new int[][]{v} : splitArray(v, 2);
                res = new int [chunks.length * 2];
                for (int[] chunk : chunks) {
                    r = Xtea1.decipher(rounds, chunk, k);
                    System.arraycopy(r, 0, res, pos, chunk.length);
                    pos = pos + 2;
                }
                break;
            case TWO:
                chunks = v.length <= 4 ? new int[][]{v} : splitArray(v, 4);
                res = new int [chunks.length * 4];
                for (int[] chunk : chunks) {
                    r = Xtea2.decipher(rounds, chunk, k);
                    System.arraycopy(r, 0, res, pos, chunk.length);
                    pos = pos + 4;
                }
                break;
            case THREE:
                chunks = v.length <= 4 ? new int[][]{v} : splitArray(v, 4);
                res = new int [chunks.length * 4];
                for (int[] chunk : chunks) {
                    r = Xtea3.decipher(rounds, chunk, k);
                    System.arraycopy(r, 0, res, pos, chunk.length);
                    pos = pos + 4;
                }
                break;
        }
        return res;
    }

    public static void printArray(byte[] ar) {
        for (int i = 0; i < ar.length; i++) {
            System.out.print(String.format("0x%02x ", ar[i]));
        }
        System.out.println("");
    }

    /**
     * %02x only sets a minimum width for an int, so 255 prints as 0xff, 4096 as 0x1000 and -1 as
     * 0xffffffff.
     */
    public static void printIntArray(int[] ar) {
        for (int i = 0; i < ar.length; i++) {
            System.out.print(String.format("0x%02x ", ar[i]));
        }
        System.out.println("");
    }

    /**
     * Enciphers and deciphers a fixed text with version ONE, 0x40 (64) rounds and key {1, 2, 3,
     * 4}. It prints the input words, the ciphertext decoded as text, and the recovered text.
     */
    public static void main(String[] args) throws IOException {
        String message = "In 2004, Ko et al. presented a related-key differential attack on 27 out of 64 rounds of XTEA, requiring 220.5 chosen plaintexts and a time complexity of 2115.15 (Ko et al., 2004).\n"
                + "\n"
                + "In 2009, Lu presented a related-key rectangle attack on 36 rounds of XTEA, breaking more rounds than any previously published cryptanalytic results for XTEA. The paper presents two attacks, one without and with a weak key assumption, which corresponds to 264.98 bytes of data and 2126.44 operations, and 263.83 bytes of data and 2104.33 operations respectively.";

        // getBytes and new String both use the platform default charset. The recovered text may
        // end in NUL characters left by word padding.
        int[] in = byte2int(message.getBytes());
        int[] k = new int[]{1, 2, 3, 4};
        int[] r = encipher(in, k, 0x40, XTEAVersion.ONE);
        int[] r1 = decipher(r, k, 0x40, XTEAVersion.ONE);
        System.out.println("in:      " + Arrays.toString(in));
        System.out.println("encoded: " + new String(int2byte(r)));
        System.out.println("decoded: " + new String(int2byte(r1)));
    }

    /**
     * Rounds up to whole words: 6 bytes give size 2 and an 8-byte buffer whose last 2 bytes stay
     * zero.
     */
    public static int[] byte2int(byte[] src) {
        int size = src.length / 4 + (src.length % 4 == 0 ? 0 : 1);
        ByteBuffer bb = ByteBuffer.allocate(size * 4);
        // put copies bytes regardless of byte order, so setting little-endian afterwards still
        // governs how the int view reads them. rewind is needed because asIntBuffer only views the
        // bytes from the current position onward.
        bb.put(src);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.rewind();
        IntBuffer ib = bb.asIntBuffer();
        int[] result = new int[size];
        ib.get(result);
        return result;
    }

    /**
     * Writes through an int view into the buffer's backing array, so bb.array() holds all
     * src.length * 4 bytes in little-endian order. For word-aligned input this inverts byte2int.
     */
    public static byte[] int2byte(int[] src) {
        ByteBuffer bb = ByteBuffer.allocate(src.length * 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        IntBuffer intBuffer = bb.asIntBuffer();
        intBuffer.put(src);
        return bb.array();
    }

    /**
     * Unlike the int version, the last chunk is cut short rather than padded: 5 bytes with
     * chunksize 2 give {b0,b1}, {b2,b3}, {b4}. The inner arrays allocated at first are replaced.
     */
    public static byte[][] splitArray(byte[] source, int chunksize) {
        byte[][] ret = new byte[(int) Math.ceil(source.length / (double) chunksize)][chunksize];
        int offset = 0;
        for (int i = 0; i < ret.length; i++) {
            ret[i] = Arrays.copyOfRange(source, offset, Math.min(offset + chunksize, source.length));
            offset += chunksize;
        }
        return ret;
    }

    /**
     * copyOfRange pads past the end with zeros, so every chunk has exactly chunksize words: 5
     * words with chunksize 2 give 3 chunks ending in [s4, 0]. An empty source gives no chunks.
     */
    public static int[][] splitArray(int[] source, int chunksize) {
        int[][] ret = new int[(int) Math.ceil(source.length / (double) chunksize)][chunksize];
        int offset = 0;
        for (int i = 0; i < ret.length; i++) {
            ret[i] = Arrays.copyOfRange(source, offset, offset + chunksize);
            offset += chunksize;
        }
        return ret;
    }
}
