/*
 * Parses the Ademco 685 text stream from one connection into frames and turns each well-formed
 * frame into a single event for the connector's handler. Received text is appended to a buffer.
 * onStringRecv cuts out each span from a line feed to the next carriage return, answers a ping
 * frame with an ACK byte and passes well-formed frames to onCommand. onCommand reads the account
 * and data fields and maps the data byte to an alarm flag and an event code. It then calls
 * emitMessage, which opens a session, sends one history record and closes the session.
 */
package ru.melnonor.idp.protocol.ademco685;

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
import ru.melnonor.idp.server.ObjIdent;

public class IDPAdemco685ProtocolProcessor extends IDPBaseProtocolProcessor {

    private static final Logger logger = Logger.getLogger("IDPAdemco685ProtocolProcessor");

    private static final String BEGIN_STRING = "\n";
    private static final String END_STRING = "\r";
    private static final String ACK_RESPONSE = "\6";
    private static final String NULL_MESSAGE = "\n00 OKAY @\r";

    /**
     * A well-formed frame is 12 characters: line feed, two characters, space, four hex account
     * digits, space, two hex data digits, carriage return.
     */
    private static final int PACKET_LENGTH = 12;
    /**
     * When the buffer grows past 100 characters, it is cut down to its last 13 characters, one
     * frame length plus one.
     */
    private static final int PACKET_MAX_LENGTH = 100;

    /**
     * Unconsumed text carried between reads; handleAccept creates a separate processor for each
     * connection, so this text is never mixed between connections.
     */
    private String buffer = "";

    public IDPAdemco685ProtocolProcessor(IDPConnector connector, IDPDataSender sender) {
        super(connector, sender);
    }

    @Override
    public void onBytesRecv(byte[] s) {
        // The bytes are decoded with the platform default charset.
        onStringRecv(new String(s));
    }

