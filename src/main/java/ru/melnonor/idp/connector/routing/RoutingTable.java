/*
 * Keeps in memory the routes from inbound to outbound connectors as a two-level map, first by
 * source connector id, then by destination connector id. As a startup singleton it is the one
 * table the routing handler reads. Properties and translation tables are resolved from the facades
 * when addRoute runs, so later stored changes take effect only when that route is added again.
 * dropRoute and removeConnector prune entries.
 */
package ru.melnonor.idp.connector.routing;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.translation.IDPTranslationTable;
import ru.melnonor.idp.entities.ConnectorProperty;
import ru.melnonor.idp.entities.RouteProperty;
import ru.melnonor.idp.entities.RouteTable;
import ru.melnonor.idp.entities.Translation;
import ru.melnonor.idp.facades.ConnectorFacade;
import ru.melnonor.idp.facades.ConnectorPropertyFacade;
import ru.melnonor.idp.facades.RouteTableFacade;
import ru.melnonor.idp.facades.TranslationFacade;

@Singleton
@Startup
public class RoutingTable {

    public static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.RoutingTable");

    @EJB
    private RouteTableFacade routeTableFacade;

    @EJB
    private TranslationFacade translationFacade;

    @EJB
    private ConnectorFacade connectorFacade;

    @EJB
    private ConnectorPropertyFacade connectorPropertyFacade;

    /**
     * Both levels are ConcurrentHashMaps so delivery threads can iterate a source's destinations
     * while routes are added or removed.
     */
    private final Map<Integer, Map<Integer, RoutingDestination>> table = new ConcurrentHashMap<>();

    public void addRoute(IDPConnector from, IDPConnector to)
            throws RoutingTableException {
        // Only an inbound source to an outbound destination is accepted; any other pairing throws
        // RoutingTableException.
        if (!from.isOutbound() && to.isOutbound()) {
            Map<Integer, RoutingDestination> glove = table.get(from.getId());
            // The inner map is created on the first route added from this source.
            if (null == glove) {
                glove = new ConcurrentHashMap<>();
                table.put(from.getId(), glove);
            }
            RoutingProperties rp = findRoutingProperties(from, to);
            IDPTranslationTable tt = makeTranslationTable(from, to);
            // Adding the same pair again replaces the earlier destination with freshly resolved
            // properties and translations.
            glove.put(to.getId(), new RoutingDestination(to, rp, tt));
            logger.log(Level.INFO, "Route added {0} -> {1}",
                    new Object[]{
                        from, to
                    });
        } else {
            throw new RoutingTableException("incompatible connectors: "
                    + from
                    + " -> "
                    + to);
        }
    }

    public void dropRoute(IDPConnector from, IDPConnector to)
            throws RoutingTableException {
        Map<Integer, RoutingDestination> glove = table.get(from.getId());
        // An unknown source is only logged; removing an absent destination is a no-op, and an
        // inner map left empty stays in the table.
        if (glove == null) {
            logger.log(Level.WARNING, "Connector {0} has no route. Nothing to do.", from);
            return;
        }
        glove.remove(to.getId());
        logger.log(Level.INFO, "Route removed {0} -> {1}",
                new Object[]{
                    from, to
                });
    }

    /**
     * Returns the live inner map, or null when the source has no routes, so callers must check for
     * null.
     */
    public Map<Integer, RoutingDestination> getGloveFrom(IDPConnector from) {
        return table.get(from.getId());
    }

    public Map<Integer, RoutingDestination> getGloveFrom(int from) {
        return table.get(from);
    }

    public void removeConnector(IDPConnector c) {
        // Outbound connectors appear only as destinations, so they are removed from every source's
        // map; an inbound connector's whole map of destinations is dropped instead.
        if (c.isOutbound()) {
            Iterator<Map<Integer, RoutingDestination>> i = table.values().iterator();
            while (i.hasNext()) {
                Map<Integer, RoutingDestination> map = i.next();
                map.remove(c.getId());
            }
        } else {
            table.remove(c.getId());
        }
    }

    /**
     * Merge order decides precedence: destination connector properties go in first, route
     * properties fill only missing keys, and the protocol codes are put last. Example: connector
     * X=1 and route X=2, Y=3 give X=1, Y=3.
     */
    private RoutingProperties findRoutingProperties(IDPConnector from, IDPConnector to) {
        RoutingProperties rp = new RoutingProperties();
        RouteTable rt = routeTableFacade.find(from.getId(), to.getId());
        // Without a stored route record the result is empty, with no protocol codes either.
        if (null == rt) {
            return rp;
        }
        // properties of the destination connector
        connectorPropertyFacade.getIntersectedWithProtocol(to.getId()).forEach((ConnectorProperty cp) -> {
            rp.put(cp.getConnectorPropertyPK().getPropertyKey(), cp.getPropertyValue());
        });
        // route properties, not overriding connector ones
        Collection<RouteProperty> coll = rt.getRoutePropertyCollection();
        Iterator<RouteProperty> i = coll.iterator();
        while (i.hasNext()) {
            RouteProperty p = i.next();
            if (!rp.containsKey(p.getRoutePropertyPK().getPropertyKey())) {
                rp.put(p.getRoutePropertyPK().getPropertyKey(), p.getPropertyValue());
            }
        }
        // protocols of both ends
        String protocol = connectorFacade.findProtocolCode(from.getId());
        if (protocol != null) {
            // A null protocol code leaves the key unset rather than storing null.
            rp.put("from_protocol", protocol);
        }
        protocol = connectorFacade.findProtocolCode(to.getId());
        if (protocol != null) {
            rp.put("to_protocol", protocol);
        }
        return rp;
    }

    private IDPTranslationTable makeTranslationTable(IDPConnector from, IDPConnector to) {
        List<Translation> list = translationFacade.findForConnectorFromTo(from.getId(), to.getId());
        return new IDPTranslationTable(list);
    }
}
