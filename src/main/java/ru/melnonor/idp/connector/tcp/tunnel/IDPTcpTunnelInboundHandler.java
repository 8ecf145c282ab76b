/*
 * Message handler for tunnel connectors that only logs connection events and reconnects when a
 * connection is lost. The message, delivery and session callbacks do nothing, and onRecvFromPeer
 * and onMessages report true without looking at their input.
 */
package ru.melnonor.idp.connector.tcp.tunnel;

import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.connector.tcp.IDPTcpClientConnector;
import ru.melnonor.idp.server.ObjIdent;

public class IDPTcpTunnelInboundHandler implements IDPMessageHandler {

    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPSurgardV4OutboundHandler");

    @Override
    public void onConnectionEstablished(final IDPConnector connector) {
        logger.log(Level.INFO, "{0}: connection established", new Object[]{connector});
    }

    @Override
    public void onConnectionLost(IDPConnector connector, boolean wasConnected) {
        // Only a loss after a real connection is logged, but the reconnect below runs in both
        // cases; it casts the connector to IDPTcpClientConnector, so any other connector type
        // makes it throw ClassCastException.
        if (wasConnected) {
            logger.log(Level.INFO, "{0}: connection lost", new Object[]{connector});
        }
        (((IDPTcpClientConnector) connector)).tryConnect();
    }
    
    @Override
    public void onSendToPeer(IDPConnector connector, IDPMessage message) {}

    @Override
    public boolean onRecvFromPeer(IDPConnector connector, Object message) {
        // Returns true without inspecting the message.
        return true;
    }

    @Override
    public boolean onMessages(IDPConnector connector, String sid, Long imei, IDPMessage[] messages) throws IDPMessageHandlerException {
        // Accepts every batch, including an empty one, and stores nothing.
        return true;   
    }

    @Override
    public void onSessionOpened(final IDPConnector connector, final String sid, final ObjIdent ident, final SessionProps sp) {
    }

    @Override
    public void onSessionClosed(final IDPConnector connector, final String sid, final ObjIdent ident, final SessionProps sp) {    
    }

    @Override
    public void onDelivered(IDPConnector connector, IDPMessage message) {
    }

    @Override
    public void onDeliveredInNewTransaction(IDPConnector connector, IDPMessage message) {
    }

    @Override
    public void onTouchMemory(IDPConnector connector, Long imei, String msg) {  
    }
    
}
