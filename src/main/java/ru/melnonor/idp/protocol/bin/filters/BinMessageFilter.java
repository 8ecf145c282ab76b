/*
 * Grizzly filter that turns raw TCP bytes into PacketDescriptor messages and turns outgoing
 * BaseCommand objects into byte buffers. Accept, connect and close events store or clean up
 * connection attributes: the BinConnectionDescriptor, a PreLog and a partially read
 * PacketDescriptor. Accepted and closed connections are also registered with or removed from a TCP
 * server connector by session id. Reading runs in two stages: the first read with enough bytes
 * checks the header and stores a PacketDescriptor on the connection; a later run with enough bytes
 * extracts the payload and CRC, validates the CRC and passes the descriptor on. Bytes that belong
 * to the next packet are handed back to the chain.
 */
package ru.melnonor.idp.protocol.bin.filters;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.bin2.commands.BaseCommand;
import ru.melnonor.bin2.protocol.PacketDescriptor;
import ru.melnonor.bin2.protocol.Protocol;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.logging.PreLog;
import ru.melnonor.idp.protocol.bin.BinConnectionDescriptor;
import ru.melnonor.idp.server.Utils;

/**
 * Keeps no per-connection fields, so all packet state lives in connection attributes.
 */
public class BinMessageFilter extends IDPConnectorFilter {
    
    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.BinMessageFilter");
    
    public BinMessageFilter(IDPConnector connector) {
        super(connector);
    }

