/*
 * Outbound handler for F1COM connectors that logs each connection and message callback at INFO.
 * Only connection establishment does more: it calls onRestore on the connector. onRecvFromPeer
 * always returns true; the other callbacks only log.
 */
package ru.melnonor.idp.protocol.f1com;

import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageDeliveryHandler;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;

public class IDPF1ComOutboundHandler extends IDPOutboundMessageHandler {

    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPF1ComOutboundHandler");

    public IDPF1ComOutboundHandler(IDPMessageDeliveryHandler deliveryHandler) {
        super(deliveryHandler);
    }

    public void onConnectionEstablished(IDPConnector connector) {

        logger.log(Level.INFO, "onConnectionEstablished");

        ((IDPTcpF1ComServerConnector)connector).onRestore();

    }

    public void onConnectionLost(IDPConnector connector, boolean wasConnected) {
        logger.log(Level.INFO, "onConnectionLost");
    }

    public void onSendToPeer(IDPConnector connector, IDPMessage message) {
        logger.log(Level.INFO, "onSendToPeer");
    }

    public boolean onRecvFromPeer(IDPConnector connector, Object message) {
        logger.log(Level.INFO, "onRecvFromPeer");
        return true;
    }

}
