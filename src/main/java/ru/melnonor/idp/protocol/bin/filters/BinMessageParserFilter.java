/*
 * Turns each incoming PacketDescriptor into a typed request or response object and passes it down
 * the Grizzly filter chain. handleRead first reads the BinConnectionDescriptor stored under the
 * "ConnectionDescriptor" connection attribute. If that descriptor's skip-parsing flag is set, the
 * raw packet goes through unchanged; otherwise the packet version selects parseV1 or parseV2. Both
 * parsers read, right after the protocol header, a packet number, a function byte and then a
 * function-specific body. A rejected packet or any exception goes to fatal, and subclasses can
 * handle more V1 functions through extendedParseV1.
 */
package ru.melnonor.idp.protocol.bin.filters;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.bin2.protocol.PacketDescriptor;
import ru.melnonor.bin2.protocol.Protocol;
import ru.melnonor.bin2.responses.ErrorResponseV1;
import ru.melnonor.bin2.responses.ReadRequestV2;
import ru.melnonor.bin2.responses.ReadResponseV1;
import ru.melnonor.bin2.responses.RequestV2;
import ru.melnonor.bin2.responses.StoreRequestV2;
import ru.melnonor.bin2.responses.StoreResponseV1;
import ru.melnonor.idp.connector.IDPConnector;
import ru.melnonor.idp.connector.IDPConnectorFilter;
import ru.melnonor.idp.protocol.bin.BinConnectionDescriptor;
import ru.melnonor.idp.server.Utils;

public class BinMessageParserFilter extends IDPConnectorFilter {

    private static final Logger logger = Logger.getLogger("ru.melnonor.idp.server.BinMessageParserFilter");

    public BinMessageParserFilter(IDPConnector connector) {
        super(connector);
    }

    /**
     * Common exit for every rejected packet: it logs the reason with the connector and peer
     * address, closes the connection and returns the stop action, so no later filter sees the
     * message.
     */
    private NextAction fatal(FilterChainContext ctx, String message) {

        logger.log(Level.WARNING, "{0}: {1}: error (MessageParserFilter): {2}",
                new Object[]{getConnector(), Utils.getPeerAddr(ctx), message});

        logger.log(Level.WARNING, Utils.getPeerAddr(ctx) + ": error (MessageParserFilter)", message);
        ctx.getConnection().close();
        return ctx.getStopAction();
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) {

        PacketDescriptor pdesc = ctx.getMessage();
        BinConnectionDescriptor ddesc = (BinConnectionDescriptor) ctx
                .getConnection().getAttributes()
                .getAttribute("ConnectionDescriptor");

        // BinMessageTranslatorFilter.tryAuth sets this flag once a shell is authorized, so from
        // then on packets reach the next filter as plain PacketDescriptors.
        if (ddesc.isSkipParsing()) {
            ctx.setMessage(pdesc);
            return ctx.getInvokeAction();
        }

        if (!pdesc.isValid()) {
            return fatal(ctx, "invalid packet: " + pdesc.toString());
        }

        // A buffer read past the packet end, for example a count byte that promises more entries
        // than there are bytes, throws inside the parsers, and the catch turns it into fatal
        // instead of letting it escape the filter.
        try {

            if (1 == pdesc.getVersion()) {
                return parseV1(ctx);
            } else if (2 == pdesc.getVersion()) {
                return parseV2(ctx);
            } else {
                return fatal(ctx, "unsupported packet version: " + pdesc.getVersion());
            }

        } catch (Exception e) {
            return fatal(ctx, e.toString());
        }
    }

