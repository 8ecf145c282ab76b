/*
 * Receives Surgard V4 text frames over TCP, splits them on a DC4 delimiter, validates each
 * fixed-width record and forwards it as a contact-history message, answering each non-empty frame
 * with a one-byte ACK or NAK. Bytes enter through onBytesRecv and are appended to the instance's
 * buffer in onStringRecv. Each complete frame goes to onCommand, which checks the length and reads
 * the fields at fixed offsets before calling emitMessage. emitMessage wraps the record in a
 * short-lived handler session that is opened and closed around one message. The connector settings
 * AT_ANY_SEND_ACK and OBJECT_PREFIX set the reply to bad frames and the surrogate IMEI prefix.
 */
package ru.melnonor.idp.protocol.surgard_v4.in;

import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.devices.SurrogateImei;
import ru.melnonor.idp.connector.IDPBaseProtocolProcessor;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPDataSender;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.surgard_v4.SurgardV4Protocol;
import ru.melnonor.idp.server.ObjIdent;

public class IDPSurgardV4ProtocolProcessor extends IDPBaseProtocolProcessor {

    private static final Logger logger = Logger.getLogger(IDPSurgardV4ProtocolProcessor.class.getName());

    /**
     * Java octal escapes: \24 is 0x14 (DC4), \6 is 0x06 and \25 is 0x15, which are the byte values
     * sendString checks when it labels replies in the log.
     */
    final String DELIMITER = "\24"; //<DC4> - anything but regular command symbols
    final String ACK_RESPONSE = "\6"; //<ACK>
    final String NACK_RESPONSE = "\25"; //<NAK>

    /**
     * Holds received text that has no closing delimiter yet; it persists across calls, so a frame
     * split over several TCP reads is put back together.
     */
    private String buffer = "";

    public IDPSurgardV4ProtocolProcessor(IDPConnector connector, IDPDataSender sender) {
        super(connector, sender);
    }

    @Override
    public void onBytesRecv(byte[] bytes) {
        // Decodes with the platform default charset before logging and buffering.
        String str = new String(bytes);
        logger.log(Level.FINE, "---- Input TCP Surgard. RECV :"
                + "\n connector = " + getConnector()
                + "\n recv data = \"" + str.replace("\r", "\\r").replace("\n", "\\n")
                + "\" [" + bytes.length + "]" + printBytes(bytes));
        onStringRecv(str);
    }

    @Override
    public void onStringRecv(String rcvd) {
        // buffer and process
        buffer += rcvd;

        // Each pass takes one delimiter-terminated frame off the front, and the loop stops when
        // the buffer is empty or has no delimiter left. Example: the buffer "X<DC4>YZ" yields the
        // frame "X" and leaves "YZ" waiting for more data.
        while (buffer.length() > 0) {
            // first, try delimiter
            int pos = buffer.indexOf(DELIMITER);
            if (pos < 0) {
                // Text with no delimiter that is longer than a frame plus one spare character can
                // never become a valid frame, so it is dropped and answered once. Shorter text is
                // kept for the next read.
                if (buffer.length() > SurgardV4Protocol.SURGARD_LEN + 1) {
                    logger.log(Level.SEVERE, "---- Input TCP Surgard. FAIL. Command buffer length :"
                            + "\n connector = " + getConnector()
                            + "\n buffer    = \"" + buffer.replace("\r", "\\r").replace("\n", "\\n")
                            + "\" [" + buffer.length() + "]" + printBytes(buffer.getBytes()));

                    // reset current chunk in case of unknown grammar
                    buffer = "";
                    sendString(atAnySendACK() ? ACK_RESPONSE : NACK_RESPONSE);

                } else {
                    logger.log(Level.INFO, "---- Input TCP Surgard. Recive more command buffer :"
                            + "\n connector = " + getConnector()
                            + "\n buffer    = \"" + buffer.replace("\r", "\\r").replace("\n", "\\n")
                            + "\" [" + buffer.length() + "]" + printBytes(buffer.getBytes()));
                }
                break;
            }

            // replace 'A's with '0's
            String command = buffer.substring(0, pos).replaceAll("A", "0");

            // cut'n'tail
            buffer = buffer.substring(pos + DELIMITER.length());
            // Empty frames, from two delimiters in a row or a leading delimiter, get no reply at
            // all.
            if (command.length() > 0) {
                boolean okCommand = onCommand(command);

                if (okCommand) {
                    // one and only one ACK on incoming record
                    sendString(ACK_RESPONSE);

                } else {
                    // A rejected frame still gets an ACK when AT_ANY_SEND_ACK is set, and a NAK
                    // otherwise.
                    sendString(atAnySendACK() ? ACK_RESPONSE : NACK_RESPONSE);
                }
            }
        } // while (buffer.length() > 0)
    }

