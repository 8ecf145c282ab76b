/*
 * Handles lifecycle events of an EGTS TCP client connector for the delivery handler given to the
 * superclass. When a connection is established, it logs and calls onRestore on the connector,
 * which must be an IDPTcpEgtsClientConnector or the cast fails. When a connection is lost, it logs
 * and makes the connector, cast to IDPTcpClientConnector, try to connect again. Outgoing messages
 * are only logged at FINE level, split by whether the packet is a response, and onRecvFromPeer
 * returns true without looking at the message.
 */
package ru.melnonor.idp.protocol.egts;

import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageDeliveryHandler;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpClientConnector;
import ru.melnonor.libegts.EgtsPacket;
import ru.melnonor.libegts.EgtsResponsePacket;

public class IDPEgtsOutboundHandler extends IDPOutboundMessageHandler {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.protocol.egts.IDPEgtsOutboundHandler");

    public IDPEgtsOutboundHandler(IDPMessageDeliveryHandler deliveryHandler) {
        super(deliveryHandler);
    }

    @Override
    public void onConnectionEstablished(IDPConnector connector) {
        logger.log(Level.INFO, "{0}: connection established", new Object[]{connector});
        ((IDPTcpEgtsClientConnector) connector).onRestore();

        return;
    }

    @Override
    public void onConnectionLost(IDPConnector connector, boolean wasConnected) {
        // The "lost" message is logged only when a connection had actually existed, so failed
        // connection attempts are not logged here.
        if (wasConnected) {
            logger.log(Level.INFO, "{0}: connection lost", new Object[]{connector});
        }

        if (!connector.isStarted()) {
            logger.log(Level.INFO, "{0}: not started", new Object[]{connector});

        }

        ((IDPTcpClientConnector) connector).tryConnect();

        return;
    }

    @Override
    public void onSendToPeer(IDPConnector connector, IDPMessage message) {
        // The payload must be an EgtsPacket, or this cast throws ClassCastException.
        EgtsPacket packet = (EgtsPacket) message.getPayload();

        if (packet instanceof EgtsResponsePacket) {
            logger.log(Level.FINE, "{0}: Response packet: {1}", new Object[]{connector, packet});
        } else {
            logger.log(Level.FINE, "{0}: App packet: {1}", new Object[]{connector, packet});
        }
        return;
    }

    @Override
    public boolean onRecvFromPeer(IDPConnector connector, Object message) {
        return true;
    }

}
