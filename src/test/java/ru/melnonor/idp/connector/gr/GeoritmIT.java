package ru.melnonor.idp.connector.gr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.protocol.contact5.KontaktIT;
import ru.melnonor.idp.protocol.teltonika_fmb.TeltonikaFmbIT;
import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.idp.restapi.Rest;

/** A device's alarm and track points reach the Georitm stand-in, history and a command are answered. */
public class GeoritmIT {

    static final long KONTAKT_IMEI = 861390000000011L;
    static final long TRACK_IMEI = 861390000000012L;

    /** Starts a stand-in from stubs/ and collects its output lines. */
    public static Process stub(List<String> lines, String... args) throws Exception {
        Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
        // The thread appends lines until the stream ends, so the list passed in must allow one
        // thread to add while another iterates, as CopyOnWriteArrayList does. Read errors, such as
        // the stream closing after destroy(), end the thread silently.
        new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    lines.add(l);
                }
            } catch (Exception e) {
            }
        }).start();
        return p;
    }

    /**
     * Polls up to 300 times, 100 ms apart, for about 30 s in all. Each pass rescans every line
     * from the start, so the earliest matching line is returned. If nothing matches, the
     * AssertionError lists all lines seen.
     */
    public static String await(List<String> lines, Predicate<String> p) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (String l : lines) {
                if (p.test(l)) {
                    return l;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not seen in " + lines);
    }

    /** Waits until the route's last_packets row holds the newest packet dump of the device. */
    public static void awaitDelivered(String from, String to, long imei) throws Exception {
        // The query yields 1 only when the route's last_packets packet_id equals the highest
        // packet_dumps id over all of the device's sessions. A missing row makes the comparison
        // null, which the predicate does not accept.
        KontaktIT.await("select (select packet_id from last_packets where from_id = ? and to_id = ?)"
                + " = (select max(p.id) from packet_dumps p join sessions s on s.uuid = p.session_uuid where s.imei = ?)", n -> n == 1, from, to, imei);
    }

    /**
     * Reads the socket one byte at a time, each byte taken as a char, until the text read so far
     * contains wanted. An empty wanted returns at once without reading. Reads fail after the 10 s
     * socket timeout instead of blocking forever.
     */
    private static String kontaktReply(InputStream in, String wanted) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().contains(wanted)) {
            sb.append((char) in.read());
        }
        return sb.toString();
    }

    @Test
    public void alarmsTracksHistoryAndCommandsGoToGeoritm() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        Process stub = stub(lines, "java", "stubs/georitm/GeoritmStub.java", "17400");
        String gr = null, kontakt = null, tel = null;
        try (PrintWriter toStub = new PrintWriter(stub.getOutputStream(), true)) {
            await(lines, l -> l.contains("listening"));
            // System.nanoTime() keeps the connector names distinct between runs.
            gr = ConnectorsIT.create("it-gregts-gr-" + System.nanoTime(), 25, true,
                    "\"HOST\":\"127.0.0.1\",\"PORT\":\"17400\",\"CONNECTION_TIMEOUT\":\"120\"");
            kontakt = ConnectorsIT.create("it-gregts-kontakt-" + System.nanoTime(), 2, false,
                    "\"HOST\":\"0.0.0.0\",\"PORT\":\"17401\",\"CONNECTION_TIMEOUT\":\"120\",\"OBJECT_PREFIX\":\"0\",\"AUTH_BY_IMEI\":\"1\"");
            tel = ConnectorsIT.create("it-gregts-tel-" + System.nanoTime(), 14, false,
                    "\"HOST\":\"0.0.0.0\",\"PORT\":\"17402\",\"CONNECTION_TIMEOUT\":\"120\"");
            assertEquals(200, Rest.post("connectors/route", Rest.ROOT, "{\"from\":" + kontakt + ",\"to\":" + gr + ",\"recoveryPolicyId\":2}").status);
            assertEquals(200, Rest.post("connectors/route", Rest.ROOT, "{\"from\":" + tel + ",\"to\":" + gr + ",\"recoveryPolicyId\":2}").status);
            await(lines, l -> l.startsWith("<<< ") && l.contains("pdu.InstanceId"));

            toStub.println("imeis add " + KONTAKT_IMEI + "," + TRACK_IMEI);
            toStub.println("check " + KONTAKT_IMEI);  // answered only after the subscription is handled
            await(lines, l -> l.startsWith("<<< ") && l.contains("pdu.CheckConnections"));

            ConnectorsIT.awaitListening(17401, true);
            try (Socket k = new Socket("127.0.0.1", 17401)) {
                k.setSoTimeout(10000);
                InputStream in = k.getInputStream();
                PrintWriter out = new PrintWriter(k.getOutputStream(), true);
                // login dialog, then a burglary alarm (event 130) in area 1, zone 1 (ACID check digit 9)
                String[][] dialog = {{"+v", "KONTAKT-5.1"}, {"+IMEI", "" + KONTAKT_IMEI}, {"+o", "1234"}, {"+ps", "1234"},
                        {"+gt", ""}, {"", "EVENT: 10:00:00 01/12/26 1234181130010019 0001 12"}, {"+ACK000112", null}};
                // Each step waits for the connector's prompt step[0], then answers with step[1]
                // followed by "\rOK\r". A null answer only waits, as for the final
                // acknowledgement. The empty prompt sends the event straight after the previous
                // answer.
                for (String[] step : dialog) {
                    kontaktReply(in, step[0]);
                    if (step[1] != null) {
                        out.print(step[1] + "\rOK\r");
                        out.flush();
                    }
                }
                // Returns the DeviceAlerts line whose idMes is 1301, so the assertion below checks
                // the imei in that same message.
                String alerts = await(lines, l -> l.startsWith("<<< ") && l.contains("pdu.DeviceAlerts") && l.contains("\"idMes\":1301"));
                assertTrue(alerts.contains("\"imei\":" + KONTAKT_IMEI), alerts);
                awaitDelivered(kontakt, gr, KONTAKT_IMEI);

                toStub.println("setareastate " + KONTAKT_IMEI + " 1 true");
                kontaktReply(in, "+R0=1");
                out.print("1\rOK\r");
                out.flush();
                await(lines, l -> l.startsWith("<<< ") && l.contains("pdu.SetAreaState") && l.contains("\"status\":0"));
            }

            ConnectorsIT.awaitListening(17402, true);
            // Now in whole seconds, minus ten minutes, back in milliseconds. For example,
            // 1,000,000,123 ms becomes 999,400 s and then 999,400,000 ms, so t has no millisecond
            // part.
            long t = (System.currentTimeMillis() / 1000 - 600) * 1000;
            // Two points ten seconds apart, each given as time, latitude, longitude and speed, are
            // sent to the Teltonika connector on 17402.
            TeltonikaFmbIT.avl(17402, TRACK_IMEI, new long[]{t, 557500000, 375000000, 37}, new long[]{t + 10000, 557600000, 375100000, 74});
            String history = await(lines, l -> l.startsWith("<<< ") && l.contains("pdu.DeviceHistory") && l.contains("\"imei\":" + TRACK_IMEI));
            // The checks use the second point. Reading 557600000 as 55.76 degrees gives 55 degrees
            // 45.6 minutes, which is the expected 5545.6, and its speed of 74 becomes 74.0.
            assertTrue(history.contains("\"date\":" + (t + 10000)) && history.contains("\"lat\":5545.6") && history.contains("\"speed\":74.0"), history);
            awaitDelivered(tel, gr, TRACK_IMEI);

            // The history request starts one second before the first point, so both points fall
            // inside it, as the next assertion requires.
            toStub.println("history " + TRACK_IMEI + " " + (t - 1000) + " 10");
            String route = await(lines, l -> l.startsWith("<<< ") && l.contains("pdu.HistoryRequest"));
            assertTrue(route.contains("\"status\":0") && route.contains("\"date\":" + t) && route.contains("\"date\":" + (t + 10000)), route);
        } finally {
            for (String id : new String[]{kontakt, tel, gr}) {
                if (id != null) {
                    Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + id + "}");
                }
            }
            stub.destroy();
        }
    }
}
