package ru.melnonor.idp.connector;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.Filter;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.nio.transport.TCPNIOServerConnection;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;

/**
 * Runs one framing filter on a loopback Grizzly server: the test writes bytes in parts, and gets
 * what the filter hands on, one message at a time. Accept and close stop before the filter; the
 * "ConnectionDescriptor" its own accept would set is set from descriptor (if not null).
 */
public final class FilterRig implements AutoCloseable {

    private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    private final TCPNIOTransport transport = TCPNIOTransportBuilder.newInstance().build();
    private final Socket socket;

    /** copy takes what the test checks out of a message while the chain still holds it. */
    public FilterRig(Filter filter, Function<Connection, Object> descriptor, Function<Object, Object> copy) throws IOException {
        transport.setProcessor(FilterChainBuilder.stateless().add(new TransportFilter()).add(new BaseFilter() {
            @Override
            public NextAction handleAccept(FilterChainContext ctx) {
                if (descriptor != null) {
                    ctx.getConnection().getAttributes().setAttribute("ConnectionDescriptor", descriptor.apply(ctx.getConnection()));
                }
                return ctx.getStopAction();
            }

            @Override
            public NextAction handleClose(FilterChainContext ctx) {
                return ctx.getStopAction();
            }
        }).add(filter).add(new BaseFilter() {
            @Override
            public NextAction handleRead(FilterChainContext ctx) {
                got.add(copy.apply(ctx.getMessage()));
                return ctx.getStopAction();
            }
        }).build());
        TCPNIOServerConnection server = transport.bind("127.0.0.1", 0);
        transport.start();
        socket = new Socket("127.0.0.1", ((InetSocketAddress) server.getLocalAddress()).getPort());
        socket.setTcpNoDelay(true);
    }

    /** Writes each part as its own read, 200 ms apart. */
    public void send(byte[]... parts) throws Exception {
        OutputStream out = socket.getOutputStream();
        for (byte[] part : parts) {
            out.write(part);
            out.flush();
            Thread.sleep(200);
        }
    }

    /** The next message handed on, or null after 1 s. */
    public Object next() throws InterruptedException {
        return got.poll(1, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        socket.close();
        transport.shutdownNow();
    }
}
