package ru.melnonor.idp.protocol.altonika;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.devices.SurrogateImei;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPDataSender;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.IDPModemProtocolProcessor;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.server.ObjIdent;
import ru.melnonor.idp.server.Utils;

public class IDPAltonikaProtocolProcessor extends IDPModemProtocolProcessor {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPAltonikaProtocolProcessor");

    /**
     * The value chosen at construction fixes the frame length, the delimiter and the parser for
     * the whole life of the processor.
     */
    public enum AltonikaProtocol {
        PROTOCOL_200_RD,
        PROTOCOL_200_P,
        PROTOCOL_202
    }

    // 200P
    // <7E><Message sign><NH|NL><xx><xx><minutes><hours><day><month by tetrad><CRC>
    // 202
    // <PREFIX><LIC><PN><CODE><DATE>
    // Network Header (NH):
    // bit3..bit0 - High 4 bits of the facility account code
    // Network Low (NL):
    // bit7..bit0 - Low 8 bits of the facility account code
    private static final char PACKET_ACK = '6';

    /**
     * The buffer arithmetic counts delimiters by their length: one char for 202, two for the 200
     * formats.
     */
    private static final String DELIMITER_202 = "\u0014";
    private static final String DELIMITER_200 = "\r\n";
    /**
     * Frame lengths exclude the delimiter. A 202 frame is either 20 chars or the extended 34
     * chars, whose longer tail carries the event date.
     */
    private static final int PACKET_LENGTH_200_RD = 10;
    private static final int PACKET_LENGTH_200_P = 13;
    private static final int PACKET_LENGTH_202_PN = 20;
    private static final int PACKET_LENGTH_202_EXT_PN = 34;
    // Information messages signs:
    // “I” – 0x49 (information message)
    // “T” – 0x54 (test message). Only server answer is transmitted.
    private static final byte PROTO_200P_PREAMBULA = 0x7E;
    private final static byte PROTO_200P_INFO = 0x49;
    private final static byte PROTO_200P_TEST = 0x54;
    // Message type is taken from the high tetrad of NH
    private static final byte NH_200P_OBJECT_MES = 0x00;
    private static final byte NH_200P_SYSTEM_MES = 0x20;
    private static final byte NH_200P_OBJECT_OFF = 0x30;
    private static final byte NH_200P_OBJECT_ON = 0x40;
    private static final byte NH_200P_OBJECT_DELETED = 0x50;
    private static final byte NH_200P_OBJECT_TRAINED = 0x60;

    /**
     * Offsets index the byte array of a 200P frame: 0 is the preamble, 1 the message sign, 2 NH, 3
     * NL, 4 and 5 the A and B status bytes, and 6 to 9 minute, hour, day and month. The checksum
     * is the last byte.
     */
    private static final int OFFSET_200P_NH = 2;
    private static final int OFFSET_200P_NL = OFFSET_200P_NH + 1;
    private static final int OFFSET_200P_A = OFFSET_200P_NL + 1;
    private static final int OFFSET_200P_B = OFFSET_200P_A + 1;
    private static final int OFFSET_200P_MIN = OFFSET_200P_B + 1;
    private static final int OFFSET_200P_HOUR = OFFSET_200P_MIN + 1;
    private static final int OFFSET_200P_DAY = OFFSET_200P_HOUR + 1;
    private static final int OFFSET_200P_MONTH = OFFSET_200P_DAY + 1;

    /**
     * The fixed reply to every 200P frame that passes the preamble, sign and CRC checks; its
     * content never depends on the request.
     */
    private static final byte[] answer200P = {
        PROTO_200P_PREAMBULA,
        0x4B,
        //mes data
        0x30,
        0x30,
        0x30,
        0x30,
        0x30,
        0x30,
        0x30,
        //mes data
        //Control sum
        0x69,
        //Control sum
        '\r', '\n'};

    private static final String ANSWER_200P = new String(answer200P);

