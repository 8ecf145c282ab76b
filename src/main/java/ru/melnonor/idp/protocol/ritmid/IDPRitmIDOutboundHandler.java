/*
 * Reacts to connection events for the RitmID client connector. Each new connection resets the
 * connector's queue through onRestore, and each lost connection triggers tryConnect. Outgoing
 * messages are not touched, and received data is accepted without being inspected. Every cast
 * assumes the connector is an IDPRitmIDClientConnector.
 */
package ru.melnonor.idp.protocol.ritmid;

import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageDeliveryHandler;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;

public class IDPRitmIDOutboundHandler extends IDPOutboundMessageHandler {
    final private static Logger logger = Logger.getLogger("ru.melnonor.idp.protocol.ritmid.IDPSurgardV4OutboundHandler");

    public IDPRitmIDOutboundHandler(IDPMessageDeliveryHandler deliveryHandler) {
        super(deliveryHandler);
    }

    @Override
    public void onConnectionEstablished(IDPConnector connector) {
        logger.log(Level.INFO, "{0}: connection established", new Object[]{connector});
        ((IDPRitmIDClientConnector)connector).onRestore();
    }

    @Override
    public void onConnectionLost(IDPConnector connector, boolean wasConnected) {
        if (wasConnected) {
            logger.log(Level.INFO, "{0}: connection lost", new Object[]{connector});
        }
        // A reconnect is attempted even when the connector is not started; this check only logs.
        if(!connector.isStarted()) {
          logger.log(Level.INFO, "{0}: not started", new Object[]{connector});
        }
        ((IDPRitmIDClientConnector)connector).tryConnect();
    }

    @Override
    public void onSendToPeer(IDPConnector connector, IDPMessage message) {
    }

    @Override
    public boolean onRecvFromPeer(IDPConnector connector, Object message) {
        return true;
    }

}
