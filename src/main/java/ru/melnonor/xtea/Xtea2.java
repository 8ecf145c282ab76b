/*
 * Enciphers and deciphers a four-word block. Each round updates a from b and d, and c from d and
 * b, then rotates the words left one place, so every word is updated in turn across rounds. Before
 * the rounds, k[0] and k[1] are added to b and d, and afterwards k[2] and k[3] are XORed into a
 * and c.
 */
package ru.melnonor.xtea;

public class Xtea2 {

    public static int[] encipher(final int num_rounds, final int v[], final int[] k) {
            int[] r = new int[4];
        
            int sum = 0, delta = 0x9e3779b9;
            int a = v[0], b = v[1],
                    c = v[2], d = v[3];
    
            b = b + k[0];
            d = d + k[1];
    
            for (int i = 0; i < num_rounds; i++) {
                a += (((b << 4) ^ (b >>> 5)) + (d ^ sum)) + Xtea1.rol(k[sum & 3], b);
                sum += delta;
                c += (((d << 4) ^ (d >>> 5)) + (b ^ sum)) + Xtea1.rol(k[(sum >>> 11) & 3], d);
                int t = a;
                a = b;
                b = c;
                c = d;
                d = t;
            }
            r[0] = a ^ k[2]; 
            r[1] = b; 
            r[2] = c ^ k[3]; 
            r[3] = d;
        return r;
    }

    /**
     * Removes the XOR whitening first. Each round then rotates the words right before undoing c
     * and then a, so after num_rounds rounds the words are back in their starting places, and k[0]
     * and k[1] come off b and d.
     */
    public static int[] decipher(final int num_rounds, final int v[], final int[] k) {
        int[] r = new int[4];

        int delta = 0x9e3779b9;
        int sum = delta * num_rounds;

        int d = v[3],a = v[0],b = v[1],
                c = v[2];
    
        c = c ^ k[3];
        a = a ^ k[2];
        for (int i = 0; i < num_rounds; i++) {
           int t = d; d = c; c = b; b = a; a = t;
           c -= (((d << 4) ^ (d >>> 5)) + (b ^ sum)) + Xtea1.rol(k[(sum >>> 11) & 3], d);
           sum -= delta;
           a -= (((b << 4) ^ (b >>> 5)) + (d ^ sum)) + Xtea1.rol(k[sum & 3], b);
        }

        r[0] = a;
        r[1] = b - k[0]; 
        r[2] = c;
        r[3] = d - k[1];
        return r;
    }
}
