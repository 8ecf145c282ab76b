/*
 * Shell-side parser that also turns V1 function 3 into a StoreRequestV1, the message
 * BinMessageTranslatorFilter.tryAuth requires as the auth packet; every other packet is parsed by
 * the base class.
 */
package ru.melnonor.idp.protocol.bin.filters;

import java.nio.ByteBuffer;

import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

import ru.melnonor.bin2.protocol.PacketDescriptor;
import ru.melnonor.bin2.responses.StoreRequestV1;
import ru.melnonor.idp.connector.IDPConnector;

public class BinShellMessageParserFilter extends BinMessageParserFilter {
    public BinShellMessageParserFilter(IDPConnector connector) {
        super(connector);
    }

    @Override
    protected NextAction extendedParseV1(FilterChainContext ctx, PacketDescriptor pdesc, short packetNumber, byte function, ByteBuffer buffer) {
        // The body layout matches the V1 read response: an unsigned count, then per entry a
        // command index, a structure number, an unsigned size and the bytes.
        if (3 == function) {
            StoreRequestV1 r = new StoreRequestV1(pdesc, packetNumber, function);
            r.setSrcAddrsss(pdesc.getSrcAddress());
            r.setDstAddress(pdesc.getDstAddress());
            int count = buffer.get() & 0xFF;
            for (int i = 0; i < count; i++) {
                short commandIndex = buffer.getShort();
                short structureNumber = buffer.getShort();
                int dataSize = buffer.getShort() & 0xFFFF;
                byte[] bytes = new byte[dataSize];
                buffer.get(bytes);
                ByteBuffer data = ByteBuffer.allocate(dataSize);
                data.put(bytes);
                // Unlike the read-response entries, these buffers keep the default big-endian
                // order.
                data.position(0);
                r.addIndexedCommand(commandIndex, structureNumber, data);
            }

            ctx.setMessage(r);
            return ctx.getInvokeAction();
        }

        // Null makes the base parser reject the function as unsupported.
        return null;
    }
}
