/*
 * Starts a TCP transport with the transport filter followed by FlashPolicyFilter on a free local
 * port. It sends the policy request in two writes and expects the policy, then a NUL, then the
 * server closing the connection.
 */
package ru.melnonor.idp.flashpolicy.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.nio.transport.TCPNIOServerConnection;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.junit.jupiter.api.Test;

class FlashPolicyFilterTest {

    @Test
    void requestInTwoPartsGetsPolicyWithNulAndClose() throws Exception {
        // the same chain as Server.startPolicyTransport
        TCPNIOTransport transport = TCPNIOTransportBuilder.newInstance().build();
        transport.setProcessor(FilterChainBuilder.stateless().add(new TransportFilter()).add(new FlashPolicyFilter()).build());
        // Port 0 lets the system pick a free port, read back from the bound connection.
        TCPNIOServerConnection server = transport.bind("127.0.0.1", 0);
        transport.start();
        try (Socket s = new Socket("127.0.0.1", ((InetSocketAddress) server.getLocalAddress()).getPort())) {
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            out.write("<policy-file".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // The pause makes the request arrive as two reads, so the filter must keep the first
            // part until the rest comes.
            Thread.sleep(200);
            out.write("-request/>\0".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = s.getInputStream();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // Reads until end of stream, which arrives only when the server closes; a five-second
            // timeout fails the test if it does not.
            for (int b; (b = in.read()) != -1; ) {
                got.write(b);
            }
            assertEquals(FlashPolicyFilter.POLICY + '\0', got.toString("US-ASCII"));
        } finally {
            transport.shutdownNow();
        }
    }
}
