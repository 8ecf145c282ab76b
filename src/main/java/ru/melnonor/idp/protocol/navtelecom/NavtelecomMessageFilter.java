package ru.melnonor.idp.protocol.navtelecom;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.tcp.IDPTcpServerConnector;
import ru.melnonor.idp.server.Utils;

/**
 * Grizzly filter that gives each accepted connection its own processor and descriptor, kept in the
 * connection attributes and looked up again on every read and close.
 */
public class NavtelecomMessageFilter extends IDPConnectorFilter
{

    private final static Logger LOGGER = Logger.getLogger(NavtelecomMessageFilter.class.getName());

    public NavtelecomMessageFilter(IDPConnector connector)
    {
        super(connector);
    }

    /**
     * Using this method as a filter handleAccept method.
     *
     * @param ctx filter chain context
     * @return next action
     * @throws IOException
     */
    public NextAction handleAccept(FilterChainContext ctx) throws IOException
    {
        // The descriptor is stored and the connection registered under its sid before
        // processConnect runs, so the connection is already registered when the processor sees it
        // connected.
        Connection conn = ctx.getConnection();
        LOGGER.log(Level.FINE,"---- handleAccept() :"+"\n connected from = "+Utils.getConnectorPeerAddr(getConnector(), ctx));
        // Create NavtelecomProcessor
        NavtelecomProcessor processor = new NavtelecomProcessor(getConnector(),conn);
        // Store it in Connection attributes
        conn.getAttributes().setAttribute("Processor", processor);
        // Create Connection Descriptor
        NavtelecomConnectionDescriptor cdesc = new NavtelecomConnectionDescriptor(ctx.getConnection(),processor);
        // Store it in Connection attributes
        conn.getAttributes().setAttribute("ConnectionDescriptor", cdesc);
        // Register Connection
        ((IDPTcpServerConnector) getConnector()).registerConnection(cdesc.getSid(), conn);
        // Process connection
        cdesc.processConnect();
        return ctx.getInvokeAction();
    }

    /**
     * Using this method as a filter handleClose method.
     *
     * @param ctx filter chain context
     * @return next action
     * @throws IOException
     */
    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException
    {
        LOGGER.log(Level.FINE,"---- handleClose() :"+"\n disconnected from = "+Utils.getConnectorPeerAddr(getConnector(), ctx));
        // A connection without a stored descriptor is closed without notifying any processor or
        // unregistering any sid.
        NavtelecomConnectionDescriptor cdesc = (NavtelecomConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        if (null!=cdesc)
        {
            cdesc.proccesDisconnect();
            ((IDPTcpServerConnector) getConnector()).unregisterConnection(cdesc.getSid());
        }
        return ctx.getInvokeAction();
    }

    /**
     * Using this method as a filter handleRead method.
     *
     * @param ctx filter chain context
     * @return next action
     * @throws IOException
     */
    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException
    {
        // Relies on handleAccept having stored the descriptor for this connection; the cast and
        // updateTs expect it to be there.
        NavtelecomConnectionDescriptor cdesc = (NavtelecomConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        cdesc.updateTs();
        Buffer buffer = ctx.getMessage();
        // The whole readable remainder of the buffer is copied out, so the processor gets exactly
        // the bytes of this read, with no framing applied here.
        int bufferLen = buffer.remaining();
        byte[] bytes = new byte[bufferLen];
        buffer.get(bytes);
        LOGGER.log(Level.FINE,"---- handleRead() :"+"\n read from = "+Utils.getConnectorPeerAddr(getConnector(), ctx)+"\n length    = "+bytes.length+"\n bytes     = "+printBytes(bytes));
        cdesc.proccesRead(bytes);
        return ctx.getInvokeAction();
    }

    /**
     * Using this method as a filter handleWrite method.
     *
     * @param ctx filter chain context
     * @return next action
     * @throws IOException
     */
    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException
    {
        // Outbound messages on this chain are raw byte arrays; each is wrapped in a freshly
        // allocated buffer of exactly its length.
        byte[] bytes = ((byte[]) ctx.getMessage());
        LOGGER.log(Level.FINE,"---- handleWrite() :"+"\n write to = "+Utils.getConnectorPeerAddr(getConnector(), ctx)+"\n length   = "+bytes.length+"\n bytes    = "+printBytes(bytes));

        // Create buffer
        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length);
        // Make sure last buffer disposes the rest
        buffer.allowBufferDispose(true);
        // Fill frame
        buffer.put(bytes);
        // flip sets the limit to the bytes just written and the position to zero, so the next
        // filter writes the whole frame.
        buffer.flip();
        // Write Binary Message Frame to Channel
        ctx.setMessage(buffer);
        return ctx.getInvokeAction();
    }

    /**
     * Hex dump for debug logging, e.g. bytes {1, -85} give "{0x01,0xAB}"; an empty array gives
     * "{}".
     */
    private String printBytes(byte[] bytes)
    {
        String out = "{";
        for (int ib = 0; ib < bytes.length; ib++)
        {
            if (ib>0)
                out+= ",";
            out += String.format("0x%02X", bytes[ib]);
        }
        out += "}";
        return out;
    }

}
