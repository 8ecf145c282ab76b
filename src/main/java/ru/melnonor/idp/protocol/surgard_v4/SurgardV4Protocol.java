/*
 * Holds the fixed values of the Surgard text protocol (the date pattern, the single-byte ACK, NACK
 * and send-delimiter codes, a ping line, accepted protocol codes and expected message lengths) and
 * formats records into message lines. recToSurgard assembles fixed-width fields from a
 * ContactHistoryRec, using oidToString or accountCodeToString for the object field, and
 * isValidProtocol checks a code against PROTOCOLS.
 */
package ru.melnonor.idp.protocol.surgard_v4;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;

public class SurgardV4Protocol {

    public final static String SURGARD_DATE_FORMAT = "HH:mm:ss-dd/MM";

    public final static byte ACK_RESPONSE = (byte) 0x06;
    public final static byte NACK_RESPONSE = (byte) 0x15;
    public final static byte SEND_DELIMITER = (byte) 0x14;
    /**
     * Пакет ping
     */
    public final static String PING_PACKET = "1011           @    ";

    public static final String[] PROTOCOLS = {"18", "98",};

    /**
     * Lengths are measured from sample lines, giving 20 here, 21 with one more trailing character,
     * and 24 for the V4 form whose object field has eight digits instead of four.
     */
    public final static int SURGARD_LEN = "5011 189999E96700000".length();
    public final static int SURGARD_LEN_CRC = "5011 189999E967000000".length();
    public final static int SURGARD_V4_LEN = "5011 1899998888E96700000".length();

    public enum FailReason {
        FR_LENGTH, FR_HEAD, FR_PROTO, FR_QUALIFIER, FR_OID, FR_EVENT, FR_AREA, FR_ZONE, FR_CRC, FR_INTERNAL
    }

    public static String oidToString(long oid) {
        return String.format("%08d", oid);
    }

    public static String accountCodeToString(int oid) {
        return String.format("%04X", oid);
    }

    public static Serializable recToSurgard(ContactHistoryRec rec, int format, int receiver, int line, int prefix,
                                            boolean useAccountCode, int alertTs)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%1d%02d%1d %02d", format, receiver, line, prefix))
                .append(useAccountCode ? accountCodeToString(rec.accountCode) : oidToString(rec.oid))
                .append(rec.alarm ? "E" : "R").append(String.format("%03d", rec.eventCode))
                .append(String.format("%02d", rec.partitionNum)).append(String.format("%03d", rec.zoneNum));
        // Only the value 1 appends the time stamp; any other value leaves the line without it.
        if (alertTs == 1)
            sb.append(new SimpleDateFormat(SURGARD_DATE_FORMAT).format(rec.date));

        return sb.toString();
    }

    /**
     * Exact, case-sensitive match against each entry of PROTOCOLS; a null argument yields false.
     */
    public static boolean isValidProtocol(String protocol) {
        for(String proto : PROTOCOLS) {
            if (proto.equals(protocol))
                return true;
        }
        return false;
    }
}