    /**
     * Обработчик принятых данных
     * 
     * @param rcvd принятые данные
     */
    @Override
    public void onStringRecv(String rcvd) {
        buffer += rcvd;
        // Keeps the buffer from growing without limit when no terminator arrives: with 101
        // characters buffered, substring(101 - 12 - 1) keeps characters 88 to 100, the last 13.
        if (buffer.length() > PACKET_MAX_LENGTH) {
            buffer = buffer.substring(buffer.length() - PACKET_LENGTH - 1);
        }

        logger.log(Level.INFO, "{0}: RECV({1}): \"{2}\"",
                new Object[]{getConnector(), buffer.length(),
                    buffer.replace(END_STRING, "\\r").replace(BEGIN_STRING, "\\n")});

        while (buffer.length() > 0) {

            int posBegin = buffer.indexOf(BEGIN_STRING);
            int posEnd = buffer.indexOf(END_STRING);
            String cmd;

            // Without both a line feed and a carriage return no whole frame is present yet, so the
            // partial text stays buffered for the next read.
            if (posBegin < 0) {
                return;
            }

            if (posEnd < 0) {
                return;
            }

            // A carriage return before the first line feed ends a frame whose start was lost, so
            // everything before the line feed is dropped and the scan restarts; "AB\r\n18..."
            // becomes "\n18...".
            if (posEnd < posBegin) {
                buffer = buffer.substring(posBegin);
                continue;
            }

            // The frame keeps both delimiters, so a normal event frame is 12 characters long.
            cmd = buffer.substring(posBegin, posEnd + 1);

            // The ping frame is 11 characters long, so isValid rejects it and control reaches the
            // equality test.
            if (isValid(cmd)) {
                onCommand(cmd);
            } else if (cmd.equals(NULL_MESSAGE)) {
                logger.log(Level.INFO, "{0}: ping message", getConnector());
                sendString(ACK_RESPONSE);
            } else {
                logger.log(Level.WARNING, "{0}: INVALID COMMAND {1}",
                        new Object[]{getConnector(), cmd.replace(END_STRING, "\\r").replace(BEGIN_STRING, "\\n")});
            }
            // Removes the frame and everything before it, whether it was handled, answered as a
            // ping or rejected, so the loop always makes progress.
            buffer = buffer.substring(posEnd + END_STRING.length());
        }
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void checkTimeout() {
    }

    /**
     * Example: "\n18 1234 A2\r" gives account 0x1234 = 4660 and data 0xA2. That is an alarm, and
     * low digit 2 gives code 131. Characters 1 and 2 are ignored. Non-hex digits are logged and
     * the frame is dropped without an ACK.
     */
    private void onCommand(String command) {

        logger.log(Level.INFO, "{0}: command : \"{1}\"", new Object[]{getConnector(), command});

        int accountNumber;
        int data;
        try {
            accountNumber = Integer.parseInt(command.substring(4, 8), 16);
            data = Integer.parseInt(command.substring(9, 11), 16);
        } catch (NumberFormatException ex) {
            logger.log(Level.WARNING, "{0}: INVALID COMMAND {1}",
                    new Object[]{getConnector(), command.replace(END_STRING, "\\r").replace(BEGIN_STRING, "\\n")});
            return;
        }
        boolean alarm = getAlarmByData(data);
        int eventCode = getEventCodeByData(data);

        // An unsupported data code is still acknowledged because ok stays true; a parse failure or
        // a failed emitMessage sends no ACK.
        boolean ok = true;

        if (0 == eventCode) {
            logger.log(Level.WARNING, "{0}: Unsupported command", getConnector());
        } else {
            // Every event from this protocol is reported with zone 1.
            ok = emitMessage(accountNumber, eventCode, alarm, 1);
        }

        if (ok) {
            sendString(ACK_RESPONSE);
        }
    }

    /**
     * For 0xA5 the high digit is A, so it is an alarm; 0x1B has high digit 1 and is neither 00 nor
     * BB, so it is not.
     */
    private boolean getAlarmByData(int data) {
        // Тревога: старшая шестнадцатеричная цифра A, либо коды 00 и BB
        if ((data & 0xF0) == 0xA0) {
            return true;
        }
        return data == 0 || data == 0xBB;
    }

    /**
     * BB is checked first and gives 628 rather than the 627 its low digit 11 would give. All other
     * values use only the low hex digit, so 0x1B gives 627. Low digits 10 and 12 to 15 give 0,
     * which onCommand treats as unsupported.
     */
    private int getEventCodeByData(int data) {
        
        if (data == 0xBB) {
            return 628;
        }

        int index = data & 0xF;
        
        switch (index) {
            case 0:
                return 602;
            case 1:
                return 400;
            case 2:
                return 131;
            case 3:
                return 120;
            case 4:
                return 110;
            case 5:
                return 770;
            case 6:
                return 771;
            case 7:
                return 772;
            case 8:
                return 301;
            case 9:
                return 314;
            case 11:
                return 627;
            default:
                return 0;
        }
    }

    /**
     * Only the length and the two space positions are checked. onStringRecv's cut already
     * guarantees the leading line feed and the trailing carriage return, and the hex digits are
     * checked when onCommand parses them.
     */
    private boolean isValid(String command) {
        int len = command.length();
        return PACKET_LENGTH == len
                && command.charAt(3) == ' '
                && command.charAt(8) == ' ';
    }

    /**
     * Подготовить сообщение по шаблону и отправить его в сервер
     *
     * @param oid ID объекта
     * @param code код события
     * @param alarm тревога
     * @param zone зона
     * @return успех
     */
    
    private boolean emitMessage(int oid, int code, boolean alarm, int zone) {

        boolean ok = false;
        // Each event gets its own short session with a fresh random id, and the offline-timeout
        // check is turned off for it.
        SessionProps props = new SessionProps();
        props.setCheckOfflineTimeout(false);
        String sessionId = UUID.randomUUID().toString();
        long imei;
        
        try {
            // If no surrogate identifier can be built, the method returns before any session is
            // opened, so there is nothing to close.
            imei = makeSurrogateImei(oid);
        } catch (SurrogateImei.SurrogateImeiException ex) {
            logger.log(Level.SEVERE, null, ex);
            return false;
        }

        ObjIdent ident = new ObjIdent(imei, oid);
        // When USE_EXISTING_IMEI is 1, the identifier held by ident after onSessionOpened replaces
        // the surrogate one, so the record carries whatever the handler left there.
        boolean useExistingImei = getConnector().getLong("USE_EXISTING_IMEI", 0) == 1;
        ident.setUseExistingImei(useExistingImei);
        getConnector().getHandler().onSessionOpened(getConnector(), sessionId, ident, props);
        if (useExistingImei) {
            imei = ident.getImei();
        }

        try {


            ContactHistoryRec hr = new ContactHistoryRec();
            hr.imei = imei;
            // The record's object id is derived from the final identifier, while accountCode keeps
            // the raw account number parsed from the frame.
            hr.oid = Obj.extIdFromIMEI(imei);
            hr.accountCode = oid;
            hr.alarm = alarm;
            hr.eventCode = code;
            hr.zoneNum = zone;
            hr.partitionNum = 1;
            hr.date = new Date();
            hr.receiveDate = new Date();
            hr.channel = SessionChannelType.ADEMCO_685.getValue();

            // The handler receives exactly one message per session.
            IDPMessage messages[] = new IDPMessage[1];
            messages[0] = new IDPMessage(this.getConnector(), hr, sessionId);
            getConnector().getHandler().onMessages(getConnector(), sessionId, imei, messages);

            ok = true;

        } catch (IDPMessageHandlerException ex) {
            logger.log(Level.SEVERE, null, ex);
        } finally {
            // The session is closed whether or not delivery succeeded; exceptions other than
            // IDPMessageHandlerException still propagate, but only after this close runs.
            getConnector().getHandler().onSessionClosed(getConnector(), sessionId, ident, props);
        }

        return ok;
    }

    /**
     * Make surrogate imei.
     *
     * @param oid object id
     * @return imei number
     * @throws SurrogateImei.SurrogateImeiException
     */
    protected Long makeSurrogateImei(int oid) throws SurrogateImei.SurrogateImeiException {

        // The prefix comes from the connector setting OBJECT_PREFIX, 0 when unset, and is narrowed
        // from long to int.
        int prefix = (int) getConnector().getLong("OBJECT_PREFIX", 0);
        return SurrogateImei.from4(oid, prefix, "1");
    }
}