    private NextAction parseV1(FilterChainContext ctx) {

        PacketDescriptor pdesc = ctx.getMessage();
        ByteBuffer buffer = pdesc.getBuffer();

        // The header is skipped by absolute position, so parsing does not depend on where earlier
        // filters left the buffer position.
        buffer.position(Protocol.PACKET_HEADER_LEN);
        short packetNumber = buffer.getShort();
        byte function = buffer.get();

        // Masking reads the function byte as unsigned, so 0x82 gives 130 rather than -126; codes
        // above 0x80 are error replies, and 0x80 itself falls through to the other branches. The
        // error body is read in order: error code, command index, structure number, parameter.
        if ((function & 0xFF) > 0x80) {
            ErrorResponseV1 r = new ErrorResponseV1(pdesc, packetNumber, function);
            r.setSrcAddrsss(pdesc.getSrcAddress());
            r.setDstAddress(pdesc.getDstAddress());
            r.setErrorCode(buffer.get());
            r.setCommandIndex(buffer.getShort());
            r.setStructureNumber(buffer.getShort());
            r.setParameter(buffer.get());
            ctx.setMessage(r);

            return ctx.getInvokeAction();

        } else if (2 == function) {
            ReadResponseV1 r = new ReadResponseV1(pdesc, packetNumber, function);
            r.setSrcAddrsss(pdesc.getSrcAddress());
            r.setDstAddress(pdesc.getDstAddress());

            // The body is an unsigned one-byte entry count, then per entry a command index, a
            // structure number, an unsigned 16-bit size and that many data bytes; count 2 with
            // sizes 4 and 0 consumes 1+(2+2+2+4)+(2+2+2) = 17 bytes.
            int count = buffer.get() & 0xFF;
            for (int i = 0; i < count; i++) {
                short commandIndex = buffer.getShort();
                short structureNumber = buffer.getShort();
                int dataSize = buffer.getShort() & 0xFFFF;
                byte[] bytes = new byte[dataSize];
                buffer.get(bytes);
                // Each entry gets its own buffer, rewound to 0 and set to little-endian, so
                // consumers read entry values independently of the packet buffer position.
                ByteBuffer data = ByteBuffer.allocate(dataSize);
                data.put(bytes);
                data.position(0);
                data.order(ByteOrder.LITTLE_ENDIAN);
                r.addIndexedCommand(commandIndex, structureNumber, data);
            }

            ctx.setMessage(r);
            return ctx.getInvokeAction();
        } else if (4 == function) {
            // A store response carries no body fields beyond the header and addresses.
            StoreResponseV1 r = new StoreResponseV1(pdesc, packetNumber, function);
            r.setSrcAddrsss(pdesc.getSrcAddress());
            r.setDstAddress(pdesc.getDstAddress());
            ctx.setMessage(r);
            return ctx.getInvokeAction();
        } else {
            // Any other function goes to the extension hook; a null result means nothing handled
            // it, which is fatal.
            NextAction na = extendedParseV1(ctx, pdesc, packetNumber, function, buffer);
            if (null == na) {
                return fatal(ctx, "[V1] unsupported packet function: " + (function & 0xFF));
            }
            return na;
        }
    }

    private NextAction parseV2(FilterChainContext ctx) {

        PacketDescriptor pdesc = ctx.getMessage();

        ByteBuffer buffer = pdesc.getBuffer();
        buffer.position(Protocol.PACKET_HEADER_LEN);

        short packetNumber = buffer.getShort();

        byte function = buffer.get();
        // Only these eight codes are accepted; 1 becomes a read request and every other listed
        // code a store request with a payload.
        if (Arrays.asList(
                (byte) 5,
                (byte) 3,
                (byte) 1,
                (byte) 7,
                (byte) 9,
                (byte) 11,
                (byte) 12,
                (byte) 13
        ).contains(function)) {

            boolean read = function == 1;
            RequestV2 r = read ? new ReadRequestV2(pdesc, packetNumber, function) : new StoreRequestV2(pdesc, packetNumber, function);
            r.setSrcAddrsss(pdesc.getSrcAddress());
            r.setDstAddress(pdesc.getDstAddress());
            r.setCommandIndex(buffer.getShort());
            r.setStructureCount(buffer.getShort());
            if (!read) {
                // payload is everything after the 17 fixed bytes of the packet
                int dataSize = pdesc.getLength() - 17;
                // If getLength() is below 17, the negative size makes this allocation throw, which
                // handleRead reports through fatal.
                byte[] bytes = new byte[dataSize];
                buffer.get(bytes);
                ByteBuffer data = ByteBuffer.allocate(dataSize);
                data.put(bytes);
                // flip sets the limit to the payload size and rewinds to 0; unlike the V1 entries,
                // the byte order stays at the ByteBuffer default, big-endian.
                data.flip();
                    ((StoreRequestV2) r).setData(data);
            }

            ctx.setMessage(r);
            return ctx.getInvokeAction();

        } else {
            return fatal(ctx, "[V2] unsupported packet function: " + (function & 0xFF));
        }
    }

    /**
     * Hook for V1 functions other than error replies, 2 and 4; the buffer is positioned just after
     * the function byte. Returning null here makes parseV1 reject such packets.
     */
    protected NextAction extendedParseV1(FilterChainContext ctx, PacketDescriptor pdesc, short packetNumber, byte function, ByteBuffer buffer) {
            return null;
    }

}
