package ru.melnonor.idp.connector.json.protocol;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The md5 field of a Ritm JSON message: the MD5 (lower-case hex) of the message text up to the
 * first occurrence of md5, that is up to and including the quote that opens the md5 key.
 */
public class RitmDigestCodec {

    public static String digest(String text) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Throws IllegalArgumentException, with our digest as its message, when md5 does not match raw. */
    public static void verify(String raw, String md5) {
        int i = raw.indexOf("md5");
        String ours = digest(i < 0 ? raw : raw.substring(0, i));
        if (!ours.equalsIgnoreCase(String.valueOf(md5))) {
            throw new IllegalArgumentException(ours);
        }
    }
}
