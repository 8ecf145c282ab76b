/*
 * Counts the bytes that pass through a Grizzly filter chain and reports them to an IDPConnector's
 * rolling counters. Reads count the remaining bytes of the incoming Buffer as inbound. Writes
 * count Buffer, String or byte[] messages as outbound. Both handlers then pass control on
 * unchanged through the base filter.
 */
package ru.melnonor.idp.connector;

import java.io.IOException;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;

public class DataCounterFilter extends BaseFilter {

    private final IDPConnector connector;

    public DataCounterFilter(IDPConnector connector) {
        this.connector = connector;
    }

    public IDPConnector getConnector() {
        return connector;
    }

    @Override
    public NextAction handleRead(FilterChainContext ctx) throws IOException {
        final Buffer b = (Buffer) ctx.getMessage();
        // Casts without a type check, so the filter must sit where read messages are still raw
        // Buffers; an empty buffer reports 0.
        connector.addBytes(b.hasRemaining() ? b.remaining() : 0, true);
        return super.handleRead(ctx);
    }

    @Override
    public NextAction handleWrite(FilterChainContext ctx) throws IOException {
        final Object msg = ctx.getMessage();
        if (msg instanceof Buffer) {
            Buffer b = (Buffer) msg;
            connector.addBytes(b.hasRemaining() ? b.remaining() : 0, false);
        } else if (msg instanceof String) {
            String s = (String) msg;
            // The length comes from the platform default charset; messages of any other type are
            // not counted at all.
            connector.addBytes(s.getBytes().length, false);
        } else if (msg instanceof byte[]) {
            final byte[] b = (byte[]) msg;
            connector.addBytes(b.length, false);
        }
        return super.handleWrite(ctx);
    }
}
