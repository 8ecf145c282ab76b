/*
 * Outbound message handler whose connection, send and receive callbacks do nothing; onRecvFromPeer
 * returns true for every message, and the delivery handler is only passed on to the parent
 * constructor.
 */
package ru.melnonor.idp.connector.db;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageDeliveryHandler;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;

public class IDPDbOutHandler extends IDPOutboundMessageHandler {

    public IDPDbOutHandler(IDPMessageDeliveryHandler deliveryHandler) {
        super(deliveryHandler);
    }

    @Override
    public void onConnectionEstablished(IDPConnector connector) {
    }

    @Override
    public void onConnectionLost(IDPConnector connector, boolean wasConnected) {
    }

    @Override
    public void onSendToPeer(IDPConnector connector, IDPMessage message) {
    }

    @Override
    public boolean onRecvFromPeer(IDPConnector connector, Object message) {
        return true;
    }

}
