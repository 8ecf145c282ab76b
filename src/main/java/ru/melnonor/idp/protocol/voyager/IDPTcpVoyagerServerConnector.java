/*
 * TCP server connector for Voyager devices. It sets up a two-stage filter chain,
 * VoyagerMessageFilter followed by VoyagerMessageParser, and its stop simply delegates to
 * IDPTcpServerConnector.
 */
package ru.melnonor.idp.protocol.voyager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.voyager.filters.VoyagerMessageFilter;
import ru.melnonor.idp.protocol.voyager.filters.VoyagerMessageParser;

public class IDPTcpVoyagerServerConnector extends IDPTcpServerConnector {

    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPTcpVoyagerServerConnector");
    
    private final Map<Long, VoyagerConnectionDescriptor> connections = new ConcurrentHashMap<>();
    
    public IDPTcpVoyagerServerConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory factory) {
        super(handler, id, name, false,factory);
    }
    
    
    @Override
    public void stop() throws IDPConnectorException {
        
        super.stop();
        
    }

    @Override
    protected void setupFilterchain(FilterChainBuilder f) {
        
        // Order matters: Grizzly passes read events through filters in the order they are added,
        // so VoyagerMessageFilter sees incoming data before VoyagerMessageParser.
        f
            .add(new VoyagerMessageFilter(this))
            .add(new VoyagerMessageParser(this));
    }
    
}
