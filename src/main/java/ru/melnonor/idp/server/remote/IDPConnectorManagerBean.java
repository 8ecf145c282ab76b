/*
 * Manages runtime connectors. It builds them from Connector entities through IDPConnectorFactory
 * and registers them in IDPConnectorMap. It wires routes from stored RouteTable records into
 * RoutingTable, then hands the ones saved as started to ConnectorsStarter. The start, stop and
 * remove methods keep the saved started flag in step with each connector and wrap connector
 * failures in IllegalStateException. Every lookup goes through find, so most operations need the
 * id loaded first by add.
 */
package ru.melnonor.idp.server.remote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPConnectorFactory;
import ru.melnonor.idp.connector.IDPConnectorMap;
import ru.melnonor.idp.connector.routing.RoutingTable;
import ru.melnonor.idp.connector.routing.RoutingTableException;
import ru.melnonor.idp.entities.Connector;
import ru.melnonor.idp.entities.RouteTable;
import ru.melnonor.idp.facades.ConnectorFacade;
import ru.melnonor.idp.facades.RouteTableFacade;

@Stateless(name = "IDPConnectorManagerBean")
public class IDPConnectorManagerBean implements IDPConnectorManagerBeanRemote {

    @EJB
    private ConnectorFacade connectorFacade;
    @EJB
    private IDPConnectorFactory iDPConnectorFactory;
    @EJB
    private RoutingTable routingTable;
    @EJB
    private IDPConnectorMap iDPConnectorMap;
    @EJB
    private RouteTableFacade routeTableFacade;
    @EJB
    private ConnectorsStarter connectorsStarter;

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPConnectorManagerBean");

    /**
     * The saved flag becomes true only after start succeeds; on IDPConnectorException it is set
     * false and rethrown unchecked. An unknown id throws IllegalArgumentException from find before
     * the flag is touched.
     */
    public void start(int id) {
        try {
            find(id).start();
            connectorFacade.setStarted(id, true);
        } catch (IDPConnectorException e) {
            connectorFacade.setStarted(id, false);
            throw new IllegalStateException(e);
        }
    }

    public void stop(int id) {
        try {
            // The flag is cleared before stopping, so it stays false even if stop throws.
            connectorFacade.setStarted(id, false);
            find(id).stop();
        } catch (IDPConnectorException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Any exception, including an unknown id, is reported as not started.
     */
    public boolean isStarted(int id) {
        try {
            return find(id).isStarted();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null from the map becomes IllegalArgumentException naming the id.
     */
    private IDPConnector find(int id) {
        return Optional.ofNullable(iDPConnectorMap.find(id))
                .orElseThrow(() -> new IllegalArgumentException("connector does not exist, id: " + id));
    }

    /**
     * An outbound connector is wired as the target of each stored record's connectorFrom. An
     * inbound connector is wired as the source toward each record's connectorTo. Both ends must
     * already be in the map, or find throws IllegalArgumentException.
     */
    private void updateRoutingTable(IDPConnector idpc, Connector c) throws RoutingTableException {
        if (idpc.isOutbound()) {
            Iterator<RouteTable> i = routeTableFacade.findRoutedFrom(c).iterator();
            while (i.hasNext()) {
                IDPConnector from = find(i.next().getConnectorFrom().getId());
                logger.log(Level.INFO, "setting up routing rule: form {0} -> {1}", new Object[]{from.toString(), idpc.toString()});
                routingTable.addRoute(from, idpc);
            }
        } else {
            Iterator<RouteTable> i = routeTableFacade.findRoutedTo(c).iterator();
            logger.log(Level.INFO, "id:" + c.getId() + ", routes: " + c.getRouteFrom().size());
            while (i.hasNext()) {
                IDPConnector to = find(i.next().getConnectorTo().getId());
                logger.log(Level.INFO, "setting up routing rule: form {0} -> {1}", new Object[]{idpc.toString(), to.toString()});
                routingTable.addRoute(idpc, to);
            }
        }
    }

    /**
     * Works in two passes. Every connector is produced and registered first, so routes between
     * connectors of the same batch find both ends. An id already in the map, or with no entity,
     * ends the whole call with IllegalStateException before any connector is started.
     */
    @Override
    public void add(List<Integer> ids) {
        try {
            logger.log(Level.INFO, "loading connectors...");
            List<Integer> toStartOutbound = new ArrayList<>();
            List<Integer> toStartInbound = new ArrayList<>();
            for (Integer id : ids) {
                if (iDPConnectorMap.contains(id)) {
                    throw new IDPConnectorException("connector already started: " + id);
                }
                Connector c = connectorFacade.find(id);
                if (null == c) {
                    throw new IDPConnectorException("connector not found: " + id);
                }
                try {
                    IDPConnector idpc = iDPConnectorFactory.produce(c);
                    iDPConnectorMap.add(idpc);
                    // Only connectors saved as started are queued. They are split by direction so
                    // ConnectorsStarter can start outbound ones first.
                    if (c.isStarted()) {
                        (c.getIsOutbound() ? toStartOutbound : toStartInbound).add(id);
                    }
                } catch (IDPConnectorException ex) {
                    logger.log(Level.SEVERE, "unable to load connector id:" + id, ex);
                    throw ex;
                }
            }
            logger.log(Level.INFO, "loading routing table...");
            for (Integer id : ids) {
                IDPConnector idpc = iDPConnectorMap.find(id);
                // Ids absent from the map at this point are skipped rather than failing the batch.
                if (null == idpc) {
                    logger.log(Level.WARNING, "ROUTING: connector not found, skipping: {0}", id);
                    continue;
                }
                Connector c = connectorFacade.find(id);
                try {
                    updateRoutingTable(idpc, c);
                } catch (RoutingTableException ex) {
                    logger.log(Level.SEVERE, "unable to add routing table rule", ex);
                    remove(id);
                }
            }
            // Returns without waiting, because startConnectors runs asynchronously.
            connectorsStarter.startConnectors(toStartOutbound, toStartInbound);
        } catch (IDPConnectorException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reloads one connector. Any loaded instance is stopped, unmapped and dropped from routing,
     * with every failure ignored, including an unknown id. Then it is loaded afresh, and restarted
     * only if its saved flag is set.
     */
    public void add(int id) {
        try {
            IDPConnector idpc = find(id);
            try {
                idpc.stop();
            } catch (Exception e) {
                // Do Nothing
            }
            iDPConnectorMap.remove(id);
            routingTable.removeConnector(idpc);
        } catch (Exception e) {
            // Do Nothing
        }
        add(Collections.singletonList(id));
    }

    /**
     * Stop runs first; if it throws, the flag, map and routes are left unchanged and the connector
     * stays loaded.
     */
    public void remove(int id) {
        try {
            IDPConnector idpc = find(id);
            idpc.stop();
            connectorFacade.setStarted(id, false);
            iDPConnectorMap.remove(id);
            routingTable.removeConnector(idpc);
        } catch (IDPConnectorException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Changes only the in-memory routing table. Unknown ids throw IllegalArgumentException, while
     * RoutingTableException is only logged, so the caller is not told.
     */
    public void addRoute(int from, int to) {
        try {
            routingTable.addRoute(find(from), find(to));
        } catch (RoutingTableException e) {
            logger.log(Level.WARNING, "Can not add route", e);
        }
    }

    /**
     * Like addRoute: unknown ids throw, and routing-table failures are only logged.
     */
    public void dropRoute(int from, int to) {
        try {
            routingTable.dropRoute(find(from), find(to));
        } catch (RoutingTableException e) {
            logger.log(Level.WARNING, "Can not drop route", e);
        }
    }
}
