/*
 * Constants for the Voyager text protocol. They cover the delimiters and command strings sent to
 * the device, the byte prefixes that identify incoming packets, and the set of packet kinds a
 * packet can be classified as.
 */
package ru.melnonor.idp.protocol.voyager;

public class Protocol {

    // Исходящие пакеты
    public static final String PACKET_DELIMITER = "\r\n";
    /**
     * Equals the length of IN_PACKET_DELIMITER, the six bytes CR LF O K CR LF.
     */
    public static final int MINIMUM_PACKET_LENGTH = 6;
    public static final byte[] IN_PACKET_DELIMITER = {'\r','\n','O','K','\r','\n'};
    /**
     * Wraps READY in the same CR LF pair that PACKET_DELIMITER uses.
     */
    public static final String GREETING = "\r\nREADY\r\n";
    public static final String V_FIRMWARE_REQUEST = "+v";
    public static final String V_COMPLEX_REQUEST = "+complex";
    public static final String V_SEND_OK = "send ok";
    public static final String V_MFLAG_ANSWER = "+mflag";
    public static final String V_PGPS_REQUEST = "+PGPS";

    // Входящие пакеты
    public static final byte[] IN_PACKET_VER = {'V','E','R'};
    public static final byte[] IN_PACKET_REV = {'R','E','V'};
    public static final byte[] IN_PACKET_COMPLEX = {'c','o','m','p','l','e','x'};
    public static final byte[] IN_PACKET_PGPS = {'P','G','P','S'};
    public static final byte[] IN_PACKET_MFLAG = {'M','F','L','A','G'};
    public static final byte[] IN_PACKET_TIME = {'T','I','M','E'};
    public static final byte[] IN_PACKET_OUTS = {'O','U','T','S'};

    public enum PacketType {
        PACKET_FIRMWARE,
        PACKET_COMPLEX,
        PACKET_MFLAG,
        PACKET_PGPS,
        PACKET_STORY,
        PACKET_STORY_CAN,
        PACKET_TIME,
        PACKET_OUTS,
        PACKET_UNKNOWN
    }

}
