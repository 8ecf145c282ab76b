/*
 * Enciphers and deciphers a two-word block with XTEA-style rounds that also mix in a key word
 * rotated by the other word. Before the rounds, k[0] and k[1] are added to the words, and after
 * them k[2] and k[3] are XORed in. rol also serves Xtea2 and Xtea3.
 */
package ru.melnonor.xtea;

public class Xtea1 {

    public static int[] encipher(final int num_rounds, final int v[], final int[] k) {
            int[] r = new int[2];
            
            int y = v[0], z = v[1], i;
            int sum = 0, delta = 0x9e3779b9;
            y += k[0];
            z += k[1];
            for (i = 0; i < num_rounds; i++) {
                y += (((z << 4) ^ (z >>> 5)) + (z ^ sum)) + rol(k[sum & 3], z);
                sum += delta;
                z += (((y << 4) ^ (y >>> 5)) + (y ^ sum)) + rol(k[(sum >>> 11) & 3], y);
            }
            r[0] = y ^ k[2];
            r[1] = z ^ k[3];
        return r;
    }

    /**
     * Undoes encipher step for step in reverse: it removes the XOR with k[2] and k[3], runs the
     * rounds backwards from the final sum, and then subtracts k[0] and k[1].
     */
    public static int[] decipher(final int num_rounds, final int v[], final int[] k) {
        int[] r = new int[2];
        int y = v[0], z = v[1], i;
        int delta = 0x9e3779b9;
        int sum = delta * num_rounds;
        z ^= k[3];
        y ^= k[2];
        for (i = 0; i < num_rounds; i++) {
            z -= (((y << 4) ^ (y >>> 5)) + (y ^ sum)) + rol(k[(sum >>> 11) & 3], y);
            sum -= delta;
            y -= (((z << 4) ^ (z >>> 5)) + (z ^ sum)) + rol(k[sum & 3], z);
        }
        r[1] = z - k[1];
        r[0] = y - k[0];
        return r;
    }

    /**
     * Only the low 5 bits of shift count, so rol(0x80000001, 33) equals rol(0x80000001, 1), which
     * is 0x00000003. With shift 0, Java masks base >>> 32 to base >>> 0, so the result is base.
     */
    static int rol(int base, int shift) {
        shift &= 31;
        int res = (base << shift) | (base >>> (32 - shift));
        return res;
    }
}
