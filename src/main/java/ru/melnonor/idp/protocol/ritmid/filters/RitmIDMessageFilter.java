/*
 * Handles the RitmID connection lifecycle and packet exchange for both the client and the server
 * side, chosen by the flag passed to the constructor. Connect and accept attach a TCP connection
 * descriptor under the "ConnectionDescriptor" attribute, which read and close later look up. The
 * server side registers and unregisters connections by the descriptor's sid, while the client side
 * stores its single connection and notifies the handler. Each incoming alert becomes one history
 * record, delivered through a short handler session and then acknowledged. Pings are acknowledged
 * directly, and responses advance the client's outgoing sending.
 */
package ru.melnonor.idp.protocol.ritmid.filters;

import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.connector.tcp.IDPTcpConnectionDescriptor;
import ru.melnonor.idp.protocol.contact5.ContactHistoryRec;
import ru.melnonor.idp.protocol.ritmid.IDPRitmIDClientConnector;
import ru.melnonor.idp.protocol.ritmid.RitmIDPacket;
import ru.melnonor.idp.protocol.ritmid.RitmIDPacketAlert;
import ru.melnonor.idp.protocol.ritmid.RitmIDPacketPing;
import ru.melnonor.idp.protocol.ritmid.RitmIDPacketResponse;
import ru.melnonor.idp.protocol.ritmid.in.IDPRitmIDServerConnector;
import ru.melnonor.idp.server.ObjIdent;
import ru.melnonor.idp.server.Utils;

public class RitmIDMessageFilter extends IDPConnectorFilter {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.protocol.ritmid.filters.RitmIDMessageFilter");

    /**
     * True when built by the server connector. It selects which connector cast and which lifecycle
     * callbacks are active.
     */
    private final boolean isServer;

    public RitmIDMessageFilter(IDPConnector connector, boolean server) {
        super(connector);
        this.isServer = server;
    }

    /**
     * Meant for the client side: the cast assumes the connector given to the constructor is a
     * client connector.
     */
    public IDPRitmIDClientConnector getClientConnector() {
        return (IDPRitmIDClientConnector) super.getConnector();
    }