    private final AltonikaProtocol curProtocol;
    /**
     * Set only for 202; it switches onStringRecv to the framing loop that tries both 202 lengths.
     */
    private boolean protocol202;
    /**
     * The length of the frame being consumed. trimBuffer drops this many chars plus the delimiter,
     * so the 202 loop must set it to the length it just matched before trimming.
     */
    private int curPacketLen = PACKET_LENGTH_200_RD;
    /**
     * Holds received text not yet consumed as frames, so a frame split across reads is completed
     * on a later call.
     */
    private String buffer = "";
    private String curDelimiter = DELIMITER_200;

    /**
     * Last decoded A and B flags per surrogate IMEI, so that parseInfoBytes reports only
     * transitions; a device missing from the map is compared against all-false flags.
     */
    private final Map<Long, AltonikaInfoBytes> states = new ConcurrentHashMap<>();

    public IDPAltonikaProtocolProcessor(IDPConnector connector, IDPDataSender sender, AltonikaProtocol proto) {
        super(connector, sender, SessionChannelType.ALTONIKA);
        this.curProtocol = proto;
        if (AltonikaProtocol.PROTOCOL_202 == curProtocol) {
            protocol202 = true;
            curDelimiter = DELIMITER_202;
        } else if (AltonikaProtocol.PROTOCOL_200_P == curProtocol) {
            curPacketLen = PACKET_LENGTH_200_P;
        }
    }

    @Override
    public void onBytesRecv(byte[] data) {
        // One char per byte (ISO-8859-1), so onCommand200P gets the same bytes back with getBytes in
        // the same charset; a multi-byte default charset (UTF-8) would mangle bytes from 0x80 up.
        this.onStringRecv(new String(data, StandardCharsets.ISO_8859_1));
    }

    @Override
    public void onStringRecv(String rcvd) {
        // A frame can arrive in pieces, so new text is appended and only whole frames are removed.
        buffer += rcvd;
        logger.log(Level.FINE, "{0}: RECV({1}): \"{2}\"",
                new Object[]{getConnector(), buffer.length(), buffer});
        if (protocol202) {
            curPacketLen = PACKET_LENGTH_202_PN;
            // A frame can be judged only once at least 21 chars are buffered (20 plus the one-char
            // delimiter).
            while (isEnoughBufLen(PACKET_LENGTH_202_PN)) {
                String cmd = null;
                boolean preserveBuffer = false;
                try {
                    if (isCompleteCmd(PACKET_LENGTH_202_PN)) {
                        cmd = buffer.substring(0, PACKET_LENGTH_202_PN);
                        curPacketLen = PACKET_LENGTH_202_PN;
                        onCommand(cmd);
                    } else if (isEnoughBufLen(PACKET_LENGTH_202_EXT_PN)) {
                        cmd = buffer.substring(0, PACKET_LENGTH_202_EXT_PN);
                        if (isCompleteCmd(PACKET_LENGTH_202_EXT_PN)) {
                            curPacketLen = PACKET_LENGTH_202_EXT_PN;
                            onCommand(cmd);
                        } else {
                            logger.log(Level.SEVERE, "error while parsing extended command: " + cmd
                                    + "; no delimiter");
                            int firstDelimiterIdx = buffer.indexOf(curDelimiter);
                            if (firstDelimiterIdx != -1 && firstDelimiterIdx != buffer.length() - 1) {
                                logger.log(Level.WARNING, "cut buffer " + buffer + "(" + buffer.length() +
                                        ") in accordance to first delimiter position = " + firstDelimiterIdx);
                                buffer = buffer.substring(firstDelimiterIdx + 1);
                                continue;
                            }
                            logger.log(Level.WARNING, "clear buffer " + buffer + "(" + buffer.length() +
                                    ") in accordance to first delimiter position = " + firstDelimiterIdx);
                            buffer = "";
                            return;
                        }
                    } else {
                        // Between 21 and 34 chars with no delimiter at 20 may be an unfinished
                        // extended frame, so nothing is trimmed and the loop waits for more text.
                        preserveBuffer = true;
                        logger.log(Level.FINE, "skip iteration due to incomplete command in current buffer: " + buffer);
                    }
                } catch (Exception ex) {
                    // A parser exception is logged and the frame is still trimmed below, so one
                    // bad frame cannot stall the buffer.
                    logger.log(Level.SEVERE, "error while processing command: " + cmd, ex);
                }
                if (preserveBuffer) {
                    logger.log(Level.FINE, "preserve current buffer state: " + buffer);
                    break;
                }
                // Uses the curPacketLen set for the frame just handled.
                trimBuffer();
            }
        } else {
            // In the 200 formats every frame has the same length, so each pass takes the next
            // curPacketLen chars plus the two-char "\r\n".
            while (isEnoughBufLen(curPacketLen)) {
                String cmd = buffer.substring(0, curPacketLen);
                try {
                    if (isCompleteCmd(curPacketLen)) {
                        onCommand(cmd);
                    } else {
                        // A frame without "\r\n" at its end is still trimmed below, so the loop
                        // advances by a full frame length rather than searching for the next
                        // delimiter.
                        logger.log(Level.SEVERE, "error while processing command: " + cmd + "; no delimiter");
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "error while processing command: " + cmd, ex);
                }
                trimBuffer();
            }
        }
    }

