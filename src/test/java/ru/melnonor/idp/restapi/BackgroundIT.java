/*
 * Drives the running server over REST and raw sockets to check two background behaviours: a black
 * list saved for an outbound connector filters what that connector forwards, and a connector's
 * disconnect policy raises an alarm event after a device leaves. Each test creates its own
 * connectors with names ending in nanoTime, so reruns never clash on names, and deletes them in
 * finally, so a failed assertion leaves no connector holding its port.
 */
package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Lists pushed to running connectors; the online controller's offline alarm. */
public class BackgroundIT {

    /** A black list saved over REST is pushed to the running RITM_ID_OUT connector, which drops that IMEI's alerts. */
    @Test
    public void blackListedImeiIsNotSent() throws Exception {
        // The test itself plays the outbound peer: the out connector connects to this port, and
        // the 20 s accept timeout bounds how long that may take.
        try (ServerSocket peerPort = new ServerSocket(17463)) {
            peerPort.setSoTimeout(20000);
            String in = ConnectorsIT.create("it-rest-wl-in-" + System.nanoTime(), 3, false, "\"HOST\":\"0.0.0.0\",\"PORT\":\"17464\",\"CONNECTION_TIMEOUT\":\"120\"");
            String out = ConnectorsIT.create("it-rest-wl-out-" + System.nanoTime(), 24, true,
                    "\"HOST\":\"127.0.0.1\",\"PORT\":\"17463\",\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"");
            try (Socket peer = peerPort.accept()) {
                Rest.post("connectors/route", Rest.ROOT, "{\"from\":" + in + ",\"to\":" + out + ",\"recoveryPolicyId\":2}");
                // white is false, so this is a black list holding only ...006.
                Rest.post("white-list/save", Rest.ROOT, "{\"connectorId\":" + out + ",\"white\":false,\"imeis\":[861460000000006]}");
                // Both devices log in to the inbound connector, and both sockets stay open while
                // the frame is read.
                try (Socket black = ShellIT.jsonLogin(17464, "861460000000006"); Socket other = ShellIT.jsonLogin(17464, "861460000000007")) {
                    peer.setSoTimeout(10000);
                    DataInputStream frames = new DataInputStream(peer.getInputStream());
                    // Frames carry a 4-byte big-endian length (readInt) before the bytes. Only the
                    // first frame is read, so an alert for ...006 that arrived first would fail
                    // the assertion.
                    byte[] first = new byte[frames.readInt()];
                    frames.readFully(first);
                    String alert = new String(first, StandardCharsets.UTF_8);
                    assertTrue(alert.startsWith("{\"packetNumber\":1,\"type\":\"alert\"") && alert.contains("\"imei\":861460000000007,"), alert);
                }
            } finally {
                Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + in + "}");
                Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + out + "}");
            }
        }
    }

    /** A device that leaves a connector with disconnect.policy.timeout gets the configured alarm (354) a second later. */
    @Test
    public void offlineAlarmAfterTimeout() throws Exception {
        // from is taken before the connector exists, so the dump query window covers the alarm.
        long from = System.currentTimeMillis();
        String in = ConnectorsIT.create("it-rest-online-" + System.nanoTime(), 3, false, "\"HOST\":\"0.0.0.0\",\"PORT\":\"17465\",\"CONNECTION_TIMEOUT\":\"120\","
                + "\"disconnect.policy\":\"disconnect.policy.timeout\",\"disconnect.alert.timeout\":\"1\",\"disconnect.alert.event\":\"354.1\"");
        try {
            // Logging in and closing at once is the departure that starts the one-second alert
            // timer.
            ShellIT.jsonLogin(17465, "861460000000008").close();
            String dumps = "";
            // Polls up to 100 times at 100 ms, about 10 s. The upper bound is set 1 s in the
            // future, so a dump stamped just after the query still falls in range.
            for (int i = 0; i < 100 && !dumps.contains("\"eventCode\":354,"); i++) {
                Thread.sleep(100);
                dumps = Rest.post("packet-dumps/get", Rest.ROOT, "{\"imei\":861460000000008,\"from\":" + from + ",\"to\":" + (System.currentTimeMillis() + 1000) + "}").body;
            }
            // [^}]* cannot cross a closing brace, so alarm 1 must sit in the same JSON object as
            // eventCode 354.
            assertTrue(dumps.matches(".*\"eventCode\":354,[^}]*\"alarm\":1,.*"), dumps);
        } finally {
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + in + "}");
        }
    }
}