    /**
     * Runs for server-side connections. Here the PreLog is stored and the connection is registered
     * under the descriptor's session id so it can be found later.
     */
    public NextAction handleAccept(FilterChainContext ctx) throws IOException {
        BinConnectionDescriptor cdesc = new BinConnectionDescriptor(ctx.getConnection(), getConnector().getMaxTimeout(0L));
        ctx.getConnection().getAttributes().setAttribute("ConnectionDescriptor", cdesc);
        ctx.getConnection().getAttributes().setAttribute("PreLog", new PreLog(logger, ctx.getConnection(), getConnector()));
        if (getConnector() instanceof IDPTcpServerConnector) {
            ((IDPTcpServerConnector) getConnector()).registerConnection(cdesc.getSid(), ctx.getConnection());
        }
        logger.log(Level.CONFIG, "{0}: connection accepted", Utils.getConnectorPeerAddr(getConnector(), ctx));
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleConnect(FilterChainContext ctx) throws IOException {
        // Runs for outgoing connections. Only the descriptor is set here; there is no PreLog and
        // no registration with a server connector.
        ctx.getConnection().getAttributes().setAttribute("ConnectionDescriptor", new BinConnectionDescriptor(ctx.getConnection(), getConnector().getMaxTimeout(0L)));
        logger.log(Level.CONFIG, "{0}: connection established", Utils.getConnectorPeerAddr(getConnector(), ctx));
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        // When the descriptor already reports itself closed, the event is treated as a repeat: a
        // warning is logged and the chain stops, so unregistering does not happen twice.
        BinConnectionDescriptor cdesc = (BinConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        if (cdesc != null) {
            if (cdesc.isClose()) {
                logger.log(Level.WARNING, "{0}: repeated invocation filter chain onClose", Utils.getConnectorPeerAddr(getConnector(), ctx));
                return ctx.getStopAction();
            }
            logger.log(Level.CONFIG, "{0}: disconnected", Utils.getConnectorPeerAddr(getConnector(), ctx));
            if (getConnector() instanceof IDPTcpServerConnector) {
                ((IDPTcpServerConnector) getConnector()).unregisterConnection(cdesc.getSid());
            }
        }
        // The PreLog is cleared even when no descriptor was found.
        PreLog preLog = (PreLog) ctx.getConnection().getAttributes().getAttribute("PreLog");
        if (preLog != null) {
            preLog.clear();
        }
        return ctx.getInvokeAction(); 
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        // The message must be a BaseCommand; it is compiled and its bytes copied into a buffer
        // from the transport's memory manager. flip makes the copied bytes readable, and
        // allowBufferDispose lets the buffer be released once written.
        BaseCommand cmd = (BaseCommand) ctx.getMessage();
        ByteBuffer compiled = cmd.compile();
        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(compiled.remaining());
        buffer.allowBufferDispose(true);
        buffer.put(compiled);
        buffer.flip();
        ctx.setMessage(buffer);
        if (logger.isLoggable(Level.FINE)) {
            // The bytes are copied out only for logging, and rewind restores the position for the
            // writer.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            buffer.rewind();
            logger.log(Level.FINE, "{0}: {1}: SEND: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), Utils.bytesToHex(bytes)});
        }
        return ctx.getInvokeAction();
    }
    
    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        final Connection connection = ctx.getConnection();
        if (!connection.isOpen()) {
            return ctx.getStopAction();
        }
        BinConnectionDescriptor cdesc = (BinConnectionDescriptor) connection.getAttributes().getAttribute("ConnectionDescriptor");
        // The activity timestamp is refreshed even when a close is pending, before the chain
        // stops.
        cdesc.updateTs();
        if (cdesc.isClosePending()) {
            return ctx.getStopAction();
        }
        Buffer buffer = (Buffer) ctx.getMessage();
        // Stop actions below keep the buffer and Grizzly prepends it to the next read, so the
        // position is reset and remaining counts every byte gathered since the packet started.
        buffer.rewind();
        final int remaining = buffer.remaining();
        if (logger.isLoggable(Level.FINE)) {
            byte[] bytes = new byte[remaining];
            buffer.get(bytes);
            buffer.rewind();
            logger.log(Level.FINE, "{0}: {1}: rcvd({2}): {3}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), remaining, Utils.bytesToHex(bytes)});
        }
        PacketDescriptor pdesc = (PacketDescriptor) connection.getAttributes().getAttribute("PacketDescriptor");
        if (pdesc == null) {
            // Stage one: wait until a full header has arrived.
            if (remaining < Protocol.PACKET_HEADER_LEN) {
                return ctx.getStopAction(buffer);
            }
            byte[] nonZero = new byte[Protocol.PREAMBLE.length];
            buffer.get(nonZero);
            if (!Arrays.equals(nonZero, Protocol.PREAMBLE)) {
                logger.log(Level.WARNING, "{0}: {1}: bad preamble: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), Utils.bytesToHex(nonZero)});
                forceDisconnect(ctx, "bad preamble");
                return ctx.getStopAction();
            }
            // The version is one unsigned byte, and the length is two bytes, low byte first. For
            // example, bytes 0x10 0x02 give 0x10 | 0x02 << 8 = 528. Source and destination are one
            // byte each.
            int packetVer = (int) buffer.get() & 0xFF;
            int packetLen = ((int) buffer.get() & 0xFF) | (((int) buffer.get() & 0xFF) << 8);
            byte srcAddress = (byte) buffer.get();
            byte dstAddress = (byte) buffer.get();
            pdesc = new PacketDescriptor(packetVer, packetLen, srcAddress, dstAddress);
            // Fields too short to hold the two-byte CRC cause a disconnect instead of a wait that
            // would never finish.
            if (pdesc.getRemainingLength() < 2 || pdesc.getLength() < Protocol.PACKET_HEADER_LEN + 2) {
                logger.log(Level.WARNING, "{0}: {1}: bad packet length: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), packetLen});
                forceDisconnect(ctx, "bad packet length");
                return ctx.getStopAction();
            }
            // Stores the descriptor so the next run takes stage two, then copies the raw header
            // bytes to the start of the descriptor's buffer.
            connection.getAttributes().setAttribute("PacketDescriptor", pdesc);
            nonZero = new byte[Protocol.PACKET_HEADER_LEN];
            buffer.rewind();
            buffer.get(nonZero);
            pdesc.getBuffer().put(nonZero);
            if (buffer.remaining() > 0) {
                // If body bytes are already here, rerun the filter on the same buffer to try stage
                // two right away.
                return ctx.getRerunFilterAction();
            }
            return ctx.getStopAction(buffer);
        }
        // Stage two: wait until the whole packet, header included, is present.
        pdesc.incReadCounter();
        if (remaining < pdesc.getLength()) {
            return ctx.getStopAction(buffer);
        }
        // The payload sits right after the header, followed by the CRC, two bytes, low byte first.
        byte[] arr = new byte[pdesc.getRemainingLength() - 2];
        buffer.position(Protocol.PACKET_HEADER_LEN);
        buffer.get(arr);
        int crc = ((int) buffer.get() & 0xFF) | (((int) buffer.get() & 0xFF) << 8);
        pdesc.setCrc(crc);
        pdesc.getBuffer().put(arr);
        pdesc.getBuffer().putShort((short) pdesc.getCrc());
        // The CRC is calculated over the assembled packet minus its two CRC bytes.
        arr = new byte[pdesc.getLength() - 2];
        pdesc.getBuffer().rewind();
        pdesc.getBuffer().get(arr);
        pdesc.getBuffer().rewind();
        if (logger.isLoggable(Level.FINE)) {
            byte[] bytes = new byte[pdesc.getLength()];
            pdesc.getBuffer().get(bytes);
            pdesc.getBuffer().rewind();
            logger.log(Level.FINE, "{0}: {1}: overall packet({2}): {3}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), bytes.length, Utils.bytesToHex(bytes)});
        }
        crc = Protocol.calcCRC(arr);
        // A CRC mismatch does not drop the packet; the descriptor is marked invalid and still
        // passed downstream with both CRC values.
        pdesc.setValid(crc == pdesc.getCrc());
        pdesc.setCalculatedCrc(crc);
        ctx.setMessage(pdesc);
        // The stored descriptor is removed so the next packet starts again at stage one.
        connection.getAttributes().removeAttribute("PacketDescriptor");
        Buffer buf = null;
        if (buffer.remaining() > 0) {
            buffer.rewind();
            // split cuts the buffer after this packet's bytes and returns the tail, which starts
            // the next packet.
            buf = buffer.split(pdesc.getLength());
            buf.rewind();
            if (logger.isLoggable(Level.FINE)) {
                byte[] bytes = new byte[buf.remaining()];
                buf.get(bytes);
                buf.rewind();
                logger.log(Level.FINE, "{0}: {1}: remainder({2}): {3}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), bytes.length, Utils.bytesToHex(bytes)});
            }
        }
        // With a non-null remainder, Grizzly runs the chain again on it after this packet has been
        // handled.
        return ctx.getInvokeAction(buf);
    }

    /**
     * Closing the connection triggers handleClose, which cleans up the connection's attributes and
     * its registration.
     */
    private NextAction forceDisconnect(FilterChainContext ctx, String reason) {
        Connection conn = ctx.getConnection();
        logger.log(Level.WARNING, "{0}: {1}: force disconnect, reason: {2}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), reason});
        conn.close();
        return ctx.getStopAction();
    }

}
