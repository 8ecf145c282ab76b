/*
 * Starts already-loaded connectors by id in the background: the @Asynchronous method returns to
 * its caller at once while the container runs the loop on another thread. Each id is looked up in
 * IDPConnectorMap, the connector is started, and its started flag is saved through
 * ConnectorFacade. All outbound connectors go first, then inbound ones, with an optional
 * configured pause after each inbound connector.
 */
package ru.melnonor.idp.server.remote;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import ru.melnonor.idp.conf.IDPConfig;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorMap;
import ru.melnonor.idp.facades.ConnectorFacade;

@Stateless
@LocalBean
public class ConnectorsStarter {

    private static final Logger LOGGER = Logger.getLogger("ru.melnonor.idp.server.ConnectorsStarter");

    @EJB
    private ConnectorFacade connectorFacade;
    @EJB
    private IDPConnectorMap iDPConnectorMap;
    @EJB
    private IDPConfig config;

    @Asynchronous
    public void startConnectors(List<Integer> toStartOutbound, List<Integer> toStartInbound) {
        // Null means no pause between inbound starts. It stays null if reading or parsing the
        // setting throws for any reason, since the catch below swallows every exception.
        Integer delay = null;
        try {
            String delayS = config.getString("ru.melnonor.idp.connectors.start.delay.sec");
            // The setting is in seconds and Thread.sleep takes milliseconds, so a value of "3"
            // gives 3000.
            delay = Integer.parseInt(delayS) * 1000;
        } catch (Exception e) {
            // no delay
        }
        LOGGER.log(Level.INFO, "starting outbound connectors...");
        // Outbound connectors never get the pause; only the inbound loop sleeps.
        for (Integer id : toStartOutbound) {
            IDPConnector idpc = iDPConnectorMap.find(id);
            // An id with no loaded connector is only logged, so one missing id does not stop the
            // rest.
            if (null == idpc) {
                LOGGER.log(Level.WARNING, "START: connector not found, skipping: {0}", id);
                continue;
            }
            try {
                idpc.start();
                connectorFacade.setStarted(id, true);
                LOGGER.log(Level.INFO, "connector started: {0}", id);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "unable to start connector " + idpc, ex);
                connectorFacade.setStarted(id, false);
            }
        }
        LOGGER.log(Level.INFO, "starting inbound connectors...{0}", (delay != null) ? " with delay " + delay + " sec" : "");
        for (Integer id : toStartInbound) {
            IDPConnector idpc = iDPConnectorMap.find(id);
            if (null == idpc) {
                LOGGER.log(Level.WARNING, "START: connector not found, skipping: {0}", id);
                continue;
            }
            try {
                idpc.start();
                connectorFacade.setStarted(id, true);
                LOGGER.log(Level.INFO, "connector started: {0}", id);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "unable to start connector " + idpc, ex);
                connectorFacade.setStarted(id, false);
            }
            // The pause follows every inbound connector that was found, whether its start
            // succeeded or not, including the last one.
            if (delay != null) {
                try {
                    Thread.currentThread().sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, "interrupted while pausing after connector: " + id, e);
                    return;
                }
            }
        }

    }
    
}
