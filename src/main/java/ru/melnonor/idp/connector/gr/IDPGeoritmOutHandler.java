/*
 * Reacts to connection events of a GeoritmConnector, casting each connector it receives to that
 * type. Opening a session restores message consumption; losing the connection resets the
 * connector's state and starts a reconnect, whether or not the connector is started. Outbound
 * messages are ignored and every inbound message is accepted.
 */
package ru.melnonor.idp.connector.gr;

import java.util.logging.Level;
import java.util.logging.Logger;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPMessageDeliveryHandler;
import ru.melnonor.idp.connector.handler.IDPOutboundMessageHandler;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.connector.tcp.IDPTcpClientConnector;
import ru.melnonor.idp.server.ObjIdent;

public class IDPGeoritmOutHandler extends IDPOutboundMessageHandler {

    private final static Logger LOG = Logger.getLogger("ru.melnonor.idp.server.IDPGeoritmOutHandler");
    
    public IDPGeoritmOutHandler(IDPMessageDeliveryHandler deliveryHandler) {
        super(deliveryHandler);
    }

    @Override
    public void onConnectionEstablished(IDPConnector connector) {
        LOG.log(Level.INFO, "{0}: connection established. ", new Object[]{connector});
    }

    @Override
    public void onSessionOpened(IDPConnector connector, String sid, ObjIdent ident, SessionProps props) {
        // The consumption controller is told to resume once the peer session is open.
        LOG.log(Level.INFO, "{0}: session opened", new Object[]{connector});
        ((GeoritmConnector) connector).onRestore();
    }
    
    @Override
    public void onConnectionLost(IDPConnector connector, boolean wasConnected) {
        if (wasConnected)
            LOG.log(Level.INFO, "{0}: connection lost", new Object[]{connector});
        if (!connector.isStarted())
            LOG.log(Level.INFO, "{0}: not started", new Object[]{connector});
        
        // сброс состояния коннектора
        ((GeoritmConnector) connector).reset();

        // повторное подключение
        ((IDPTcpClientConnector) connector).tryConnect();
        
    }

    @Override
    public void onSendToPeer(IDPConnector connector, IDPMessage message) {
    }

    @Override
    public boolean onRecvFromPeer(IDPConnector connector, Object message) {
        // Accepts every inbound message without inspecting it.
        return true;
    }
    
}