    /**
     * Validates one frame and emits it. Returns true only if every field passes and the handler
     * accepted the message. Any exception is logged and yields false, including the ones thrown
     * when a frame has no space or a short tail and split or substring fails.
     */
    private boolean onCommand(String commandBase) {
        logger.log(Level.FINE, "---- Input TCP Surgard. On command :"
                + "\n connector = " + getConnector()
                + "\n command   = \"" + commandBase.replace("\r", "\\r").replace("\n", "\\n")
                + "\" [" + commandBase.length() + "]" + printBytes(commandBase.getBytes()));

        String command = new String(commandBase);
        try {

            // This exact frame counts as a success without being parsed or emitted.
            if("1011           @    ".equals(command)) {
                return true;
            }

            // одним символом длиннее — отбрасываем первый символ
            if (command.length() == SurgardV4Protocol.SURGARD_LEN + 1) {
                command = command.substring(1);
            }

            if (command.length() != SurgardV4Protocol.SURGARD_LEN) {
                logger.log(Level.SEVERE, "---- Input TCP Surgard. FAIL. Command length :"
                        + "\n connector = " + getConnector()
                        + "\n command   = \"" + commandBase.replace("\r", "\\r").replace("\n", "\\n")
                        + "\" [" + commandBase.length() + "]" + printBytes(commandBase.getBytes()));
                return false;
            }

            // splited command
            String[] split = command.split(" ");
            String head = split[0];
            String tail = split[1];
            // head
            if (4 != head.length()) {
                logger.log(Level.SEVERE, "---- Input TCP Surgard. FAIL. Command HEAD length :"
                        + "\n connector = " + getConnector()
                        + "\n command   = \"" + commandBase.replace("\r", "\\r").replace("\n", "\\n")
                        + "\" [" + commandBase.length() + "]" + printBytes(commandBase.getBytes())
                        + "\n HEAD      = \"" + head + "\"");
                return false;
            }

            // protocol
            int pos = 0;
            // Tail layout by offset: 0–1 protocol, 2–5 hex account number, 6 qualifier, 7–9 event
            // code, 10–11 area, 12–14 zone.
            String protocol = tail.substring(pos, pos + 2);
            if (!SurgardV4Protocol.isValidProtocol(protocol)) {
                logger.log(Level.SEVERE, "---- Input TCP Surgard. FAIL. Command PROTOCOL type :"
                        + "\n connector = " + getConnector()
                        + "\n command   = \"" + commandBase.replace("\r", "\\r").replace("\n", "\\n")
                        + "\" [" + commandBase.length() + "]" + printBytes(commandBase.getBytes())
                        + "\n PROTOCOL  = \"" + protocol + "\"");
                return false;
            }

            // object identity
            pos = 2;
            String sOid = tail.substring(pos, pos + 4);
            // Parsed as hexadecimal, so "12B4" gives 4788. Non-hex text gives null.
            Integer oid = guessOid(sOid);
            if (null == oid) {
                logger.log(Level.SEVERE, "---- Input TCP Surgard. FAIL. Command OID number :"
                        + "\n connector = " + getConnector()
                        + "\n command   = \"" + commandBase.replace("\r", "\\r").replace("\n", "\\n")
                        + "\" [" + commandBase.length() + "]" + printBytes(commandBase.getBytes())
                        + "\n OID       = \"" + sOid + "\"");
                return false;
            }

            // alarm event
            pos = 6;
            String sAlarm = tail.substring(pos, pos + 1);
            // 'E' keeps alarm true, 'R' sets it false, and any other character rejects the frame.
            boolean alarm = true;
            if (sAlarm.equals("R")) {
                alarm = false;
            } else if (!sAlarm.equals("E")) {
                logger.log(Level.SEVERE, "---- Input TCP Surgard. FAIL. Command QUALIFIER :"
                        + "\n connector = " + getConnector()
                        + "\n command   = \"" + commandBase.replace("\r", "\\r").replace("\n", "\\n")
                        + "\" [" + commandBase.length() + "]" + printBytes(commandBase.getBytes())
                        + "\n QUALIFIER = \"" + sAlarm + "\"");
                return false;
            }

            // event code
            pos = 7;
            String sEventCode = tail.substring(pos, pos + 3);
            int eventCode = 1;
            boolean isFailEventCode = false;
            try {
                eventCode = Integer.parseInt(sEventCode, 10);
                // Decimal from 1 to 999, so "000" is rejected while "001" passes.
                if (eventCode < 1 || eventCode > 999) {
                    isFailEventCode = true;
                }
            } catch (Exception ex) {
                isFailEventCode = true;
            }
            if (isFailEventCode) {
                logger.log(Level.SEVERE, "---- Input TCP Surgard. FAIL. Command EVENT code :"
                        + "\n connector = " + getConnector()
                        + "\n command   = \"" + commandBase.replace("\r", "\\r").replace("\n", "\\n")
                        + "\" [" + commandBase.length() + "]" + printBytes(commandBase.getBytes())
                        + "\n EVENT     = \"" + sEventCode + "\"");
                return false;
            }

            // area number
            pos = 10;
            String sArea = tail.substring(pos, pos + 2);
            int areaNumber = 0;
            boolean isFailAreaNumber = false;
            try {
                areaNumber = Integer.parseInt(sArea, 10);
                // Within two characters only non-digit or negative text such as "-1" fails here,
                // and the same holds for the three-character zone below.
                if (areaNumber < 0 || areaNumber > 99) {
                    isFailAreaNumber = true;
                }
            } catch (Exception ex) {
                isFailAreaNumber = true;
            }
            if (isFailAreaNumber) {
                logger.log(Level.SEVERE, "---- Input TCP Surgard. FAIL. Command AREA number :"
                        + "\n connector = " + getConnector()
                        + "\n command   = \"" + commandBase.replace("\r", "\\r").replace("\n", "\\n")
                        + "\" [" + commandBase.length() + "]" + printBytes(commandBase.getBytes())
                        + "\n AREA      = \"" + sArea + "\"");
                return false;
            }

            // zone number
            pos = 12;
            String sZone = tail.substring(pos, pos + 3);
            int zoneNumber = 0;
            boolean idFailZoneNumber = false;
            try {
                zoneNumber = Integer.parseInt(sZone, 10);
                if (zoneNumber < 0 || zoneNumber > 999) {
                    idFailZoneNumber = true;
                }
            } catch (Exception ex) {
                idFailZoneNumber = true;
            }
            if (idFailZoneNumber) {
                logger.log(Level.SEVERE, "---- Input TCP Surgard. FAIL. Command ZONE number :"
                        + "\n connector = " + getConnector()
                        + "\n command   = \"" + commandBase.replace("\r", "\\r").replace("\n", "\\n")
                        + "\" [" + commandBase.length() + "]" + printBytes(commandBase.getBytes())
                        + "\n ZONE      = \"" + sZone + "\"");
                return false;
            }

            // surrogate imei
            Long imei = makeSurrogateImei(oid);
            boolean ok = emitMessage(imei, oid, eventCode, alarm, areaNumber, zoneNumber);
            if (!ok) {
                return false;
            }

            return true;

        } catch (Exception x) {
            // Logs the stack trace first, then the frame context.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, x);
            logger.log(Level.SEVERE, "---- Input TCP Surgard. ERROR. Internal :"
                    + "\n connector = " + getConnector()
                    + "\n command   = \"" + commandBase.replace("\r", "\\r").replace("\n", "\\n")
                    + "\" [" + commandBase.length() + "]" + printBytes(commandBase.getBytes())
                    + "\n Exception = " + x);
        }
        return false;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void checkTimeout() {
    }

    /**
     * Logs each outgoing reply, tagging single-byte 0x06 and 0x15 replies as ACK and NACK, then
     * hands the write to the base class.
     */
    @Override
    public boolean sendString(String str) {
        byte[] bytes = str.getBytes();
        String sACK = "";
        if (bytes.length == 1) {
            if (bytes[0] == 6) {
                sACK = "ACK";
            } else if (bytes[0] == 0x15) {
                sACK = "NACK";
            }
        }

        logger.log(Level.FINE, "---- Input TCP Surgard. SEND :"
                + "\n connector = " + getConnector()
                + "\n send data = [" + bytes.length + "]" + printBytes(bytes) + " " + sACK);
        return super.sendString(str);
    }

    protected boolean isValidLength(String command) {
        return command.length() >= SurgardV4Protocol.SURGARD_LEN
                && command.length() <= SurgardV4Protocol.SURGARD_V4_LEN;
    }

    /**
     * Needs at least four characters and parses them as hexadecimal. A parse failure returns null
     * instead of throwing.
     */
    protected Integer guessOid(String s) {
        if (s.length() >= 4 && s.lastIndexOf(s) <= 8) {
            try {
                return Integer.parseInt(s, 16);
            } catch (Exception x) {
                return null;
            }
        }
        return null;
    }

    /**
     * Wraps one record in its own handler session, with a random UUID id and offline-timeout
     * checking turned off. The finally block closes that session whether or not delivery worked.
     * Returns true only when onMessages returns normally. An IDPMessageHandlerException is logged
     * and gives false, and other exceptions reach onCommand after the session is closed.
     */
    private boolean emitMessage(long imei, int oid, int code, boolean alarm, int area, int zone) {
        logger.log(Level.FINE, "---- Input TCP Surgard. Emit message :"
                + "\n connector = " + getConnector()
                + "\n imei      = " + imei
                + "\n oid       = " + oid
                + "\n code      = " + code
                + "\n alarm     = " + alarm
                + "\n area      = " + area
                + "\n zone      = " + zone);

        boolean ok = false;

        SessionProps props = new SessionProps();
        props.setCheckOfflineTimeout(false);
        String sessionId = UUID.randomUUID().toString();
        ObjIdent ident = new ObjIdent(imei, oid);

        getConnector().getHandler().onSessionOpened(getConnector(), sessionId, ident, props);
        try {
            ContactHistoryRec hr = new ContactHistoryRec();

            hr.imei = imei;
            // An IMEI of zero maps to object id 0 without calling Obj.extIdFromIMEI.
            hr.oid = ((0L == imei) ? 0L : Obj.extIdFromIMEI(imei));
            hr.accountCode = oid;
            hr.alarm = alarm;
            hr.eventCode = code;
            hr.zoneNum = zone;
            hr.partitionNum = area;
            // Both timestamps are the moment of processing and are not read from the frame.
            hr.date = new Date();
            hr.receiveDate = new Date();
            hr.channel = SessionChannelType.SURGARD.getValue();

            IDPMessage[] messages = new IDPMessage[1];
            messages[0] = new IDPMessage(getConnector(), hr, sessionId);
            getConnector().getHandler().onMessages(getConnector(), sessionId, imei, messages);

            ok = true;

        } catch (IDPMessageHandlerException ex) {
            logger.log(Level.SEVERE, "---- Input TCP Surgard. ERROR. Emit message :"
                    + "\n connector = " + getConnector()
                    + "\n Exception = " + ex);

        } finally {
            getConnector().getHandler().onSessionClosed(getConnector(), sessionId, ident, props);
        }
        return ok;
    }

    protected Long makeSurrogateImei(long oid) throws SurrogateImei.SurrogateImeiException {
        // A missing setting gives prefix 0, and the long value is narrowed to int.
        int prefix = (int) getConnector().getLong("OBJECT_PREFIX", 0L);
        return SurrogateImei.from8(oid, prefix);
    }

    private boolean atAnySendACK() {
        // Any nonzero value turns on ACK for rejected and oversized input. A missing setting
        // defaults to 0, which means NAK.
        int p = (int) getConnector().getLong("AT_ANY_SEND_ACK", 0L);
        return (p != 0) ? true : false;
    }

    /**
     * Formats bytes for logs as "{0x31,0x30}", or "{}" for empty input. Negative bytes print as
     * unsigned, so -1 prints as 0xFF.
     */
    private String printBytes(byte bytes[]) {
        String out = "{";
        for (int ib = 0; ib < bytes.length; ib++) {
            if (ib > 0) {
                out += ",";
            }
            out += String.format("0x%02X", bytes[ib]);
        }
        out += "}";
        return out;
    }

}
