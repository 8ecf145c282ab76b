/*
 * Grizzly filter that connects raw TCP traffic to a Surgard protocol processor for one connector,
 * acting either as the accepting server side or the connecting client side, as chosen by isServer.
 * On connect or accept it builds a processor from the factory, wraps it with the connection in a
 * SurgardConnectionDescriptor and stores that under the "ConnectionDescriptor" attribute;
 * handleRead and handleClose look the descriptor up again, so they rely on that step having run
 * first. Reads hand incoming bytes to the descriptor, and writes turn outgoing String messages
 * into a fresh buffer.
 */
package ru.melnonor.idp.protocol.surgard_v4.filters;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.surgard_v4.in.IDPSurgardV4ProtocolProcessor;
import ru.melnonor.idp.protocol.surgard_v4.in.IDPTcpSurgardDataSender;
import ru.melnonor.idp.protocol.surgard_v4.in.SurgardConnectionDescriptor;
import ru.melnonor.idp.protocol.surgard_v4.in.SurgardV4ProtocolProcessorFactory;
import ru.melnonor.idp.server.Utils;

public class SurgardMessageFilter extends IDPConnectorFilter {

    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.server.SurgardMessageFilter");

    private final SurgardV4ProtocolProcessorFactory factory;
    /**
     * True selects the accept path and server registration; false selects the connect path and
     * lost-connection notification.
     */
    private final boolean isServer;

    /**
     * Logs the reason at WARNING, closes the connection and returns the stop action so no later
     * filter sees the event.
     */
    public static NextAction ForceDisconnect(IDPConnector c, FilterChainContext ctx, String reason) {
        Connection conn = ctx.getConnection();
        logger.log(Level.WARNING, "{0}: force disconnect, reason: {1}",
                new Object[]{Utils.getConnectorPeerAddr(c, ctx), reason});
        conn.close();
        return ctx.getStopAction();
    }

    public SurgardMessageFilter(IDPConnector connector, SurgardV4ProtocolProcessorFactory factory, boolean isServer) {
        super(connector);
        this.factory = factory;
        this.isServer = isServer;
    }

    @Override
    public NextAction handleConnect(FilterChainContext ctx) throws IOException {
        // A server filter ignores outgoing-connect events and stops the chain; only the client
        // mode sets up state here.
        if (isServer)
            return ctx.getStopAction();

        Connection conn = ctx.getConnection();
        logger.log(Level.FINE, "{0}: client connected", Utils.getConnectorPeerAddr(getConnector(), ctx));

        // The data sender writes through this same connection, so the processor's replies go back
        // to the peer it serves.
        IDPSurgardV4ProtocolProcessor processor = factory.produce(getConnector(), new IDPTcpSurgardDataSender(conn));
        SurgardConnectionDescriptor cdesc = new SurgardConnectionDescriptor(ctx.getConnection(), processor);
        conn.getAttributes().setAttribute("ConnectionDescriptor", cdesc);

        return ctx.getInvokeAction();
    }

    public NextAction handleAccept(FilterChainContext ctx) throws IOException {
        // The mirror of handleConnect: a client filter stops on accept events.
        if (!isServer)
            return ctx.getStopAction();

        Connection<?> conn = ctx.getConnection();
        logger.log(Level.FINE, "{0}: connected", Utils.getConnectorPeerAddr(getConnector(), ctx));

        IDPSurgardV4ProtocolProcessor processor = factory.produce(getConnector(), new IDPTcpSurgardDataSender(conn));
        SurgardConnectionDescriptor cdesc = new SurgardConnectionDescriptor(ctx.getConnection(), processor);
        conn.getAttributes().setAttribute("ConnectionDescriptor", cdesc);
        ((IDPTcpServerConnector) getConnector()).registerConnection(cdesc.getSid(), conn);

        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        SurgardConnectionDescriptor cdesc = (SurgardConnectionDescriptor) ctx.getConnection().getAttributes()
                .getAttribute("ConnectionDescriptor");
        // A connection that never got a descriptor (for example, one whose connect or accept event
        // was stopped for the other mode) closes without unregistering or notifying.
        if (null != cdesc) {
            logger.log(Level.FINE, "{0}: disconnected", Utils.getConnectorPeerAddr(getConnector(), ctx));
            if (isServer)
                ((IDPTcpServerConnector) getConnector()).unregisterConnection(cdesc.getSid());
            else
                getConnector().getHandler().onConnectionLost(getConnector(), true);
        }
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        SurgardConnectionDescriptor cdesc = (SurgardConnectionDescriptor) ctx.getConnection().getAttributes()
                .getAttribute("ConnectionDescriptor");
        // Refreshes the descriptor's time stamp on every read, before the bytes are processed.
        cdesc.updateTs();

        Buffer buffer = (Buffer) ctx.getMessage();
        int bufferLen = buffer.remaining();
        byte[] bytes = new byte[bufferLen];
        // Setting byte order has no effect on a plain byte-array get; the copy takes all remaining
        // bytes in arrival order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.get(bytes);

        // The descriptor receives raw bytes of whatever size the read produced, so assembling
        // complete messages is left to it.
        cdesc.consumeBytes(bytes);

        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        String message = (String) ctx.getMessage();
        // getBytes uses the platform default charset, so non-ASCII text encodes according to the
        // JVM settings.
        byte[] bytes = message.getBytes();
        logger.log(Level.FINE, "{0}: SEND({1}): \"{2}\"", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx),
                bytes.length, message.replace("\n", "\\n").replace("\r", "\\r")});

        // The buffer is sized to the encoded bytes exactly, filled, then flipped so the next
        // filter reads from position zero.
        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length);
        buffer.allowBufferDispose(true);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes);
        buffer.flip();
        ctx.setMessage(buffer);
        return ctx.getInvokeAction();
    }
}
