/*
 * Client-side Grizzly filter for a Surgard V4 connector that sends one message at a time and
 * expects a single-byte reply for each. Connect and close keep the connector's current connection
 * in step and notify its handler; handleWrite frames each IDPMessage payload with SEND_DELIMITER,
 * and handleRead passes the reply byte to the handler and, depending on its verdict, moves on to
 * the next message or resends the last one.
 */
package ru.melnonor.idp.protocol.surgard_v4.filters;

import static ru.melnonor.idp.protocol.surgard_v4.SurgardV4Protocol.SEND_DELIMITER;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.protocol.contact5.filters.ContactMessageFilter;
import ru.melnonor.idp.protocol.surgard_v4.IDPTcpSurgardV4ClientConnector;
import ru.melnonor.idp.protocol.surgard_v4.SurgardV4ConnectionDescriptor;

public class SurgardV4Filter extends IDPConnectorFilter {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.SurgardV4Filter");

    public SurgardV4Filter(IDPTcpSurgardV4ClientConnector connector) {
        super(connector);
    }

    @Override
    public IDPTcpSurgardV4ClientConnector getConnector() {
        return (IDPTcpSurgardV4ClientConnector) super.getConnector();
    }

    /**
     * Обработка закрытия соединения.
     */
    @Override
    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        // Read before clearing, so the handler learns whether a live connection was lost or a
        // connect attempt never completed.
        boolean wasConnected = null != getConnector().getConnection();
        getConnector().setConnection(null);
        getConnector().getHandler().onConnectionLost(getConnector(), wasConnected);

        return ctx.getInvokeAction();
    }

    /**
     * Обработка установки соединения.
     */
    @Override
    public NextAction handleConnect(FilterChainContext ctx) throws IOException {
        // The descriptor must be attached before any read, since handleRead fetches it by the same
        // attribute name and uses it without a null check.
        SurgardV4ConnectionDescriptor cdesc = new SurgardV4ConnectionDescriptor(ctx.getConnection());
        ctx.getConnection().getAttributes().setAttribute("ConnectionDescriptor", cdesc);
        getConnector().setConnection(ctx.getConnection());
        // The connection is stored on the connector first, so the handler can send as soon as it
        // is told the link is up.
        getConnector().getHandler().onConnectionEstablished(getConnector());
        return ctx.getInvokeAction();
    }

    /**
     * Обработка отправки данных.
     */
    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        IDPMessage message = (IDPMessage) ctx.getMessage();
        // The handler is notified before encoding; the payload is expected to be a String.
        getConnector().getHandler().onSendToPeer(getConnector(), message);
        byte[] bytes = ((String) message.getPayload()).getBytes();
        logger.log(Level.FINE, "handleWrite(): message: \"{0}\"; bytes: \"{1}\"", new Object[]{message.getPayload(),
                Utils.bytesToHex(bytes)});
        // One extra byte holds SEND_DELIMITER after the payload, so "ABC" becomes four bytes
        // ending in 0x14.
        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(bytes.length + 1);
        buffer.allowBufferDispose(true);
        buffer.put(bytes);
        buffer.put(SEND_DELIMITER);
        buffer.flip();
        ctx.setMessage(buffer);
        return ctx.getInvokeAction();
    }

    /**
     * Обработчик получения данных (ACK)
     */
    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        SurgardV4ConnectionDescriptor cdesc = (SurgardV4ConnectionDescriptor) ctx.getConnection().getAttributes()
                .getAttribute("ConnectionDescriptor");
        cdesc.updateTs();

        Buffer buffer = (Buffer) ctx.getMessage();
        // Reads one byte and leaves any remainder in the buffer for the length check below.
        byte ackByte = buffer.get();
        // The handler decides from the reply byte whether the message counts as delivered.
        boolean delivered = getConnector().getHandler().onRecvFromPeer(getConnector(), ackByte);

        if (buffer.remaining() > 0)
            return ContactMessageFilter.ForceDisconnect(getConnector(), ctx, "expected only one byte as answer but "
                    + (buffer.remaining() + 1) + " byte(s) received");
        else if (delivered) {
            // On delivery the current message is completed before the next is started, which keeps
            // one message in flight.
            getConnector().finishSending();
            getConnector().sendNext();
        } else {
            // Any undelivered verdict sends the same message again rather than moving on.
            getConnector().resendLast();
        }
        return ctx.getInvokeAction();
    }

}
