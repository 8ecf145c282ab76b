/*
 * Turns each complete packet, delivered as a byte array with its delimiter already removed, into
 * steps of a per-connection login and data protocol. The state lives in the C5ConnectionDescriptor
 * stored under the "ConnectionDescriptor" connection attribute. The login runs firmware, then IMEI
 * or account code, then password, then history confirmation, then working. Each handled packet
 * sets the next state and queues the next device command, which is then sent by
 * finalizeCommandExecution and executeNextCommand. Only valid history records go further up the
 * chain, wrapped in a ContactProcessorPacket. Replies to pings, signal levels and time requests
 * are queued as responses and stopped here.
 */
package ru.melnonor.idp.protocol.contact5.filters;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.devices.SurrogateImei;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerComposite;
import ru.melnonor.idp.logging.PreLog;
import ru.melnonor.idp.protocol.contact5.C5ConnectionDescriptor;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.contact5.IDPMessageStorageHandler;
import ru.melnonor.idp.protocol.contact5.Protocol;
import ru.melnonor.idp.server.Utils;

/**
 * Protocol filter that sits above ContactMessageFilter and consumes the byte[] messages it
 * produces.
 */
public class ContactMessageParser extends IDPConnectorFilter {
    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.ContactMessageParser");
    // авторизация по ИМЕЙ
    private boolean useImei = true;

    public ContactMessageParser(IDPConnector connector) {
        super(connector);
        // Any AUTH_BY_IMEI value other than 1 switches the login to account code plus password,
        // checked against storage.
        this.useImei = 1 == connector.getLong("AUTH_BY_IMEI", 1);
    }

    @Override
    public NextAction handleAccept(FilterChainContext ctx) throws IOException {
        return ctx.getInvokeAction();
    }

