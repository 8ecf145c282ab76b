/*
 * Connects Grizzly connection events to the Ademco 685 protocol processor. On accept, a processor
 * with its own sender is created for the connection, wrapped in a descriptor and stored as the
 * connection attribute "ConnectionDescriptor". The descriptor is also registered with the
 * connector under its sid. Reads look up that descriptor and hand the raw bytes to its processor,
 * and close unregisters it. Writes turn the String that the sender writes into a buffer for the
 * transport, so handleAccept must run for a connection before handleRead can find its descriptor.
 */
package ru.melnonor.idp.protocol.ademco685.filters;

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
import ru.melnonor.idp.protocol.ademco685.Ademco685ConnectionDescriptor;
import ru.melnonor.idp.protocol.ademco685.Ademco685ProtocolProcessorFactory;
import ru.melnonor.idp.protocol.ademco685.IDPAdemco685ProtocolProcessor;
import ru.melnonor.idp.protocol.ademco685.IDPTcpAdemco685DataSender;
import ru.melnonor.idp.server.Utils;

/**
 * Фильтр входящих сообщений
 * 
 */
public class Ademco685MessageFilter extends IDPConnectorFilter {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.Ademco685MessageFilter");
    private final Ademco685ProtocolProcessorFactory factory;

    public Ademco685MessageFilter(IDPConnector connector, Ademco685ProtocolProcessorFactory factory) {
        super(connector);
        this.factory = factory;
    }

    @Override
    public NextAction handleAccept(FilterChainContext ctx) throws IOException {
        Connection conn = ctx.getConnection();
        logger.log(Level.FINE, "{0}: connected", Utils.getConnectorPeerAddr(getConnector(), ctx));
        IDPAdemco685ProtocolProcessor processor = factory.produce(getConnector(), new IDPTcpAdemco685DataSender(conn));
        Ademco685ConnectionDescriptor cdesc = new Ademco685ConnectionDescriptor(ctx.getConnection(), processor);
        // handleRead and handleClose both find the descriptor under this exact attribute name.
        conn.getAttributes().setAttribute("ConnectionDescriptor", cdesc);
        ((IDPTcpServerConnector) getConnector()).registerConnection(cdesc.getSid(), conn);
        return ctx.getInvokeAction();
    }

   
    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        Ademco685ConnectionDescriptor cdesc = ((Ademco685ConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor"));
        // A connection that handleAccept never set up has no descriptor, so there is nothing to
        // unregister.
        if (null != cdesc) {
            logger.log(Level.FINE, "{0}: disconnected", Utils.getConnectorPeerAddr(getConnector(), ctx));
            ((IDPTcpServerConnector) getConnector()).unregisterConnection(cdesc.getSid());
        }

        return ctx.getInvokeAction();
    }
    
    @Override
    public NextAction handleRead(FilterChainContext ctx)
            throws IOException { 
        
        Ademco685ConnectionDescriptor cdesc = ((Ademco685ConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor"));
        cdesc.updateTs();
        
        Buffer buffer = (Buffer) ctx.getMessage();
        // All readable bytes are copied out in one go; the processor keeps any partial frame, so
        // how the stream is split across reads does not matter.
        int bufferLen = buffer.remaining();
        byte[] bytes = new byte[bufferLen];
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.get(bytes);
        cdesc.consumeBytes(bytes);

        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        
        // The message arrives as a String because IDPTcpAdemco685DataSender writes strings, and
        // getBytes encodes it with the platform default charset.
        String message =  ((String)ctx.getMessage());
        
        byte[] bytes = message.getBytes();
        
        logger.log(Level.INFO, "{0}: SEND({1}): \"{2}\"",
                new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), bytes.length,
                    message.replace("\n", "\\n").replace("\r", "\\r")});
        
        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length);
        buffer.allowBufferDispose(true);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes);
        // Flip sets the limit to the bytes written and the position to zero, so the transport
        // sends exactly these bytes; without it the buffer would look empty.
        buffer.flip();
        // Replacing the message hands the following filter bytes instead of the String.
        ctx.setMessage(buffer);

        return ctx.getInvokeAction();
    }
}
