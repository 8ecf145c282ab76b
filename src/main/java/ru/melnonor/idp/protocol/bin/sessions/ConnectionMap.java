/*
 * Registry of live connections keyed by a string id, with running counts of additions and removals
 * for a status line. The periodic sweeps walk every registered connection, take its
 * "ConnectionDescriptor" attribute and either check command timeouts or pass the shell timeout
 * down to the device session. Each connection is handled inside its own try block, so one failing
 * entry is logged and the sweep goes on with the rest. The concurrent map lets these sweeps run
 * while other threads add or remove entries.
 */
package ru.melnonor.idp.protocol.bin.sessions;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.protocol.bin.BinConnectionDescriptor;

public class ConnectionMap {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.ConnectionMap");

    /**
     * A ConcurrentHashMap gives weakly consistent iterators, so the loops below never fail when
     * entries change while they run.
     */
    private final Map<String, Connection> map = new ConcurrentHashMap<>();
    private final AtomicInteger connCount;
    private final AtomicInteger disCount;
    private final AtomicInteger timedOut;

    public ConnectionMap() {
        connCount = new AtomicInteger();
        disCount = new AtomicInteger();
        timedOut = new AtomicInteger();
    }

    /**
     * The disconnect count rises on every call, even when the id was not registered.
     */
    public void removeConnection(String uid) {
        map.remove(uid);
        disCount.incrementAndGet();
    }

    /**
     * An existing id is replaced by the new connection, and the connect count still rises.
     */
    public void addConnection(String uid, Connection connection) {
        map.put(uid, connection);
        connCount.incrementAndGet();
    }

    public Connection findConnection(String uid) {
        return map.get(uid);
    }

    /**
     * Takes one timestamp for the whole pass, so every descriptor is checked against the same
     * moment; connections without a descriptor are skipped.
     */
    public void checkConnections(int commandTimeout) {
        Iterator<Connection> i = map.values().iterator();
        Date date = new Date();

        while (i.hasNext()) {
            try {
                Connection c = i.next();
                BinConnectionDescriptor cd = (BinConnectionDescriptor) c
                        .getAttributes().getAttribute("ConnectionDescriptor");
                if (null == cd) {
                    continue;
                }

                cd.checkCommandTimeout(date, commandTimeout);
            } catch (Exception e) {
                logger.severe(ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Goes down two levels, connection to descriptor to session, and skips entries where either is
     * missing before the session checks its own shells.
     */
    public void checkShells(int connTimeout) {
        Iterator<Connection> i = map.values().iterator();
        Date date = new Date();

        while (i.hasNext()) {
            try {
                Connection c = i.next();
                BinConnectionDescriptor cd = (BinConnectionDescriptor) c
                        .getAttributes().getAttribute("ConnectionDescriptor");
                if (null == cd) {
                    continue;
                }
                DeviceSession ds = cd.getSession();
                if (null == ds) {
                    continue;
                }

                ds.checkShells(connTimeout);
            } catch (Exception e) {
                logger.severe(ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Gives current size, then total connects, disconnects and timeouts, for example "3 conn: 10,
     * disc: 7, t/o: 0".
     */
    public String getStat() {
        return map.size() + " conn: " + connCount.get() + ", disc: " + disCount.get() + ", t/o: " + timedOut.get();
    }

    /**
     * Closes each mapped connection; entries are not removed from the map here.
     */
    public void dropAll() {
        Iterator<Connection> i = map.values().iterator();
        Date date = new Date();

        while (i.hasNext()) {
            Connection c = i.next();
            c.close();
        }
    }

    /**
     * Linear search over all connections; the first one whose session's device has this IMEI code
     * wins, and null means no match.
     */
    public Connection findByImei(long imei) {
        if (map.isEmpty()) {
            return null;
        }

        Iterator<Connection> i = map.values().iterator();

        while (i.hasNext()) {
            try {
                Connection c = i.next();
                BinConnectionDescriptor cd = (BinConnectionDescriptor) c
                        .getAttributes().getAttribute("ConnectionDescriptor");
                if (null == cd) {
                    continue;
                }

                // A descriptor without a session throws here, inside the try, so that entry is
                // logged and the search goes on.
                if (cd.getSession().getDevice().getImeiCode() == imei) {
                    return c;
                }
            } catch (Exception e) {
                logger.severe(ExceptionUtils.getStackTrace(e));
            }
        }

        return null;
    }

}
