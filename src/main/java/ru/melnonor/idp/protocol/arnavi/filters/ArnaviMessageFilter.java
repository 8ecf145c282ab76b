/*
 * Drives one Arnavi TCP connection through Grizzly's filter events. On accept it builds an
 * ArnaviProcessor and an ArnaviConnectionDescriptor, stores both as connection attributes, and
 * registers the connection with the server connector under the descriptor's sid. Reads and closes
 * look the descriptor up again from that attribute. Incoming buffers are copied into byte arrays
 * and handed to the descriptor, and outgoing byte arrays are wrapped in Grizzly buffers for the
 * transport.
 */
package ru.melnonor.idp.protocol.arnavi.filters;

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
import ru.melnonor.idp.protocol.arnavi.ArnaviConnectionDescriptor;
import ru.melnonor.idp.protocol.arnavi.ArnaviProcessor;
import ru.melnonor.idp.server.Utils;

/**
 * Имплементация фильтра для Arnavi
 *
 */
public class ArnaviMessageFilter extends IDPConnectorFilter {

    private static final Logger LOGGER = Logger.getLogger(ArnaviMessageFilter.class.getName());

    /**
     * Конструктор по умолчанию
     *
     * @param connector коннектор
     */
    public ArnaviMessageFilter(IDPConnector connector) {
        super(connector);
    }

    /**
     * подключение
     *
     * @param ctx контекст вызовов
     * @return следующее действие цепочки фильтров
     * @throws IOException
     */
    public NextAction handleAccept(final FilterChainContext ctx) throws IOException {
        final Connection conn = ctx.getConnection();

        LOGGER.log(Level.FINE, "---- ArnaviMessageFilter.handleAccept() :\n"
                + " connected from = " + Utils.getConnectorPeerAddr(getConnector(), ctx));

        // The processor is created first because the descriptor only forwards connect, read and
        // disconnect events to it.
        final ArnaviProcessor processor = new ArnaviProcessor(getConnector(), conn);
        conn.getAttributes().setAttribute("Processor", processor);

        ArnaviConnectionDescriptor cdesc = new ArnaviConnectionDescriptor(ctx.getConnection(), processor);
        // This attribute key must match the one read back in handleRead and handleClose.
        conn.getAttributes().setAttribute("ConnectionDescriptor", cdesc);
        ((IDPTcpServerConnector) getConnector()).registerConnection(cdesc.getSid(), conn);
        
        // Registration happens before processConnect, so the connection can already be found by
        // sid when the processor starts its connect handling.
        cdesc.processConnect();

        return ctx.getInvokeAction();
    }

    /**
     * Отключение
     *
     * @param ctx контекст вызовов
     * @return следующее действие цепочки фильтров
     * @throws IOException
     */
    @Override
    public NextAction handleClose(final FilterChainContext ctx) throws IOException {

        LOGGER.log(Level.FINE, "---- ArnaviMessageFilter.handleClose() :\n"
                + " disconnected from = " + Utils.getConnectorPeerAddr(getConnector(), ctx));
        
        ArnaviConnectionDescriptor cdesc = (ArnaviConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // A connection closed before handleAccept stored a descriptor has nothing to notify or
        // unregister.
        if (null != cdesc) {
            cdesc.proccesDisconnect();
            ((IDPTcpServerConnector) getConnector()).unregisterConnection(cdesc.getSid());
        }

        return ctx.getInvokeAction();
    }

    /**
     * Обработка входящего пакета
     *
     * @param ctx контекст вызовов
     * @return to upstream filter
     * @throws IOException
     */
    @Override
    public NextAction handleRead(final FilterChainContext ctx) throws IOException {
        ArnaviConnectionDescriptor cdesc = (ArnaviConnectionDescriptor) ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // There is no null check here, so every read relies on handleAccept having stored the
        // descriptor. updateTs is called on every packet before its bytes are processed.
        cdesc.updateTs();
        Buffer buffer = (Buffer) ctx.getMessage();
        int bufferLen = buffer.remaining();
        byte[] bytes = new byte[bufferLen];
        // Copies every remaining byte, which moves the buffer position up to its limit.
        buffer.get(bytes);

        LOGGER.log(Level.FINE, "---- ArnaviMessageFilter.handleRead() :\n"
                + " read from = " + Utils.getConnectorPeerAddr(getConnector(), ctx)
                + "\n length    = " + bytes.length + "\n bytes     = " + printBytes(bytes));

        cdesc.proccesRead(bytes);

        return ctx.getInvokeAction();
    }

    /**
     * Обработка отправляемого пакета
     *
     * @param ctx контекст вызовов
     * @return to downstream filter
     * @throws IOException
     */
    @Override
    public NextAction handleWrite(final FilterChainContext ctx) throws IOException {
        // Upstream code must write byte arrays; any other message type fails this cast.
        byte[] bytes = (byte[]) ctx.getMessage();

        LOGGER.log(Level.FINE, "---- ArnaviMessageFilter.handleWrite() :\n"
                + " write to = " + Utils.getConnectorPeerAddr(getConnector(), ctx)
                + "\n length   = " + bytes.length + "\n bytes    = " + printBytes(bytes));

        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length);
        buffer.allowBufferDispose(true);
        buffer.put(bytes);
        // flip sets the limit to the number of bytes put and rewinds the position to 0, so the
        // next filter reads exactly these bytes.
        buffer.flip();
        ctx.setMessage(buffer);

        return ctx.getInvokeAction();
    }

    /**
     * Formats bytes as hex for the debug log. Formatter adds 256 to negative byte values, so -1
     * prints as 0xFF, and the bytes 1 and -85 give {0x01,0xAB}.
     */
    private String printBytes(byte[] bytes) {
        String out = "{";
        for (int ib = 0; ib < bytes.length; ++ib) {
            if (ib > 0) {
                out += ",";
            }
            out += String.format("0x%02X", bytes[ib]);
        }
        out += "}";
        return out;
    }

}
