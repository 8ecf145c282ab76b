/*
 * Enciphers and deciphers a four-word block with an eight-word key. Before the rounds, k[0..3] are
 * added to the four words, and afterwards k[4..7] are XORed in. Each round draws on both halves of
 * the key. The words rotate as in Xtea2, and decipher reverses that rotation round by round.
 */
package ru.melnonor.xtea;

public class Xtea3 {

    public static int[] encipher(final int num_rounds, final int v[], final int[] k) {
            int[] r = new int[4];
        
            int i;
            int sum = 0;
            int delta = 0x9e3779b9;

                int a = v[0], b = v[1],
                c = v[2], d = v[3];
    
                sum = 0;
                a = a + k[0];
                b = b + k[1];
                c = c + k[2];
                d = d + k[3];
    
                for (i = 0; i < num_rounds; i++) {
    
                    // One key word from k[4..7] is rotated by b, and one from k[0..3] is rotated
                    // by b's top 5 bits (b >>> 27). For example, b = 0xF0000000 gives a rotation
                    // of 30 for that second term.
                    a += (((b << 0x04) + Xtea1.rol(k[(sum & 3) + 4], b)) ^ (d + sum)) ^ (((b >>> 0x05) + Xtea1.rol(k[sum & 3], (b >>> 0x1b))));
                    
                    sum = sum + delta;
                    // sum >>> 11 is never negative, so % 4 gives the same index 0 to 3 as & 3, and
                    // adding 4 reaches k[4..7].
                    c += (((d << 0x04) + Xtea1.rol(k[((sum >>> 0x0b) % 4) + 4], d)) ^ (b + sum)) ^ ((d >>> 0x05) + Xtea1.rol(k[(sum >>> 0x0b) % 4], (d >>> 0x1b)));
                    int t = a;
                    a = b;
                    b = c;
                    c = d;
                    d = t;
                }
    
                r[0] = a ^ k[4]; 
                r[1] = b ^ k[5]; 
                r[2] = c ^ k[6]; 
                r[3] = d ^ k[7];
            
        return r;
    }

    public static int[] decipher(final int num_rounds, final int v[], final int[] k) {
        int[] r = new int[4];
            int delta = 0x9e3779b9;
            // Starts from the wrapped sum that encipher ends with. Each round undoes the word
            // rotation before undoing c, then the sum step, then a.
            int sum = delta * num_rounds;
    
                int d = v[3],a = v[0],b = v[1],
                c = v[2];
    
                d = d ^ k[7];
                c = c ^ k[6];
                b = b ^ k[5];
                a = a ^ k[4];
                for (int i = 0; i < num_rounds; i++) {
                    int t = d;
                    d = c;
                    c = b;
                    b = a;
                    a = t;
                    c -= (((d << 0x04) + Xtea1.rol(k[((sum >>> 0x0b) % 4) + 4], d)) ^ (b + sum)) ^ ((d >>> 0x05) + Xtea1.rol(k[(sum >>> 0x0b) % 4], (d >>> 0x1b)));
                    sum += -delta;
                    a -= (((b << 0x04) + Xtea1.rol(k[(sum & 3) + 4], b)) ^ (d + sum)) ^ (((b >>> 0x05) + Xtea1.rol(k[sum & 3], (b >>> 0x1b))));
                }
    
            // The key words added before encipher's rounds come off last, after all rounds are
            // undone.
            r[3] = d - k[3]; 
            r[2] = c - k[2];
            r[1] = b - k[1];
            r[0] = a - k[0];
        return r;
    }


}
