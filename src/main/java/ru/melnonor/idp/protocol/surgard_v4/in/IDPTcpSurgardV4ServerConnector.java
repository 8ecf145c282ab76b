/*
 * Runs a TCP server connector for Surgard V4 that adds a SurgardMessageFilter to its filter chain.
 * The handler, thread limit, name and managed thread factory pass straight to the base TCP server
 * connector, along with the flag false.
 */
package ru.melnonor.idp.protocol.surgard_v4.in;

import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.surgard_v4.filters.SurgardMessageFilter;

public class IDPTcpSurgardV4ServerConnector extends IDPTcpServerConnector {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPTcpSurgardV4ServerConnector");

    public IDPTcpSurgardV4ServerConnector(IDPMessageHandler handler, int maxThreads, String connectorName, ManagedThreadFactory managedThreadFactory) {
        super(handler, maxThreads, connectorName, false, managedThreadFactory);
    }

    @Override
    public void stop() throws IDPConnectorException {
        super.stop();
    }

    @Override
    protected void setupFilterchain(FilterChainBuilder f) {
        // Each setup call adds a filter given this connector, a new
        // SurgardV4ProtocolProcessorFactory and the flag true.
        f.add(new SurgardMessageFilter(this, new SurgardV4ProtocolProcessorFactory(), true));
    }

}
