/*
 * A Grizzly filter that gives each accepted connection its own InHttpProcessor. On accept it
 * creates the processor and a descriptor, stores both as connection attributes, and registers the
 * connection with the server connector under the descriptor's sid. Only after that does it signal
 * connect. On read, the incoming buffer is copied into a byte array and passed to the processor
 * through the descriptor. On close, disconnect is signalled and the connection is unregistered. On
 * write, a byte array is wrapped in a Grizzly Buffer for the next filter.
 */
package ru.melnonor.idp.protocol.inhttp;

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

public class InHttpMessageFilter extends IDPConnectorFilter {

    private static final Logger LOGGER = Logger.getLogger("IdpInHttpServer");

    public InHttpMessageFilter(IDPConnector connector) {
        super(connector);
    }

    public NextAction handleAccept(final FilterChainContext ctx) throws IOException {
        Connection conn = ctx.getConnection();

        LOGGER.log(Level.FINE, "==== InHttpMessageFilter.handleAccept() :\n"
                + " connected from = " + Utils.getConnectorPeerAddr(getConnector(), ctx));

        // Each connection gets its own processor, kept under the "Processor" attribute.
        InHttpProcessor processor = new InHttpProcessor(getConnector(), conn);
        conn.getAttributes().setAttribute("Processor", processor);

        // create connection descriptor
        InHttpConnectionDescriptor cdesc = new InHttpConnectionDescriptor(ctx.getConnection(), processor);
        // handleRead and handleClose look the descriptor up by this exact key, so the key must
        // stay the same in all three places.
        conn.getAttributes().setAttribute("ConnectionDescriptor", cdesc);

        // register connection
        ((IDPTcpServerConnector) getConnector()).registerConnection(cdesc.getSid(), conn);

        // This runs after registration, so the connection is already registered under its sid when
        // the processor handles the connect.
        cdesc.processConnect();
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleClose(final FilterChainContext ctx) throws IOException {
        LOGGER.log(Level.FINE, "==== InHttpMessageFilter.handleClose() :\n"
                + " disconnected from = " + Utils.getConnectorPeerAddr(getConnector(), ctx));

        InHttpConnectionDescriptor cdesc = (InHttpConnectionDescriptor) ctx.getConnection().getAttributes().
                getAttribute("ConnectionDescriptor");

        // The null check covers a connection that closes without a stored descriptor, in which
        // case nothing is unregistered.
        if (null != cdesc) {
            cdesc.proccesDisconnect();
            ((IDPTcpServerConnector) getConnector()).unregisterConnection(cdesc.getSid());
        }
        return ctx.getInvokeAction();
    }

    @Override
    public NextAction handleRead(final FilterChainContext ctx) throws IOException {
        InHttpConnectionDescriptor cdesc = (InHttpConnectionDescriptor) ctx.getConnection().getAttributes().
            getAttribute("ConnectionDescriptor");
        cdesc.updateTs();

        Buffer buffer = (Buffer) ctx.getMessage();

        // remaining counts the bytes between position and limit, and get consumes them. For
        // example, a 120-byte read gives a 120-byte array and moves the buffer's position to its
        // limit.
        final int bufferLen = buffer.remaining();
        final byte[] bytes = new byte[bufferLen];
        buffer.get(bytes);

        // The bytes are decoded as UTF-8 only for this log text; the processor receives the raw
        // array.
        LOGGER.log(Level.FINE, "==== InHttpMessageFilter.handleRead() :\n"
                + " read from = " + Utils.getConnectorPeerAddr(getConnector(), ctx) + "\n"
                + " length    = " + bytes.length + "\n" + new String(bytes, "UTF-8"));

        cdesc.proccesRead(bytes);
        return ctx.getInvokeAction();
    }

    // handleWrite expects byte[] in ctx
    @Override
    public NextAction handleWrite(final FilterChainContext ctx) throws IOException {
        byte[] bytes = (byte[]) ctx.getMessage();

        LOGGER.log(Level.FINE, "==== InHttpMessageFilter.handleWrite() :\n"
                + " write to = " + Utils.getConnectorPeerAddr(getConnector(), ctx) + "\n"
                + " length   = " + bytes.length + "\n" + new String(bytes, "UTF-8"));

        // The buffer is allocated at exactly the payload size, and allowBufferDispose lets Grizzly
        // release it after the write.
        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length);
        buffer.allowBufferDispose(true);
        buffer.put(bytes);
        // flip sets the limit to the written length and the position to zero. Without it, the next
        // filter would see an empty buffer.
        buffer.flip();
        // Replacing the message means the next filter receives a Buffer rather than the byte
        // array.
        ctx.setMessage(buffer);
        return ctx.getInvokeAction();
    }
}