    public IDPRitmIDServerConnector getServerConnector() {
        return (IDPRitmIDServerConnector) super.getConnector();
    }

    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException
    {
        if (isServer) {
            // A server connection with no descriptor attached is closed without unregistering or
            // logging.
            IDPTcpConnectionDescriptor cdesc = (IDPTcpConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
            if (null != cdesc) {
                logger.log(Level.FINE, "{0}: disconnected", Utils.getConnectorPeerAddr(getConnector(), ctx));
                getServerConnector().unregisterConnection(cdesc.getSid());
            }
        } else {
            // Captured before the connection is cleared, so the handler learns whether a live
            // connection existed before this close.
            boolean wasConnected = null != getClientConnector().getConnection();
            getClientConnector().setConnection(null);
            getClientConnector().getHandler().onConnectionLost(getConnector(), wasConnected);
        }
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleConnect(FilterChainContext ctx) throws IOException {
        if (isServer) {
            // Connect events matter only for outgoing client connections, so the server side stops
            // the chain here.
            return ctx.getStopAction();
        } else {
            IDPTcpConnectionDescriptor cdesc = new IDPTcpConnectionDescriptor(ctx.getConnection());
            // The descriptor must be attached before any read, because handleRead fetches it
            // without a null check.
            ctx.getConnection().getAttributes().setAttribute("ConnectionDescriptor", cdesc);
            getClientConnector().setConnection(ctx.getConnection());
            getConnector().getHandler().onConnectionEstablished(getConnector());
            return ctx.getInvokeAction();
        }
    }

    public NextAction handleAccept(FilterChainContext ctx) throws IOException {
        // Accept is meaningful only on the server side, so a client filter stops the chain.
        if (!isServer) {
            return ctx.getStopAction();
        } else {
            Connection conn = ctx.getConnection();
            logger.log(Level.FINE, "{0}: connected", Utils.getConnectorPeerAddr(getConnector(), ctx));
            IDPTcpConnectionDescriptor cdesc = new IDPTcpConnectionDescriptor(ctx.getConnection());
            conn.getAttributes().setAttribute("ConnectionDescriptor", cdesc);
            // Registration keys the connection by the descriptor's sid, the same key handleClose
            // uses to unregister it.
            getServerConnector().registerConnection(cdesc.getSid(), conn);
            return ctx.getInvokeAction();
        }
    }    

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        RitmIDPacket message = (RitmIDPacket) ctx.getMessage();
        logger.log(Level.FINE, "{0}: SEND: \"{1}\"", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), message});
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        IDPTcpConnectionDescriptor cdesc = (IDPTcpConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // Every received packet, of any kind, refreshes the descriptor's timestamp.
        cdesc.updateTs();

        RitmIDPacket message = (RitmIDPacket) ctx.getMessage();
        logger.log(Level.FINE, "{0}: RECV: \"{1}\"", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), message});

        if (message instanceof RitmIDPacketResponse) {
            IDPRitmIDClientConnector connector = getClientConnector();
            RitmIDPacketResponse resp = (RitmIDPacketResponse) message;
            // The pending packet counts as delivered only when status is 1 and the number matches
            // the last one sent. For example, with last packet 7, a response (7, status 1)
            // triggers finishSending and then sendNext. A response (7, status 0) or (6, status 1)
            // is ignored, leaving packet 7 pending.
            if (1 == resp.getStatus() && connector.getLastPacketNumber() == resp.getPacketNumber()) {
                connector.finishSending();
                connector.sendNext();
            }
        } else if (message instanceof RitmIDPacketAlert) {
            RitmIDPacketAlert alert = (RitmIDPacketAlert) message;
            // The acknowledgement echoes the alert's packet number, with status 1 if the handler
            // accepted the record and 0 otherwise.
            int res = emitMessage(alert) ? 1 : 0;
            ctx.getConnection().write(new RitmIDPacketResponse(alert.getPacketNumber(), res));
        } else if (message instanceof RitmIDPacketPing) {
            RitmIDPacketPing ping = (RitmIDPacketPing) message;
            // Pings are acknowledged with status 1 unconditionally.
            ctx.getConnection().write(new RitmIDPacketResponse(ping.getPacketNumber(), 1));
        }

        return ctx.getInvokeAction();
    }

    /**
     * Opens a handler session under a fresh random UUID, hands one ContactHistoryRec to the
     * handler and closes the session in finally whatever the outcome. Returns true only if
     * onMessages completes without an IDPMessageHandlerException; any other exception propagates
     * after the session is closed.
     */
    private boolean emitMessage(RitmIDPacketAlert alert) {
        boolean ok = false;
        SessionProps props = new SessionProps();
        // The offline timeout check is disabled for this one-message session.
        props.setCheckOfflineTimeout(false);
        String sessionId = UUID.randomUUID().toString();
        // The object id is the IMEI's last eight decimal digits, e.g. 356938035643809 % 100000000
        // = 35643809. That value is used both as oid and as the account code.
        int oid = (int) (alert.getImei() % 100000000L);
        ObjIdent ident = new ObjIdent(alert.getImei(), oid);
        getConnector().getHandler().onSessionOpened(getConnector(), sessionId, ident, props);
        try {
            ContactHistoryRec hr = new ContactHistoryRec();
            hr.imei = alert.getImei();
            hr.oid = oid;
            hr.accountCode = oid;
            hr.alarm = alert.isAlarm();
            hr.eventCode = alert.getEventCode();
            hr.zoneNum = alert.getZoneNum();
            hr.partitionNum = alert.getPartitionNum();
            hr.date = alert.getAlertDate();
            hr.receiveDate = alert.getReciveDate();
            hr.acid = alert.getAcid();
            hr.channel = alert.getChannel();
            hr.firmware = alert.getFirmware();
            IDPMessage[] messages = new IDPMessage[1];
            messages[0] = new IDPMessage(getConnector(), hr, sessionId);
            getConnector().getHandler().onMessages(getConnector(), sessionId, alert.getImei(), messages);
            ok = true;
        } catch (IDPMessageHandlerException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            // Returns false here, but the finally block still closes the session first.
            return ok;
        } finally {
            getConnector().getHandler().onSessionClosed(getConnector(), sessionId, ident, props);
        }
        return ok;
    }
}
