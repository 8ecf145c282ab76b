package ru.melnonor.idp.connector.json.protocol;

import java.nio.charset.StandardCharsets;

import ru.melnonor.bin2.protocol.Utils;

/**
 * The md5 field of a Ritm JSON message: the MD5 (lower-case hex) of the message text up to the
 * first occurrence of md5, that is up to and including the quote that opens the md5 key.
 */
public class RitmDigestCodec {

    public static String digest(String text) {
        return Utils.digest(text.getBytes(StandardCharsets.UTF_8));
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
