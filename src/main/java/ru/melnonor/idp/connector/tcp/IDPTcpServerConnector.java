/*
 * Multi-connection TCP server. setupTransport binds HOST:PORT, and accepted connections are
 * tracked in a concurrent map keyed by session id through registerConnection and
 * unregisterConnection, which this class does not call itself. checkTimeout walks the map and
 * closes each connection whose descriptor has been idle longer than CONNECTION_TIMEOUT seconds,
 * marking it with a "timedout" attribute first. IMEI session lookups return none by default, for
 * subclasses to override. stop shuts the transport down, then closes a copy of the remaining
 * connections.
 */
package ru.melnonor.idp.connector.tcp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.Connection;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.server.Utils;

/**
 * Complex multi connection tcp server
 */
public abstract class IDPTcpServerConnector extends IDPTcpConnector {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPTcpServerConnector");

    /**
     * Key is connection unique id, aka sid
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public IDPTcpServerConnector(IDPMessageHandler handler, int id, String name, boolean isOutbound, ManagedThreadFactory factory) {
        super(handler, id, name, isOutbound, factory);
    }

    /**
     * Default answers of no session and zero sessions, for subclasses to override.
     */
    public boolean hasSessionFor(long imei) {
        return false;
    }

    public int getSessionsCount(long imei) {
        return 0;
    }

    @Override
    protected void setupTransport() throws IOException {
        getTransport().bind(getString("HOST"), (int) getLong("PORT"));
    }

    @Override
    protected void onTransportStarted() {
    }

    @Override
    public void checkTimeout() {
        Date now = new Date();
        int timeout = (int) getLong("CONNECTION_TIMEOUT");
        // Iterating a ConcurrentHashMap view does not throw when connections register or
        // unregister during the scan. Closing a connection here does not remove its entry.
        Iterator<Connection> i = connections.values().iterator();
        while (i.hasNext()) {
            Connection c = i.next();
            // Every registered connection must carry a descriptor, otherwise cdesc is null and the
            // check throws.
            IDPTcpConnectionDescriptor cdesc = (IDPTcpConnectionDescriptor) c.getAttributes().getAttribute("ConnectionDescriptor");
            if (cdesc.checkTimedout(now, timeout)) {
                logger.log(Level.WARNING, "{0}: force disconnect due to timeout, imei: {1}",
                        new Object[]{Utils.getConnectorPeerAddr(this, c),
                            Optional.ofNullable(getImeiByConnection(c)).orElse(String.valueOf(cdesc.getImei()))});                
                // The attribute is set before close, so it is already present while the close is
                // processed.
                c.getAttributes().setAttribute("timedout", true);
                c.close();
            }
        }
    }

    public String getImeiByConnection(Connection c){
        return null;
    }
    
    public void registerConnection(String sid, Connection c) {
        connections.put(sid, c);
    }

    public void unregisterConnection(String sid) {
        connections.remove(sid);
    }

    public Connection findConnection(String sid) {
        return connections.get(sid);
    }

    public List<Connection> getConnections() {
        // Returns a copy, so callers can iterate it while the map changes.
        return new ArrayList<>(connections.values());
    }

    public int connectionsCount(){
        return connections.size();
    }
    
    @Override
    public void stop() throws IDPConnectorException {
        super.stop();
        // Iterates a copy of the map, so entries unregistered while connections close do not
        // disturb the loop.
        getConnections().forEach((c) -> {
            c.close();
        });
    }

}
