/*
 * Grizzly filter between the transport and the EGTS processor. On read it parses raw bytes into an
 * EgtsPacket, holds back incomplete data with a stop action, and hands a complete packet to the
 * next filter wrapped with its buffer in an EgtsPacketDescriptor; trailing bytes are split off as
 * a remainder. On write it serializes the IDPMessage's EgtsPacket payload into a little-endian
 * buffer. Connect and close set or clear the connector's current connection and notify its
 * handler; handleRead needs the descriptor attribute stored by handleConnect, so connect must come
 * first.
 */
package ru.melnonor.idp.protocol.egts.filters;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.connector.IDPMessage;
import ru.melnonor.idp.protocol.egts.EgtsConnectionDescriptor;
import ru.melnonor.idp.protocol.egts.EgtsPacketDescriptor;
import ru.melnonor.idp.protocol.egts.IDPTcpEgtsClientConnector;
import ru.melnonor.idp.server.Utils;
import ru.melnonor.libegts.EgtsPacket;

public class EgtsMessageFilter extends IDPConnectorFilter {

    private final static Logger logger = Logger.getLogger("ru.melnonor.idp.protocol.egts.filters.EgtsMessageFilter");

    public EgtsMessageFilter(IDPTcpEgtsClientConnector connector) {
        super(connector);
    }

    @Override
    public IDPTcpEgtsClientConnector getConnector() {
        return (IDPTcpEgtsClientConnector)super.getConnector();
    }

    public NextAction handleClose(FilterChainContext ctx) throws IOException {
        // Captured before the connection is cleared, so the handler can tell a live connection
        // that dropped from one that never finished connecting.
        boolean wasConnected = null != getConnector().getConnection();
        getConnector().setConnection(null);
        getConnector().getHandler().onConnectionLost(getConnector(), wasConnected);
        return ctx.getInvokeAction();
    }

    public NextAction handleConnect(FilterChainContext ctx) throws IOException {

        EgtsConnectionDescriptor cdesc = new EgtsConnectionDescriptor(ctx.getConnection());
        // handleRead fetches this attribute by the same key; a read on a connection that skipped
        // handleConnect would get null and fail at updateTs.
        ctx.getConnection().getAttributes().setAttribute("ConnectionDescriptor", cdesc);
        getConnector().setConnection(ctx.getConnection());
        getConnector().getHandler().onConnectionEstablished(getConnector());

        return ctx.getInvokeAction();
    }

    public NextAction handleWrite(FilterChainContext ctx) throws IOException {

        IDPMessage message = (IDPMessage)ctx.getMessage();
        EgtsPacket packet = (EgtsPacket)message.getPayload();

        // The buffer is sized to exactly the packet's full length, so after toBuffer and rewind it
        // holds the whole packet and nothing else.
        Buffer buffer = ctx.getConnection().getTransport().getMemoryManager().allocate(packet.getFullLength());
        // Byte order is set before toBuffer writes the multi-byte fields.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.allowBufferDispose(true);
        packet.toBuffer(buffer);

        buffer.rewind();

        int bufferLen = buffer.remaining();
        byte[] bytes = new byte[bufferLen];
        // mark/reset copy the bytes for the hex log without moving the position, so the downstream
        // filter still gets the whole packet.
        buffer.mark();
        buffer.get(bytes);
        buffer.reset();

        logger.log(Level.FINE, "{0}: {1}: packet: {2}; send ({3}): {4}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), packet, bufferLen, Utils.bytesToHex(bytes)});

        getConnector().getHandler().onSendToPeer(getConnector(), message);

        // Filters further down toward the transport receive a Buffer, not an IDPMessage.
        ctx.setMessage(buffer); // дальше по цепочке отдается буфер

        return ctx.getInvokeAction();
    }

    public NextAction handleRead(FilterChainContext ctx) throws IOException {


        EgtsConnectionDescriptor cdesc = (EgtsConnectionDescriptor)ctx.getConnection().getAttributes().getAttribute("ConnectionDescriptor");
        // Refreshes the descriptor's timestamp on every read, including reads that only deliver
        // part of a packet.
        cdesc.updateTs();

        Buffer buffer = ctx.getMessage();
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int bufferLen = buffer.remaining();
        byte[] bytes = new byte[bufferLen];
        buffer.mark();
        buffer.get(bytes);
        buffer.reset();

        logger.log(Level.FINE, "{0}: {1}: rcvd ({2}): {3}", new Object[]{getConnector(), Utils.getPeerAddr(ctx), bufferLen, Utils.bytesToHex(bytes)});

        // парсинг пакета
        int startPos = buffer.position();
        // The start position is saved first so that a partial parse can be undone.
        EgtsPacket packet = new EgtsPacket(buffer);

        // если пакет не смонтирован
        if (!packet.isPacketReady()) {
            logger.log(Level.FINE, "{0}: packet does not full", new Object[]{getConnector()});
            // An incomplete packet stops the chain here and is kept until the rest arrives, so the
            // processor never sees a partial packet.
            buffer.position(startPos);
            return ctx.getStopAction(buffer);
        }
        // тут есть EGTS_PROTOCOL
        EgtsPacketDescriptor epd = new EgtsPacketDescriptor(buffer, packet);
        ctx.setMessage(epd);

        // проверка если остался не достраемый пакет
        if (buffer.hasRemaining()) {
            // Rewinding to 0 makes the split index count from the packet start. Example: capacity
            // 30 and full length 20 give split(20); the packet keeps bytes 0..19 and the remainder
            // holds 10 bytes, which the chain processes again after this packet.
            buffer.rewind();
            int len = packet.getFullLength();

            if (len < buffer.capacity()) {
                logger.log(Level.FINE, "{0} remainder split: {1}", new Object[]{getConnector(), len});
                // разрезаем остаток
                Buffer remainder = buffer.split(len);
                // rewind иначе position будет выставлен на capacity и flip не даст ничего прочитать
                remainder.rewind();
                // отдаем для дальнейшей обработки тут остаток !!!!!
                return ctx.getInvokeAction(remainder);
            } else {
                // With no split, the packet is passed on as is and the extra bytes are only
                // logged.
                logger.log(Level.FINE, "{0} full length: {1} greater or equal capacity: {2}", new Object[]{getConnector(), len, buffer.capacity()});
            }

        }

        logger.log(Level.FINE, "{0}: send packet to the next filter", new Object[]{getConnector()});

        // в обычном случае отдаем EGTS_PROTOCOL

        return ctx.getInvokeAction();
    }


}
