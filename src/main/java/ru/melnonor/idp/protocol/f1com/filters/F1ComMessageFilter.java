/*
 * A Grizzly filter that keeps one client connection for the connector, cuts incoming bytes into
 * frames and turns outbound String payloads into buffers. A frame needs at least 10 bytes. If more
 * arrive, byte 10 holds a length and the frame is that length plus 11 bytes. A complete frame goes
 * to the parser as a byte[], surplus bytes are passed back as a remainder, and incomplete input is
 * held by a stop action until more arrives.
 */
package ru.melnonor.idp.protocol.f1com.filters;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.f1com.F1ComConnectionDescriptor;
import ru.melnonor.idp.protocol.f1com.IDPTcpF1ComServerConnector;
import ru.melnonor.idp.server.Utils;

public class F1ComMessageFilter extends IDPConnectorFilter {

    /**
     * Caps the bytes copied from one read; a frame is at most 255 + 11 = 266 bytes, so the cap
     * only limits the copy.
     */
    private static final int MAX_BUFFER_LEN = 4096;

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.F1ComMessageFilter");

    /**
     * The first accepted connection, held until it closes.
     */
    private Connection singleConn = null;

    public F1ComMessageFilter(IDPConnector connector) {
        super(connector);
    }

    public NextAction handleAccept(FilterChainContext ctx) throws IOException {
        logger.log(Level.FINE, "{0}: connected", Utils.getConnectorPeerAddr(getConnector(), ctx));
        Connection conn = ctx.getConnection();
        F1ComConnectionDescriptor cdesc = new F1ComConnectionDescriptor(conn);
        // Stored under "ConnectionDescriptor" so that handleRead, handleClose and
        // F1ComMessageParser can read it back.
        conn.getAttributes().setAttribute("ConnectionDescriptor", cdesc);

        ((IDPTcpServerConnector) getConnector()).registerConnection(cdesc.getSid(), conn);

        // Only the first connection is kept and reported. Later ones are registered, then closed.
        if (singleConn == null) {
            ((IDPTcpServerConnector) getConnector()).getHandler().onConnectionEstablished(getConnector());
            singleConn = conn;
            getF1ComConnector().setConnection(singleConn);
        } else {
            logger.log(Level.INFO, "{0}: closed, another connection already exists",
                    Utils.getConnectorPeerAddr(getConnector(), ctx));
            conn.close();
        }

        // Flushes messages queued while no connection existed; after a rejection, this continues
        // sending on the kept connection.
        getF1ComConnector().sendNext();
        return ctx.getInvokeAction();
    }

    private IDPTcpF1ComServerConnector getF1ComConnector() {
        return (IDPTcpF1ComServerConnector) getConnector();
    }

    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        F1ComConnectionDescriptor cdesc
                = (F1ComConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        if (null != cdesc) {
            logger.log(Level.FINE, "{0}: disconnected", Utils.getConnectorPeerAddr(getConnector(), ctx));
            ((IDPTcpServerConnector) getConnector()).unregisterConnection(cdesc.getSid());
            ((IDPTcpServerConnector) getConnector()).getHandler().onConnectionLost(getConnector(), true);
        }

        // Only the kept connection clears the slot; closing a rejected extra connection leaves it
        // in place.
        if (ctx.getConnection() != null && singleConn != null && singleConn.equals(ctx.getConnection())) {
            singleConn = null;
            getF1ComConnector().setConnection(null);
        }
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        F1ComConnectionDescriptor cdesc
                = (F1ComConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        cdesc.updateTs();

        Buffer buffer = ctx.getMessage();
        int bufferLen = buffer.remaining();
        // Fewer than 10 bytes: the buffer is rewound and stopped so Grizzly keeps it and calls
        // again with more bytes appended.
        if (bufferLen < 10) {
            buffer.rewind();
            return ctx.getStopAction(buffer);
        }
        if (bufferLen > MAX_BUFFER_LEN) {
            bufferLen = MAX_BUFFER_LEN;
        }
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        byte[] bytes = new byte[bufferLen];
        buffer.get(bytes);

        logger.log(Level.INFO, "{0}: F1Com Read: ({1}): \"{2}\"", new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), bytes.length, new String(bytes).replace("\n", "\\n").replace("\r", "\\r")});

        int dataLength;
        if (bufferLen > 10) {
            // Example: if bytes[10] is 0x05, then 5 + 10 + 1 = 16; with fewer than 16 bytes read,
            // the stop action waits, and otherwise bytes 0 to 15 form the frame.
            dataLength = (bytes[10] & 0xFF) + 10 + 1;
            if (bufferLen < dataLength) {
                buffer.rewind();
                return ctx.getStopAction(buffer);
            }
        } else {
            dataLength = 10;
        }

        Buffer remainder = null;
        // Surplus bytes are split off after rewinding to the start of the frame, and the chain
        // runs again on that remainder.
        if (bufferLen > dataLength) {
            buffer.rewind();
            remainder = buffer.split(dataLength);
            remainder.rewind();
        }

        byte[] data = new byte[dataLength];
        ByteBuffer bf = ByteBuffer.wrap(data, 0, dataLength);
        bf.put(bytes, 0, dataLength);

        ctx.setMessage(data);
        return ctx.getInvokeAction(remainder);
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        IDPMessage message = ctx.getMessage();
        // The payload must be a String, and getBytes encodes it with the platform default charset.
        byte[] bytes = ((String) message.getPayload()).getBytes();
        logger.log(Level.INFO, "{0}: F1COM Send: {1}", new Object[]{getF1ComConnector(), message.getPayload()});
        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length);
        buffer.allowBufferDispose(true);
        buffer.put(bytes);
        buffer.flip();

        ctx.setMessage(buffer);
        return ctx.getInvokeAction();
    }
}
