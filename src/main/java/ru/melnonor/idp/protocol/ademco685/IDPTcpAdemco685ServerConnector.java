/*
 * Sets up a TCP server connector for the Ademco 685 protocol whose filter chain gets a single
 * message filter, which handles connection setup, reading, writing and close. The constructor
 * passes the handler, id, name and thread factory to the generic TCP connector, and stop only
 * delegates to it.
 */
package ru.melnonor.idp.protocol.ademco685;

import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.ademco685.filters.Ademco685MessageFilter;

public class IDPTcpAdemco685ServerConnector extends IDPTcpServerConnector {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPTcpAdemco685ServerConnector");

    public IDPTcpAdemco685ServerConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory factory) {
        super(handler, id, name, false, factory);
    }

    @Override
    public void stop() throws IDPConnectorException {
        super.stop();
    }

    @Override
    protected void setupFilterchain(FilterChainBuilder f) {
        // The filter uses this factory to create a separate processor for every accepted
        // connection.
        f.add(new Ademco685MessageFilter(this, new Ademco685ProtocolProcessorFactory()));
    }
}
