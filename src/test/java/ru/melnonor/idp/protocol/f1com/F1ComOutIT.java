/*
 * Each test routes IDPINHTTP input (PeerRig on protocol 17) to an F1COM-family output that listens
 * for clients. The first two have F1ComStub connect and use rig.check to see the alarm printed,
 * and printed again after the client was away. The third plays the client with raw sockets. It
 * reads the alarm frame and sees a second client closed, then acks the alarm by hand and waits
 * until delivery is recorded.
 */
package ru.melnonor.idp.protocol.f1com;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;

/** A device alarm (IDPINHTTP) reaches the F1COM client stand-in connected to the F1COM and F1COMIMEI ports, and again after the client was away; a second client is turned away. */
public class F1ComOutIT {

    @Test
    public void f1comAlarmReachesTheClientAndWaitsWhileItIsAway() throws Exception {
        check(21, 17423, 17433, "861410000000021", "site=00000015 channel=I data=\"");
    }

    @Test
    public void f1comImeiAlarmReachesTheClientAndWaitsWhileItIsAway() throws Exception {
        check(22, 17424, 17434, "861410000000022", "site=00000016 channel=I data=\"");
    }

    @Test
    public void secondClientIsClosedAndTheAlarmInFlightIsDeliveredOnItsAck() throws Exception {
        try (PeerRig rig = new PeerRig(17, 17439)) {
            rig.route(21, 1, "\"HOST\":\"0.0.0.0\",\"PORT\":\"17440\",\"CONNECTION_TIMEOUT\":\"120\"");
            try (Socket first = connect(17440)) {
                rig.post("861410000000021", "\"contact_id\":{\"event_code\":130,\"event_type\":1,\"area\":1,\"zone\":2}");
                DataInputStream in = new DataInputStream(first.getInputStream());
                first.setSoTimeout(90000);
                // The alarm frame is read as an 11-byte head whose byte 9 must be 0x10 and whose
                // byte 10 gives the length of the data that follows.
                byte[] head = new byte[11];
                in.readFully(head);
                assertEquals(0x10, head[9]);
                byte[] data = new byte[head[10] & 0xFF];
                in.readFully(data);
                // before the alarm is acknowledged, a second client comes and is closed
                try (Socket second = connect(17440)) {
                    // End of stream (-1) shows that the server closed the second connection while
                    // the first still held an unacknowledged alarm.
                    assertEquals(-1, second.getInputStream().read());
                }
                // The ack reuses the first 9 head bytes, then function 0x11, length 4, "1" and the
                // first 3 data bytes; awaitDelivered then checks that this ack marks the newest
                // record delivered.
                first.getOutputStream().write((new String(head, 0, 9, StandardCharsets.US_ASCII) + (char) 0x11 + (char) 4
                        + "1" + new String(data, 0, 3, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII));
                rig.awaitDelivered(rig.newest());
            }
        }
    }

    private static Socket connect(int port) throws Exception {
        // Retries every 100 ms while the port refuses; the attempt with i = 101, the 102nd,
        // rethrows, so the wait is about 10 s.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private void check(int protocolId, int in, int port, String imei, String expected) throws Exception {
        try (PeerRig rig = new PeerRig(17, in)) {
            rig.route(protocolId, 1, "\"HOST\":\"0.0.0.0\",\"PORT\":\"" + port + "\",\"CONNECTION_TIMEOUT\":\"120\"");
            rig.peer("connected to", "java", "stubs/f1com/F1ComStub.java", "127.0.0.1", "" + port);
            rig.settle("connected to");
            rig.check("F1COM ALARM " + expected, () -> rig.post(imei, "\"contact_id\":{\"event_code\":130,\"event_type\":1,\"area\":1,\"zone\":2}"));
        }
    }
}
