/*
 * Bridges Grizzly filter-chain events to a DortransnavClientConnector. On connect it attaches a
 * descriptor to the connection, gives the connection to the connector, notifies the handler and
 * lets the connector start authorization. On close it clears the connection and reports the loss
 * to the handler. Reads are copied into byte arrays for onConnectionRead, and outgoing byte arrays
 * are wrapped into buffers before they are written and logged.
 */
package ru.melnonor.idp.protocol.dortransnav;

import java.io.IOException;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.server.Utils;

public class DortransnavMessageFilter extends IDPConnectorFilter {
    private static final Logger LOGGER = Logger.getLogger(DortransnavMessageFilter.class.getName());

    public DortransnavMessageFilter(DortransnavClientConnector connector) {
        super(connector);
    }

    @Override
    public DortransnavClientConnector getConnector() {
        return (DortransnavClientConnector) super.getConnector();
    }
    
    @Override
    public NextAction handleConnect(FilterChainContext ctx)
            throws IOException {
        final DortransnavConnectionDescriptor cdesc = new DortransnavConnectionDescriptor(ctx.getConnection());
        ctx.getConnection().getAttributes().setAttribute("ConnectionDescriptor", cdesc);
        // The connection must be set before onConnectionConnect, which writes the authorization
        // frame through getConnection().
        getConnector().setConnection(ctx.getConnection());
        getConnector().getHandler().onConnectionEstablished(getConnector());
        getConnector().onConnectionConnect(Utils.getConnectorPeerAddr(getConnector(), ctx));
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleClose(FilterChainContext ctx)
            throws IOException {
        getConnector().onConnectionDisconnect(Utils.getConnectorPeerAddr(getConnector(), ctx));
        // wasConnected is read before the connection is cleared; the following onConnectionLost
        // may block and reconnect, as the outbound handler does.
        boolean wasConnected = null != getConnector().getConnection();
        getConnector().setConnection(null);
        getConnector().getHandler().onConnectionLost(getConnector(), wasConnected);
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx)
            throws IOException {
        final DortransnavConnectionDescriptor cdesc = (DortransnavConnectionDescriptor)
                ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        cdesc.updateTs();
        final Buffer buffer = ctx.getMessage();
        // Everything remaining in this read becomes one array, which the connector receives whole.
        final int bufferLen = buffer.remaining();
        final byte[] bytes = new byte[bufferLen];
        buffer.get(bytes);
        
        getConnector().onConnectionRead(Utils.getConnectorPeerAddr(getConnector(), ctx), bytes);
        return ctx.getInvokeAction();
        
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx)
            throws IOException {
        final byte[] bytes = (byte[]) ctx.getMessage();
        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length);
        buffer.allowBufferDispose(true);
        buffer.put(bytes);
        // flip makes the copied bytes readable from position 0 for the next filter.
        buffer.flip();
        ctx.setMessage(buffer);
        getConnector().onConnectionWrite(Utils.getConnectorPeerAddr(getConnector(), ctx), bytes);
        return ctx.getInvokeAction();
    }

}
