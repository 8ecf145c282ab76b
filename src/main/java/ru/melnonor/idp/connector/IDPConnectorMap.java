/*
 * Holds the live connectors in one map keyed by connector id. It supports add, remove, lookup and
 * listing, and it collects device connections for an IMEI across all connectors. Every 10 seconds
 * it logs the total incoming connection count of the TCP server connectors. When the singleton is
 * destroyed, it stops each connector and records the disconnect through ConnectorFacade. The
 * container's locks let reads run together, while add, remove and shutdown each run alone.
 */
package ru.melnonor.idp.connector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.Lock;
import javax.ejb.LockType;
import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.facades.ConnectorFacade;

@Startup
@Singleton(name = "IDPConnectorMap")
@Lock(LockType.READ)
public class IDPConnectorMap {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPConnectorMap");

    /**
     * Static, so the map outlives any single bean instance. ConcurrentHashMap lets callers keep
     * iterating after the read lock is released without a ConcurrentModificationException.
     */
    private static final Map<Integer, IDPConnector> map = new ConcurrentHashMap<>();
    
    @EJB
    private ConnectorFacade connectorFacade;
    
    @Lock(LockType.WRITE)
    public void add(IDPConnector c) {
        // A connector whose id is already present replaces the old entry, and the old connector is
        // not stopped.
        map.put(c.getId(), c);
    }

    @Lock(LockType.WRITE)
    public void remove(int id) {
        map.remove(id);
    }

    public Iterator<IDPConnector> iterator() {
        // Live, weakly consistent view: changes made during iteration may or may not be seen.
        return map.values().iterator();
    }

    public IDPConnector find(int id) {
        return map.get(id);
    }
    public boolean contains(int id) {
        return map.containsKey(id);
    }
    
    public List<IDPConnector> getConnectors() {
        // A copy, so later adds and removes don't change the returned list.
        return new ArrayList<>(map.values());
    }

    public List<IDPConnectionWrapper> collectConnectionsByImei(long imei) {
        List<IDPConnectionWrapper> result = new ArrayList<>();
        for (IDPConnector idpc : map.values()) {
            // Each connector looks up its own connections for the IMEI. Non-empty lists are
            // appended in map iteration order.
            List<IDPConnectionWrapper> list = idpc.collectConnectionsByImei(imei);
            if (!list.isEmpty()) {
                result.addAll(list);
            }
        }
        return result;
    }

    /**
     * периодически выдаёт в лог количество входящих TCP-подключений у серверных коннекторов
     */
    @Schedule(hour = "*", minute = "*", second = "*/10", persistent = false)
    public void logIncomingConnectionsCount() {
        if (logger.isLoggable(Level.INFO)) {
            // The isLoggable check skips the stream when INFO is off. Only IDPTcpServerConnector
            // instances are counted, so the sum is 0 if there are none.
            int sum = map.values().stream()
                .filter(c -> c instanceof IDPTcpServerConnector)
                .mapToInt(c -> ((IDPTcpServerConnector)c).connectionsCount())
                .sum();
            logger.log(Level.INFO, "Incoming TCP connections alive: {0}", sum);
        }
    }
    @PreDestroy
    @Lock(LockType.WRITE)
    public void stopServer() {
        stopConnectors();
    }

    private void stopConnectors() {
        logger.log(Level.INFO, "stopping connectors... ");
        Iterator<IDPConnector> i = this.iterator();
        while(i.hasNext()) {
            IDPConnector idpc = i.next();
            try {
                // The disconnect time is recorded only after stop returns normally. A failure is
                // logged and the loop goes on to the next connector. Stopped connectors stay in
                // the map.
                idpc.stop();
                connectorFacade.setDisconnectedAt(idpc.getId());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "failed to stop connector " + idpc.getId(), e);
            }
        }
    }
}
