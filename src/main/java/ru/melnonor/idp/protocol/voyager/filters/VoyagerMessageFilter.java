/*
 * Frames the device's byte stream for the Grizzly chain and turns outgoing strings into buffers.
 * On accept it creates the per-connection descriptor and stores it under the
 * "ConnectionDescriptor" attribute that later filters read. It also registers the connection with
 * the TCP connector by sid, greets the device and queues the first command. On read it cuts the
 * stream at the inbound delimiter and passes the bytes before it downstream as a byte array,
 * feeding trailing bytes back for another pass. On close it unregisters the sid.
 */
package ru.melnonor.idp.protocol.voyager.filters;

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
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.protocol.voyager.Protocol;
import ru.melnonor.idp.protocol.voyager.VoyagerConnectionDescriptor;
import ru.melnonor.idp.server.BinaryScan;
import ru.melnonor.idp.server.Utils;

public class VoyagerMessageFilter extends IDPConnectorFilter {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.VoyagerMessageFilter");

    /**
     * Cap on unframed data: once this many bytes build up without a delimiter, the connection is
     * dropped.
     */
    private static final int MAX_BUFFER_LEN = 4096;

    public VoyagerMessageFilter(IDPConnector connector) {
        super(connector);
    }

    public NextAction handleAccept(FilterChainContext ctx) throws IOException {

        Connection conn = ctx.getConnection();
        logger.log(Level.FINE, "{0}: connected", Utils.getConnectorPeerAddr(getConnector(), ctx));
        VoyagerConnectionDescriptor cdesc = new VoyagerConnectionDescriptor(conn);
        // Stored first because handleRead, handleClose and the parser all fetch the descriptor
        // from this attribute.
        conn.getAttributes().setAttribute("ConnectionDescriptor", cdesc);
        ((IDPTcpServerConnector) getConnector()).registerConnection(cdesc.getSid(), conn);

        conn.write("\r\nREADY\r\n");
        cdesc.enqueueCommand("+v");

        return ctx.getInvokeAction();

    }

    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {

        VoyagerConnectionDescriptor cdesc = (VoyagerConnectionDescriptor) ctx.getConnection()
                .getAttributes().getAttribute("ConnectionDescriptor");
        // A connection closed before handleAccept ran has no descriptor, so there is nothing to
        // unregister.
        if (null != cdesc) {
            logger.log(Level.FINE, "{0}: disconnected", Utils.getConnectorPeerAddr(getConnector(), ctx));
            ((IDPTcpServerConnector) getConnector()).unregisterConnection(cdesc.getSid());
        }
        return ctx.getInvokeAction();

    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {

        VoyagerConnectionDescriptor cdesc = (VoyagerConnectionDescriptor) ctx.getConnection()
                .getAttributes().getAttribute("ConnectionDescriptor");
        cdesc.updateTs();
        Buffer buffer = (Buffer) ctx.getMessage();
        int bufferLen = buffer.remaining();

        // Fewer than 6 bytes cannot contain a delimited frame; stopping with the buffer keeps it
        // so Grizzly joins the next read onto it.
        if (bufferLen < 6) {
            return ctx.getStopAction(buffer);
        }

        byte[] bytes = new byte[bufferLen];
        buffer.get(bytes);

        logger.log(Level.INFO, "{0}: Received from Voyager({1}): \"{2}\"",
                new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), bytes.length, 
                    new String(bytes).replace("\n", "\\n").replace("\r", "\\r")});
        int packetLen = BinaryScan.indexOf(bytes, Protocol.IN_PACKET_DELIMITER);

        if (-1 == packetLen) {
            if (bufferLen >= MAX_BUFFER_LEN) {
                return ForceDisconnect(getConnector(), ctx, "buffer overflow");
            }
            // Rewind undoes the get above, so the kept buffer still holds every byte when more
            // data arrives.
            buffer.rewind();
            return ctx.getStopAction(buffer);
        }

        // Steps over the six bytes that start at the delimiter index; e.g. 40 bytes with the
        // delimiter at 30 give packetLen 36, a 30-byte payload and a remainder of bytes 36..39.
        packetLen += 6;
        Buffer remainder = null;
        if (bufferLen > packetLen) {
            buffer.rewind();
            // split cuts the buffer at packetLen; the tail is handed back to the chain with the
            // invoke action and read as a new message after this one.
            remainder = buffer.split(packetLen);
            remainder.rewind();
        }

        byte[] data = new byte[packetLen - 6];
        ByteBuffer bf = ByteBuffer.wrap(data, 0, packetLen - 6);
        bf.put(bytes, 0, packetLen - 6);
        // Downstream filters receive a byte[] without the delimiter, not a Buffer.
        ctx.setMessage(data);
        return ctx.getInvokeAction(remainder);

    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {

        String message = (String) ctx.getMessage();
        // Encoded with the platform default charset.
        byte[] bytes = message.getBytes();
        logger.log(Level.INFO, "{0}: SEND({1}): \"{2}\"",
                new Object[]{Utils.getConnectorPeerAddr(getConnector(), ctx), bytes.length, 
                    message.replace("\n", "\\n").replace("\r", "\\r")});
        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager()
                .allocate(bytes.length);
        buffer.allowBufferDispose(true);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes);
        // flip sets the limit to the written length and the position to 0, so the transport writes
        // exactly these bytes.
        buffer.flip();
        ctx.setMessage(buffer);

        return ctx.getInvokeAction();

    }

    /**
     * Static so other filters can drop a connection too; the stop action keeps the current event
     * from going further down the chain.
     */
    public static NextAction ForceDisconnect(IDPConnector c, FilterChainContext ctx, String reason) {

        Connection conn = ctx.getConnection();
        logger.log(Level.WARNING, "{0}: force disconnect, reason: {1}", 
                new Object[]{Utils.getConnectorPeerAddr(c, ctx), reason});
        conn.close();
        return ctx.getStopAction();

    }

}
