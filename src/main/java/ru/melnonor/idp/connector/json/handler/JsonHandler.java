/*
 * Receives JSON connector callbacks: onMessages accepts every batch by returning true without
 * reading it, session open and close only log the imei and session id, and onLogin hands login
 * messages to the routing handler's onJsonLogin.
 */
package ru.melnonor.idp.connector.json.handler;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.handler.IDPInboundMessageHandler;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.connector.routing.IDPMessageRoutingHandler;
import ru.melnonor.idp.server.ObjIdent;

public class JsonHandler extends IDPInboundMessageHandler {

    private static final Logger LOGGER = Logger.getLogger(JsonHandler.class.getName());

    @EJB
    private IDPMessageRoutingHandler iDPMessageRoutingHandler;

    @Override
    public boolean onMessages(IDPConnector idpconn, String sessionId, Long imei, IDPMessage[] messages) throws IDPMessageHandlerException {
        return true;
    }

    @Override
    public void onSessionOpened(IDPConnector idpconn, String sessionId, ObjIdent imei, SessionProps sessionProps) {
        // The {0} and {1} placeholders take the imei and the session id from the array, in that
        // order.
        LOGGER.log(Level.INFO, " ======= JSON SESSION OPENED: imei: {0}, sid: {1}", new Object[]{imei, sessionId});
    }

    @Override
    public void onSessionClosed(IDPConnector idpconn, String sessionId, ObjIdent imei, SessionProps sessionProps) {
        LOGGER.log(Level.INFO, " ======= JSON SESSION CLOSED: imei: {0}, sid: {1}", new Object[]{imei, sessionId});
    }

    public void onLogin(IDPConnector idpconn, IDPMessage[] messages) {
       
        // The routing handler is looked up through CDI on each login rather than injected; get
        // throws if no matching bean, or more than one, can be resolved.
        Instance<IDPMessageRoutingHandler> irh = CDI.current().select(IDPMessageRoutingHandler.class);
        IDPMessageRoutingHandler id = irh.get();
        id.onJsonLogin(idpconn, messages);
    }
}
