/*
 * Abstract TCP client connector whose Grizzly filter chain ends in an IDPTcpTunnelClientFilter,
 * with the protocol processor for received bytes supplied by a subclass. setupFilterchain builds
 * the filter, keeps it in a field and adds it to the chain, and sendString forwards outgoing text
 * to that filter.
 */
package ru.melnonor.idp.connector.tcp.tunnel;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedThreadFactory;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.IDPDataSender;
import ru.melnonor.idp.connector.IDPProtocolProcessor;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpClientConnector;

public abstract class IDPTcpTunnelClientConnector extends IDPTcpClientConnector implements IDPDataSender {

    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPTcpTunnelClientConnector");

    private IDPTcpTunnelClientFilter filter;

    public IDPTcpTunnelClientConnector(IDPMessageHandler handler, int id, String name, ManagedThreadFactory emf, boolean isInbox, ScheduledThreadPoolExecutor scheduler) {
        super(handler, id, name, emf, isInbox, scheduler);
    }

    @Override
    public void start() throws IDPConnectorException {
        super.start();
    }

    @Override
    protected void setupFilterchain(FilterChainBuilder f) {
        // emitProtocolProcessor is called each time the chain is set up, and the processor it
        // returns is owned by the new filter.
        filter = new IDPTcpTunnelClientFilter(this, this.emitProtocolProcessor());
        f.add(filter);
    }

    @Override
    public boolean sendString(String s) {
        logger.log(Level.INFO, "{0}: SEND({1}): \"{2}\"", new Object[]{this, s.length(), s});
        // The whole string is logged at INFO before the send. The result is false while no chain
        // has been set up (filter is null) or while the filter has no open connection.
        return (null != filter && filter.sendString(s));
    }
    
    protected abstract IDPProtocolProcessor emitProtocolProcessor();
    
}