    @Override
    public void onStarted() {
    }

    /**
     * Reads minute, hour, day and month as two decimal digits each from chars 20 to 27 of an
     * extended 202 frame and sets them on the current time, with seconds and milliseconds zeroed
     * and the year taken from the clock. For example, the chars "30142503" give 14:30 on 25 March.
     * If any field fails to parse, none is set and the current time is returned.
     */
    private Date parseEventDate(String command) {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        try {
            int min = Integer.parseInt(command.substring(20, 22), 10);
            int hour = Integer.parseInt(command.substring(22, 24), 10);
            int day = Integer.parseInt(command.substring(24, 26), 10);
            int month = Integer.parseInt(command.substring(26, 28), 10);

            // Calendar months are zero-based, hence month - 1.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DATE, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, min);
        } catch (NumberFormatException ex) {
            logger.log(Level.WARNING, "{0}: error parse date - {1}",
                    new Object[]{getConnector(), ex.getMessage()});
        }
        return calendar.getTime();
    }

    /**
     * Compares the new flags with those stored for hr.imei and emits one event per changed flag,
     * refilling the same record with that flag's code, partition and zone; emitMessage copies the
     * record, so events already sent are unaffected. Example: stored A 0x02, new A 0x06 changes
     * only volume, which gives one event 132 with alarm true, partition 1 and zone 3. A device's
     * first frame emits an alarm for each set flag and nothing for clear ones.
     */
    private void parseInfoBytes(final int flagsA, final int flagsB, final ContactHistoryRec hr) {
        AltonikaInfoBytes info = new AltonikaInfoBytes(flagsA, flagsB);
        AltonikaInfoBytes oldInfo = states.get(hr.imei);
        if (null == oldInfo) {
            oldInfo = new AltonikaInfoBytes();
        }

        if (info.isPerimeter() != oldInfo.isPerimeter()) { // проникновение в помещение
            // hr.alarm carries the new flag value, so a flag falling from true to false is emitted
            // with alarm false.
            hr.alarm = info.isPerimeter();
            hr.eventCode = 131;
            hr.partitionNum = 1;
            hr.zoneNum = 1;
            emitMessage(hr);
        }

        if (info.isVolume() != oldInfo.isVolume()) { // 8 - Объемный
            hr.alarm = info.isVolume();
            hr.eventCode = 132;
            hr.partitionNum = 1;
            hr.zoneNum = 3;
            emitMessage(hr);
        }

        if (info.isFire() != oldInfo.isFire()) { // 0С - Зона пожарная автоматическая 
            hr.alarm = info.isFire();
            hr.eventCode = 110;
            hr.partitionNum = 1;
            hr.zoneNum = 5;
            emitMessage(hr);
        }

        if (info.isPoliceCall() != oldInfo.isPoliceCall()) { // Вызов охраны
            hr.alarm = info.isPoliceCall();
            hr.eventCode = 120;
            hr.partitionNum = 1;
            hr.zoneNum = 4;
            emitMessage(hr);
        }

        if (info.isDoor() != oldInfo.isDoor()) { // 86 - Вход-выход
            hr.alarm = info.isDoor();
            hr.eventCode = 134;
            hr.partitionNum = 1;
            hr.zoneNum = 1;
            emitMessage(hr);
        }

        if (info.isBatteryLow() != oldInfo.isBatteryLow()) { // Низкий заряд аккумулятора
            hr.alarm = info.isBatteryLow();
            hr.eventCode = 302;
            hr.partitionNum = 0;
            hr.zoneNum = 0;
            emitMessage(hr);
        }

        if (info.isAlarm220() != oldInfo.isAlarm220()) { // внешнее первичное напряжение
            hr.alarm = info.isAlarm220();
            hr.eventCode = 301;
            hr.partitionNum = 0;
            hr.zoneNum = 0;
            emitMessage(hr);
        }

        if (info.isInputWait() != oldInfo.isInputWait()) { // 8A – 24 Зона 24h Авария
            hr.alarm = info.isInputWait();
            hr.eventCode = 138;
            hr.partitionNum = 1;
            hr.zoneNum = 1;
            emitMessage(hr);
        }

        // Arm and disarm are emitted only on the rising edge and only while the other bit is
        // clear. Both use code 400 and differ only in alarm true or false, so if both bits are set
        // together, neither is emitted.
        if (!oldInfo.isArm() && info.isArm() && !info.isDisarm()) { // Взят на охрану
            hr.alarm = true;
            hr.eventCode = 400;
            hr.partitionNum = 1;
            hr.zoneNum = 0;
            emitMessage(hr);
        }

        if (!oldInfo.isDisarm() && info.isDisarm() && !info.isArm()) { // Снят с охраны
            hr.alarm = false;
            hr.eventCode = 400;
            hr.partitionNum = 1;
            hr.zoneNum = 0;
            emitMessage(hr);
        }

        // сохраняем изменения
        states.put(hr.imei, info);
    }

