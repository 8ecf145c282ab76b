/*
 * Grizzly filter that tracks the current connection of a tunnel client, attaches a tunnel
 * descriptor to it, turns outgoing byte arrays into Grizzly buffers and hands incoming bytes to
 * the protocol processor. handleConnect stores the connection, notifies the connector's handler
 * and then starts the processor. handleClose clears the connection and reports to the handler
 * whether there was one. sendString writes through the stored connection, and the byte array it
 * writes reaches handleWrite on its way down the chain.
 */
package ru.melnonor.idp.connector.tcp.tunnel;

import java.io.IOException;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.IDPDataSender;
import ru.melnonor.idp.connector.IDPProtocolProcessor;

public class IDPTcpTunnelClientFilter extends IDPConnectorFilter implements IDPDataSender {

    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.server.IDPTcpTunnelClientFilter");

    private final IDPProtocolProcessor processor;
    /**
     * Null until handleConnect and again after handleClose; sendString relies on this to refuse
     * sends when nothing is connected.
     */
    private Connection connection = null;

    public IDPTcpTunnelClientFilter(IDPConnector connector, IDPProtocolProcessor processor) {
        super(connector);
        this.processor = processor;
    }

    @Override
    public NextAction handleClose(final FilterChainContext ctx) throws IOException {
        // wasConnected is false when a close arrives without an earlier handleConnect, and the
        // handler can use that to skip its connection-lost logging.
        boolean wasConnected = (null != connection);
        connection = null;
        this.getConnector().getHandler().onConnectionLost(this.getConnector(), wasConnected);
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleConnect(FilterChainContext ctx) throws IOException {
        IDPTunnelConnectionDescriptor cdesc = new IDPTunnelConnectionDescriptor(ctx.getConnection());
        // handleRead looks the descriptor up under the same "ConnectionDescriptor" key and casts
        // it, so both keys must match.
        ctx.getConnection().getAttributes().setAttribute("ConnectionDescriptor", cdesc);
        connection = ctx.getConnection();
        this.getConnector().getHandler().onConnectionEstablished(this.getConnector());
        // The processor is started only after the connection field is set, so it can already send
        // through sendString from onStarted.
        processor.onStarted();
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        // The message here is the byte array written by sendString. The buffer is sized exactly to
        // it and flipped, so a 5-byte array goes down the chain with position 0 and limit 5.
        final byte[] bytes = (byte[]) ctx.getMessage();
        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length);
        buffer.allowBufferDispose(true);
        buffer.put(bytes);
        buffer.flip();
        ctx.setMessage(buffer);
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        IDPTunnelConnectionDescriptor cdesc = (IDPTunnelConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // Each read refreshes the descriptor's timestamp before the data is handled.
        cdesc.updateTs();
        Buffer buffer = (Buffer) ctx.getMessage();
        // All remaining bytes are copied out in one go; with 12 bytes remaining, the processor
        // gets one 12-byte array.
        byte[] rcvd = new byte[buffer.remaining()];
        buffer.get(rcvd);
        processor.onBytesRecv(rcvd);
        return ctx.getInvokeAction();
    }
    
    @Override
    public boolean sendString(String s) {
        if (null != connection && connection.isOpen()) {
            // getBytes uses the platform default charset, and true means the write was handed to
            // the connection, not that the peer got it.
            connection.write(s.getBytes());
            return true;
        }
        return false;
    }    
}
