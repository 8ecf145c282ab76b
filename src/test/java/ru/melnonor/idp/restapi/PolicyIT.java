/*
 * Connects to port 843, sends the policy request ended by a NUL byte, and reads the answer up to
 * the server's NUL terminator or end of stream.
 */
package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The program's start (20 s after deployment) binds the Flash policy port, which answers the request. */
public class PolicyIT {

    @Test
    public void policyPortAnswers() throws Exception {
        // Waits up to 60 s, because the port is bound only once the program has started.
        ConnectorsIT.awaitListening(843, true, 60);
        try (Socket s = new Socket("127.0.0.1", 843)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.US_ASCII));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // read() > 0 stops at the NUL terminator (0) as well as at end of stream (-1), and the
            // 5 s socket timeout ends a reply that has neither.
            for (int b; (b = in.read()) > 0; ) {
                got.write(b);
            }
            assertTrue(got.toString("US-ASCII").contains("<cross-domain-policy>"), got.toString("US-ASCII"));
        }
    }
}
