/*
 * Holds the command strings, replies, packet delimiters and numeric constants of a Contact 5 text
 * protocol, plus static helpers for received data. unpack expands run-length pairs and transpose
 * turns column-ordered 14-byte records into row order. checkACID checks an ACID's length and
 * protocol field before checkCrc tests its check digit. formatTime renders dates through one
 * shared formatter under a lock.
 */
package ru.melnonor.idp.protocol.contact5;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Protocol {
    public static final String GREETING = "\rREADY\r\n";

    public static final String PACKET_DELIMITER = "\r";
    public static final byte[] IN_PACKET_DELIMITER = {'\r', 'O', 'K', '\r'};
    public static final byte[] IN_PACKET_DELIMITER_ALT = {'\r', '\n', 'O', 'K', '\r', '\n'};
    public static final byte[] IN_PACKET_DELIMITER_SHORT = {'A', '\r'};
    public static final int IN_PACKET_DELIMITER_LEN = IN_PACKET_DELIMITER.length;
    public static final int IN_PACKET_DELIMITER_LEN_ALT = IN_PACKET_DELIMITER_ALT.length;
    public static final int IN_PACKET_DELIMITER_LEN_SHORT = IN_PACKET_DELIMITER_SHORT.length;

    public static final int MINIMUM_PACKET_LENGTH = 2;

    public static final String C_FIRMWARE_REQUEST = "+v";
    public static final String C_IMEI_REQUEST = "+IMEI";
    public static final String C_OID_REQUEST = "+o";
    public static final String C_PASSWORD_REQUEST = "+ps";
    public static final String C_ALLOW_HISTORY_SEND = "+gt";
    public static final String C_SET_TIME = "+AS=";
    public static final String C_AREAS_REQUEST = "+R";

    public static final String EVENT_PREFIX = "EVENT: ";
    public static final String PACKED_EVENT_PREFIX = "PACK:";
    public static final String PING_REQUEST = "A";

    public static final String PONG_RESPONSE = "B";
    public static final String TIME_REQUEST = "TIME";
    public static final String SIGNAL_LEVEL_NOTIFY = "LEVEL";

    public static final byte[] PING_REQUEST_BIN = PING_REQUEST.getBytes();
    public static final byte[] TIME_REQUEST_BIN = TIME_REQUEST.getBytes();

    public static final String R_NACK = "+NACK";
    public static final String R_ACK = "+ACK";

    public static final int AREAS_COUNT_C5 = 16;
    public static final int AREAS_COUNT_C9 = 6;
    public static final int AREAS_COUNT_C14 = 98;

    public static final int IDMES_REMOTE_SET_PARTITION = 407;

    public static final int RECORD_SIZE = 14;

    /**
     * SimpleDateFormat is not thread-safe, so formatTime locks on this single shared instance.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss dd/MM/yy");

    /**
     * Decodes pairs of a count byte and a value byte, with counts read unsigned (0-255):
     * {3,'x',1,'y'} gives "xxxy". A zero count adds nothing, and a trailing odd byte is ignored.
     */
    public static byte[] unpack(byte[] binary) {
        int guessedLength = 0;

        int max = binary.length/2;

        for (int i=0; i < max; i++) {
            int count = binary[i*2]&0xFF;
            guessedLength += count;
        }

        byte[] raw = new byte[guessedLength];

        int rawPosition = 0;
        for (int i=0; i < max; i++) {
            int count = binary[i*2]&0xFF;
            byte b = binary[i*2+1];
            for (int j=0; j < count; j++) {
                raw[rawPosition] = b;
                rawPosition++;
            }
        }

        return raw;
    }

    /**
     * The source holds every record's byte 0 first, then every record's byte 1, and so on; the
     * output puts each 14-byte record together. With 28 bytes, src[0] goes to dst[0], src[1] to
     * dst[14] and src[2] to dst[1]. Bytes after the last whole record are not copied and stay
     * zero.
     */
    public static byte[] transpose(byte[] src) {
        int structureCount = src.length / RECORD_SIZE;
        byte[] dst = new byte[ src.length ];
        int counter = 0;
        for ( int c = 0; c < RECORD_SIZE; c++ ) {
            for ( int r = 0; r < structureCount; r++ ) {
                // d[r][c] = s[c][r]
                int pos = r*RECORD_SIZE + c;
                dst[ pos ] = src[ counter ];
                counter++;
            }
        }
        return dst;
    }

    /**
     * Verify Contact 5 ACID checksum.
     */
    public static boolean checkCrc(String acid) {
        // The last character is the check digit and the acid must be non-empty; hex digits in
        // either case are accepted.
        String raw = acid.substring(0, acid.length() - 1);
        char rawCrc = acid.toLowerCase().charAt(acid.length() - 1);

        // A stored '0' is compared as 'a', the same value of ten that zero digits count for below.
        if ( '0' == rawCrc )
            rawCrc = 'a';

        int[] crc = new int[ raw.length() ];

        int sum = 0;
        for (int i=0; i < crc.length; i++) {
            int c = Character.digit(raw.charAt(i), 16);
            // Any non-hex character fails the check at once.
            if (c < 0)
                return false;
            if (0 == c)
                sum += 10;
            else
                sum += c;
        }

        // Gives 1 to 15: digits 1, 2 and 3 sum to 6 and give 9, and a sum of 30 gives 15, written
        // 'f'.
        sum = 15 - (sum % 15);
        // toHexString of 1 to 15 is a single lowercase character, matching the lowercased stored
        // digit.
        char calcCrc = (0 == sum) ? 'a' : Integer.toHexString(sum).charAt(0);
        boolean ret = (rawCrc == calcCrc);

        if (!ret)
            System.out.println("!!!!!! checkCrc. WRONG CRC. RAW: " + rawCrc + ". CALC: " + calcCrc + " ACID: " + acid);

        return ret;
    }

    /**
     * Verify Contact 5 ACID length, protocol and checksum.
     */
    public static boolean checkACID(String acid) {
        // The length is checked first, so the substring and checkCrc below always have enough
        // characters.
        if (16 != acid.length()) {
            System.out.println("!!!!!! checkACID. ACID LENGTH != 16. ACID: " + acid);
            return false;
        }

        String proto = acid.substring(4, 6);
        if ( ! proto.equals("18") && ! proto.equals("98") ) {
            System.out.println("!!!!!! checkACID. WRONG PROTO" + proto + ". ACID: " + acid);
            return false;
        }

        return checkCrc(acid);
    }

    public static String formatTime(Date date) {
        synchronized (df) {
            return df.format(date);
        }
    }
}
