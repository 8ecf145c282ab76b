/*
 * Handler for outgoing connections that filters peers by IMEI and relays delivery confirmations.
 * readWhiteList loads the IMEI list and its mode, either from a supplied map or from the delivery
 * handler, and checkWhiteList then answers each IMEI from that stored state. onDelivered and
 * onDeliveredInNewTransaction forward to the delivery handler when one was given; every other
 * callback throws UnsupportedOperationException.
 */
package ru.melnonor.idp.connector.handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.server.ObjIdent;

/**
 * Класс-заглушка, предназначенный исключительно для исходящих соединений.
 */
public class IDPOutboundMessageHandler implements IDPMessageHandler {

    private final IDPMessageDeliveryHandler deliveryHandler;

    /**
     * Replaced as a whole on each readWhiteList call; it starts empty, which makes checkWhiteList
     * accept every IMEI.
     */
    private List<Long> whiteListImeis;

    /**
     * True means the list names the only IMEIs allowed; false means it names the IMEIs to reject.
     */
    private boolean whiteListIsWhite = true;

    public IDPOutboundMessageHandler(IDPMessageDeliveryHandler deliveryHandler)
    {
        whiteListImeis = new ArrayList<>();
        this.deliveryHandler = deliveryHandler;
    }
    
    public IDPOutboundMessageHandler()
    {
        whiteListImeis = new ArrayList<>();
        this.deliveryHandler = null;
    }

    /**
     * A non-null source map takes precedence over the delivery handler. The map must hold a Long[]
     * under "imeis" and a Boolean under "white". The array is copied into a new list, so later
     * changes to it do not affect filtering.
     */
    public void readWhiteList(IDPConnector connector, Map<String,Object> source) {
        Map<String,Object> wl = source;
        if ( null==wl )
            wl = deliveryHandler.readWhiteList(connector);
        whiteListImeis = new ArrayList<>( Arrays.asList( (Long[])wl.get("imeis") ) );
        whiteListIsWhite = (Boolean)wl.get("white");
    }

    /**
     * Example with the list [5, 7]: in white mode IMEI 5 passes and 9 is rejected; in black mode 5
     * is rejected and 9 passes. The primitive imei is boxed to Long for contains, which matches by
     * value.
     */
    public boolean checkWhiteList(long imei) {
        if (null != whiteListImeis && !whiteListImeis.isEmpty()) {
            if (whiteListIsWhite) {
                return whiteListImeis.contains(imei); // "белый список"
            } else {
                return !whiteListImeis.contains(imei); // "чёрный список"
            }
        }
        return true; // список пуст - пропускаются все
    }

    @Override
    public boolean onMessages(IDPConnector connector, String sid, Long imei, IDPMessage[] messages) throws IDPMessageHandlerException
    { throw new UnsupportedOperationException("Not supported yet."); }
    
    @Override
    public void onSessionOpened(IDPConnector connector, String sid, ObjIdent ident, SessionProps props)
    { throw new UnsupportedOperationException("Not supported yet."); }

    @Override
    public void onSessionClosed(IDPConnector connector, String sid, ObjIdent ident, SessionProps props) 
    { throw new UnsupportedOperationException("Not supported yet."); }

    @Override
    public void onDelivered(IDPConnector connector, IDPMessage message) 
    {
        if ( null!=deliveryHandler )
            deliveryHandler.onDelivered(connector,message);
    }
    
    @Override
    public void onDeliveredInNewTransaction(IDPConnector connector, IDPMessage message) 
    {
        if ( null!=deliveryHandler )
            deliveryHandler.onDeliveredInNewTransaction(connector,message);
    }
    @Override
    public void onTouchMemory(IDPConnector connector, Long imei, String tmKey) 
    { throw new UnsupportedOperationException("Not supported yet."); }
    
    @Override
    public void onConnectionEstablished(IDPConnector connector) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onConnectionLost(IDPConnector connector, boolean exceptionalLost) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onSendToPeer(IDPConnector connector, IDPMessage message) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean onRecvFromPeer(IDPConnector connector, Object message) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
