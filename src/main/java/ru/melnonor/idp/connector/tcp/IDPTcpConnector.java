/*
 * Common Grizzly TCP layer for client and server connectors. The constructor builds a
 * TCPNIOTransport whose worker and selector threads come from the managed thread factory. start
 * follows a fixed sequence: build a filter chain with the transport and data-counting filters, let
 * the subclass append its filters, install the chain, run the subclass setupTransport step, start
 * the transport, call the onTransportStarted hook, and only then mark the connector started. stop
 * unbinds everything, shuts down through the overridable shutdown method, and clears started.
 */
package ru.melnonor.idp.connector.tcp;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;

import ru.melnonor.idp.connector.DataCounterFilter;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;

/**
 * Default transport layer
 
 */
public abstract class IDPTcpConnector extends IDPConnector {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPTcpConnector");

    // tcp related 
    private final TCPNIOTransport transport;
    private final ManagedThreadFactory factory;

    public IDPTcpConnector(IDPMessageHandler handler, int id, String name, boolean isOutbound, ManagedThreadFactory factory) {
        super(handler, id, name, isOutbound);
        transport = newTransportBuilder(factory).build();
        this.factory = factory;
    }

    protected abstract void setupFilterchain(FilterChainBuilder chainBuilder);

    protected abstract void setupTransport() throws IOException;

    protected abstract void onTransportStarted();

    @Override
    public void start() throws IDPConnectorException {
        // Repeated starts do nothing. started is set only at the very end, so an exception from
        // setup or start leaves it false.
        if (started) {
            // already been started
            return;
        }
        if (logger.isLoggable(Level.INFO)){
            logger.log(Level.INFO, "{0}: starting...", this);
        }
        // On reads, data passes TransportFilter, then DataCounterFilter, then the filters the
        // subclass adds, so counting sees raw traffic before any decoding.
        FilterChainBuilder filterChainBuilder = FilterChainBuilder.stateless()
                .add(new TransportFilter())
                .add(new DataCounterFilter(this));
        setupFilterchain(filterChainBuilder);
        transport.setProcessor(filterChainBuilder.build());
        try {
            setupTransport();
        } catch (IOException ex) {
            throw new IDPConnectorException("unable to setup transport", ex);
        }
        try {
            transport.start();
        } catch (IOException ex) {
            throw new IDPConnectorException("unable to start transport", ex);
        }
        // The hook runs only after the transport is up, because client subclasses connect or build
        // pools on it.
        onTransportStarted();
        started = true;
    }

    @Override
    public void stop() throws IDPConnectorException {
        if (!started) {
            return;
        }
        if (logger.isLoggable(Level.INFO)){
            logger.log(Level.INFO, "{0}: stopping...", this);
        }
        try {
            // Server bindings are released before the forced shutdown. An IOException from either
            // step becomes an IDPConnectorException and leaves started true.
            transport.unbindAll();
            shutdown();
        } catch (IOException ex) {
            throw new IDPConnectorException("transport stop failed", ex);
        }
        started = false;
    }

    protected void shutdown() throws IOException {
        transport.shutdownNow();
    }

    protected TCPNIOTransport getTransport() {
        return transport;
    }

    public ManagedThreadFactory getFactory() {
        return factory;
    }

    protected TCPNIOTransportBuilder newTransportBuilder(ManagedThreadFactory factory) {
        TCPNIOTransportBuilder transportBuilder = TCPNIOTransportBuilder.newInstance();
        // Both socket timeouts are 30000 ms, that is, 30 seconds.
        transportBuilder.setServerSocketSoTimeout(30000);
        transportBuilder.setClientSocketSoTimeout(30000);
        // Copies of the default pool config are used, so setting the thread factory changes only
        // this transport's pools.
        transportBuilder.setWorkerThreadPoolConfig(ThreadPoolConfig.defaultConfig().copy());
        transportBuilder.getWorkerThreadPoolConfig().setThreadFactory(factory);
        transportBuilder.setSelectorThreadPoolConfig(ThreadPoolConfig.defaultConfig().copy());
        transportBuilder.getSelectorThreadPoolConfig().setThreadFactory(factory);
        return transportBuilder;
    }

    @Override
    protected String customToString() {
        // Appended to the connector's string form. A HOST of "localhost" and a PORT of 7000 give
        // "@localhost:7000".
        return "@" + getString("HOST") + ":" + getString("PORT");
    }

}
