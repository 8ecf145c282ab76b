/*
 * Runs as a Grizzly filter for a JSON device protocol over TCP and turns device packets into
 * history records for the connector's message handler. handleAccept stores a connection descriptor
 * and a JsonDeviceSession as connection attributes, and the read, write and close handlers cast
 * those attributes back without null checks. handleRead sends command results to the connector
 * registry. Login commands register devices and get a signed command response. Data packets,
 * single or batched under history_records, become contact-id and GPS records, and their record ids
 * are acknowledged. Data packets need a prior login, because processPacket rejects a session
 * without a master device. handleClose reports offline status and session closure for each
 * registered device. A per-IMEI lock map stops two registrations of one IMEI from running at the
 * same time.
 */
package ru.melnonor.idp.connector.json.filters;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedScheduledExecutorService;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.stream.JsonParser;
import javax.naming.InitialContext;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.commons.Constants;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerComposite;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.connector.json.JsonConnector;
import ru.melnonor.idp.connector.json.domain.JsonDeviceSession;
import ru.melnonor.idp.connector.json.domain.RitmJsonDevice;
import ru.melnonor.idp.connector.json.extra.IQFreeze;
import ru.melnonor.idp.connector.json.handler.JsonHandler;
import ru.melnonor.idp.connector.json.protocol.RitmDigestCodec;
import ru.melnonor.idp.connector.json.protocol.RitmJsonProtocolCodec;
import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;
import ru.melnonor.idp.entities.Obj;
import ru.melnonor.idp.logging.PreLog;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.server.ObjIdent;
import ru.melnonor.idp.server.Utils;

/**
 * Sits between the text codec and the rest of the chain. It expects each read message as one
 * already-decoded JSON String and writes its replies as Strings on the connection.
 */
public class JsonConnectorFilter extends IDPConnectorFilter {

    private static final Logger LOGGER = Logger.getLogger(JsonConnectorFilter.class.getName());

    /**
     * Filter-chain context attribute, not a connection attribute. processCommands stores the raw
     * login text under it, and registerDevice removes it into ContactHistoryRec.jsonLogin through
     * the literal "JsonLogin", which is the same value.
     */
    public static final String RITM_JSON_LOGIN_ATTR = "JsonLogin";
    /**
     * Connection attribute key for the JsonDeviceSession that handleAccept creates. handleRead,
     * processPacket and handleClose all read it back.
     */
    public static final String RITM_JSON_DEVICE_SESSION_ATTR = "RitmJsonDeviceSession";
    /**
     * Connection attribute key for the channel type resolved from a login's transmission_channel.
     * handleClose falls back to UNKNOWN when no login ever set it.
     */
    public static final String RITM_SESSION_CHANNEL_TYPE_ATTR = "SessionChannelType";
    /**
     * Device timestamps in this pattern are parsed by parseDate as UTC.
     */
    private static final String DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";
    /**
     * Names the per-day subdirectory that dump writes packet files into.
     */
    private static final DateTimeFormatter LOCALDATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * Holds one lock per IMEI only while onSessionOpened runs for that IMEI. registerDevice
     * removes the entry afterwards, so the map stays empty between registrations. It is an
     * instance field, so it only separates connections served by this filter instance.
     */
    private final Map<Long, Lock> REGISTER_LOCKS_MAP = new ConcurrentHashMap<>();

