/*
 * Runs a TCP server connector for this protocol, with a Grizzly filter chain for incoming traffic
 * and a map holding one connection descriptor per imei. Descriptors enter and leave the map
 * through addConnection and removeConnection. Every lookup-based method treats an absent
 * descriptor as no session. Arm and disarm commands go to the device through the descriptor, while
 * partition and state query commands are answered locally with empty responses.
 */
package ru.melnonor.idp.protocol.contact5;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.enterprise.concurrent.ManagedScheduledExecutorService;
import javax.enterprise.concurrent.ManagedThreadFactory;
import javax.naming.InitialContext;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;

import ru.melnonor.idp.commands.IDPAreaArmCommand;
import ru.melnonor.idp.commands.IDPAreaControlCommand;
import ru.melnonor.idp.commands.IDPAreaDisarmCommand;
import ru.melnonor.idp.commands.IDPCommand;
import ru.melnonor.idp.commands.IDPPartitionCommand;
import ru.melnonor.idp.commands.IDPQuerySttPartitionsCommand;
import ru.melnonor.idp.commands.IDPQuerySttZonesCommand;
import ru.melnonor.idp.commands.responses.IDPPartitionResponse;
import ru.melnonor.idp.commands.responses.IDPSttPartitionsResponse;
import ru.melnonor.idp.commands.responses.IDPSttZonesResponse;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorException;
import ru.melnonor.idp.connector.handler.IDPMessageHandler;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.contact5.filters.ContactMessageFilter;
import ru.melnonor.idp.protocol.contact5.filters.ContactMessageParser;
import ru.melnonor.idp.protocol.contact5.filters.ContactMessageProcessor;

public class IDPTcpContact5ServerConnector extends IDPTcpServerConnector {
    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPTcpContact5ServerConnector");

    /**
     * The map is keyed by imei, so a second descriptor for the same imei replaces the first. The
     * concurrent map lets different threads register and look up descriptors without extra
     * locking.
     */
    private final Map<Long, C5ConnectionDescriptor> connections = new ConcurrentHashMap<>();

    public IDPTcpContact5ServerConnector(IDPMessageHandler handler, int id, String name,
                                         ManagedThreadFactory factory) {
        super(handler, id, name, false, factory);
    }

    @Override
    public void stop() throws IDPConnectorException {
        super.stop();
    }

    @Override
    protected void setupFilterchain(FilterChainBuilder f) {
        f.add(new ContactMessageFilter(this))
                .add(new ContactMessageParser(this))
                .add(new ContactMessageProcessor(this));
    }

    public void addConnection(C5ConnectionDescriptor cdesc) {
        connections.put(cdesc.getImei(), cdesc);
    }

    public void removeConnection(C5ConnectionDescriptor cdesc) {
        connections.remove(cdesc.getImei());
    }

    public C5ConnectionDescriptor getConnection(Long imei) {
        return connections.get(imei);
    }

    @Override
    public void closeSessionsByImei(long imei) {
        if (!isStarted()) return;
        logger.log(Level.INFO, "{0}: force disconnect for {1}", new Object[]{ this, imei });
        // The primitive imei is boxed to Long to match the map key. Only the peer connection is
        // closed here, and the map entry is left in place.
        C5ConnectionDescriptor cdesc = connections.get(imei);
        if (null == cdesc) return;
        Connection c = cdesc.getPeer();
        if (null == c) return;
        c.close();
    }

    @Override
    public boolean sendCommand(long imei, IDPCommand command)
            throws IDPConnector.UnknownCommandException {
        // Returns false when the connector is stopped or no descriptor exists. Unsupported command
        // types throw UnknownCommandException only after a descriptor is found.
        if (!isStarted()) return false;
        C5ConnectionDescriptor cdesc = connections.get(imei);
        if (null == cdesc) return false;
        logger.log(Level.INFO, "{0}: sending command {1} to {2}",
                new Object[]{ this, command, String.valueOf(imei) });

        if (command instanceof IDPPartitionCommand) {
            try {
                // Partition command is answered with an empty response after a short delay
                ManagedScheduledExecutorService scheduledExecutorService =
                        (ManagedScheduledExecutorService)
                                InitialContext.doLookup("java:comp/DefaultManagedScheduledExecutorService");
                // The executor comes from a JNDI lookup of the container default. Any exception
                // from the lookup or the scheduling returns false, while the callback itself runs
                // later, outside this try.
                scheduledExecutorService.schedule(() -> {
                        command.getCallback().onCompleted(command, new IDPPartitionResponse());
                    }, 100, TimeUnit.MILLISECONDS);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else if (command instanceof IDPAreaArmCommand) {
            // Arm and disarm share the area control type and differ only in the boolean passed to
            // the descriptor: true arms, false disarms.
            IDPAreaControlCommand c = (IDPAreaControlCommand) command;
            return cdesc.sendAreaCtrlCmd(c, true);
        } else if (command instanceof IDPAreaDisarmCommand) {
            IDPAreaControlCommand c = (IDPAreaControlCommand) command;
            return cdesc.sendAreaCtrlCmd(c, false);
        } else if (command instanceof IDPQuerySttZonesCommand) {
            // Zone and partition state queries are answered at once, on the calling thread, with
            // empty responses, and nothing is sent to the device.
            command.getCallback().onCompleted(command, new IDPSttZonesResponse());
            return true;
        } else if (command instanceof IDPQuerySttPartitionsCommand) {
            command.getCallback().onCompleted(command, new IDPSttPartitionsResponse());
            return true;
        }

        throw new IDPConnector.UnknownCommandException();
    }

    @Override
    public boolean isCommandSupported(IDPCommand command) {
        // This matches exactly the five command types that sendCommand handles without throwing.
        return command instanceof IDPPartitionCommand
                || command instanceof IDPAreaDisarmCommand
                || command instanceof IDPAreaArmCommand
                || command instanceof IDPQuerySttZonesCommand
                || command instanceof IDPQuerySttPartitionsCommand;
    }

    @Override
    public boolean hasSessionFor(long imei) {
        return getConnection(imei) != null;
    }

    @Override
    public int getSessionsCount(long imei) {
        // At most one connection is tracked per imei, so the count is either 1 or 0.
        if (hasSessionFor(imei)) {
            return 1;
        }
        return 0;
    }
}