    /**
     * Chars 0 to 5 are the account number in hex, char 6 is the A flags and char 7 the B flags,
     * each a single hex digit; the rest of the frame is not read. One hex digit is 0 to 15, so
     * only masks 0x02, 0x04 and 0x08 can be set. Example: "0004D2C3" gives account 1234, volume
     * and fire from C, and battery low from 3.
     */
    private void onCommand200RD(String command) throws Exception {
        int oid = Integer.parseInt(command.substring(0, 6), 16);
        int Adata = Integer.parseInt(command.substring(6, 7), 16);
        int Bdata = Integer.parseInt(command.substring(7, 8), 16);

        ContactHistoryRec hr = new ContactHistoryRec();
        // The account number and the connector's OBJECT_PREFIX together form the surrogate IMEI
        // that keys states and serves as the session identity in emitMessage.
        int objPrefix = (int) getConnector().getLong("OBJECT_PREFIX", 0L);
        hr.imei = SurrogateImei.from4(oid, objPrefix, "1");
        hr.oid = Obj.extIdFromIMEI(hr.imei);
        hr.accountCode = oid;

        // RD frames carry no time, so the event is stamped with the time of receipt.
        hr.date = new Date();

        parseInfoBytes(Adata, Bdata, hr);
    }

    private void onCommand200P(final String command) throws Exception {
        // ISO-8859-1 turns each char back into the byte onBytesRecv received, so index i of data
        // matches char i of the frame.
        byte[] data = command.getBytes(StandardCharsets.ISO_8859_1);

        //контроль преамбулы
        byte preambula = data[0];
        if (preambula != PROTO_200P_PREAMBULA) {
            throw new Exception("Bad preambula (200P protocol)");
        }
        //контроль преамбулы 

        //контроль типа сообщения
        byte mesSign = data[1];
        if (mesSign != PROTO_200P_INFO && mesSign != PROTO_200P_TEST) {
            throw new Exception("Unknown message sign (200P protocol)");
        }
        //контроль типа сообщения    

        //контроль CRC
        int inCRC = data[command.length() - 1] & 0xFF;
        int calcCRC = bcc8(data, (command.length() - 1)) & 0xFF;
        if (inCRC != calcCRC) {
            String mes = String.format("Incorrect CRC (200P protocol) in=%02X, calc=%02X", (byte) inCRC, (byte) calcCRC);
            throw new Exception(mes);
        }
        //контроль CRC

        //обрабатываем запрос
        if (mesSign == PROTO_200P_TEST) {
            sendString(ANSWER_200P);
            return;
        }

        // The account number has 12 bits: the low nibble of NH above the 8 bits of NL. Example: NH
        // 0x35 and NL 0x3C give 0x53C = 1340, and NH's high nibble 0x30 selects object-off with
        // code 952.
        int oid = (data[3] & 0xFF) | ((data[2] & 0xf) << 8);

        ContactHistoryRec hr = new ContactHistoryRec();
        int objPrefix = (int) getConnector().getLong("OBJECT_PREFIX", 0L);
        hr.imei = SurrogateImei.from4(oid, objPrefix, "1");
        hr.oid = Obj.extIdFromIMEI(hr.imei);
        hr.accountCode = oid;
        hr.date = new Date();

        // The time fields are raw byte values put into the current date (the month made zero-based),
        // so year and seconds come from the local clock.
        hr.date.setMinutes(data[OFFSET_200P_MIN]);
        hr.date.setHours(data[OFFSET_200P_HOUR]);
        hr.date.setDate(data[OFFSET_200P_DAY]);
        hr.date.setMonth((data[OFFSET_200P_MONTH] & 0xf) - 1);

        // Defaults for the fixed-code messages below; for object messages, parseInfoBytes
        // overwrites alarm, partition and zone per flag.
        hr.alarm = true;
        hr.partitionNum = 0;
        hr.zoneNum = 0;

        // The high nibble of NH picks the message type; an unlisted nibble emits nothing, but the
        // frame is still acknowledged.
        int mesType = data[OFFSET_200P_NH] & 0xF0;
        switch (mesType) {
            case NH_200P_OBJECT_MES:
                parseInfoBytes(data[OFFSET_200P_A], data[OFFSET_200P_B], hr);
                break;
            case NH_200P_SYSTEM_MES:
                hr.eventCode = 948;
                emitMessage(hr);
                break;
            case NH_200P_OBJECT_OFF:
                hr.eventCode = 952;
                emitMessage(hr);
                break;
            case NH_200P_OBJECT_ON:
                hr.eventCode = 953;
                emitMessage(hr);
                break;
            case NH_200P_OBJECT_DELETED:
                hr.eventCode = 954;
                emitMessage(hr);
                break;
            case NH_200P_OBJECT_TRAINED:
                hr.eventCode = 955;
                emitMessage(hr);
                break;
        }
        //обрабатываем запрос

        //отправляем ответ
        sendString(ANSWER_200P);
        //отправляем ответ
    }