    public JsonConnectorFilter(IDPConnector connector) {
        super(connector);
    }

    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        // The peer address string is the key the connector's connection registry uses.
        // handleAccept registers it and this method unregisters it.
        String addr = Utils.getConnectorPeerAddr(getConnector(), ctx);
        ((JsonConnector) getConnector()).unregisterConnection(Utils.getConnectorPeerAddr(getConnector(), ctx));
        LOGGER.log(Level.INFO, "{0}: DISCONNECTED: {1}", new Object[]{Utils.getPeerAddr(ctx), addr});
        // May be null if accept handling never ran for this connection. In that case only the
        // unregister and the disconnect log happen.
        JsonDeviceSession jds = (JsonDeviceSession) ctx.getConnection().getAttributes().getAttribute(RITM_JSON_DEVICE_SESSION_ATTR);
        if (jds != null) {
            SessionChannelType channelType = Optional.ofNullable((SessionChannelType)ctx.getConnection().getAttributes().getAttribute(RITM_SESSION_CHANNEL_TYPE_ATTR)).orElse(SessionChannelType.UNKNOWN);
            for (Map.Entry<String, RitmJsonDevice> entry : jds.getDevMap().entrySet()) {
                String sid = entry.getKey();
                RitmJsonDevice rjd = entry.getValue();
                // Only devices whose registration reached rjd.setRegistered(true) get offline and
                // session-closed notifications. Others are just logged.
                if (rjd.isRegistered()){
                    try {
                        LOGGER.log(Level.INFO, "{0}: CLOSING SESSION OF: {1}", new Object[]{Utils.getPeerAddr(ctx, rjd.getImei()), String.valueOf(rjd.getImei())});
                        String extId = Long.toString(rjd.getImei());
                        // Uses the last eight decimal digits of the IMEI as the object number, for
                        // example 123456789012345 gives 89012345. An IMEI of fewer than eight
                        // digits makes substring throw.
                        long oid = Long.parseLong(extId.substring(extId.length() - 8, extId.length()));
                        ContactHistoryRec hr = new ContactHistoryRec();
                        hr.setObjectGprsOnline(false, oid, rjd.getOid(), channelType.getValue());
                        hr.imei = rjd.getImei();
                        hr.firmware = rjd.getFirmware();
                        hr.date = new Date();
                        hr.receiveDate = new Date();
                        hr.channel = channelType.getValue();
                        hr.mflag = false;
                        IDPMessage[] m = new IDPMessage[]{new IDPMessage(getConnector(), hr, sid)};
                        m[0].setImei(rjd.getImei());
                        m[0].setFirmware(rjd.getFirmware());
                        // An offline-report failure is only logged, so the remaining devices of
                        // the session are still processed.
                        try {
                            getConnector().getHandler().onMessages(getConnector(), sid, rjd.getImei(), m);
                        } catch (IDPMessageHandlerException ex) {
                            LOGGER.log(Level.SEVERE, "can not report offline status " + rjd.getImei(), ex);
                        }
                    } finally {
                        SessionProps props = new SessionProps();
                        props.setFirmware(rjd.getFirmware());
                        getConnector().getHandler().onSessionClosed(getConnector(), sid, new ObjIdent(rjd.getImei(), rjd.getOid()), props);
                        PreLog preLog = (PreLog) ctx.getConnection().getAttributes().getAttribute("PreLog" + rjd.getImei());
                        if (preLog != null){
                            preLog.clear();
                        }
                    }
                } else {
                    LOGGER.log(Level.WARNING, "{0}: DEVICE IS NOT REGISTERED AT CLOSING SESSION OF: {1}", new Object[]{Utils.getPeerAddr(ctx, rjd.getImei()), String.valueOf(rjd.getImei())});
                }
            }
        }
        // The superclass close handling runs only after every device of the session has been
        // handled.
        return super.handleClose(ctx);
    }

    @Override
    public NextAction handleAccept(FilterChainContext ctx) throws IOException {
        String addr = Utils.getConnectorPeerAddr(getConnector(), ctx);
        ((JsonConnector) getConnector()).registerConnection(addr, ctx.getConnection());
        IDPTcpConnectionDescriptor cdesc = new IDPTcpConnectionDescriptor(ctx.getConnection());
        ctx.getConnection().getAttributes().setAttribute("ConnectionDescriptor", cdesc);
        JsonDeviceSession jds = new JsonDeviceSession(ctx.getConnection());
        ctx.getConnection().getAttributes().setAttribute(RITM_JSON_DEVICE_SESSION_ATTR, jds);
        LOGGER.log(Level.FINE, "{0}: CONNECTED: {1}", new Object[]{Utils.getPeerAddr(ctx), addr});
        // Hands on to the superclass connect handling once the descriptor and session exist.
        return super.handleConnect(ctx);
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        Object message = ctx.getMessage();
        Object toPrint = message;
        // Copies a Buffer's remaining bytes into a String only for the log line. The platform
        // default charset is used for the conversion.
        if (message instanceof Buffer){
            byte[] bytes = new byte[((Buffer)message).remaining()];
            ((Buffer)message).get(bytes);
            ((Buffer)message).rewind();
            toPrint = new String(bytes);
        }
        LOGGER.log(Level.FINE, "{0}: trying to send: {1}", new Object[]{Utils.getPeerAddr(ctx), toPrint});
        IDPTcpConnectionDescriptor cdesc = (IDPTcpConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // Refreshes the connection timestamp on outgoing traffic, as handleRead does on incoming
        // traffic.
        cdesc.updateTs();
        return super.handleWrite(ctx);
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        String raw = (String) ctx.getMessage();
        LOGGER.log(Level.FINE, "{0}: got packet: {1}", new Object[]{Utils.getPeerAddr(ctx, 0L), raw});
        IDPTcpConnectionDescriptor cdesc = (IDPTcpConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        cdesc.updateTs();
        JsonDeviceSession jds = (JsonDeviceSession) ctx.getConnection().getAttributes().getAttribute(RITM_JSON_DEVICE_SESSION_ATTR);
        ObjectMapper om = new ObjectMapper();
        // Jackson maps JSON integers within int range to Integer and larger ones to Long. The
        // Integer casts on sid, sn, rid and the other small fields rely on that.
        HashMap<String, Object> inputMap = om.readValue(raw, new TypeReference<HashMap<String, Object>>() {});
        List<Map<String, Object>> results = (List<Map<String, Object>>) inputMap.get("results");        
        // Command results skip the digest check. A positive sid routes the raw text to a waiting
        // request through backwardResult, and zero or a missing sid goes to processResults with
        // the parsed map.
        if (results != null){
            Integer sessionId = (Integer)inputMap.get("sid");
            if (sessionId != null && sessionId > 0){
                ((JsonConnector) getConnector()).getRegistry().backwardResult(sessionId, raw);
            }
            else {
                ((JsonConnector) getConnector()).getRegistry().processResults(jds, inputMap);
            }
            return ctx.getInvokeAction();
        }
        List<Integer> rids = new ArrayList<>();
        // Before any login the IMEI is 0. It is only used for logging and for the ack and
        // command-response log lines.
        long imei = jds.master() == null ? 0 : jds.master().getImei();
        String md5 = (String) inputMap.get("md5");
        try {
            // Verifies the md5 field against the whole packet text. On a mismatch a bare
            // IOException is thrown, which the log reports as a disconnect.
            RitmDigestCodec.verify(raw, md5);
        } catch (IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, "{0}: {1} disconnected: digest does not match. our digest: {2} their digest: {3}", new Object[]{Utils.getPeerAddr(ctx, imei), String.valueOf(imei), e.getMessage(), md5});
            throw new IOException();
        }
        List<Integer> sns = new ArrayList<>();
        List<Map<String, Object>> commands = (List<Map<String, Object>>) inputMap.get("commands");
        // The command response, which echoes the packet's sid (0 if missing) and every collected
        // sn, is written before onLogin runs.
        if (commands != null) {
            ProcessCommandsResult pcr = processCommands(jds, inputMap, raw, ctx);
            sns.addAll(pcr.sns);
            Integer sid = (Integer)inputMap.get("sid");
            sid = sid != null ? sid : 0;
            commandResponse(ctx, imei, sid, sns.toArray(new Integer[0]));            
            // Only the first command is tested for login. pcr.chr is then the master's
            // registration record built in registerDevice, and it is handed to the client
            // JsonHandler.
            if ("login".equals(commands.get(0).get("command"))) {
                IDPMessage message = new IDPMessage(getConnector(), pcr.chr, pcr.chr.sid);
                ((JsonHandler)((IDPMessageHandlerComposite)getConnector().getHandler()).getClientHandler()).onLogin(getConnector(), new IDPMessage[]{message});
            }
            return ctx.getInvokeAction();
        } else if (inputMap.get("history_records") != null) {
            // Streams the raw text to find the character span of each object directly inside an
            // array at depth one. Each object is then parsed and processed separately, with its
            // own md5 check. For example, history_records [{"rid":1,…},{"rid":2,…}] yields two
            // substrings and rids [1, 2].
            try(JsonParser parser = Json.createParser(new StringReader(raw))) {
                // inArray counts open arrays and nested counts open objects inside a depth-one
                // array. Objects inside deeper arrays, such as an array field of a record, are
                // skipped because inArray is then 2.
                int inArray = 0;
                int nested = 0;
                long startIdx = -1;
                long endIdx = -1;
                while (parser.hasNext()) {
                    JsonParser.Event event = parser.next();
                    switch (event) {
                        case START_ARRAY:
                            inArray++;
                            break;
                        case END_ARRAY:
                            inArray--;
                            break;
                        case START_OBJECT:
                            if (inArray==1){
                                if (++nested==1){
                                    // The location after START_OBJECT is just past the opening
                                    // brace, so 1 is subtracted to include it in the substring.
                                    startIdx = parser.getLocation().getStreamOffset() - 1;
                                }
                            }
                            break;
                        case END_OBJECT:
                            if (inArray==1){
                                if (--nested==0){
                                    // The location after END_OBJECT is just past the closing
                                    // brace, which makes it the exclusive end index for substring.
                                    endIdx = parser.getLocation().getStreamOffset();
                                    String partial = raw.substring((int) startIdx, (int) endIdx);
                                    Integer rid = processPacket(om.readValue(partial, new TypeReference<HashMap<String, Object>>() {}), jds, ctx, partial);
                                    rids.add(rid);
                                }
                            }
                            break;
                    }
                }
            }
        } else {
            rids.add(processPacket(inputMap, jds, ctx, raw));
        }
        // Every record id collected from the packet is acknowledged in one reply after all records
        // were handled. A failure in any record throws before the ack, so none of the packet's ids
        // are acknowledged.
        if (!rids.isEmpty()) {
            ack(ctx, imei, rids.toArray(new Integer[0]));
            return ctx.getInvokeAction();
        }
        // Reached only when a history_records packet held no objects in a depth-one array.
        throw new IllegalArgumentException("Malformed packet: " + raw);
    }

    /**
     * Turns one data record into zero to three messages (contact id, GPS, and GPS carrying
     * iqfreeze values) and returns its rid for the ack. Returning rid early skips processing, but
     * the record is still acknowledged.
     */
    private Integer processPacket(HashMap<String, Object> inputMap, JsonDeviceSession jds, FilterChainContext ctx, String raw) throws NumberFormatException, IllegalArgumentException, IOException {
        LOGGER.log(Level.FINER, "{0}: partial record: {1}, inputMap: {2}", new Object[]{Utils.getPeerAddr(ctx, 0L), raw, inputMap});
        RitmJsonDevice master = jds.master();
        // A data record before a successful login closes the flow with an IOException.
        if (master == null) {
            LOGGER.log(Level.WARNING, "{0}: disconnected: no login performed", new Object[]{Utils.getPeerAddr(ctx)});
            throw new IOException();
        }
        // A record may name a slave IMEI. Without one it belongs to the master device.
        Long imei = RitmJsonProtocolCodec.getImei(inputMap, "imei");
        if (imei == null) {
            imei = master.getImei();
        }
        Integer rid = (Integer) inputMap.get("rid");
        // Records with IMEI 0 are acknowledged without a digest check, a dump or any message.
        if (imei == 0)
        {
            return rid;
        }
        attachPreLog(ctx, imei);
        String md5 = (String) inputMap.get("md5");
        try {
            RitmDigestCodec.verify(raw, md5);
        } catch (IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, "{0}: {1} disconnected: digest does not match. our digest: {2} their digest: {3}", new Object[]{Utils.getPeerAddr(ctx, imei), String.valueOf(imei), e.getMessage(), md5});
            throw new IOException();
        }
        Map<String, Object> cid = (Map<String, Object>) inputMap.get("contact_id");
        Map<String, Object> gps = (Map<String, Object>) inputMap.get("gps");
        // A record with neither contact_id nor gps gets a substitute contact-id section with event
        // code 605 and event type 1. processContactId therefore emits an alarm record for it.
        if (cid == null && gps == null){
            cid = new ConcurrentHashMap<>();
            cid.put("event_code", 605);
            cid.put("event_type", 1);
        }
        // The account code comes from contact_id.object_number first, then gps.object_number, and
        // otherwise Obj.extIdFromIMEI derives it from the IMEI.
        Integer accountCode;
        if (cid != null && cid.get("object_number") != null) {
            accountCode = (Integer) cid.get("object_number");
        } else if (gps != null && gps.get("object_number") != null) {
            accountCode = (Integer) gps.get("object_number");
        } else {
            accountCode = Obj.extIdFromIMEI(imei);
        }
        RitmJsonDevice rjd = (RitmJsonDevice) jds.findDevice(imei);
        String sid;
        String extId = Long.toString(imei);
        long oid = Long.parseLong(extId.substring(extId.length() - 8, extId.length()));
        // An IMEI not yet in the session is registered on the fly with the master's firmware and
        // the UNKNOWN channel. If that registration marked the connection for delayed close, the
        // record is acknowledged but not delivered.
        if (rjd == null) {
            //not found among already registered devices
            rjd = new RitmJsonDevice(imei, accountCode, master.getFirmware());
            sid = registerDevice(jds, rjd, oid, accountCode, imei, SessionChannelType.UNKNOWN, ctx).sid;
            if (jds.isDelayedClose()) {
                return rid;
            }
        } else {
            sid = jds.findSid(imei);
        }
        Date packetDate = parseDate(inputMap.get("date_and_time"));
        // The packet is dumped before any message is built, so it is written even if conversion
        // later fails.
        dump(imei, rid, raw, ctx);
        List<IDPMessage> messages = new ArrayList<>();
        if (cid != null) {
            // Adds the master IMEI to the energy section and re-serialises the record as its raw
            // data. The shallow copy of inputMap shares the energy map, so inputMap itself also
            // gets the new key. A failure keeps the original raw text.
            if(inputMap.containsKey("energy") && jds.master() != null) {
                try {
                    ObjectMapper om = new ObjectMapper();
                    HashMap<String, Object> newInputMap = new HashMap<>(inputMap);
                    Map<String, Object> energy = (Map<String, Object>) newInputMap.get("energy");
                    energy.put("masterImei", master.getImei());
                    raw = om.writeValueAsString(newInputMap);
                } catch (Exception ex) {
                    LOGGER.log(Level.WARNING, "Can not set master device imei to energy section: '" + raw + "' master: " + jds.master());
                }
            }
            IDPMessage idpMessage = processContactId(rid, packetDate, raw, rjd, accountCode, cid, sid, ctx);
            if (idpMessage!= null){
                messages.add(idpMessage);
            }
        }
        IDPMessage gpsMessage = null;
        if (gps != null) {
            gpsMessage = processGpsData(rid, rjd, oid, accountCode, gps, packetDate, sid, raw);
            if (gpsMessage != null){
                messages.add(gpsMessage);
            }
        }
        Map<String, Object> iqfreeze = (Map<String, Object>) inputMap.get("iqfreeze");
        // iqfreeze values travel inside a Voyager GPS record. Without a gps section, one is built
        // from an empty map, so coordinates, speed and DOP values are all 0.
        if (iqfreeze != null) {
            if (gpsMessage == null) {
                gpsMessage = processGpsData(rid, rjd, oid, accountCode, new HashMap<>(), packetDate, sid, raw);
                messages.add(gpsMessage);
            }
            processIQfreeze(gpsMessage, iqfreeze);
        }
        // Messages go to the handler one by one in contact-id, GPS order. A handler failure
        // becomes an IOException and the remaining messages are not sent.
        for (IDPMessage m: messages){
            consume(sid, rjd, m);
        }
        return rid;
    }

    /**
     * Adds the device to the session and builds its online record. It then opens the handler
     * session and sends the online record, unless another registration of the same IMEI is already
     * in progress. The record is returned in every case, even when nothing was sent.
     */
    private ContactHistoryRec registerDevice(JsonDeviceSession jds, RitmJsonDevice rjd, long oid, Integer accountCode, Long imei, SessionChannelType channel, FilterChainContext ctx) throws IOException {
        String sid = jds.addDevice(rjd);
        ContactHistoryRec hr = new ContactHistoryRec(sid);
        hr.setObjectGprsOnline(true, oid, accountCode, channel.getValue());
        hr.imei = imei;
        hr.firmware = rjd.getFirmware();
        hr.date = new Date();
        hr.receiveDate = new Date();
        hr.channel = channel.getValue();
        hr.mflag = false;
        // Removing the stored login text means only the first registration after a login carries
        // it. Slave devices registered later in the same login get null.
        hr.jsonLogin = (String) ctx.getAttributes().removeAttribute("JsonLogin");
        IDPMessage[] m = new IDPMessage[]{new IDPMessage(getConnector(), hr, sid)};
        m[0].setImei(rjd.getImei());
        m[0].setFirmware(rjd.getFirmware());
        m[0].setReceiveDate(hr.receiveDate);
        SessionProps props = new SessionProps();
        props.setFirmware(rjd.getFirmware());
        // Once a connection is marked for delayed close, no further device on it opens a session
        // or reports online.
        if (jds.isDelayedClose()) {
            LOGGER.log(Level.WARNING, "{0}: connection {1} already marked for closing", new Object[]{Utils.getPeerAddr(ctx, imei), jds});
        } else {
            // tryLock does not wait, so a second registration of the same IMEI that arrives while
            // onSessionOpened runs for the first takes the else branch instead of blocking.
            Lock lock = REGISTER_LOCKS_MAP.computeIfAbsent(rjd.getImei(), (key) -> new ReentrantLock());
            if (lock.tryLock()) {
                try {
                    // The finally block marks the device registered, so handleClose reports it,
                    // even if onSessionOpened throws. In that case the exception propagates and
                    // the online record is not sent.
                    getConnector().getHandler().onSessionOpened(getConnector(), sid, new ObjIdent(rjd.getImei(), rjd.getOid()), props);
                } finally {
                    rjd.setRegistered(true);
                    // The two-argument remove deletes the entry only if it still maps to this
                    // lock. The lock is unlocked after removal, so later registrations create a
                    // fresh lock.
                    REGISTER_LOCKS_MAP.remove(rjd.getImei(), lock);
                    lock.unlock();
                }
                try {
                    getConnector().getHandler().onMessages(getConnector(), sid, rjd.getImei(), m);
                } catch (IDPMessageHandlerException ex) {
                    LOGGER.log(Level.SEVERE, Utils.getPeerAddr(ctx, imei) + ": can not report online status " + rjd.getImei(), ex);
                    // An online-report failure is rethrown as an IOException, which ends handling
                    // of the current packet.
                    throw new IOException(ex);
                }                
            } else {
                LOGGER.log(Level.WARNING, "{0}: simultaneous registration with same IMEI: {1}. Connection {2} will be closed after 10 sec timeout", new Object[]{Utils.getPeerAddr(ctx, imei), rjd.getImei(), jds});
                try {
                    // Looks up the container's default managed scheduled executor through JNDI to
                    // close the duplicate connection after 10 seconds. Any failure, including the
                    // lookup, closes the connection at once instead.
                    ManagedScheduledExecutorService scheduledExecutorService = (ManagedScheduledExecutorService) InitialContext.doLookup("java:comp/DefaultManagedScheduledExecutorService");
                    scheduledExecutorService.schedule(() -> {
                        jds.getConnection().close();
                    }, 10, TimeUnit.SECONDS);
                    // The delayed-close flag makes processPacket and processCommands stop handling
                    // this connection's devices while it waits to be closed.
                    jds.setDelayedClose(true);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "{0}: simultaneous registration with same IMEI: {1}. Connection {2} will be closed immediately due to exception: {3}", new Object[]{Utils.getPeerAddr(ctx, imei), rjd.getImei(), jds, e});
                    jds.getConnection().close();
                }
            }            
        }
        return hr;
    }

    private IDPMessage processGpsData(Integer rid, RitmJsonDevice rjd, long oid, Integer accountCode, Map<String, Object> gps, Date packetDate, String sid, String raw) {
        // The record below always carries this firmware string. The device's own firmware is
        // overwritten with it, and the registry updated, only when its firmware does not resolve
        // to the mobile type.
        String vFirmware = "V-J1.001.001.001";
        if (Constants.ObjType.MOBILE != Constants.JsonDeviceVersion.resolveType(rjd.getFirmware())){
            //switch non-mobile devices to the mobile firmware version
            rjd.setFirmware(vFirmware);
            ((JsonConnector) getConnector()).getRegistry().fixFirmware(rjd.getImei(), vFirmware);
        }
        IDPVoyagerHistoryRec hr = new IDPVoyagerHistoryRec(0, oid, accountCode, -1, rjd.getImei(), vFirmware, new HashMap<>());
        hr.put(4, rid); //RID
        // Coordinates are stored as integer hundred-thousandths of a degree, truncated toward
        // zero. For example 55.123456 becomes 5512345.
        Double lat = ((Number) gps.getOrDefault("latitude", 0d)).doubleValue();
        hr.put(5, new Double(lat * 100000).intValue());
        Double lon = ((Number) gps.getOrDefault("longitude", 0d)).doubleValue();
        hr.put(6, new Double(lon * 100000).intValue());
        // Altitude may arrive as Double or Integer. It is stored as a short, so values beyond the
        // short range wrap.
        Integer alt = gps.get("altitude") instanceof Double ? ((Double) gps.get("altitude")).intValue() : (Integer) gps.getOrDefault("altitude", 0);
        hr.put(11, alt.shortValue()); //altitude
        // Speed is scaled by 1000 and truncated, so 12.5 is stored as 12500.
        Double speed = ((Number) gps.getOrDefault("speed", 0d)).doubleValue() * 1000;
        hr.put(9, speed.intValue()); //speed
        hr.put(12, gps.getOrDefault("angle", 0)); //course
        // The DOP values are scaled by 10 and truncated, so an hdop of 1.27 is stored as 12.
        Double hdop = ((Number) gps.getOrDefault("hdop", 0d)).doubleValue() * 10;
        hr.put(13, hdop.intValue()); //hdop
        Double vdop = ((Number) gps.getOrDefault("vdop", 0d)).doubleValue() * 10;
        hr.put(14, vdop.intValue()); //vdop
        Double pdop = ((Number) gps.getOrDefault("pdop", 0d)).doubleValue() * 10;
        hr.put(55, pdop.intValue()); //pdop
        hr.put(10, gps.getOrDefault("satellites", 0)); //satellites
        hr.put(1000, 1);
        // Key 1001 is true for plain GPS records. processIQfreeze switches it to false.
        hr.put(1001, true);
        hr.put(1002, rid);
        // Date and time are taken in UTC, whatever the server's zone.
        LocalDateTime ld = LocalDateTime.ofInstant(Instant.ofEpochMilli(packetDate.getTime()), ZoneId.of("UTC"));

        // The date fields are packed as decimal digits before Utils.toBCD. Day 5, month 3 and a
        // two-digit year of 24 give 5*10000 + 3*100 + 24 = 50324.
        int bcdDate = Utils.toBCD(ld.getDayOfMonth() * 10000 + ld.getMonthValue() * 100 + (ld.getYear() % 100));
        hr.put(7, bcdDate); //format 310118 =(ddmmyy)
        // The time is packed the same way. 9:05:07 gives 9*10000 + 5*100 + 7 = 90507.
        int bcdTime = Utils.toBCD(ld.getHour() * 10000 + ld.getMinute() * 100 + ld.getSecond());
        hr.put(8, bcdTime);//format 122834 = (hhmmss)
        hr.setRawData(raw);
        IDPMessage message = new IDPMessage(getConnector(), hr, sid);
        message.setImei(rjd.getImei());
        message.setFirmware(rjd.getFirmware());
        message.setReceiveDate(new Date());
        return message;
    }

    private void processIQfreeze(IDPMessage message, Map<String, Object> iqfreeze) {
        // The cast holds because the message always comes from processGpsData.
        IDPVoyagerHistoryRec hr = (IDPVoyagerHistoryRec) message.getPayload();
        hr.put(1001, false);
        // iqfreeze values arrive as strings. A non-numeric value throws NumberFormatException out
        // of handleRead, and a non-string value throws ClassCastException. MT is rounded to an
        // integer and stored under both IQF_MT and key 26.
        if (iqfreeze.get("MT") != null) {
            Double mt = Double.parseDouble((String) iqfreeze.get("MT"));
            hr.put(IQFreeze.IQF_MT, Math.round(mt.floatValue()));
            hr.put(26, Math.round(mt.floatValue()));
        }
        extractIQFreezeParamDouble(iqfreeze, hr, "T2", IQFreeze.IQF_T2);
        extractIQFreezeParamDouble(iqfreeze, hr, "T3", IQFreeze.IQF_T3);
        extractIQFreezeParamDouble(iqfreeze, hr, "SP", IQFreeze.IQF_SP);
        extractIQFreezeParamInt(iqfreeze, hr, "SP2", IQFreeze.IQF_SP2);
        extractIQFreezeParamInt(iqfreeze, hr, "SP3", IQFreeze.IQF_SP3);
        extractIQFreezeParamDouble(iqfreeze, hr, "AMBT", IQFreeze.IQF_AMBT);
        extractIQFreezeParamDouble(iqfreeze, hr, "AFZT", IQFreeze.IQF_AFZT);
        extractIQFreezeParamDouble(iqfreeze, hr, "ADC1", IQFreeze.IQF_ADC1);
        extractIQFreezeParamDouble(iqfreeze, hr, "ADC2", IQFreeze.IQF_ADC2);
        extractIQFreezeParamDouble(iqfreeze, hr, "ADC3", IQFreeze.IQF_ADC3);
        extractIQFreezeParamDouble(iqfreeze, hr, "ADC4", IQFreeze.IQF_ADC4);
        extractIQFreezeParamDouble(iqfreeze, hr, "ADC5", IQFreeze.IQF_ADC5);
        extractIQFreezeParamDouble(iqfreeze, hr, "ADC6", IQFreeze.IQF_ADC6);
        extractIQFreezeParamInt(iqfreeze, hr, "RPM", IQFreeze.IQF_RPM);
        extractIQFreezeParamInt(iqfreeze, hr, "CONF", IQFreeze.IQF_CONF);
        extractIQFreezeParamInt(iqfreeze, hr, "CONF2", IQFreeze.IQF_CONF2);
        extractIQFreezeParamInt(iqfreeze, hr, "CONF3", IQFreeze.IQF_CONF3);
        extractIQFreezeParamInt(iqfreeze, hr, "STATE", IQFreeze.IQF_STATE);
        extractIQFreezeParamInt(iqfreeze, hr, "STATE2", IQFreeze.IQF_STATE2);
        extractIQFreezeParamInt(iqfreeze, hr, "STATE3", IQFreeze.IQF_STATE3);
        extractIQFreezeParamDouble(iqfreeze, hr, "BATV", IQFreeze.IQF_BATV);
        extractIQFreezeParamDouble(iqfreeze, hr, "BATA", IQFreeze.IQF_BATA);
        extractIQFreezeParamDouble(iqfreeze, hr, "HM", IQFreeze.IQF_HM);
        extractIQFreezeParamDouble(iqfreeze, hr, "HMT", IQFreeze.IQF_HMT);
        extractIQFreezeParamInt(iqfreeze, hr, "ALCOUNT", IQFreeze.IQF_ALCOUNT);
        extractIQFreezeParamInt(iqfreeze, hr, "AL1", IQFreeze.IQF_AL1);
        extractIQFreezeParamInt(iqfreeze, hr, "AL2", IQFreeze.IQF_AL2);
        extractIQFreezeParamInt(iqfreeze, hr, "AL3", IQFreeze.IQF_AL3);
        extractIQFreezeParamInt(iqfreeze, hr, "AL4", IQFreeze.IQF_AL4);
        extractIQFreezeParamInt(iqfreeze, hr, "AL5", IQFreeze.IQF_AL5);
        extractIQFreezeParamInt(iqfreeze, hr, "AL6", IQFreeze.IQF_AL6);
        extractIQFreezeParamInt(iqfreeze, hr, "ADC1ERR", IQFreeze.IQF_ADC1ERR);
        extractIQFreezeParamInt(iqfreeze, hr, "ADC2ERR", IQFreeze.IQF_ADC2ERR);
        extractIQFreezeParamInt(iqfreeze, hr, "ADC3ERR", IQFreeze.IQF_ADC3ERR);
        extractIQFreezeParamInt(iqfreeze, hr, "ADC4ERR", IQFreeze.IQF_ADC4ERR);
        extractIQFreezeParamInt(iqfreeze, hr, "ADC5ERR", IQFreeze.IQF_ADC5ERR);
        extractIQFreezeParamInt(iqfreeze, hr, "ADC6ERR", IQFreeze.IQF_ADC6ERR);
        extractIQFreezeParamInt(iqfreeze, hr, "REFTYPE", IQFreeze.IQF_REFTYPE);
        extractIQFreezeParamInt(iqfreeze, hr, "DR", IQFreeze.IQF_DR);
        extractIQFreezeParamInt(iqfreeze, hr, "DR2", IQFreeze.IQF_DR2);
        extractIQFreezeParamInt(iqfreeze, hr, "DR3", IQFreeze.IQF_DR3);
        extractIQFreezeParamDouble(iqfreeze, hr, "HME", IQFreeze.IQF_HME);
        extractIQFreezeParamInt(iqfreeze, hr, "NO_CONNECT", IQFreeze.IQF_NO_CONNECT);
        extractIQFreezeParamInt(iqfreeze, hr, "IN1", IQFreeze.IQF_IN1);
        extractIQFreezeParamInt(iqfreeze, hr, "IN2", IQFreeze.IQF_IN2);
        extractIQFreezeParamInt(iqfreeze, hr, "LIC", IQFreeze.IQF_LIC);
        extractIQFreezeParamInt(iqfreeze, hr, "DEVTYPE", IQFreeze.IQF_DEVTYPE);
    }

    /**
     * Rounds to one decimal place, half up, through the decimal form of the double. "3.45" becomes
     * 3.5 and "-2.04" becomes -2.0. Absent keys leave the record untouched.
     */
    private void extractIQFreezeParamDouble(Map<String, Object> iqfreeze, IDPVoyagerHistoryRec hr, String key, int historyKey) throws NumberFormatException {
        if (iqfreeze.get(key) != null) {
            Double val = Double.parseDouble((String) iqfreeze.get(key));            
            hr.put(historyKey, BigDecimal.valueOf(val).setScale(1, RoundingMode.HALF_UP).doubleValue());
        }
    }

    /**
     * Accepts only plain integer strings, so "1.0" throws NumberFormatException.
     */
    private void extractIQFreezeParamInt(Map<String, Object> iqfreeze, IDPVoyagerHistoryRec hr, String key, int historyKey) throws NumberFormatException {
        if (iqfreeze.get(key) != null) {
            Integer val = Integer.parseInt((String) iqfreeze.get(key));
            hr.put(historyKey, val);
        }
    }

    /**
     * Keeps at most one PreLog per IMEI per connection, stored under "PreLog" plus the IMEI.
     * handleClose clears it when the device's session closes.
     */
    private void attachPreLog(FilterChainContext ctx, Long imei) {
        if (ctx.getConnection().getAttributes().getAttribute("PreLog" + imei) == null) {
            PreLog preLog = new PreLog(LOGGER, ctx.getConnection(), getConnector(), imei);
            ctx.getConnection().getAttributes().setAttribute("PreLog" + imei, preLog);
            preLog.enableLog(imei + "");
        }
    }

    /**
     * Returns null when event_code is missing or 0, so such a contact-id section produces no
     * message.
     */
    private IDPMessage processContactId(Integer rid, Date packetDate, String raw, RitmJsonDevice rjd, Integer accountCode, Map<String, Object> cid, String sid, FilterChainContext ctx)
            throws IOException, IllegalArgumentException {
        Integer eventCode = (Integer) cid.getOrDefault("event_code", 0);
        if (eventCode != 0) {
            ContactHistoryRec hr = new ContactHistoryRec();
            hr.id = rid;
            hr.imei = rjd.getImei();
            hr.accountCode = accountCode;
            hr.oid = rjd.getOid();
            hr.firmware = rjd.getFirmware();
            hr.date = packetDate;
            hr.receiveDate = new Date();
            hr.eventCode = eventCode;
            Integer event_type = (Integer) cid.getOrDefault("event_type", 0);
            // Only event_type 1 marks the record as an alarm. A missing or any other value gives a
            // non-alarm event.
            hr.alarm = Objects.equals(1, event_type);
            hr.partitionNum = (Integer) cid.getOrDefault("area", 0);
            hr.zoneNum = (Integer) cid.getOrDefault("zone", 0);
            hr.channel = SessionChannelType.UNKNOWN.getValue();
            // toAcid is called only after the record's fields are filled.
            hr.acid = hr.toAcid(false);
            hr.rawData = raw;
            IDPMessage message = new IDPMessage(getConnector(), hr, sid);
            message.setImei(rjd.getImei());
            message.setFirmware(rjd.getFirmware());
            message.setReceiveDate(hr.receiveDate);
            return message;
        }
        return null;
    }

    /**
     * Collects what handleRead needs after the command loop. sns holds the sn of each login
     * command for the response, and chr holds the master's registration record for onLogin.
     */
    private class ProcessCommandsResult {

        private final List<Integer> sns = new LinkedList<>();
        private ContactHistoryRec chr;

    }

    /**
     * Accepts only login commands. Any other command type throws IllegalArgumentException before a
     * response is sent. A login defines the master device and then registers any slave devices
     * listed in rs_imei.
     */
    private ProcessCommandsResult processCommands(JsonDeviceSession jds, Map<String, Object> inputMap, String raw, FilterChainContext ctx) throws IOException {
        ProcessCommandsResult pcr = new ProcessCommandsResult();
        List<Map<String, Object>> commands = (List<Map<String, Object>>) inputMap.get("commands");
        for (Map<String, Object> command : commands) {
            String ctype = (String) command.get("command");
            switch (ctype) {
                case "login":
                    // The sn is recorded before validation. If the login then fails, the exception
                    // prevents the response from being written anyway.
                    pcr.sns.add((Integer) command.get("sn"));
                    Map<String, Object> commandMap = (Map<String, Object>) command.get("params");
                    Long imei = RitmJsonProtocolCodec.getImei(commandMap, "main_imei");
                    RitmJsonDevice master = jds.master();
                    // Without main_imei the login reuses the existing master. A new main_imei on a
                    // session that already has a master ends the connection with an IOException.
                    if (imei == null) {
                        if (master == null) {
                            LOGGER.log(Level.WARNING, "{0}: disconnected: no imei, no master device", new Object[]{Utils.getPeerAddr(ctx)});
                            throw new IOException();
                        }
                        imei = master.getImei();
                    } else if (master != null) {
                        LOGGER.log(Level.WARNING, "{0}: disconnected: master imei already specified: {1}, new imei: {2}", new Object[]{Utils.getPeerAddr(ctx), master.getImei(), imei});
                        throw new IOException();
                    }
                    attachPreLog(ctx, imei);
                    String md5 = (String) inputMap.get("md5");
                    try {
                        RitmDigestCodec.verify(raw, md5);
                    } catch (IllegalArgumentException e) {
                        LOGGER.log(Level.WARNING, "{0}: {1} disconnected: digest does not match. our digest: {2} their digest: {3}", new Object[]{Utils.getPeerAddr(ctx, imei), String.valueOf(imei), e.getMessage(), md5});
                        throw new IOException();
                    }
                    // transmission_channel is required. If it is missing, the unboxing cast throws
                    // NullPointerException. Values 1 to 8 map to channel types and anything else
                    // maps to UNKNOWN.
                    int tchannel = (int) commandMap.get("transmission_channel");
                    SessionChannelType sessionType;
                    switch (tchannel) {
                        case 1:
                            sessionType = SessionChannelType.WAN;
                            break;
                        case 2:
                            sessionType = SessionChannelType.LAN;
                            break;
                        case 3:
                            sessionType = SessionChannelType.WIFI;
                            break;
                        case 4:
                            sessionType = SessionChannelType.SIM_1;
                            break;  
                        case 5:
                            sessionType = SessionChannelType.SIM_2;
                            break;  
                        case 6:
                            sessionType = SessionChannelType.SIM_3;
                            break;                             
                        case 7:
                            sessionType = SessionChannelType.SIM_4;
                            break;      
                         case 8:
                            sessionType = SessionChannelType.LORAWAN;
                            break;
                        default:
                            sessionType = SessionChannelType.UNKNOWN;     
                            break;
                    }
                    ctx.getConnection().getAttributes().setAttribute(RITM_SESSION_CHANNEL_TYPE_ATTR, sessionType);
                    ((JsonConnector)getConnector()).closeSessionsByImeiAndChannelType(imei, sessionType, jds.getConnection());
                    Integer accountCode;
                    if (commandMap.get("main_cid_object") != null) {
                        accountCode = (Integer) commandMap.get("main_cid_object");
                    } else {
                        accountCode = Obj.extIdFromIMEI(imei);
                    }
                    String extId = Long.toString(imei);
                    long oid = Long.parseLong(extId.substring(extId.length() - 8, extId.length()));
                    // A login without a version field is treated as firmware K-J1.001.001.001.
                    String vFirmware = (String) commandMap.getOrDefault("version", "K-J1.001.001.001");
                    LOGGER.log(Level.FINE, "{0}: resolved version: {1} ", new Object[]{Utils.getPeerAddr(ctx, imei), vFirmware});
                    RitmJsonDevice rjd = new RitmJsonDevice(imei, accountCode, vFirmware);
                    // The raw login is parked on the context so registerDevice can copy it into
                    // the master's online record.
                    ctx.getAttributes().setAttribute(RITM_JSON_LOGIN_ATTR, raw);
                    pcr.chr = registerDevice(jds, rjd, oid, accountCode, imei, sessionType, ctx);
                    // A registration that lost the per-IMEI race stops the login here, so slave
                    // devices are not registered.
                    if (jds.isDelayedClose()) {
                        return pcr;
                    }
                    // Each rs_imei entry needs an imei given as a Long or as anything whose string
                    // form parses as a long. Entries without one are logged and skipped. Known
                    // devices are reused. New ones get cid_object or a derived account code, plus
                    // the login's firmware and channel.
                    List<Map<String, Object>> rsDevices = (List<Map<String, Object>>) commandMap.get("rs_imei");
                    if (rsDevices != null) {
                        for (Map<String, Object> rsDevice : rsDevices) {
                            Object oImei = rsDevice.get("imei");
                            imei = null;
                            if (oImei != null) {
                                try {
                                    imei = oImei instanceof Long ? (Long) rsDevice.get("imei") : Long.valueOf(String.valueOf(rsDevice.get("imei")));
                                } catch (Exception e) {
                                    LOGGER.log(Level.WARNING, "{0}: can't resolve IMEI: {1} ", new Object[]{Utils.getPeerAddr(ctx, imei), oImei});
                                }
                            }
                            if (imei == null) {
                                LOGGER.log(Level.WARNING, "{0}: no imei specified for section: {1} ", new Object[]{Utils.getPeerAddr(ctx, imei), rsDevice});
                            } else {
                                RitmJsonDevice found = jds.findDevice(imei);
                                if (found != null) {
                                    rjd = found;
                                } else {
                                    if (rsDevice.get("cid_object") != null) {
                                        accountCode = (Integer) rsDevice.get("cid_object");
                                    } else {
                                        accountCode = Obj.extIdFromIMEI(imei);
                                    }
                                    extId = Long.toString(imei);
                                    oid = Long.parseLong(extId.substring(extId.length() - 8, extId.length()));
                                    rjd = new RitmJsonDevice(imei, accountCode, vFirmware);
                                    registerDevice(jds, rjd, oid, accountCode, imei, sessionType, ctx);
                                }
                                Integer rs = (Integer) rsDevice.get("rs");
                                // Adds the entry's rs number to the device's rss list, whether the
                                // device was found or newly registered.
                                rjd.getRss().add(rs);
                                LOGGER.log(Level.INFO, "{0}: added rs number {1} for imei: {2} ", new Object[]{Utils.getPeerAddr(ctx, imei), rs, String.valueOf(imei)});
                            }
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown command type: " + ctype);
            }
        }
        return pcr;
    }

    private void consume(String sid, RitmJsonDevice rjd, IDPMessage m) throws IllegalArgumentException, IOException {
        try {
            // Each message is sent in its own one-element array. Handler exceptions become an
            // IOException so handleRead stops with the rest of the packet.
            getConnector().getHandler().onMessages(getConnector(), sid, rjd.getImei(), new IDPMessage[]{m});
        } catch (IDPMessageHandlerException ex) {
            LOGGER.log(Level.SEVERE, "can not consume message from " + rjd.getImei(), ex);
            throw new IOException(ex);
        }
    }

    private void ack(FilterChainContext ctx, long imei, Integer... rids) throws IllegalArgumentException {
        JsonArrayBuilder ridsAr = Json.createArrayBuilder();
        for (Integer rid : rids) {
            ridsAr.add(rid);
        }
        // The md5 key is added last with a placeholder only to fix its position. The text is then
        // cut just before md5 and signed. For rids [1, 2] the digest covers
        // {"receive_correct_messages":[1,2]," and the reply ends with md5":"<digest>"}.
        String ack = Json.createObjectBuilder().add("receive_correct_messages", ridsAr).add("md5", 0).build().toString();
        int i = ack.indexOf("md5");
        ack = ack.substring(0, i);
        ack += "md5\":\"" + RitmDigestCodec.digest(ack) + "\"}";
        ctx.getConnection().write(ack);
        LOGGER.log(Level.FINE, "{0}: ack sent: {1}", new Object[]{Utils.getPeerAddr(ctx, imei), ack});
    }

    private void commandResponse(FilterChainContext ctx, long imei, int sid, Integer... sns) throws IllegalArgumentException {
        JsonArrayBuilder snAr = Json.createArrayBuilder();
        for (Integer sn : sns) {
            snAr.add(Json.createObjectBuilder().add("sn", sn).add("result", 0));
        }
        // Built the same way as ack. Every listed sn is reported with result 0, for example
        // {"sid":0,"results":[{"sn":5,"result":0}],"md5":"<digest>"}, with the digest taken over
        // the text before md5.
        String resp = Json.createObjectBuilder().add("sid", sid).add("results", snAr).add("md5", 0).build().toString();
        int i = resp.indexOf("md5");
        resp = resp.substring(0, i);
        resp += "md5\":\"" + RitmDigestCodec.digest(resp) + "\"}";
        ctx.getConnection().write(resp);
        LOGGER.log(Level.FINE, "{0}: command response sent: {1}", new Object[]{Utils.getPeerAddr(ctx, imei), resp});
    }

    /**
     * Writes only when a dump directory is configured, to <dir>/<imei>/<yyyy-MM-dd>/<rid>.json
     * using the server's local date. A second packet with the same rid on the same day overwrites
     * the first. Write failures are only logged.
     */
    private void dump(Long imei, Integer rid, String raw, FilterChainContext ctx) {
        String jsonDumpDirectory = ((JsonConnector) getConnector()).getJsonDumpDirectory();
        if (jsonDumpDirectory != null) {
            String filePath = null;
            try {
                String dirPath = jsonDumpDirectory + File.separator + imei + File.separator + LocalDate.now().format(LOCALDATE_FORMATTER);
                File directory = new File(dirPath);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                filePath = dirPath + File.separator + rid + ".json";
                Files.write(Paths.get(filePath), raw.getBytes("UTF-8"));
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, Utils.getPeerAddr(ctx, imei) + ": can not write packet dump to: " + filePath, ex);
            }
        }
    }

    /**
     * A String is parsed with DATE_FORMAT as UTC, and a Long is taken as epoch milliseconds.
     * Anything else, including an Integer that Jackson produces for values within int range or a
     * missing field, yields the current time. A malformed string throws DateTimeParseException.
     */
    private Date parseDate(Object dateObject) {
        Date d = new Date();
        if (dateObject instanceof String) {
            String dateS = (String) dateObject;
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern(DATE_FORMAT).withZone(ZoneId.of("UTC"));
            LocalDateTime ldt = LocalDateTime.parse(dateS, dtf);
            d = Date.from(ldt.atZone(ZoneId.of("UTC")).toInstant());
        } else if (dateObject instanceof Long) {
            d = new Date((Long) dateObject);
        }
        return d;
    }
}
