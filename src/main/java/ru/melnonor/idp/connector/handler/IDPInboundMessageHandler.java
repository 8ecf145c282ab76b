/*
 * Abstract base for handlers on connections accepted by the server. It implements the connection,
 * socket-level, delivery and touch-memory callbacks of IDPMessageHandler by throwing
 * UnsupportedOperationException. A concrete subclass therefore has to supply onMessages,
 * onSessionOpened and onSessionClosed, and any callback it leaves inherited fails at runtime if a
 * connector invokes it.
 */
package ru.melnonor.idp.connector.handler;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;

/**
 * Класс-заглушка, предназначенный исключительно для входящих в сервер
 * соединений.
 */
public abstract class IDPInboundMessageHandler implements IDPMessageHandler {

    /**
     * A subclass must override this if the connector reports connection setup to its handler;
     * otherwise the call throws.
     */
    @Override
    public void onConnectionEstablished(IDPConnector connector)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onConnectionLost(IDPConnector connector, boolean exceptionalLost)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void onSendToPeer(IDPConnector connector, IDPMessage message)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public boolean onRecvFromPeer(IDPConnector connector, Object message)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void onDelivered(IDPConnector connector, IDPMessage message)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void onDeliveredInNewTransaction(IDPConnector connector, IDPMessage message)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void onTouchMemory(IDPConnector connector, Long imei, String tmKey)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