    /**
     * Frame layout, all decimal: chars 0 to 3 are the prefix, 7 to 10 the account, 11 the
     * qualifier, 12 to 14 the event code, 15 and 16 the partition and 17 to 19 the zone. Example:
     * "9011 011234E13001003" gives account 1234, alarm true, code 130, partition 1 and zone 3,
     * stamped with the receive time.
     */
    private void onCommand202(String command) throws Exception {
        if ("001".equals(command.substring(0, 3))) { // тестовое сообщение с уровнем сигнала
            logger.log(Level.FINE, "{0}: test packet with signal level",
                    new Object[]{getConnector()});
            sendString(akc202());
            return;
        }

        boolean advancedProto = false;
        // The prefix decides handling: 1011 and 7011 are link tests answered with an ack, 8011
        // adds the event date at chars 20 to 27, and 9011 is a plain event. Anything else throws,
        // so onStringRecv logs the frame and drops it.
        int prefix = Integer.parseInt(command.substring(0, 4), 10);
        if (prefix == 1011 || prefix == 7011) { // тест связи
            logger.log(Level.FINE, "{0}: test packet",
                    new Object[]{getConnector()});
            sendString(akc202());
            return;
        } else if (prefix == 8011) { // расширенный пакет с датой события
            advancedProto = true;
        } else if (prefix != 9011) { // иначе - это не то что ожидалось
            throw new Exception("Unknown command (202 protocol)");
        }

        ContactHistoryRec hr = new ContactHistoryRec();
        int oid = Integer.parseInt(command.substring(7, 11), 10);
        int objPrefix = (int) getConnector().getLong("OBJECT_PREFIX", 0L);
        hr.imei = SurrogateImei.from4(oid, objPrefix, "1");
        hr.oid = Obj.extIdFromIMEI(hr.imei);
        hr.accountCode = oid;
        // Only "E" sets alarm; "R" and "P" leave it false.
        hr.alarm = "E".equals(command.substring(11, 12)); // E: тревога, R: восстановление, P: Повтор
        hr.eventCode = Integer.parseInt(command.substring(12, 15), 10);
        hr.partitionNum = Integer.parseInt(command.substring(15, 17), 10);
        hr.zoneNum = Integer.parseInt(command.substring(17, 20), 10);
        if (advancedProto) {
            hr.date = parseEventDate(command);
        } else {
            hr.date = new Date();
        }

        // 001 – проверка функционального канала
        if (1 == hr.eventCode) {
            logger.log(Level.FINE, "{0}: event code = 1",
                    new Object[]{getConnector()});
            sendString(akc202());
            return;
        }

        logger.log(Level.FINE, "{0}: ContactHistoryRec: \"{1}\"",
                new Object[]{getConnector(), hr.toString()});
        // Repeat frames are acknowledged but not emitted again.
        if ("P".equals(command.substring(11, 12))) {
            logger.log(Level.FINE, "{0}: Repeat packet",
                    new Object[]{getConnector()});
            sendString(akc202());
            return;
        }

        // The ack goes out only when the handler accepted the message.
        if (emitMessage(hr)) {
            sendString(akc202());
        }
    }

