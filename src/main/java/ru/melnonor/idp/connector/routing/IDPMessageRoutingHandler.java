/*
 * Fans messages from one source connector out to the destinations that the shared RoutingTable
 * holds for it, keyed by destination connector id. Each callback fetches that map and returns
 * early when it is null, meaning the source has no routes. onMessages delivers to every
 * destination, onJsonLogin runs asynchronously and only feeds destinations whose to_protocol is
 * MQTT, and onTouchMemory sends a TmKey command to started GeoritmConnector destinations. In both
 * consume loops, a delivery failure at one destination is logged and the loop moves on to the
 * next.
 */
package ru.melnonor.idp.connector.routing;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import ru.melnonor.gr.connector.pdu.TmKey;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.gr.GeoritmConnector;
import ru.melnonor.idp.connector.handler.IDPInboundMessageHandler;
import ru.melnonor.idp.connector.handler.IDPMessageHandlerException;
import ru.melnonor.idp.connector.handler.SessionProps;
import ru.melnonor.idp.controllers.MessageConsumptionController;
import ru.melnonor.idp.server.ObjIdent;
import ru.melnonor.idp.server.Server;

@Stateless
@LocalBean
public class IDPMessageRoutingHandler extends IDPInboundMessageHandler {

    @EJB
    private RoutingTable routingTable;

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPMessageRoutingHandler");

    /**
     * Runs on a container thread, so the caller returns at once, and runs outside any transaction.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    public void onJsonLogin(IDPConnector connector, IDPMessage[] messages) {
        Map<Integer, RoutingDestination> glove = routingTable.getGloveFrom(connector);
        if (null == glove) {
            return;
        }
        Iterator<RoutingDestination> i = glove.values().iterator();
        while (i.hasNext()) {
            try {
                RoutingDestination rd = i.next();
                // Only MQTT destinations receive the login messages; every other destination is
                // skipped without logging.
                if ("MQTT".equals(rd.getProperties().getString("to_protocol"))) {
                    MessageConsumptionController mcc = rd.getConnector().getMessageConsumptionController();
                    mcc.consumeMessages(messages, rd.getProperties(), rd.getTranslationTable());
                }
            } catch (IDPConnectorException ex) {
                // The catch sits inside the loop, so one destination's IDPConnectorException does
                // not keep the remaining destinations from receiving the messages.
                logger.log(Level.SEVERE, "unable to consume messages", ex);
            }
        }
    }

    @Override
    public boolean onMessages(
            IDPConnector connector,
            String sid,
            Long imei,
            IDPMessage[] messages) throws IDPMessageHandlerException {
        Map<Integer, RoutingDestination> glove = routingTable.getGloveFrom(connector);
        if (null == glove) {
            return true;
        }
        Iterator<RoutingDestination> i = glove.values().iterator();
        while (i.hasNext()) {
            try {
                RoutingDestination rd = i.next();
                MessageConsumptionController mcc = rd.getConnector().getMessageConsumptionController();
                // A destination without a consumption controller gets the messages through its
                // connector directly; otherwise the controller consumes them.
                if (null == mcc) {
                    rd.getConnector().consumeMessages(messages, rd.getProperties(), rd.getTranslationTable());
                } else {
                    mcc.consumeMessages(messages, rd.getProperties(), rd.getTranslationTable());
                }
            } catch (IDPConnectorException ex) {
                logger.log(Level.SEVERE, "unable to consume messages", ex);
            }
        }
        // Returns true even when some destinations failed, since those failures are only logged.
        return true;
    }

    /**
     * Session open and close events cause no routing action.
     */
    @Override
    public void onSessionOpened(IDPConnector connector, String sid, ObjIdent ident, SessionProps props) {
    }

    @Override
    public void onSessionClosed(IDPConnector connector, String sid, ObjIdent ident, SessionProps props) {
    }

    @Override
    public void onTouchMemory(IDPConnector connector, Long imei, String tmKey) {
        Map<Integer, RoutingDestination> glove = routingTable.getGloveFrom(connector);
        if (null == glove) {
            return;
        }
        Iterator<RoutingDestination> i = glove.values().iterator();
        while (i.hasNext()) {
            RoutingDestination rd = i.next();
            // Skips destinations that are stopped or are not GeoritmConnector instances, so a
            // route to another protocol never receives touch-memory events.
            if (rd.getConnector().isStarted() && rd.getConnector() instanceof GeoritmConnector) {
                GeoritmConnector gr = (GeoritmConnector) rd.getConnector();
                // A new command object is built for each matching destination rather than shared
                // between them.
                TmKey tmKeyCmd = new TmKey(Server.instanceId, 0, 0);
                tmKeyCmd.setImei(imei);
                tmKeyCmd.setTmKey(tmKey);
                gr.trySendCommand(tmKeyCmd);
            }
        }
    }
}
