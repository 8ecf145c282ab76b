/*
 * Enciphers and deciphers one block held in v[0] and v[1] with four key words, running num_rounds
 * cycles of two half-rounds of shifts, XORs and wrapping 32-bit additions.
 */
package ru.melnonor.xtea;

/**
 * XTEA enciphers 64-bit blocks using a 128-bit key.
 */
public class Xtea {

    /**
     * sum grows by delta each cycle. Its low 2 bits pick the key word for v0, and bits 11-12 pick
     * the key word for v1. With 0 rounds the input words come back unchanged.
     */
    public static int[] encipher(final int num_rounds, final int v[], final int[] k) {
            int[] r = new int[2];
            
            int v0 = v[0], v1 = v[1], i;
            int sum = 0, delta = 0x9e3779b9;
            for (i = 0; i < num_rounds; i++) {
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
                sum += delta;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            }
            r[0] = v0;
            r[1] = v1;
        return r;
    }

    public static int[] decipher(final int num_rounds, final int v[], final int[] k) {
            int[] r = new int[2];
            
            int v0 = v[0], v1 = v[1], i;
            int delta = 0x9e3779b9;
            // delta * num_rounds wraps modulo 2^32 to the sum that encipher ends with. This lets
            // each cycle be undone in reverse: v1 first, then the sum steps back, then v0.
            int sum = delta * num_rounds;
            
            for (i = 0; i < num_rounds; i++) {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
                sum -= delta;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            }
            r[0] = v0;
            r[1] = v1;
        return r;
    }
}