    private void onCommand(String command) throws Exception {
        logger.log(Level.INFO, "{0}: PROTOCOL: {1}; EXEC COMMAND({2}): \"{3}\"",
                new Object[]{getConnector(), curProtocol, command.length(), command});
        switch (curProtocol) {
            case PROTOCOL_200_RD:
                onCommand200RD(command);
                break;
            case PROTOCOL_200_P:
                onCommand200P(command);
                break;
            case PROTOCOL_202:
                onCommand202(command);
                break;
            default:
                break;
        }
    }

    /**
     * Opens a fresh session under a random UUID for the device, gives the handler one message
     * built from a copy of the record, and closes the session in finally even when delivery fails.
     * Returns true only when onMessages did not throw IDPMessageHandlerException. That exception
     * is logged; any other exception still closes the session and then reaches the caller.
     */
    private boolean emitMessage(ContactHistoryRec hr) {
        boolean ok = false;

        SessionProps props = new SessionProps();
        props.setCheckOfflineTimeout(false);

        String sessionId = UUID.randomUUID().toString();
        ObjIdent ident = new ObjIdent(hr.imei, hr.accountCode);
        getConnector().getHandler().onSessionOpened(getConnector(), sessionId, ident, props);

        // Each emit routes its own copy: the caller fills the same record again for its next event.
        hr = new ContactHistoryRec(hr);
        hr.receiveDate = new Date();
        // The copy gets the receive time and the Altonika channel code; the event time in date
        // stays as the parser set it.
        hr.channel = SessionChannelType.ALTONIKA.getValue();

        try {

            IDPMessage messages[] = new IDPMessage[1];
            messages[0] = new IDPMessage(getConnector(), hr, sessionId);

            getConnector().getHandler().onMessages(getConnector(), sessionId, hr.imei, messages);
            ok = true;
        } catch (IDPMessageHandlerException ex) {
            logger.log(Level.SEVERE, null, ex);
        } finally {
            getConnector().getHandler().onSessionClosed(getConnector(), sessionId, ident, props);
        }
        return ok;
    }