    // убрать сессию из списка активных сессий
    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        // No descriptor means the accept step never ran for this connection, so there is no
        // session to report.
        C5ConnectionDescriptor cdesc = (C5ConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        if (null == cdesc) {
            return ctx.getStopAction();
        }
        // Close events go further up only for sessions that received both an IMEI and a password.
        // A failed password check clears both fields, so such sessions are stopped here as well.
        if (null == cdesc.getImei() || null == cdesc.getPassword()) {
            // не удалось авторизоваться, ругаться не нужно
            return ctx.getStopAction();
        }
        // и продолжить обработку
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        // получим данные пакета
        final byte[] bytes = ctx.getMessage();
        C5ConnectionDescriptor cdesc;
        final String message;
        // The trimmed text drives command matching. The raw bytes are kept because PACK payloads
        // are binary and are read byte by byte.
        message = (new String(bytes)).trim();
        // получить сессию контакта
        cdesc = (C5ConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        logger.log(Level.FINE, "{0}: RCVD({1}): \"{2}\" 0x{3}",
                new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx),
                    bytes.length, message, Utils.bytesToHex(bytes)});
        // Просто обработать статус области.
        if (cdesc.isAreaCtrlCmd() && isAreaPacket(message)) {
            cdesc.completeAreaCtrlCmd();
            cdesc.finalizeCommandExecution();
            cdesc.executeNextCommand();
            return ctx.getStopAction();
        }
        // Only a fully valid PACK or a valid EVENT sets this flag, so every other message ends at
        // this filter.
        boolean allowNextFilter = false; // по-умолчанию собщения не идут выше
        // проверить состояние
        switch (cdesc.getProtocolState()) {
            // The first packet after "+gt" only switches the state to working. That packet's
            // content is not parsed.
            case PS_CONFIRM_HISTORY_SEND:
                // контакт начал передавать "PACK" или "EVENT"
                logger.log(Level.FINE, "{0}: awaiting history...", Utils.getConnectorPeerAddr(getConnector(), ctx));
                cdesc.setProtocolState(C5ConnectionDescriptor.ProtocolState.PS_WORKING);
                break;
            case PS_WORKING:
                if (message.startsWith("PACK:")) {
                    // распакованные данные должны быть длиной 14*X
                    logger.log(Level.FINE, "{0}: processing PACKED data...", Utils.getConnectorPeerAddr(getConnector(), ctx));
                    int prefix_len = "PACK:".length();
                    // Layout after "PACK:" is two address bytes (high byte first), a record count
                    // byte, the payload, then an ADD byte and an XOR byte. For example, address
                    // bytes 0x01 0x2A give 298, which is acknowledged as "+ACK012A".
                    int baseAddr = ((bytes[prefix_len] & 0xFF) << 8) + (bytes[prefix_len + 1] & 0xFF);
                    int numRec = bytes[prefix_len + 2] & 0xFF;
                    byte crcXOR = bytes[bytes.length - 1];
                    byte crcADD = bytes[bytes.length - 2];
                    logger.log(Level.FINE, "{0}: PACKED base addr: {1}, recs: {2}",
                            new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx),
                                baseAddr, numRec});
                    // Five non-payload bytes follow the prefix, so the payload length must be
                    // even. A 14-byte message has a 4-byte payload and passes; a 15-byte message
                    // does not.
                    if (0 != (bytes.length - prefix_len - 5) % 2) {
                        return ContactMessageFilter.ForceDisconnect(getConnector(), ctx, "packed buffer length must be EVEN");
                    }
                    // The slice drops the 3 header bytes and the 2 check bytes, leaving only the
                    // payload.
                    byte[] binary = Arrays.copyOfRange(bytes, prefix_len + 3, bytes.length - 2);
                    logger.log(Level.FINE, "{0}: BINARY PACKED data: {1}", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), Utils.bytesToHex(binary)});
                    // Both checks pass only if the payload bytes sum to the ADD byte modulo 256
                    // and XOR to the XOR byte. For a payload 0x10 0x20, both check bytes must be
                    // 0x30.
                    for (byte v : binary) {
                        crcADD -= v;
                        crcXOR ^= v;
                    }
                    if (0 != crcADD || 0 != crcXOR) {
                        return ContactMessageFilter.ForceDisconnect(getConnector(), ctx, "CRC failed");
                    }
                    byte[] raw = Protocol.unpack(binary);
                    logger.log(Level.FINE, "{0}: RAW UNPACKED data: {1}", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), Utils.bytesToHex(raw)});
                    byte[] transposed = Protocol.transpose(raw);
                    logger.log(Level.FINE, "{0}: TRANSPOSED data: {1}", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), Utils.bytesToHex(transposed)});
                    int pos = 0;
                    boolean valid = true; // все успешно спарсено
                    // подготовим пакет для передачи в бизнес-логику
                    ContactHistoryRec list[] = new ContactHistoryRec[numRec];
                    // Each record takes 14 bytes of the transposed data. The bytes are rendered as
                    // a hex string for parseEx.
                    for (int i = 0; i < numRec; ++i) {
                        String event = Utils.bytesToHex(Arrays.copyOfRange(transposed, pos, pos + 14));
                        pos += 14;
                        ContactHistoryRec hr = new ContactHistoryRec();
                        hr.parseEx(event);
                        boolean v = hr.isValid();
                        valid &= v;
                        // Invalid records leave a null slot, but they also clear valid. As a
                        // result, the whole batch is answered with "+NACK" and nothing is passed
                        // up.
                        if (v) {
                            list[i] = hr;
                        }
                        logger.log(Level.FINE, "{0}: EVENT: {1}, valid: {2}",
                                new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx),
                                    hr.toAcid(true), v});
                    }
                    if (valid) {
                        logger.log(Level.FINE, "{0}: all events is OK", Utils.getConnectorPeerAddr(getConnector(), ctx));
                        // The packet carries both possible answers. The ack echoes the base
                        // address as four uppercase hex digits, so the next filter can confirm or
                        // reject the batch.
                        ctx.setMessage(new ContactProcessorPacket(list, "+ACK" + String.format("%04X", baseAddr), "+NACK"));
                        allowNextFilter = true;
                    } else {
                        logger.log(Level.SEVERE, "{0}: invalid events received", Utils.getConnectorPeerAddr(getConnector(), ctx));
                        cdesc.enqueueResponse("+NACK");
                    }
                    break;
                } else if (message.startsWith("EVENT: ")) {
                    logger.log(Level.FINE, "{0}: processing EVENT...", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), message});
                    // After splitting on single spaces, arr[0] is "EVENT:", arr[1] is the time,
                    // arr[2] the date, arr[3] the record code, arr[4] the sequence and arr[5] the
                    // checksum. Fewer than six fields throw ArrayIndexOutOfBoundsException here.
                    String[] arr = message.split("\\ ");
                    String acid = arr[3];
                    String seq = arr[4];
                    String crc = arr[5];
                    logger.log(Level.FINE, "{0}: acid: {1}, seq: {2}, crc: {3}",
                            new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx),
                                acid, seq, crc});
                    // спарсим запись истории
                    ContactHistoryRec hr = new ContactHistoryRec();
                    try {
                        // Date and time are joined into a UTC timestamp string such as date + "T"
                        // + time + "Z". Parse failures drop the connection rather than NACK it.
                        hr.parse(acid, arr[2] + "T" + arr[1] + "Z");
                    } catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
                        return ContactMessageFilter.ForceDisconnect(getConnector(), ctx, "ERROR PARSE HISTORY REC: \"" + ex.getMessage() + "\""
                                + " IMEI: " + cdesc.getImei() + ", connection: " + ctx.getConnection().toString());
                    }
                    if (hr.isValid()) {
                        logger.log(Level.FINE, "{0}: EVENT ok: {1}", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), hr.toAcid(true)});
                        // заполняем пакет для процессора
                        ctx.setMessage(new ContactProcessorPacket(new ContactHistoryRec[]{hr},
                                "+ACK" + seq + crc, "+NACK"));
                        allowNextFilter = true;
                    } else {
                        logger.log(Level.SEVERE, "{0}: INVALID EVENT: {1}", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), acid});
                        cdesc.enqueueResponse("+NACK");
                    }
                } // ping
                else if (message.equals("A")) {
                    logger.log(Level.FINE, "{0}: PING from device", Utils.getConnectorPeerAddr(getConnector(), ctx));
                    // Ping "A" is always answered with "B".
                    cdesc.enqueueResponse("B");
                } // signal level
                else if (message.startsWith("LEVEL")) {
                    logger.log(Level.FINE, "{0}: SIGNAL LEVEL from device", Utils.getConnectorPeerAddr(getConnector(), ctx));
                    String levelStr = message.substring("LEVEL".length()).trim();
                    // Exactly four characters are accepted. Decimal is tried first, then hex, so
                    // "1503" is read as decimal and "1A03" as 0x1A03 = 6659.
                    if (4 != levelStr.length()) {
                        return ContactMessageFilter.ForceDisconnect(getConnector(), ctx, "invalid signal level: \"" + message + "\"");
                    }
                    int composite;
                    try {
                        composite = Integer.parseInt(levelStr, 10);
                    } catch (NumberFormatException ex) {
                        try {
                            composite = Integer.parseInt(levelStr, 16);
                        } catch (NumberFormatException e) {
                            return ContactMessageFilter.ForceDisconnect(getConnector(), ctx, "invalid signal level: \"" + message
                                    + "\", " + e.toString());
                        }
                    }
                    // The hundreds part is the raw level and the last two digits count errors. For
                    // "1503", the level is 15 and the errors are 3. A hex value such as 6659 gives
                    // 66, which is clamped to 31.
                    int level = (int) Math.floor(composite / 100.0); // интерпретация (0..31)
                    if (level < 0) {
                        level = 0;
                    } else if (level > 31) {
                        level = 31;
                    }
                    // The 0..31 level is scaled to a percentage. A level of 15 gives round(48.39)
                    // = 48, and 31 gives 100. Level and errors are only logged, and the device
                    // gets "B".
                    level = (int) Math.round(100.0 * level / 31.0); // масштабируем
                    int errors = composite % 100;
                    logger.log(Level.FINE, "{0}: SIGNAL LEVEL: {1}, errors: {2}",
                            new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx),
                                level, errors});
                    cdesc.enqueueResponse("B");
                } else if (message.equals("TIME")) {
                    logger.log(Level.FINE, "{0}: TIME REQUEST", Utils.getConnectorPeerAddr(getConnector(), ctx));
                    // Unrecognised working-state messages fall through without any queued reply,
                    // but the queue still advances below.
                    cdesc.enqueueResponse("+AS=" + Protocol.formatTime(new Date()));
                }
                break;
            case PS_WAIT_FIRMWARE:
                logger.log(Level.FINE, "{0}: device firmware: {1}", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), message});
                // записать в переменную прошивку
                cdesc.setFirmware(message);
                // The auth mode fixed in the constructor picks both the next query and whether the
                // password will be verified later.
                if (useImei) {
                    cdesc.setCheckPassword(false);
                    // прошивка получена, поместить в очередь функцию, которая получит ИМЕЙ
                    cdesc.setProtocolState(C5ConnectionDescriptor.ProtocolState.PS_WAIT_IMEI);
                    cdesc.enqueueCommand("+IMEI");
                } else {
                    cdesc.setCheckPassword(true);
                    // прошивка получена, поместить в очередь функцию, которая получит номер объекта
                    cdesc.setProtocolState(C5ConnectionDescriptor.ProtocolState.PS_WAIT_OID);
                    cdesc.enqueueCommand("+o");
                }
                break;
            case PS_WAIT_IMEI:
                long imei;
                logger.log(Level.FINE, "{0}: device imei: {1}", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), message});
                // разобрать ИМЕЙ
                try {
                    // The IMEI must be plain decimal digits, otherwise the connection is dropped.
                    imei = Long.parseLong(message, 10);
                } catch (NumberFormatException ex) {
                    return ContactMessageFilter.ForceDisconnect(getConnector(), ctx, "invalid imei: " + message);
                }
                // In IMEI mode, the device identity is set here, and the password that follows is
                // stored but not verified.
                setImei(ctx, imei);
                // положить новую команду
                cdesc.setProtocolState(C5ConnectionDescriptor.ProtocolState.PS_WAIT_OID);
                cdesc.enqueueCommand("+o");
                break;
            case PS_WAIT_PASSWORD:
                cdesc.setPassword(message);
                logger.log(Level.FINE, "{0}: device password received", Utils.getConnectorPeerAddr(getConnector(), ctx));
                // пароль получен:
                // сконвертировать accountCode в ИМЕЙ
                if (cdesc.isCheckPassword()) {
                    // пароль нужно проверить - вносим число в ИМЕЙ
                    long sImei;
                    try {
                        sImei = makeSurrogateImei(cdesc.getAccountCode());
                        cdesc.setImei(sImei);
                    } catch (SurrogateImei.SurrogateImeiException ex) {
                        return ContactMessageFilter.ForceDisconnect(getConnector(), ctx, "invalid convert accountCode to imei: " + cdesc.getAccountCode());
                    }
                    // сравнить пароль в базе с присланным
                    if (!checkPassword(cdesc)) {
                        // Clearing both fields keeps handleClose from forwarding the close event
                        // of a session that never authenticated.
                        cdesc.setImei(null);
                        cdesc.setPassword(null);
                        return ContactMessageFilter.ForceDisconnect(getConnector(), ctx, "invalid password");
                    }
                    // setImei runs only after a successful check, so per-device logging and the
                    // object number follow a verified identity.
                    setImei(ctx, sImei);
                }
                // смена состояния - подтвердить получение истории
                // отправить процессору нотификацию о том, что контакт подключился
                ctx.notifyUpstream(new ContactConnectEvent(ctx.getConnection()));
                cdesc.setProtocolState(C5ConnectionDescriptor.ProtocolState.PS_CONFIRM_HISTORY_SEND);
                cdesc.enqueueCommand("+gt");
                break;
            case PS_WAIT_OID:
                logger.log(Level.FINE, "{0}: device accountCode: {1}", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), message});
                try {
                    // The account code arrives as hex text. For example, "1A2B" gives 6699.
                    cdesc.setAccountCode(Integer.parseInt(message.trim(), 16));
                } catch (NumberFormatException ex) {
                    return ContactMessageFilter.ForceDisconnect(getConnector(), ctx, "invalid accountCode: " + message);
                }
                // смена состояния - запросить пароль

                cdesc.setProtocolState(C5ConnectionDescriptor.ProtocolState.PS_WAIT_PASSWORD);
                cdesc.enqueueCommand("+ps");
                break;
            case PS_WAIT_AREAS:
                logger.log(Level.FINE, "{0}: device areas: \"{1}\"",
                        new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), message});
                // The areas reply is only logged, and then the history request proceeds as after
                // login.
                cdesc.setProtocolState(C5ConnectionDescriptor.ProtocolState.PS_CONFIRM_HISTORY_SEND);
                cdesc.enqueueCommand("+gt");
                break;
            default:
                break;
        }
        // подчистить статусы
        cdesc.finalizeCommandExecution();
        // и выполнить новую комманду из очереди
        cdesc.executeNextCommand();
        // The next filter receives the ContactProcessorPacket set above; all other outcomes stop
        // here.
        if (allowNextFilter) {
            return ctx.getInvokeAction();
        }
        return ctx.getStopAction();
    }

    private boolean isAreaPacket(String message) {
        int size = message.length();
        for (int i = 0; i < size; i++) {
            char sym = message.charAt(i);
            if ('0' != sym && '1' != sym && '2' != sym) {
                return false;
            }
        }
        return true;
    }

    private Long makeSurrogateImei(long oid) throws SurrogateImei.SurrogateImeiException {
        int prefix = (int) getConnector().getLong("OBJECT_PREFIX", 0);
        // The account code is narrowed to int and combined with the OBJECT_PREFIX setting, which
        // defaults to 0.
        return SurrogateImei.from4((int) oid, prefix, "1"); // convert
    }

    private void setImei(FilterChainContext ctx, long imei) {
        C5ConnectionDescriptor cdesc = (C5ConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        cdesc.setImei(imei);
        String extId = Long.toString(imei);
        // The object number is the last eight decimal digits of the IMEI. For example,
        // 356938035643809 gives 35643809. An IMEI with fewer than eight digits makes substring
        // throw StringIndexOutOfBoundsException.
        cdesc.setOid(Long.parseLong(extId.substring(extId.length() - 8, extId.length()))); // использовать для связи с базами
        // перейти на пошаговый лог
        PreLog preLog = (PreLog) ctx.getConnection().getAttributes().getAttribute("PreLog");
        // From here on, the connection's log is keyed by the IMEI text.
        preLog.enableLog(extId);
    }

    private boolean checkPassword(C5ConnectionDescriptor cdesc) {
        // This assumes the connector's handler is composite and its storage handler is the Contact
        // storage handler; otherwise the casts throw ClassCastException.
        final IDPMessageHandlerComposite handler = (IDPMessageHandlerComposite) getConnector().getHandler();
        final IDPMessageStorageHandler stHandler = (IDPMessageStorageHandler) handler.getStorageHandler();
        return stHandler.checkPasswordForImei(cdesc.getImei(), cdesc.getPassword());
    }
}
