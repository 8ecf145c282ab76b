/*
 * Runs the server side of a binary device protocol on a Grizzly filter chain. On accept it queues
 * a login request. On read it handles the decoded packets: device-initiated V2 requests (time
 * sync, ping, history uploads, history profile setup, flags, keys, LBS replies) and V1 responses
 * to commands the server queued. On close it reports the device offline and tears the session
 * down. Per-connection state lives in the BinConnectionDescriptor stored under the
 * "ConnectionDescriptor" attribute, and every method here reads and writes it: the command queue,
 * login lock, authorization flags, input map and history profiles. Login runs as login response,
 * processDeviceAuth, an optional input query, then finishAuth. Device data becomes IDPMessage
 * arrays for the connector's handler, and the handler's onMessages result decides whether the
 * device gets an ack or a nack.
 */
package ru.melnonor.idp.protocol.bin.filters;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedScheduledExecutorService;
import javax.naming.InitialContext;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.glassfish.grizzly.CompletionHandler;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.json.JSONObject;

import ru.melnonor.bin2.commands.ArbitraryCommand;
import ru.melnonor.bin2.commands.BaseCommand;
import ru.melnonor.bin2.commands.DateTimeSyncCommand;
import ru.melnonor.bin2.commands.ReadCommandV1;
import ru.melnonor.bin2.commands.StoreCommandV1;
import ru.melnonor.bin2.commands.v2.CompStoreAckResponse;
import ru.melnonor.bin2.commands.v2.CompStoreNackResponse;
import ru.melnonor.bin2.commands.v2.DateTimeResponse;
import ru.melnonor.bin2.commands.v2.ReadNackResponse;
import ru.melnonor.bin2.commands.v2.StoreAckResponse;
import ru.melnonor.bin2.commands.v2.StoreNackResponse;
import ru.melnonor.bin2.history.BinContactHistoryRec;
import ru.melnonor.bin2.history.HistoryStats;
import ru.melnonor.bin2.history.mflag.MflagRec;
import ru.melnonor.bin2.protocol.HistoryParamDesc;
import ru.melnonor.bin2.protocol.Protocol;
import ru.melnonor.bin2.protocol.RLEDecoder;
import ru.melnonor.bin2.protocol.RemoteCommand;
import ru.melnonor.bin2.protocol.SessionChannelType;
import ru.melnonor.bin2.responses.BaseResponse;
import ru.melnonor.bin2.responses.ErrorResponseV1;
import ru.melnonor.bin2.responses.ReadResponseV1;
import ru.melnonor.bin2.responses.RequestV2;
import ru.melnonor.bin2.responses.ResponseV1;
import ru.melnonor.bin2.responses.StoreRequestV2;
import ru.melnonor.bin2.responses.StoreResponseV1;
import ru.melnonor.bin2.templates.CommandTemplates;
import ru.melnonor.bin2.templates.ParsedCommand;
import ru.melnonor.bin2.templates.ParsedStructure;
import ru.melnonor.bin2.util.Util;
import ru.melnonor.idp.commands.IDPArbitraryCommand;
import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.commands.IDPCommandCallback;
import ru.melnonor.idp.commands.IDPFollowCommand;
import ru.melnonor.idp.commands.IDPGetPhoneOverSmsCommand;
import ru.melnonor.idp.commands.IDPUnfollowCommand;
import ru.melnonor.idp.commands.responses.IDPFollowSetResponse;
import ru.melnonor.idp.commands.responses.IDPGetPhoneOverSmsResponse;
import ru.melnonor.idp.commands.responses.IDPSendLbsResponse;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerComposite;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.IDPNoDbSessionException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.entities.DefferedCommand;
import ru.melnonor.idp.firmware.FirmwareControllerBean;
import ru.melnonor.idp.logging.PreLog;
import ru.melnonor.idp.protocol.bin.BinConnectionDescriptor;
import ru.melnonor.idp.protocol.bin.BusinessModel;
import ru.melnonor.idp.protocol.bin.DeviceInputType;
import ru.melnonor.idp.protocol.bin.IDPTcpBinServerConnector;
import ru.melnonor.idp.protocol.bin.IDPVoyagerHistoryRec;
import ru.melnonor.idp.protocol.bin.sessions.DeviceSession;
import ru.melnonor.idp.protocol.bin.sessions.RitmDevice;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.contact5.IDPMessageStorageHandler;
import ru.melnonor.idp.server.ObjIdent;
import ru.melnonor.idp.server.Utils;
import ru.melnonor.xtea.XTEACipher;

/**
 * A single instance serves every connection of its connector, so the instance field connStat is
 * shared across connections, while all per-device state goes through the connection's descriptor.
 */
public class BinMessageProcessorFilter extends IDPConnectorFilter {

    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.server.BinMessageProcessorFilter");
    /**
     * These masks decode the per-parameter size bytes read in parseHistoryParameterSizes. Bit 7
     * marks a bit-packed parameter, bit 6 is tested on the following byte of a bit group, bits 3
     * to 5 hold the bit shift and bits 0 to 2 hold the bit width. For example, 0b10010011 gives
     * shift (0b010000 >> 3) = 2 and width 3.
     */
    private final static int BIT_PARAMETER = 0b10000000;
    private final static int BIT_MASK = 0b01000000;
    private final static int BIT_SHIFT = 0b111000;
    private final static int BIT_SIZE = 0b000111;
    /**
     * Parameter id given to the one-byte HistoryParamDesc that wraps a group of bit-packed
     * parameters, so the group occupies a slot in the profile like an ordinary parameter.
     */
    private final static int BIT_PARAMETER_IDENT = 0;

    public BinMessageProcessorFilter(IDPTcpBinServerConnector connector) {
        super(connector);
    }

    public IDPTcpBinServerConnector getBinConnector() {
        return (IDPTcpBinServerConnector) getConnector();
    }

