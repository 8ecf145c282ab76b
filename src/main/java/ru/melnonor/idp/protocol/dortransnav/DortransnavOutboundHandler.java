/*
 * Outbound handler for the Dortransnav connector: it reconnects after a lost connection, ignores
 * connection and send events, and accepts every received message.
 */
package ru.melnonor.idp.protocol.dortransnav;

import java.util.logging.Logger;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageDeliveryHandler;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpClientConnector;

public class DortransnavOutboundHandler extends IDPOutboundMessageHandler {
    private static final Logger LOGGER = Logger.getLogger(DortransnavOutboundHandler.class.getName());

    public DortransnavOutboundHandler(IDPMessageDeliveryHandler deliveryHandler) {
        super(deliveryHandler);
    }
    
    @Override
    public void onConnectionEstablished(IDPConnector connector) {
    }

    /**
     * Blocks the calling thread for 5 s, then reconnects whatever wasConnected says. An interrupt
     * cancels the reconnect and keeps the thread's interrupt status.
     */
    @Override
    public void onConnectionLost(IDPConnector connector, boolean wasConnected) {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return;
        }
        ((IDPTcpClientConnector)connector).tryConnect();
    }

    /**
     * No per-message work; the connector builds and writes its own frames.
     */
    @Override
    public void onSendToPeer(IDPConnector connector, IDPMessage message) {
    }

    /**
     * Returns true for any message without inspecting it.
     */
    @Override
    public boolean onRecvFromPeer(IDPConnector connector, Object message) {
        return true;
    }

}