    /**
     * Builds an outgoing 202 command in the same 20-char layout as incoming frames: qualifier C,
     * code 401 to arm or 441 to disarm, the area as partition, zone 000, then the 202 delimiter.
     * Example: sub-code 1234, area 2 and arm give "9011 011234C40102000". For the 200 formats it
     * sends nothing and returns false.
     */
    public boolean sendAreaControlCommand(long imei, int areaNum, boolean arm) {
        if (curProtocol != AltonikaProtocol.PROTOCOL_202) {
            return false;
        }

        StringBuilder sb = new StringBuilder("9011 01");
        int oid = Obj.getSubCode(imei, 4);
        // %04d pads to four digits; a larger number widens the field and shifts every later
        // position.
        sb.append(String.format("%04d", oid)).
                append('C').
                append(arm ? "401" : "441").
                append(String.format("%02d", areaNum)).
                append("000\u0014");
        sendString(sb.toString());
        return true;
    }

    /**
     * A bitwise checksum over the first length bytes, least significant bit first. Each bit is
     * XORed into bit 0 of crc; a set bit 0 then XORs in 0x70, and crc is rotated right by one
     * within eight bits. The result stays within 0 to 255; for example, the single byte 0x01 gives
     * 0x64.
     */
    private int bcc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            byte cur = data[i];
            for (int j = 0; j < 8; j++) {
                if (1 == (cur & 0x01)) {
                    crc ^= 0x01;
                } else {
                    crc ^= 0x00;
                }
                // The byte shift is arithmetic, but the eight passes read only the original eight
                // bits.
                cur >>= 1;
                if (1 == (crc & 0x01)) {
                    crc ^= 0x70;
                }
                if (1 == (crc & 0x01)) {
                    crc >>= 1;
                    crc += 128;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }

    /**
     * The buffer must hold at least curPacketLen plus the delimiter, as isEnoughBufLen checks, or
     * substring throws.
     */
    private void trimBuffer() {
        buffer = buffer.substring(curPacketLen + curDelimiter.length());
    }

    private boolean isEnoughBufLen(int packetLen) {
        return buffer.length() >= packetLen + curDelimiter.length();
    }

    /**
     * Must follow isEnoughBufLen for the same length, since substring throws on a shorter buffer.
     */
    private boolean isCompleteCmd(int packetLen) {
        return buffer.substring(packetLen, packetLen + curDelimiter.length()).equals(curDelimiter);
    }

    private String akc202() {
        StringBuilder sb = new StringBuilder(16);
        sb.append(PACKET_ACK);
        sb.append(new SimpleDateFormat("ssmmHHddMMyy").format(new Date()));
        Integer crc = bcc8(sb.toString().getBytes(), sb.length());
        byte[] bCrc = new byte[]{crc.byteValue()};
        String hexCrc = Utils.bytesToHex(bCrc);
        logger.log(Level.FINE, "ack CRC: " + crc + "; HEX: " + hexCrc);
        sb.append(hexCrc);
        sb.append(DELIMITER_202);
        logger.log(Level.FINE, "constructed ack: \"" + sb.toString() + "\"");
        return sb.toString();
    }

}