    /**
     * Logs the reason, closes the connection and returns a stop action. Callers return this value
     * directly, so no later filter sees the message that caused the failure.
     */
    private NextAction fatal(FilterChainContext ctx, String message) {
        logger.log(Level.WARNING, "{0}: {1}: error (MessageProcessorFilter): {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), message});
        ctx.getConnection().close();
        return ctx.getStopAction();
    }

    /**
     * Holds the largest elapsed time seen so far and the peer address that produced it. It is used
     * only for FINE-level login timing statistics.
     */
    private static class StatEntry {

        private final AtomicReference<String> connection = new AtomicReference<>();
        private final AtomicReference<Long> maxTime = new AtomicReference<>(0L);
        /**
         * The two atomic references are updated as a pair, so this lock keeps the compare and both
         * sets together. Without it, two threads could store one connection alongside another
         * connection's time.
         */
        private final Lock sync = new ReentrantLock();

        /**
         * Returns true only for a strictly larger time. With a stored maximum of 120 ms, offering
         * 120 returns false and keeps the first connection, while offering 150 stores the new
         * connection and returns true.
         */
        private boolean offer(String conn, long time) {
            sync.lock();
            try {
                if (time <= maxTime.get()) {
                    return false;
                } else {
                    connection.set(conn);
                    maxTime.set(time);
                    return true;
                }
            } finally {
                sync.unlock();
            }
        }

        @Override
        public String toString() {
            return "{"
                    + "connection=" + connection
                    + ", maxTime=" + maxTime
                    + '}';
        }
    }

    /**
     * Tracks two independent maxima: time measured from connection accept and time measured from
     * the login command.
     */
    private static class ConnStat {

        private StatEntry fromAccept = new StatEntry();
        private StatEntry fromLogin = new StatEntry();

        private boolean offer(String conn, Long fromAccept, Long fromLogin) {
            // The non-short-circuit | offers both values even when the first offer already returns
            // true, so neither maximum misses an update. The result is true if either maximum
            // moved.
            return this.fromAccept.offer(conn, fromAccept) | this.fromLogin.offer(conn, fromLogin);
        }

        @Override
        public String toString() {
            return "ConnStat{"
                    + "fromAccept=" + fromAccept
                    + ", fromLogin=" + fromLogin
                    + '}';
        }
    }

    /**
     * Shared by all connections on this connector. It is only fed from processDeviceAuth when FINE
     * logging is on, so it stays at zero otherwise.
     */
    private final ConnStat connStat = new ConnStat();

    /**
     * First step of the login sequence. It sends the device the auth request built by the
     * connection's command factory, and the reply arrives later in handleRead as a V1 read
     * response with index 1450.
     */
    public NextAction handleAccept(FilterChainContext ctx) throws IOException {
        Connection conn = (Connection) ctx.getConnection();
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "{0}: {1}: DEVICE connected", new Object[]{getConnector(), Utils.getPeerAddr(ctx)});
        }
        // The descriptor is read without a null check, so an earlier stage must already have
        // attached it to the connection before accept reaches this filter.
        final BinConnectionDescriptor ddesc = (BinConnectionDescriptor) conn.getAttributes().getAttribute("ConnectionDescriptor");
        BaseCommand authReq = ddesc.getCommandFactory().deviceAuthRequest();
        // The completion handler exists only to log send timing at FINEST. Start marks the
        // queueing moment, and getCreateTs gives the elapsed time since the descriptor was
        // created.
        if (logger.isLoggable(Level.FINEST)) {
            final long start = System.currentTimeMillis();
            final String peerAddr = Utils.getPeerAddr(ctx);
            authReq.setCompletionHandler(new CompletionHandler<Object>() {
                @Override
                public void cancelled() {
                }

                @Override
                public void failed(Throwable throwable) {
                    final long now = System.currentTimeMillis();
                    logger.log(Level.FINEST, "{0}: {1}: failed to send LOGIN request, elapsed time: "
                            + "from queueing: {2} ms; from connection accept: {3} ms; error: {4}",
                            new Object[]{getConnector(), peerAddr, now - start, now - ddesc.getCreateTs(), throwable});
                }

                @Override
                public void completed(Object result) {
                    final long now = System.currentTimeMillis();
                    logger.log(Level.FINEST, "{0}: {1}: successfully sent LOGIN request, elapsed time: "
                            + "from queueing: {2} ms; from connection accept: {3} ms",
                            new Object[]{getConnector(), peerAddr, now - start, now - ddesc.getCreateTs()});
                }

                @Override
                public void updated(Object result) {
                }
            });
        }
        // The handler is attached before enqueueing, so it is already in place by the time the
        // queue can write the command.
        ddesc.enqueueCommand(authReq);
        // Unlike the other handlers, accept passes control on to the next filter rather than
        // stopping the chain.
        return ctx.getInvokeAction();
    }

    /**
     * Reports the disconnect only for connections that finished login and have a session. The
     * close flag is set under the descriptor lock so it cannot interleave with processDeviceAuth,
     * which takes the same lock. If the lock is not available, the close is retried until login
     * releases it.
     */
    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        // The attribute may be absent, so it is compared through Boolean.TRUE.equals, which treats
        // null as not timed out.
        Boolean timedOut = (Boolean) ctx.getConnection().getAttributes().getAttribute("timedout");
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "{0}: {1}: DEVICE disconnected {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), Boolean.TRUE.equals(timedOut) ? "by timeout" : ""});
        }
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // Without a descriptor there is no state to clean up, so the close event simply stops
        // here.
        if (null == ddesc) {
            return ctx.getStopAction();
        }
        // processDeviceAuth checks isClose before taking this lock, so setting the flag here stops
        // a login that has not started yet from authorizing a closing connection.
        if (ddesc.getLock()) {
            try {
                ddesc.setClose(true);
            } finally {
                ddesc.releaseLock();
            }

            // An unauthenticated connection never created a session or an online record, so there
            // is no offline event to send.
            if (!ddesc.isAuthComplete()) {
                return ctx.getStopAction();
            }

            DeviceSession session = ddesc.getSession();
            if (session == null) {
                return ctx.getStopAction();
            }
            // Shell connections attached to this device session are dropped before the offline
            // record is produced.
            session.dropShells();
            // Формируем запись об отключении связи, формируем ему некое время, и спихиваем сообщение в обработчик.
            ContactHistoryRec hr = new ContactHistoryRec();
            // Builds the offline counterpart of the online record sent in processDeviceAuth, using
            // the same oid, account code, IMEI and channel value. The event date and receive date
            // are both the close time.
            hr.setObjectGprsOnline(false, session.getDevice().getOid(),
                    session.getDevice().getAccountCode(), session.getDevice().getImeiCode(),
                    session.getChannelType().getValue());
            hr.imei = session.getDevice().getImeiCode();
            hr.firmware = session.getDevice().getFirmware();
            hr.date = new Date();
            hr.receiveDate = hr.date;
            hr.channel = session.getChannelType().getValue();
            IDPMessage[] m = new IDPMessage[1];
            m[0] = new IDPMessage(getConnector(), hr, session.getSid());
            m[0].setImei(session.getDevice().getImeiCode());
            m[0].setFirmware(session.getDevice().getFirmware());
            // The inner finally makes onSessionClosed run even when onMessages throws. The outer
            // finally removes the connection-map entry and drops the session even when
            // onSessionClosed itself throws.
            try {
                try {
                    getConnector().getHandler().onMessages(getConnector(), session.getSid(), session.getDevice().getImeiCode(), m);
                } catch (IDPNoDbSessionException ndbse) {
                    logger.log(Level.WARNING, MessageFormat.format("{0}: {1}: no DB session at handling connection close for IMEI: {2}", getConnector(), Utils.getPeerAddr(ctx), String.valueOf(hr.imei)));
                } catch (Throwable t) {
                    logger.log(Level.SEVERE, MessageFormat.format("{0}: {1}: exception of onMessages invocation at handling connection close", getConnector(), Utils.getPeerAddr(ctx)), t);
                } finally {
                    getConnector().getHandler().onSessionClosed(getConnector(), session.getSid(),
                            new ObjIdent(session.getDevice().getImeiCode(), session.getDevice().getAccountCode()), null);
                }
            } finally {
                // Removal is keyed by the session id that processDeviceAuth registered through
                // addConnection.
                getBinConnector().getConnectionMap().removeConnection(session.getSid());
                session.drop();
            }
            return ctx.getInvokeAction();
        } else {
            // Reached when getLock fails, meaning login is still running. Sleeping one second on
            // the I/O thread and then rerunning this filter repeats the close handling until the
            // lock is free. An interrupt during the sleep is rethrown as RuntimeException.
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(1));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            logger.log(Level.WARNING, "{0}: {1}: awaiting completion of login action", new Object[]{getConnector(), Utils.getPeerAddr(ctx)});
            return ctx.getRerunFilterAction();
        }
    }

    /**
     * Dispatches one decoded packet. V2 requests are answered directly with ack or nack replies.
     * V1 responses are matched against the command currently executing and then drive the
     * descriptor's command queue. Every normal path ends with a stop action, and any exception is
     * logged with the IMEI and closes the connection through fatal.
     */
    @Override
    public NextAction handleRead(FilterChainContext ctx) {
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        try {
            // The message is expected to be an already decoded BaseResponse, presumably produced
            // by an earlier codec filter in the chain.
            BaseResponse r = ctx.getMessage();
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "{0}: {1}: message: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), r.toString()});
            }
            // The command awaiting a reply. Only the V1 branch compares against it, and it may be
            // null when nothing is queued.
            final BaseCommand enqueued = ddesc.lookupExecutedCommand();

            if (r instanceof RequestV2) {
                RequestV2 r2 = (RequestV2) r;
                // Packets addressed to shells are forwarded as raw descriptor bytes without
                // further parsing. Destination -2 goes to every shell of the session, and any
                // other shell address goes to that one shell.
                if (Protocol.isShellAddress(r2.getDstAddress())) { // shell addresses - retranslate to shells
                    if (null == ddesc.getSession()) {
                        return fatal(ctx, "[V2] INVALID PROTOCOL STATE FOR BROADCAST");
                    }
                    if (r.getDstAddress() == -2) {
                        final int shells = ddesc.getSession().getShellCount();
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "{0}: {1}: BROADCAST TO SHELLS: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), shells});
                        }
                        ddesc.getSession().broadcastToShells(new RemoteCommand(r.getDescriptor(), r.getDescriptor().getBuffer(), null));
                    } else {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "{0}: {1}: FORWARD TO SHELL {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), r2.getDstAddress()});
                        }
                        ddesc.getSession().sendToShell(r2.getDstAddress(),
                                new RemoteCommand(r.getDescriptor(), r.getDescriptor().getBuffer(), null));
                    }
                    return ctx.getStopAction();
                } else if ((r2.getDstAddress() != -3 || !ddesc.isAuthorized())) { // CONTROL connection - filter incorrect zones for server commands
                    Object o;
                    switch (r2.getFunction()) {
                        case 1:
                            o = new ReadNackResponse(r.getPacketNumber(), r2.getDstAddress(), r2.getSrcAddress(), r2.getCommandIndex());
                            break;
                        case 3:
                            o = new StoreNackResponse(r.getPacketNumber(), r2.getDstAddress(), r2.getSrcAddress());
                            break;
                        case 5:
                            o = new CompStoreNackResponse(r.getPacketNumber(), r2.getDstAddress(), r2.getSrcAddress());
                            break;
                        default:
                            return fatal(ctx, "[V2] Unknown function for server DST: " + (r2.getFunction() & 0xFF));
                    }
                    if (ddesc.isAuthorized()) {
                        logger.log(Level.INFO, "{0}: {1}: [V2] INVALID DST ADDRESS {2}, src {3}",
                                new Object[]{getConnector(), Utils.getPeerAddr(ctx), r2.getSrcAddress() & 0xFF, r2.getDstAddress() & 0xFF});
                        logger.log(Level.INFO, "{0}: {1}: [V2] UNKNOWN FUNCTION: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), r2.getFunction() & 0xFF});
                        ctx.getConnection().write(o);
                        return ctx.getStopAction();
                    } else if (!Protocol.UNAUTHORIZED_COMMANDS.contains(r2.getCommandIndex())) {
                        logger.log(Level.INFO, "{0}: {1}: WARNING: BIN2 COMMAND FROM UNAUTHORIZED DEVICE", new Object[]{getConnector(), Utils.getPeerAddr(ctx)});
                        logger.log(Level.INFO, "{0}: {1}: [V2] UNKNOWN FUNCTION: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), r2.getFunction() & 0xFF});
                        ctx.getConnection().write(o);
                        return ctx.getStopAction();
                    }
                }
                // Function 1 is a read. Only index 1457 is served; every other read index is
                // nacked with ReadNack.
                if (1 == r2.getFunction()) { // Read
                    if (1457 == r2.getCommandIndex()) {
                        logger.log(Level.INFO, "{0}: {1}: TIME SYNC with device, structs: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), r2.getStructureCount()});
                        int structs = r2.getStructureCount() & 0xFFFF;
                        // The unsigned structure count must be 1 or 2 to get a DateTimeResponse
                        // built with the connector's sync time zone. For example, a count of 3, or
                        // 0xFFFF from a raw short of -1, receives ReadNack.
                        if (structs > 0 && structs < 3) {
                            ctx.getConnection().write(new DateTimeResponse(r.getPacketNumber(), (byte) -3,
                                    r2.getSrcAddress(), (short) structs, getBinConnector().getSyncTz()));
                        } else {
                            ctx.getConnection().write(new ReadNackResponse(r.getPacketNumber(), (byte) -3,
                                    r2.getSrcAddress(), r2.getCommandIndex()));
                        }
                    } else {
                        logger.log(Level.INFO, "{0}: {1}: [V2] INVALID READ COMMAND: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), r2});
                        final boolean compressed = 5 == r2.getFunction();
                        if (compressed) {
                            ctx.getConnection().write(new CompStoreNackResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                        } else {
                            ctx.getConnection().write(new ReadNackResponse(r.getPacketNumber(), (byte) -3,
                                    r2.getSrcAddress(), r2.getCommandIndex()));
                        }
                    }
                } else if (Arrays.asList((byte) 0x03, (byte) 0x05, (byte) 0x07, (byte) 0x0B, (byte) 0x0C, (byte) 0x0D).contains(r2.getFunction())) { // Store
                    // A ping needs no payload processing and is always acked with a plain store
                    // ack, whatever the function code.
                    if (530 == r2.getCommandIndex()) { // ping
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "{0}: {1}: PING from device: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), String.valueOf(ddesc.getSession().getDevice().getImeiCode())});
                        }
                        ctx.getConnection().write(new StoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                    } else if (1452 == r2.getCommandIndex()) { // save history
                        // Contact history upload. Records are parsed one by one, bad ones are
                        // replaced by a system-failure record, duplicates are dropped, and the
                        // rest go to the handler in one batch. The reply type follows compression:
                        // CompStoreAck or CompStoreNack for function 5, StoreAck or StoreNack
                        // otherwise.
                        final StoreRequestV2 sr = (StoreRequestV2) r2;
                        final boolean compressed = 5 == r2.getFunction();
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "{0}: {1}: HISTORY FROM DEVICE{2}, structs: {3}, size: {4}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), (compressed ? " (compressed)" : ""), r2.getStructureCount(), sr.getData().remaining()});
                            logger.log(Level.FINE, "{0}: {1}: RAW buffer: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), Utils.bytesToHex(sr.getData().array())});
                        }

                        final ByteBuffer history;
                        if (compressed) {
                            ByteBuffer decoded = new RLEDecoder(sr.getData()).decode();
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "{0}: {1}: Decoded size: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), decoded.remaining()});
                            }
                            // Compressed data is RLE-decoded and then passed through
                            // Protocol.rotate with the structure count before parsing.
                            // Uncompressed data is parsed as received.
                            history = Protocol.rotate(decoded, r2.getStructureCount());
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "{0}: {1}: rotated buffer: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), Utils.bytesToHex(history.array())});
                            }
                        } else {
                            history = sr.getData();
                        }
                        // fromId and toId record the id range of the batch for the status log
                        // only. sent starts false for an empty batch, so a structure count of 0
                        // always produces a nack.
                        long fromId = 0;
                        long toId = 0;
                        final int recCount = r2.getStructureCount() & 0xFFFF;
                        boolean sent = recCount > 0;

                        // Records are read in little-endian order. Each parse call advances the
                        // shared buffer, so record i begins where record i-1 ended.
                        history.order(ByteOrder.LITTLE_ENDIAN);
                        List<ContactHistoryRec> sgnList = new ArrayList<>();
                        for (int i = 0; i < recCount; i++) {
                            RitmDevice rd = ddesc.getSession().getDevice();
                            BinContactHistoryRec rec = new BinContactHistoryRec();
                            try {
                                rec.parse(history);
                                if (!rec.isValid()) {
                                    logger.log(Level.WARNING, "{0}: {1}: ERROR: INVALID HISTORY RECORD {2} for IMEI: {3} EXT ID: {4} FIRMWARE: {5}."
                                            + " Using predefined system failure history record",
                                            new Object[]{getConnector(), Utils.getPeerAddr(ctx),
                                                rec.toAcid(true),
                                                String.valueOf(rd.getImeiCode()),
                                                String.valueOf(rd.getAccountCode()),
                                                rd.getFirmware()});
                                    // The replacement record is built from a duplicate rewound to
                                    // the start of the payload and set to little-endian order. The
                                    // position of the main buffer is left untouched for the next
                                    // iteration.
                                    rec = BinContactHistoryRec.systemFailureRec((ByteBuffer) history.duplicate().order(ByteOrder.LITTLE_ENDIAN).rewind());
                                }
                            } catch (Exception e) {
                                logger.log(Level.WARNING, "{0}: {1}: ERROR: {2} for IMEI: {3} EXT ID: {4} FIRMWARE: {5}."
                                        + " Using predefined system failure history record {6}",
                                        new Object[]{
                                            getConnector(),
                                            Utils.getPeerAddr(ctx),
                                            e.getMessage(),
                                            String.valueOf(rd.getImeiCode()),
                                            String.valueOf(rd.getAccountCode()),
                                            rd.getFirmware(),
                                            logger.isLoggable(Level.FINE) ? "\n" + ExceptionUtils.getStackTrace(e) : ""});
                                // A parse exception is handled the same way as an invalid record.
                                // The stack trace is appended to the warning only at FINE level.
                                rec = BinContactHistoryRec.systemFailureRec((ByteBuffer) history.duplicate().order(ByteOrder.LITTLE_ENDIAN).rewind());
                            }

                            // Если в записи код отличается от прочитанного ранее с устройства - устанавливаем новые значения
                            if (rec.accountCode != rd.getAccountCode()) {
                                rd.setAccountCode(rec.accountCode);
                                IDPMessageHandlerComposite compositeHandler = (IDPMessageHandlerComposite) getConnector().getHandler();
                                IDPMessageStorageHandler storageHandler = (IDPMessageStorageHandler) compositeHandler.getStorageHandler();
                                storageHandler.changeExtIdForImei(rd.getImeiCode(), rec.accountCode);
                            }
                            
                            // The range uses the ids in upload order, duplicates included. For ids
                            // 5, 6, 6 the logged range is 5 - 6.
                            if (i == 0) {
                                fromId = rec.id;
                                toId = rec.id;
                            } else {
                                toId = rec.id;
                            }
                            ContactHistoryRec c5rec = new ContactHistoryRec(rec);

                            // Проверить дубли
                            if (sgnList.stream().anyMatch((cr) -> (c5rec.id == cr.id) && (Objects.equals(c5rec.acid, cr.acid)))) {
                                logger.log(Level.WARNING, "Duplicate record found in {0} records. Drop: {1}", new Object[]{recCount, c5rec});
                            } else {
                                // The descriptor also keeps a cache of records already seen, so a
                                // resent batch is filtered here as well. Only records that survive
                                // both checks get their device identity, receive time and channel
                                // filled in.
                                if (ddesc.isRecordCached(c5rec.id, c5rec.acid)) {
                                    logger.log(Level.WARNING, "Duplicate record found in cached records. Drop: {0}", recCount);
                                } else {
                                    c5rec.oid = rd.getOid();
                                    c5rec.imei = rd.getImeiCode();
                                    c5rec.firmware = rd.getFirmware();
                                    c5rec.receiveDate = new Date();
                                    c5rec.channel = ddesc.getSession().getChannelType().getValue();
                                    sgnList.add(c5rec);
                                }
                            }
                        }

                        // The handler is called only when something survived filtering. If every
                        // record was a duplicate, sent stays true and the device is still acked,
                        // so it will not resend records the server already holds. A handler
                        // exception counts as a failure and produces a nack.
                        if (sent && !sgnList.isEmpty()) {
                            IDPMessage[] messages = new IDPMessage[sgnList.size()];
                            int counter = 0;
                            for (ContactHistoryRec hr : sgnList) {
                                messages[counter] = new IDPMessage(getConnector(), hr, ddesc.getSession().getSid());
                                counter++;
                            }
                            try {
                                sent = getConnector().getHandler().onMessages(getConnector(), ddesc.getSession().getSid(),
                                        ddesc.getSession().getDevice().getImeiCode(), messages);
                            } catch (IDPMessageHandlerException ex) {
                                logger.log(Level.SEVERE, null, ex);
                                sent = false;
                            }
                        }
                        // For example, 3 uploaded records that are all cached leave sgnList empty
                        // with sent still true. The "duplicates only" warning is logged and an ack
                        // is sent.
                        if (sent) {
                            if (sgnList.isEmpty()) {
                                logger.log(Level.WARNING, "{0}: {1}: HISTORY STORE STATUS: duplicates only, recs: 0, seq: {2} - {3}", new Object[]{getConnector(), Utils.getPeerAddrEx(ctx.getConnection()), fromId, toId});
                            } else if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "{0}: {1}: HISTORY STORE STATUS: ok, recs: {2}, seq: {3} - {4}", new Object[]{getConnector(), Utils.getPeerAddrEx(ctx.getConnection()), sgnList.size(), fromId, toId});
                            }
                            if (compressed) {
                                ctx.getConnection().write(new CompStoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                            } else {
                                ctx.getConnection().write(new StoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                            }
                        } else {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "{0}: {1}: HISTORY STORE STATUS: fail, recs: {2}, seq: {3} - {4}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), recCount, fromId, toId});
                            }
                            if (compressed) {
                                ctx.getConnection().write(new CompStoreNackResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                            } else {
                                ctx.getConnection().write(new StoreNackResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                            }
                        }
                    } else if (1454 == r2.getCommandIndex()) { // save voyager history
                        // Voyager history upload. Records have per-profile layouts defined earlier
                        // by commands 175 and 179, and the record count is the payload size
                        // divided by the descriptor's voyager record size. For example, 120 bytes
                        // with a record size of 24 gives 5 records.
                        final StoreRequestV2 sr = (StoreRequestV2) r2;
                        ByteBuffer history = null;
                        final boolean compressed = 5 == r2.getFunction();
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "{0}: VOYAGER HISTORY FROM DEVICE{1}, structs: {2}, size: {3}",
                                    new Object[]{Utils.getPeerAddr(ctx), (compressed ? " (compressed)" : ""), r2.getStructureCount(), sr.getData().remaining()});
                            logger.log(Level.FINE, "{0}: RAW buffer: {1}", new Object[]{Utils.getPeerAddr(ctx), Utils.bytesToHex(sr.getData().array())});
                        }
                        int rcount;
                        if (compressed) {
                            ByteBuffer decoded = new RLEDecoder(sr.getData()).decode();
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "{0}: Decoded size: {1}, rec size: {2}", new Object[]{Utils.getPeerAddr(ctx), decoded.remaining(), ddesc.getVoyagerHistoryRecordSize()});
                            }
                            // With no profile sizes received yet, the record size is 0. The count
                            // is then set to 0, and the zero-size check below closes the
                            // connection.
                            if (ddesc.getVoyagerHistoryRecordSize() > 0) {
                                rcount = decoded.remaining() / ddesc.getVoyagerHistoryRecordSize();
                                history = Protocol.rotate(decoded, (short) rcount, ddesc.getVoyagerHistoryRecordSize());
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "{0}: rotated buffer: {1}", new Object[]{Utils.getPeerAddr(ctx), Utils.bytesToHex(history.array())});
                                }
                            } else {
                                rcount = 0;
                            }
                        } else {
                            history = sr.getData();
                            if (ddesc.getVoyagerHistoryRecordSize() > 0) {
                                rcount = sr.getData().remaining() / ddesc.getVoyagerHistoryRecordSize();
                            } else {
                                rcount = 0;
                            }
                        }
                        if (null != history) {
                            history.order(ByteOrder.LITTLE_ENDIAN);
                        }
                        if (ddesc.getVoyagerHistoryRecordSize() <= 0) {
                            return fatal(ctx, "ZERO rec size");
                        }
                        List<IDPVoyagerHistoryRec> recs = new ArrayList<>();
                        // The payload must be an exact multiple of the record size. For example,
                        // 121 bytes with size 24 gives rcount 5 and 120 != 121, so the connection
                        // is closed.
                        if (history.remaining() != ddesc.getVoyagerHistoryRecordSize() * rcount) {
                            return fatal(ctx, "invalid buffer size: " + history.remaining() + ", rec size: " + ddesc.getVoyagerHistoryRecordSize() + ", rec count: " + rcount);
                        }
                        // packetIndex is the 1-based position of each record in this upload,
                        // stored under key 1000. Key 1001 starts false and is set true below on at
                        // most the chosen records.
                        int packetIndex = 1;
                        IDPVoyagerHistoryRec rec = null;
                        IDPVoyagerHistoryRec actualRec = null;//последняя запись в пачке с ненулевыми координатами
                        IDPVoyagerHistoryRec lastRec = null;
                        int lastRid = 0;//номер предыдущей записи в базе данных устройства
                        int localRid = 0;//номер записи, после которой в нумерации обнаружен разрыв
                        // The loop runs until the buffer is empty rather than rcount times,
                        // because each record's length depends on its profile.
                        while (history.remaining() > 0) {
                            // Mark, get and reset peek at the first byte as the profile id without
                            // consuming it, so rec.parse reads that byte again as part of the
                            // record.
                            history.mark();
                            int profileId = history.get() & 0xFF;
                            history.reset();
                            // Profile ids on the wire are 1-based. With 2 profiles, a leading byte
                            // of 3 or 0 closes the connection.
                            if (profileId < 1 || profileId > ddesc.getHistoryProfilesCount()) {
                                return fatal(ctx, "history record profile ID out of bounds: " + profileId
                                        + ", max=" + ddesc.getHistoryProfilesCount() + ", imei=" + ddesc.getSession().getDevice().getImeiCode());
                            }
                            --profileId; // Приводим к 0-based индексу
                            rec = new IDPVoyagerHistoryRec(profileId,
                                    ddesc.getSession().getDevice().getOid(),
                                    ddesc.getSession().getDevice().getAccountCode(),
                                    ddesc.getSession().getDevice().getCanCarId(),
                                    ddesc.getSession().getDevice().getImeiCode(),
                                    ddesc.getSession().getDevice().getFirmware(),
                                    ddesc.getInputs());
                            rec.parse(ddesc.getHistoryProfile(profileId), history);
                            rec.put(1000, packetIndex);
                            rec.put(1001, false);
                            packetIndex++;
                            recs.add(rec);
                            // Keys 5 and 6 are read as the coordinates and default to 0 when
                            // absent. A record counts as positioned if either value is non-zero.
                            Integer lat = (Integer) rec.getOrDefault(5, 0);
                            Integer lon = (Integer) rec.getOrDefault(6, 0);
                            if (lat != 0 || lon != 0) {
                                //если имеются ненулевые координаты
                                actualRec = rec;
                            }
                            lastRec = rec;
                            // Key 4 holds the device-side record number. A jump greater than 1
                            // stores the previous number as the gap point. For ids 10, 11, 14, the
                            // gap point becomes 11 at record 14. The first record compares against
                            // 0, so any id above 1 sets localRid to 0, which the later check
                            // localRid > 0 ignores.
                            if ((Integer) rec.get(4) - lastRid > 1) {
                                localRid = lastRid;
                            }
                            lastRid = (Integer) rec.get(4);
                        }
                        // The last positioned record is flagged (1001 = true, plus 1002 = gap
                        // point when one exists) only if its date is newer than the descriptor's
                        // actual point date, which is then advanced.
                        if (null != actualRec) {
                            Date pointDate = BusinessModel.getInstance().parseDateFromRecord(actualRec, true);//Общая дата записи
                            if (pointDate.getTime() > ddesc.getActualPointDate().getTime()) {
                                ddesc.setActualPointDate(pointDate);
                                actualRec.put(1001, true);
                                if (localRid > 0) {
                                    actualRec.put(1002, localRid);
                                }
                            }
                        }
                        // The last record is checked against the date that may have just been
                        // advanced. If it is the same record as actualRec, its date is no longer
                        // newer, so it is not flagged twice. A later unpositioned last record can
                        // still be flagged as well.
                        if (null != lastRec) {
                            Date pointDate = BusinessModel.getInstance().parseDateFromRecord(lastRec, true);//Общая дата записи
                            if (pointDate.getTime() > ddesc.getActualPointDate().getTime()) {
                                ddesc.setActualPointDate(pointDate);
                                lastRec.put(1001, true);
                                if (localRid > 0) {
                                    lastRec.put(1002, localRid);
                                }
                            }
                        }

                        IDPMessage[] messages = new IDPMessage[recs.size()];
                        int counter = 0;
                        // fromId takes the first id seen and is only overwritten while it is still
                        // 0. toId takes the last id. Both are used for the status log only.
                        HistoryStats stats = new HistoryStats();
                        for (IDPVoyagerHistoryRec hr : recs) {
                            Integer id = (Integer) hr.get(4);
                            if (null != id) {
                                if (0 == stats.fromId) {
                                    stats.fromId = id;
                                }
                                stats.toId = id;
                            }
                            messages[counter] = new IDPMessage(getConnector(), hr, ddesc.getSession().getSid());
                            counter++;
                        }
                        // The handler result alone decides the reply. A handler exception is
                        // logged and treated as not processed, so the device gets a nack and may
                        // resend.
                        boolean processed;
                        try {
                            processed = getConnector().getHandler().onMessages(getConnector(), ddesc.getSession().getSid(),
                                    ddesc.getSession().getDevice().getImeiCode(), messages);
                        } catch (IDPMessageHandlerException ex) {
                            processed = false;
                            logger.log(Level.SEVERE, null, ex);
                        }
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "{0}: HISTORY STORE STATUS: {1}, recs: {2}, seq: {3} - {4}",
                                    new Object[]{Utils.getPeerAddr(ctx), processed ? "ok" : "fail", rcount, stats.fromId, stats.toId});
                        }
                        if (processed) {
                            if (compressed) {
                                ctx.getConnection().write(new CompStoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                            } else {
                                ctx.getConnection().write(new StoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                            }
                        } else {
                            if (compressed) {
                                ctx.getConnection().write(new CompStoreNackResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                            } else {
                                ctx.getConnection().write(new StoreNackResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                            }
                        }
                    } else if (175 == r2.getCommandIndex()) { //Список параметров цикла
                        // Profile parameter lists must arrive before command 179, because the size
                        // parsing walks these lists. A parsing exception escapes to the outer
                        // catch and closes the connection; otherwise the request is always acked.
                        final StoreRequestV2 sr = (StoreRequestV2) r2;
                        final boolean compressed = 5 == r2.getFunction();
                        parseHistorySelectedParameters(ctx, r2.getStructureCount(), sr.getData(), compressed);
                        if (compressed) {
                            ctx.getConnection().write(new CompStoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                        } else {
                            ctx.getConnection().write(new StoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                        }
                    } else if (179 == r2.getCommandIndex()) { //Размеры параметров цикла
                        // Sizes are parsed against the profiles stored by command 175, and the
                        // resulting maximum record size is what voyager uploads (1454) divide by.
                        final StoreRequestV2 sr = (StoreRequestV2) r2;
                        final boolean compressed = 5 == r2.getFunction();
                        parseHistoryParameterSizes(ctx, r2.getStructureCount(), sr.getData(), compressed);
                        if (compressed) {
                            ctx.getConnection().write(new CompStoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                        } else {
                            ctx.getConnection().write(new StoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                        }
                    } else if (1456 == r2.getCommandIndex()) { // save MFLAG
                        // Flag records are converted with the device's account code and filled
                        // with device identity before going to the handler. An
                        // InvalidMflagException or a handler exception leaves stored false, so the
                        // device is nacked. The reply is never the compressed variant.
                        final StoreRequestV2 sr = (StoreRequestV2) r2;
                        sr.getData().order(ByteOrder.LITTLE_ENDIAN);
                        List<MflagRec> list = MflagRec.parse(sr.getData());
                        boolean stored = false;
                        try {
                            List<ContactHistoryRec> recList = BusinessModel.getInstance().convertMflags(ddesc.getSession().getDevice().getAccountCode(), list);
                            IDPMessage[] messages = new IDPMessage[recList.size()];
                            int counter = 0;
                            for (ContactHistoryRec hr : recList) {
                                hr.oid = ddesc.getSession().getDevice().getOid();
                                hr.accountCode = ddesc.getSession().getDevice().getAccountCode();
                                hr.imei = ddesc.getSession().getDevice().getImeiCode();
                                hr.firmware = ddesc.getSession().getDevice().getFirmware();
                                hr.receiveDate = new Date();
                                hr.channel = ddesc.getSession().getChannelType().getValue();
                                messages[counter] = new IDPMessage(getConnector(), hr, ddesc.getSession().getSid());
                                counter++;
                            }
                            try {
                                stored = getConnector().getHandler().onMessages(getConnector(), ddesc.getSession().getSid(),
                                        ddesc.getSession().getDevice().getImeiCode(), messages);
                            } catch (IDPMessageHandlerException ex) {
                                logger.log(Level.SEVERE, null, ex);
                            }
                        } catch (BusinessModel.InvalidMflagException ex) {
                            logger.log(Level.SEVERE, null, ex);
                        }
                        if (stored) {
                            ctx.getConnection().write(new StoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                        } else {
                            ctx.getConnection().write(new StoreNackResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                        }
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "{0}: MFLAG STORE STATUS: {1}", new Object[]{Utils.getPeerAddr(ctx), stored ? "ok" : "fail"});
                        }
                    } else if (3000 == r2.getCommandIndex()) { // apply CAN car id
                        // The payload starts with an unsigned 16-bit little-endian id. For
                        // example, bytes 0x34 0x12 give 0x1234 = 4660. It is stored on the
                        // descriptor and on the device; a failure on the device side is only
                        // logged, and the request is still acked. A parse failure closes the
                        // connection.
                        final StoreRequestV2 sr = (StoreRequestV2) r2;
                        try {
                            sr.getData().order(ByteOrder.LITTLE_ENDIAN);
                            int canCarId = sr.getData().getShort() & 0xFFFF;
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "{0}: APPLY CAN CAR ID: {1}", new Object[]{Utils.getPeerAddr(ctx), canCarId});
                            }
                            ddesc.setCanCarId(canCarId);
                            try {
                                ddesc.getSession().getDevice().setCanCarId(canCarId);
                            } catch (Exception e) {
                                logger.log(Level.WARNING, Utils.getPeerAddr(ctx) + ": Can not applay canCarId to session. carId: ".concat(String.valueOf(canCarId)), e);
                            }
                            ctx.getConnection().write(new StoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));

                            try {
                                List<DeviceSession> list = new ArrayList<>();
                                list.add(ddesc.getSession());
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "{0}: carid transfer error: {1}", new Object[]{Utils.getPeerAddr(ctx), e.toString()});
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            return fatal(ctx, "CAN CAR ID parsing error: " + e.toString());
                        }
                    } else if (1461 == r2.getCommandIndex()) { // read touch memory key
                        // The key is the first 8 bytes, read by absolute index, as 16 uppercase
                        // hex characters, so the buffer position does not matter. A capacity below
                        // 8 skips the handler callback. A reply, ack or nack, is written only for
                        // function 3, and other store functions get no reply.
                        boolean parsed = true;
                        final StoreRequestV2 sr = (StoreRequestV2) r2;
                        sr.getData().order(ByteOrder.LITTLE_ENDIAN);
                        ByteBuffer bb = (ByteBuffer) sr.getData();
                        if (bb.capacity() < 8) {
                            parsed = false;
                        } else {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < 8; i++) {
                                sb.append(String.format("%02X", bb.get(i)));
                            }
                            final String tmKey = sb.toString();
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "{0}: Read Touch Memory key: {1}", new Object[]{Utils.getPeerAddr(ctx), tmKey});
                            }
                            getConnector().getHandler().onTouchMemory(getConnector(), ddesc.getSession().getDevice().getImeiCode(), tmKey);
                        }
                        if (3 == r2.getFunction()) {
                            if (parsed) {
                                ctx.getConnection().write(new StoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                            } else {
                                ctx.getConnection().write(new StoreNackResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                            }
                        }

                    } else if (18 == r2.getCommandIndex()) {
                        // The device's reply to an LBS request. A successfully parsed response
                        // completes the pending IDP command and is acked. Any parse exception
                        // invalidates that command and nacks.
                        StoreRequestV2 sr = (StoreRequestV2) r2;
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "{0}: Send LBS quasi response received: {1}",
                                    new Object[]{Utils.getPeerAddr(ctx), sr});
                        }
                        sr.getData().order(ByteOrder.LITTLE_ENDIAN);
                        try {
                            final IDPSendLbsResponse lbsResp = new IDPSendLbsResponse(sr.getData());
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "{0}: Successfully created IDP LBS response: {1}", new Object[]{Utils.getPeerAddr(ctx), lbsResp});
                            }
                            ddesc.completeIdpCommand(lbsResp);
                            ctx.getConnection().write(new StoreAckResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                        } catch (Exception e) {
                            ddesc.invalidateIdpCommand();
                            ctx.getConnection().write(new StoreNackResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                        }

                    } else {
                        // Unknown store indices are nacked, using the compressed variant for
                        // function 5.
                        logger.log(Level.INFO, "{0}: {1}: [V2] INVALID STORE COMMAND: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), r2});
                        final boolean compressed = 5 == r2.getFunction();
                        if (compressed) {
                            ctx.getConnection().write(new CompStoreNackResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                        } else {
                            ctx.getConnection().write(new StoreNackResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                        }
                    }
                } else {
                    // Functions that are neither read nor store are nacked in the same way.
                    logger.log(Level.INFO, "{0}: {1}: [V2] INVALID COMMAND: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), r2});
                    final boolean compressed = 5 == r2.getFunction();
                    if (compressed) {
                        ctx.getConnection().write(new CompStoreNackResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                    } else {
                        ctx.getConnection().write(new StoreNackResponse(r.getPacketNumber(), (byte) -3, r2.getSrcAddress()));
                    }
                }
            } else if (r instanceof ResponseV1) {
                // A response belongs to the executing command only when its addresses are the
                // command's addresses swapped and the packet numbers are equal. For example, a
                // command from -3 to 1 with packet 7 must be answered from 1 to -3 with packet 7.
                boolean trueResponse = (null != enqueued) &&
                        (enqueued.getDstAddress() == r.getSrcAddress()) &&
                        (enqueued.getSrcAddress() == r.getDstAddress()) &&
                        (enqueued.getPacketNumber() == r.getPacketNumber());

                if (trueResponse) {
                    // closePending records a close made in this method, so the finally block does
                    // not start the next queued command on a connection being closed.
                    boolean closePending = false;
                    try {
                        ddesc.setCommandResultReceived();
                        // Здесь все хорошо, ответ пришел на посланный запрос
                        if (-3 == r.getDstAddress()) { // ответ пришел для сервера
                            if (r instanceof ErrorResponseV1) {
                                ErrorResponseV1 er = (ErrorResponseV1) r;
                                // Error codes of 0x08 and above close the connection. Lower codes
                                // are ignored except on index 702, where a failed input-list read
                                // still lets login finish, without inputs.
                                if (er.getErrorCode() >= 0x08) {
                                    logger.log(Level.WARNING, Utils.getPeerAddr(ctx) + ": received error response, code: {0}", er.getErrorCode());
                                    ctx.getConnection().close(); // закрываем соединение - переподключится
                                    closePending = true;
                                    return ctx.getStopAction();
                                } else {
                                    int index = er.getCommandIndex();
                                    if (index == 702) {
                                        // ошибка опроса входов - завершаем авторизацию без них
                                        long imei = ddesc.getSession().getDevice().getImeiCode();
                                        logger.log(Level.INFO, "{0}: {1}: input querying aborted, due to read error, code: {2}, imei: {3}",
                                                new Object[]{getConnector(), Utils.getPeerAddr(ctx), er.getErrorCode(), String.valueOf(imei)});
                                        
                                        finishAuth(ctx);
                                    }
                                }
                            } else if (r instanceof ReadResponseV1) {
                                // A read response can carry several commands. They are parsed and
                                // handled together, which may advance login (1450) or the input
                                // query (702 to 706).
                                List<ParsedCommand> parsed = CommandTemplates.parseCommands((ReadResponseV1) r);
                                processCommandResponses(ctx, parsed, r.getPacketNumber());
                            } else if ((enqueued instanceof DateTimeSyncCommand) && logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "{0}: {1}: [V1] Finalize datetime sync command : {2}",
                                        new Object[]{getConnector(), Utils.getPeerAddr(ctx), enqueued});
                            }
                        } else { // ответ пришел в шелл
                            // Responses addressed to anything other than -3 belong to a shell
                            // command and are forwarded raw. Delivery success is only logged.
                            byte shellAddress = r.getDstAddress();
                            boolean ok = ddesc.getSession().sendToShell(shellAddress,
                                    new RemoteCommand(r.getDescriptor(), r.getDescriptor().getBuffer(), null));
                            if (logger.isLoggable(Level.FINE)) {
                                if (ok) {
                                    logger.log(Level.FINE, "{0}: {1}: [V1] RESPONSE DELIVERED TO: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), shellAddress & 0xFF});
                                } else {
                                    logger.log(Level.FINE, "{0}: {1}: [V1] !!! RESPONSE FAILED TO: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), shellAddress & 0xFF});
                                }
                            }
                        }
                        // A close requested during processing, for example a delayed close
                        // scheduled by processDeviceAuth, skips the callback. The finally block
                        // below still finalizes the command but starts no new one.
                        if (ddesc.isClosePending()) {
                            return ctx.getStopAction();
                        }
                        // Only read and store responses count as completion. Any other response
                        // type, such as an error response, reports onError to the command's
                        // callback.
                        if (null != enqueued.getCallback()) {
                            if ((r instanceof ReadResponseV1) || (r instanceof StoreResponseV1)) {
                                enqueued.getCallback().onCompleted(enqueued, r);
                            } else {
                                enqueued.getCallback().onError(enqueued);
                            }
                        }
                    } finally {
                        ddesc.finalizeCommandExecution();
                        if (!closePending && !ddesc.isClosePending()) {
                            ddesc.executeNextCommand();
                        }
                    }
                } else {
                    // ответ не соответствует выполняемой команде
                    if ((enqueued instanceof ArbitraryCommand)) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "{0}: {1}: Finalize arbitrary command : {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), enqueued});
                        }
                        // An arbitrary command cannot be matched to a reply this way, so any
                        // non-matching response ends it and moves the queue on to the next
                        // command.
                        ddesc.finalizeCommandExecution();
                        ddesc.executeNextCommand();
                    } else if (null == ddesc.getSession()) {
                        // A stray response before a session exists closes the connection. After
                        // login, stray responses are only logged and dropped.
                        return fatal(ctx, "[V1] INVALID PROTOCOL STATE FOR RESPONSE");
                    } else {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "{0}: {1}: !!! ignore INVALID response: {2} for command {3}",
                                    new Object[]{getConnector(), Utils.getPeerAddr(ctx), r.toString(),
                                        null == enqueued ? "[no command queued]" : enqueued.toString()});
                        }
                    }
                }
            }
            return ctx.getStopAction();
        } catch (Exception e) {
            // getImeiString tolerates a missing session or device, so this log line works even for
            // failures before login completes.
            logger.log(Level.SEVERE, Utils.getPeerAddr(ctx) + ": Packet read error, imei: " + getImeiString(ddesc), e);
            return fatal(ctx, e.toString());
        }
    }

    /**
     * Applies each parsed command from one read response by index and returns true if any index
     * was recognized. After that, if this packet answers the pending input query, the query is
     * cleared and login is finished. This ordering makes finishAuth run once the query answer has
     * been recorded.
     */
    private boolean processCommandResponses(FilterChainContext ctx, List<ParsedCommand> commands, short packetId) throws Exception {
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        boolean result = false;
        for (ParsedCommand p : commands) {
            switch (p.getIndex()) {
                case 702:
                    // 702 is the device's input list. processInputsQuery queues one combined query
                    // for the listed inputs, or finishes login immediately when there are none.
                    if (!processInputsQuery(ctx, p)) {
                    }
                    result = true;
                    break;
                case 703: {
                    // For 703 to 706, only the first structure is used. Its unsigned structure
                    // number keys the input map, and the index sets the mode: 703 gives mode 1 and
                    // 706 gives mode 4.
                    Iterator iterator = p.getStructures().iterator();
                    if (iterator.hasNext()) {
                        ParsedStructure t = (ParsedStructure) iterator.next();
                        ddesc.getInputs().put(t.getStructureNumber() & 0xFFFF,
                                new DeviceInputType(t.getStructureNumber(), 1, (byte) t.get("type")));
                    }
                }
                result = true;
                break;
                case 704: {
                    Iterator iterator = p.getStructures().iterator();
                    if (iterator.hasNext()) {
                        ParsedStructure t = (ParsedStructure) iterator.next();
                        ddesc.getInputs().put(t.getStructureNumber() & 0xFFFF,
                                new DeviceInputType(t.getStructureNumber(), 2, (byte) t.get("type")));
                    }
                }
                result = true;
                break;
                case 705: {
                    Iterator iterator = p.getStructures().iterator();
                    if (iterator.hasNext()) {
                        ParsedStructure t = (ParsedStructure) iterator.next();
                        ddesc.getInputs().put(t.getStructureNumber() & 0xFFFF,
                                new DeviceInputType(t.getStructureNumber(), 3, (byte) t.get("type")));
                    }
                }
                result = true;
                break;
                case 706: {
                    Iterator iterator = p.getStructures().iterator();
                    if (iterator.hasNext()) {
                        ParsedStructure t = (ParsedStructure) iterator.next();
                        ddesc.getInputs().put(t.getStructureNumber() & 0xFFFF,
                                new DeviceInputType(t.getStructureNumber(), 4, (byte) t.get("type")));
                    }
                }
                result = true;
                break;
                case 1450:
                    if (logger.isLoggable(Level.FINEST)) {
                        final long now = System.currentTimeMillis();
                        logger.log(Level.FINEST, "{0}: {1}: process LOGIN response, elapsed time: "
                                + "from sent request: {2} ms; from connection accept: {3} ms ",
                                new Object[]{getConnector(), Utils.getPeerAddr(ctx),
                                    now - ddesc.getLastCommandTs().getTime(), now - ddesc.getCreateTs()});
                    }
                    processDeviceAuth(ctx, p);
                    result = true;
                    break;
            }
        }

        // When the descriptor reports a pending close, the input-query completion check and
        // finishAuth are skipped.
        if (ddesc.isClosePending()) {
            return result;
        }

        // Auto-unboxing compares the stored packet id with this packet's number. A null pid means
        // no input query is outstanding.
        Short pid = ddesc.getInputQueryPid();
        if ((null != pid && pid == packetId)) {
            ddesc.setInputQueryPid(null);

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "{0}: {1}: Inputs querying finished", new Object[]{getConnector(), Utils.getPeerAddr(ctx)});
                for (DeviceInputType t : ddesc.getInputs().values()) {
                    logger.log(Level.FINE, "{0}: {1}: Input {2}, type: {3}, mode: {4}",
                            new Object[]{getConnector(), Utils.getPeerAddr(ctx), t.id, t.type, t.mode});
                }
            }

            finishAuth(ctx);
        }
        return result;
    }

    /**
     * Turns the device's input list into one combined ReadCommandV1, with one query per non-empty
     * input typed 1 to 4, and records its packet id so processCommandResponses can detect the
     * answer. An unknown type throws, which handleRead turns into a connection close. The method
     * always returns true.
     */
    private boolean processInputsQuery(FilterChainContext ctx, ParsedCommand c) throws Exception {
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // inputId is 1-based and advances for every structure, type 0 included, so ids stay
        // positional. For example, types [1, 0, 2] give a digital query for input 1 and an analog
        // query for input 3.
        int inputId = 1;
        BaseCommand cmd = null;
        for (ParsedStructure s : c.getStructures()) {
            BaseCommand q = null;
            byte type = (byte) s.get("type");
            switch (type) {
                case 0:
                    // skip
                    break;
                case 1:
                    q = ddesc.getCommandFactory().queryDigitalInput(inputId);
                    break;
                case 2:
                    q = ddesc.getCommandFactory().queryAnalogInput(inputId);
                    break;
                case 3:
                    q = ddesc.getCommandFactory().queryFrequencyInput(inputId);
                    break;
                case 4:
                    q = ddesc.getCommandFactory().queryPulseInput(inputId);
                    break;
                default:
                    throw new Exception("Unknown ".concat(String.valueOf(inputId)).concat("sensor type: ") + (type & 0xFF));
            }
            ++inputId;
            if (null == q) {
                continue;
            }
            // The first query becomes the carrier, and later ones are appended to it, so a single
            // packet is sent and a single response completes the query.
            if (null == cmd) {
                cmd = q;
            } else {
                ((ReadCommandV1) cmd).appendCommand((ReadCommandV1) q);
            }
        }
        if (null == cmd) {
            finishAuth(ctx); // no inputs
        } else {
            final int count = ((ReadCommandV1) cmd).getIndexedCommands().size();
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "{0}: {1} Inputs querying started: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), count});
            }
            // The packet id returned by enqueueCommand is matched against the response packet
            // number in processCommandResponses.
            short pid = ddesc.enqueueCommand(cmd);
            ddesc.setInputQueryPid(pid);
        }
        return true;
    }

    /**
     * Processes the login structure. It validates the IMEI, guards against a simultaneous
     * re-login, negotiates XTEA encryption, and creates and registers the session. It then sends
     * the online record and starts either the input query or finishAuth. Rejections close the
     * connection after a delay rather than at once.
     */
    private void processDeviceAuth(FilterChainContext ctx, ParsedCommand p) {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "{0}: {1}: processing device auth: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), p.toString()});
        }
        final long start = System.currentTimeMillis();

        ParsedStructure struct = p.getStructures().get(0);
        // The account code is read as an unsigned 16-bit value and shown as hex in logs. For
        // example, a raw short of -1 becomes 65535, shown as 0xFFFF.
        int accountCode = ((Short) struct.get("code")) & 0xFFFF;
        long oid = accountCode;
        String hexCode = "0x".concat(Long.toHexString(oid).toUpperCase());
        String password = (String) struct.get("password");
        String firmware = (String) struct.get("firmware");
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // The device type comes from the firmware string and is set before IMEI validation. It
        // later decides between the input query and a direct finishAuth.
        ddesc.setDeviceType(Protocol.guessDeviceTypeByFirmware(firmware));
        String imei = (String) struct.get("imei");
        if (!Util.isValidImei(imei)) {
            logger.log(Level.INFO, "{0}: {1}: FATAL: invalid IMEI, code: {2}, imei: {3}, firmware: {4}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), hexCode, imei, firmware});
            addDelayedClose(ctx, ddesc, hexCode, imei);
            return;
        }
        long longImei = Long.parseLong(imei, 10);

        // releaseLogin sits in the finally block below, which is entered only after checkReLogin
        // succeeds. Each successful check is paired with exactly one release, and rejected
        // attempts release nothing.
        if (!((IDPTcpBinServerConnector) getConnector()).checkReLogin(longImei)) {
            logger.log(Level.INFO, "{0}: {1}: ERROR: simultaneously re-login code: {2}, imei: {3}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), hexCode, imei});
            addDelayedClose(ctx, ddesc, hexCode, imei);
            return;
        }

        try {
            // A connection already marked closed or timed out skips authorization. Authorization
            // also happens only when getLock succeeds. In both cases the releaseLogin in the outer
            // finally still runs.
            if (!(ddesc.isClose() || ddesc.isTimedout())) {
                if (ddesc.getLock()) {
                    try {
                        ddesc.setAuthorized(true);
                        // The object id is the IMEI's last 8 digits as a number. For example,
                        // "123456789012345" gives 89012345. This replaces the account-code value
                        // set earlier.
                        oid = Long.parseLong(imei.substring(imei.length() - 8, imei.length()));
                        if (logger.isLoggable(Level.FINE)) {
                            if (ddesc.getDeviceType().isContact()) {
                                logger.log(Level.FINE, "{0}: {1}: CONTACT device authorized: code: {2}, imei: {3}",
                                        new Object[]{getConnector(), Utils.getPeerAddr(ctx), hexCode, imei});
                            }
                            if (ddesc.getDeviceType().isMobile()) {
                                logger.log(Level.FINE, "{0}: {1}: VOYAGER device authorized: code: {2}, imei: {3}",
                                        new Object[]{getConnector(), Utils.getPeerAddr(ctx), hexCode, imei});
                            }
                        }
                        RitmDevice rd = getBinConnector().getDeviceMap().addDevice(getConnector(), longImei, firmware, oid, accountCode, password, -1);
                        String sid = DeviceSession.genSid();
                        // Bit 0x80 of the channel byte is the device's encryption request. The bit
                        // is cleared before converting to a SessionChannelType once a key has been
                        // applied.
                        byte channelType = (byte) struct.get("channel");

                        final String keyString = (String) getConnector().getString("XTEA_KEY");
                        final boolean isEncRequested = 0 != (channelType & 0x80);
                        final boolean isKeySpecified = null != keyString && !keyString.isEmpty();
                        // ALLOW_UNENCRYPTED defaults to "0", meaning reject. With a key
                        // configured: no request and reject closes; a request applies the key.
                        // With no key configured: a request closes, and no request proceeds
                        // unencrypted. With a key, no request and ALLOW_UNENCRYPTED set to
                        // anything else, the session also proceeds unencrypted.
                        final boolean isRejectUnencrypted = "0".equals(getConnector().getString("ALLOW_UNENCRYPTED", "0"));
                        if (isKeySpecified && !isEncRequested && isRejectUnencrypted) {
                            logger.log(Level.SEVERE, "{0}: {1}: ERROR: XTEA encryption required, but device did not request it: code: {2}, imei: {3}",
                                    new Object[]{getConnector(), Utils.getPeerAddr(ctx), hexCode, imei});
                            addDelayedClose(ctx, ddesc, hexCode, imei);

                            return;
                        } else if (!isKeySpecified && isEncRequested) {
                            logger.log(Level.INFO, "{0}: {1}: ERROR: XTEA_KEY not specified for connector: code: {2} imei: {3}",
                                    new Object[]{getConnector(), Utils.getPeerAddr(ctx), hexCode, imei});
                            addDelayedClose(ctx, ddesc, hexCode, imei);

                            return;
                        } else if (isKeySpecified && isEncRequested) {
                            // Spaces, commas and "0x" prefixes are stripped, so a key written as
                            // "0x0A, 0x0B" becomes "0A0B" before hex parsing into bytes and then
                            // into an int array.
                            String k = keyString.replaceAll(" ", "").replaceAll(",", "").replaceAll("0x", "").trim();
                            logger.log(Level.INFO, "{0}: {1}: setting XTEA key, code: {2}, imei: {3}",
                                    new Object[]{getConnector(), Utils.getPeerAddr(ctx), hexCode, imei});
                            byte[] key = DatatypeConverter.parseHexBinary(k);
                            ctx.getConnection().getAttributes().setAttribute("XTEAKey", XTEACipher.byte2int(key));
                            channelType &= (~0x80);
                        }
                        SessionChannelType channel = SessionChannelType.convertChannelType(channelType);
                        // The session is bound to the descriptor and registered in the connection
                        // map under its sid. handleClose later removes that same entry.
                        DeviceSession session = rd.addSession(sid, channel, Utils.getPeerIpAddress((Connection) ctx.getConnection()), getBinConnector().getConnectionMap());
                        ddesc.setSession(session); // байнд
                        getBinConnector().getConnectionMap().addConnection(sid, ctx.getConnection());
                        // Pre-login logging for this connection is tied to the IMEI from here on.
                        PreLog preLog = (PreLog) ctx.getConnection().getAttributes().getAttribute("PreLog");
                        preLog.enableLog(imei);
                        session.setAuthorized(ddesc.isAuthorized());
                        session.setOriginal(true);
                        SessionProps props = new SessionProps();
                        props.setFirmware(rd.getFirmware());
                        getConnector().getHandler().onSessionOpened(getConnector(), session.getSid(),
                                new ObjIdent(session.getDevice().getImeiCode(), session.getDevice().getAccountCode()), props);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "{0}: {1}: successfully pass onSessionOpened: code: {2}, imei: {3}",
                                    new Object[]{getConnector(), Utils.getPeerAddr(ctx), hexCode, imei});
                        }

                        // The online record is the counterpart of the offline record built in
                        // handleClose. A handler failure here is only logged, and login continues.
                        ContactHistoryRec hr = new ContactHistoryRec();
                        hr.setObjectGprsOnline(true, oid, accountCode, channel.getValue());
                        hr.imei = session.getDevice().getImeiCode();
                        hr.firmware = session.getDevice().getFirmware();
                        hr.date = new Date();
                        hr.receiveDate = new Date();
                        hr.channel = session.getChannelType().getValue();
                        IDPMessage[] m = new IDPMessage[1];
                        m[0] = new IDPMessage(getConnector(), hr, session.getSid());
                        m[0].setImei(session.getDevice().getImeiCode());
                        m[0].setFirmware(session.getDevice().getFirmware());
                        try {
                            getConnector().getHandler().onMessages(getConnector(), session.getSid(), session.getDevice().getImeiCode(), m);
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "{0}: {1}: successfully pass onMessages: code: {2}, imei: {3}",
                                        new Object[]{getConnector(), Utils.getPeerAddr(ctx), hexCode, imei});
                            }
                        } catch (IDPMessageHandlerException ex) {
                            logger.log(Level.SEVERE, MessageFormat.format("{0}: {1}: onMessages failed: code: {2}, imei: {3}",
                                    getConnector(), Utils.getPeerAddr(ctx), hexCode, imei), ex);
                        }

                        // The last command time is captured before enqueueing the input query, so
                        // the "from LOGIN cmd" time refers to the login request.
                        long lastCmdTs = ddesc.getLastCommandTs().getTime();
                        // Devices recognized as mobile have their inputs queried first, and
                        // finishAuth runs when that query completes. All other devices finish
                        // login immediately.
                        if (ddesc.getDeviceType().isMobile()) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.log(Level.FINE, "{0}: querying input list: code: {1}, imei: {2}",
                                        new Object[]{Utils.getPeerAddr(ctx), hexCode, imei});
                            }
                            ddesc.enqueueCommand(ddesc.getCommandFactory().queryInputs());
                        } else {
                            finishAuth(ctx);
                        }
                        if (logger.isLoggable(Level.FINE)) {
                            final long now = System.currentTimeMillis();
                            final long fromLogin = now - lastCmdTs;
                            final long fromAccept = now - ddesc.getCreateTs();
                            final String conn = Utils.getPeerAddr(ctx);
                            logger.log(Level.FINE, "{0}: {1}: successfully pass all login actions: code: {2}, imei: {3}, "
                                    + "elapsed time: from method start: {4} ms, from LOGIN cmd: {5} ms, from conn accept: {6} ms",
                                    new Object[]{getConnector(),
                                        conn,
                                        hexCode,
                                        imei,
                                        now - start,
                                        fromLogin,
                                        fromAccept
                                    });
                            // The shared statistics are offered only at FINE level, and a new
                            // maximum is logged.
                            if (connStat.offer(conn, fromAccept, fromLogin)) {
                                logger.fine("Local max time was found ".concat(String.valueOf(connStat)));
                            }
                        }
                    } finally {
                        // This runs on every path inside the lock, including the encryption
                        // rejections, so handleClose always sees auth complete and the lock
                        // released after a login attempt that got the lock.
                        ddesc.setAuthComplete(true);
                        ddesc.releaseLock();
                    }
                }
            }
        } finally {
            ((IDPTcpBinServerConnector) getConnector()).releaseLogin(longImei);
        }
    }

    /**
     * Last login step, called from processDeviceAuth, processInputsQuery or
     * processCommandResponses. For an unauthorized descriptor it only allows shell connections.
     * Otherwise it queues the history permission command, notifies the firmware controller, allows
     * shells and then queues deferred commands, so the history request goes out ahead of them.
     */
    private void finishAuth(FilterChainContext ctx) {
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        if (!ddesc.isAuthorized()) {
            ddesc.setAllowShellConnections(true);
            return;
        }
        // allowHistoryRequest(true) is queued ahead of the deferred commands queued at the end of
        // this method. The completion handler below only logs timing at FINEST.
        StoreCommandV1 hreq = (StoreCommandV1) ddesc.getCommandFactory().allowHistoryRequest(true);

        if (logger.isLoggable(Level.FINEST)) {
            final long start = System.currentTimeMillis();
            final String peerAddr = Utils.getPeerAddr(ctx);

            hreq.setCompletionHandler(new CompletionHandler<Object>() {
                @Override
                public void cancelled() {
                }

                @Override
                public void failed(Throwable throwable) {
                    final long now = System.currentTimeMillis();
                    logger.log(Level.FINEST, "{0}: {1}: failed to send HISTORY request, imei: {2}, "
                            + "elapsed time:"
                            + " from queueing: {3} ms;"
                            + " from connection accept: {4} ms;"
                            + " error: {5}",
                            new Object[]{getConnector(),
                                peerAddr,
                                String.valueOf(ddesc.getSession().getDevice().getImeiCode()),
                                now - start,
                                now - ddesc.getCreateTs(),
                                throwable});
                }

                @Override
                public void completed(Object result) {
                    final long now = System.currentTimeMillis();
                    logger.log(Level.FINEST, "{0}: {1}: successfully sent HISTORY request, imei: {2}, "
                            + "elapsed time:"
                            + " from queueing: {3} ms;"
                            + " from connection accept: {4} ms",
                            new Object[]{getConnector(),
                                peerAddr,
                                String.valueOf(ddesc.getSession().getDevice().getImeiCode()),
                                now - start,
                                now - ddesc.getCreateTs()});
                }

                @Override
                public void updated(Object result) {
                }
            });
        }
        ddesc.enqueueCommand(hreq);

        FirmwareControllerBean firmwareController = ((IDPTcpBinServerConnector) getConnector()).getFirmwareController();
        firmwareController.onLogin(ddesc);

        // Shells are enabled only after the history request and the firmware notification have
        // been issued.
        ddesc.setAllowShellConnections(true);
        executeDeferredCommands(ctx, ddesc.getSession().getDevice().getImeiCode());
    }

    /**
     * Rebuilds the descriptor's history profiles from the device. Each structure is a 32-byte
     * bitmap covering parameter ids 0 to 255, where bit j of byte k stands for id k*8+j and id 0
     * is never added. For example, a first byte of 0x06 gives ids 1 and 2, and a second byte of
     * 0x01 gives id 8.
     */
    private void parseHistorySelectedParameters(FilterChainContext ctx, short structureCount, ByteBuffer data, boolean compressed) throws Exception {
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // Profiles are cleared first, so a repeated 175 replaces the profile set rather than
        // extending it.
        ddesc.clearHistoryProfiles();
        ByteBuffer decoded = compressed ? new RLEDecoder(data).decode() : data;
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "{0}: {1}: PAR_LIST BUFFER ({2}): {3}",
                    new Object[]{getConnector(), Utils.getPeerAddr(ctx), decoded.remaining(), Utils.bytesToHex(decoded.array())});
        }
        short structs = structureCount;
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "{0}: {1}: total history profiles: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), structs});
        }
        // Each profile consumes exactly 32 bytes through relative gets, so profiles are read back
        // to back from the decoded buffer.
        for (int i = 0; i < structs; ++i) {
            List<Integer> list = new ArrayList<>();
            int paramId = 0;
            for (int loop = 0; loop < 32; ++loop) {
                int b = decoded.get();
                for (int j = 0; j < 8; ++j) {
                    if (paramId > 0) { // parameter 0 skipped
                        int mask = (1 << j);
                        boolean enabled = (b & mask) > 0;
                        if (enabled) {
                            list.add(paramId);
                        }
                    }
                    ++paramId;
                }
            }
            ddesc.addHistoryProfileParams(list);
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "{0}: {1}: total history profile [{2}] parameters: {3}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), i, list.size()});
            }
        }
    }

    /**
     * Assigns a size to each parameter of every non-empty profile, one byte per parameter, and
     * stores the largest record size as the voyager record size. A byte without bit 7 is a plain
     * size in bytes, and 0 is rejected. A byte with bit 7 opens a one-byte bit group for the
     * current parameter and the following ones.
     */
    private void parseHistoryParameterSizes(FilterChainContext ctx, short structureCount, ByteBuffer data, boolean compressed) throws Exception {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "{0}: {1}: STRUCT COUNT: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), structureCount & 0xFFFF});
        }
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        ByteBuffer decoded = compressed ? new RLEDecoder(data).decode() : data;
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "{0}: {1}: PAR_SIZE BUFFER{2} ({3}): {4}",
                    new Object[]{getConnector(), Utils.getPeerAddr(ctx), (compressed ? " (compressed)" : ""), decoded.remaining(), Utils.bytesToHex(decoded.array())});
        }
        short maxRecordSize = 0;
        for (int profileId = 0; profileId < ddesc.getHistoryProfilesCount(); ++profileId) {
            List<Integer> params = ddesc.getHistoryProfileParams(profileId);
            // Profiles with no parameters read no bytes and add no profile entry.
            if (0 != params.size()) {
                List<HistoryParamDesc> list = new ArrayList<>();
                short recSize = 0;
                int size;
                int index = 0;
                int maxIndex = params.size() - 1;
                size = decoded.get() & 0xFF;
                while (index < params.size()) {
                    if ((size & BIT_PARAMETER) > 0) { // new bit
                        recSize += 1;
                        HistoryParamDesc bitParamsDesc = new HistoryParamDesc(BIT_PARAMETER_IDENT, 1);
                        list.add(bitParamsDesc);

                        List<HistoryParamDesc.BitParamDesc> bitParams = new ArrayList<>();
                        bitParamsDesc.bits = bitParams;
                        int sameByte = 0;
                        // The group continues while the next byte has bit 7 set and bit 6 clear. A
                        // byte with bit 6 set leaves the loop, and the outer loop, seeing bit 7,
                        // opens a new one-byte group for it. For example, params [3, 4, 5] with
                        // bytes 0x81, 0x89, 0x02 map 3 to shift 0 width 1 and 4 to shift 1 width 1
                        // in one group byte, and 5 to 2 bytes, for a record size of 3.
                        while (((size & BIT_PARAMETER) > 0) && (0 == sameByte)) { // till next non-bit
                            int bitShift = (size & BIT_SHIFT) >> 3;
                            int bitSize = size & BIT_SIZE;
                            bitParams.add(new HistoryParamDesc.BitParamDesc(params.get(index), bitSize, bitShift));
                            ++index;
                            // Stopping at the last parameter without a further get keeps
                            // consumption at one byte per parameter, so the next profile starts on
                            // its own first byte.
                            if (index == params.size()) { // bits before index overflow
                                break;
                            }
                            size = decoded.get() & 0xFF;
                            sameByte = size & BIT_MASK; // check next byte belongs to same parameter bits group
                        }
                        // continue re-enters the outer loop with the byte already read, which is
                        // either a plain size or the start of another group.
                        continue;
                    }
                    if (size < 1) {
                        throw new Exception("Invalid parameter size: " + size);
                    } else {
                        recSize += size;
                        list.add(new HistoryParamDesc(params.get(index), size));
                    }
                    ++index;
                    if (index < params.size()) {
                        size = decoded.get() & 0xFF;
                    }
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "{0}: {1}: total profile [{2}] params: {3}, record size: {4}",
                            new Object[]{getConnector(), Utils.getPeerAddr(ctx), profileId, index, recSize});
                }
                ddesc.addHistoryProfile(list);
                // Only the largest profile size is kept, and voyager uploads use it to derive the
                // record count.
                if (recSize > maxRecordSize) {
                    maxRecordSize = recSize;
                }
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "{0}: {1}: max record size: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), maxRecordSize});
        }
        ddesc.setVoyagerHistoryRecordSize((short) maxRecordSize);

    }

    /**
     * Replays commands stored for this IMEI while it was offline. Unknown ones are removed at
     * once, and the others are converted, emitted and queued. Arbitrary commands are removed as
     * soon as they are queued; the others stay stored until their callbacks see a successful
     * result, so a failure keeps them for the next login.
     */
    private void executeDeferredCommands(FilterChainContext ctx, long imei) {
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        List<DefferedCommand> defCommands = getBinConnector().getDeviceControlService().getDefferedCommands(imei);
        if (defCommands.size() < 1) {
            return;
        }
        Iterator<DefferedCommand> iter = defCommands.iterator();
        while (iter.hasNext()) {
            DefferedCommand cmd = iter.next();
            IDPCommand command = makeDeferredCommands(ctx, cmd);
            if (null == command) {
                logger.log(Level.WARNING, "{0}: {1}: WARNING: Unknown deferred command {2}",
                        new Object[]{getConnector(), Utils.getPeerAddr(ctx), cmd});
                getBinConnector().getDeviceControlService().removeDefferedCommand(cmd);
            } else {
                ddesc.enqueueCommand(getBinConnector().emitCommand(ddesc, command));
                if (command instanceof IDPArbitraryCommand) {
                    getBinConnector().getDeviceControlService().removeDefferedCommand(cmd);
                }
            }
        }
    }

    private IDPCommand makeDeferredCommands(FilterChainContext ctx, final DefferedCommand defCommand) {
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        IDPCommand resCommand = null;

        // Follow and unfollow are built only for mobile devices. On other devices index 1458 falls
        // through to the unsupported branch, returns null, and the caller deletes the stored
        // command.
        if (1458 == defCommand.getCommandIdx()
                && ddesc.getDeviceType().isMobile()) {
            // The arguments are parsed as JSON. A missing "state" key throws from getBoolean and
            // propagates to the caller.
            JSONObject params = new JSONObject(defCommand.getArguments());
            boolean followState = params.getBoolean("state");
            if (followState) {
                resCommand = new IDPFollowCommand(new IDPCommandCallback() {

                    @Override
                    public void onCompleted(IDPCommand command, Object data) {
                        IDPFollowSetResponse r = (IDPFollowSetResponse) data;
                        // Only a positive result removes the stored command. A negative result or
                        // an error leaves it for the next login.
                        if (r.getResult()) {
                            getBinConnector().getDeviceControlService().removeDefferedCommand(defCommand);
                        } else {
                            logger.log(Level.WARNING, "{0}: {1}: WARNING: Deferred command did not sent {2}",
                                    new Object[]{getConnector(), Utils.getPeerAddr(ctx), defCommand});
                        }
                    }

                    @Override
                    public void onError(IDPCommand command) {
                        logger.log(Level.WARNING, "{0}: {1}: WARNING: Bad answer {2} on deferred command {3}",
                                new Object[]{getConnector(), Utils.getPeerAddr(ctx), command, defCommand});
                    }
                });
            } else {
                resCommand = new IDPUnfollowCommand(new IDPCommandCallback() {

                    @Override
                    public void onCompleted(IDPCommand command, Object data) {
                        IDPFollowSetResponse r = (IDPFollowSetResponse) data;
                        if (r.getResult()) {
                            getBinConnector().getDeviceControlService().removeDefferedCommand(defCommand);
                        } else {
                            logger.log(Level.WARNING, "{0}: {1}: WARNING: Deferred command did not sent {2}",
                                    new Object[]{getConnector(), Utils.getPeerAddr(ctx), defCommand});
                        }
                    }

                    @Override
                    public void onError(IDPCommand command) {
                        logger.log(Level.WARNING, "{0}: {1}: WARNING: Bad answer {2} on deferred command {3}",
                                new Object[]{getConnector(), Utils.getPeerAddr(ctx), command, defCommand});
                    }
                });
            }
        } else if (14 == defCommand.getCommandIdx()) {
            JSONObject params = new JSONObject(defCommand.getArguments());
            String phone = params.getString("phone");
            String reqIdent = params.getString("ident");
            // Blank phone or ident cannot be sent, so the stored command is deleted and null is
            // returned. The caller then logs it as unknown and calls removeDefferedCommand for it
            // again.
            if (StringUtils.isNotBlank(phone) && StringUtils.isNotBlank(reqIdent)) {
                resCommand = new IDPGetPhoneOverSmsCommand(phone, reqIdent, new IDPCommandCallback() {

                    @Override
                    public void onCompleted(IDPCommand command, Object data) {
                        IDPGetPhoneOverSmsResponse r = (IDPGetPhoneOverSmsResponse) data;
                        if (r.getResult()) {
                            getBinConnector().getDeviceControlService().removeDefferedCommand(defCommand);
                        } else {
                            logger.log(Level.WARNING, "{0}: {1}: WARNING: Deferred command did not send {2}",
                                    new Object[]{getConnector(), Utils.getPeerAddr(ctx), defCommand});
                        }
                    }

                    @Override
                    public void onError(IDPCommand command) {
                        logger.log(Level.WARNING, "{0}: {1}: WARNING: Bad answer {2} on deferred command {3}",
                                new Object[]{getConnector(), Utils.getPeerAddr(ctx), command, defCommand});
                    }
                });
            } else {
                logger.log(Level.WARNING, "{0}: {1}: WARNING: Deferred command did not send {2}; bad params: phone = {3}, reqIdent = {4}",
                        new Object[]{getConnector(), Utils.getPeerAddr(ctx), defCommand, phone, reqIdent});
                getBinConnector().getDeviceControlService().removeDefferedCommand(defCommand);
            }
        } else if (0 == defCommand.getCommandIdx()) {
            // Index 0 is passed through as an arbitrary command carrying the raw argument string.
            // It has no callback, which is why executeDeferredCommands removes it immediately
            // after queueing.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "{0}: {1}: unknown deferred command {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), defCommand});
            }
            resCommand = new IDPArbitraryCommand(defCommand.getArguments());
        } else {
            // Any other index yields null, and the caller removes the stored command.
            logger.log(Level.WARNING, "{0}: {1}: WARNING: Unsupported deferred command {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), defCommand});
        }

        return resCommand;
    }

    /**
     * Returns "none" instead of failing when there is no session or device yet, for use in error
     * logs.
     */
    private String getImeiString(final BinConnectionDescriptor ddesc) {
        DeviceSession session = ddesc.getSession();
        if (null == session) {
            return "none";
        }
        RitmDevice rd = session.getDevice();
        if (null == rd) {
            return "none";
        }
        return Long.toString(rd.getImeiCode());
    }

    /**
     * Schedules the connection to close after 10 seconds using the container's default managed
     * scheduled executor found through JNDI, and marks the descriptor as delayed-close. The
     * current handler keeps running and does not stop the chain itself.
     */
    private void addDelayedClose(FilterChainContext ctx, final BinConnectionDescriptor ddesc, final String hexCode, final String imei) {
        final Connection connection = ctx.getConnection();
        try {
            ManagedScheduledExecutorService scheduledExecutorService = InitialContext.doLookup("java:comp/DefaultManagedScheduledExecutorService");
            scheduledExecutorService.schedule(() -> {
                connection.close();
            }, 10, TimeUnit.SECONDS);
            ddesc.setDelayedClose(true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "{0}: {1}: ERROR: while creating scheduled task to close connection, code: {2}, imei: {3}: {4}, close connection immediately",
                    new Object[]{getConnector(), Utils.getPeerAddr(ctx), hexCode, imei, e.getMessage()});
            // If the lookup or the scheduling fails, the connection is closed at once, and the
            // delayed-close flag is not set.
            connection.close();
        }
    }
}
