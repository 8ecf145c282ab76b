package ru.melnonor.idp.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import ru.melnonor.idp.connector.json.JsonConnectorIT;
import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.idp.restapi.Rest;

/**
 * For the out connectors' ITs: an inbound connector (IDPINHTTP, JSON or TELTONIKA_FMB) routed to one out
 * connector, the peer's stand-in run as a subprocess (stopped and started again) and what it
 * printed. Connectors are deleted and processes ended on close.
 */
public class PeerRig implements AutoCloseable {

    public interface Device {
        void send() throws Exception;
    }

    public final String in;
    public String out;
    private final int port;
    private final File printed;
    private final List<Process> processes = new ArrayList<>();
    private String[] peer;
    private String ready;
    private Process process;

    /** The inbound connector: protocol 17 (IDPINHTTP), 3 (JSON) or 14 (TELTONIKA_FMB) on port. */
    public PeerRig(int protocolId, int port) throws Exception {
        this.port = port;
        printed = File.createTempFile("it-peers", ".out");
        in = ConnectorsIT.create("it-peers-in-" + System.nanoTime(), protocolId, false,
                "\"HOST\":\"0.0.0.0\",\"PORT\":\"" + port + "\",\"CONNECTION_TIMEOUT\":\"120\"");
        ConnectorsIT.awaitListening(port, true);
    }

    /** Starts the stand-in and waits until it printed ready; startPeer() starts it again. */
    public PeerRig peer(String ready, String... command) throws Exception {
        this.ready = ready;
        this.peer = command;
        startPeer();
        return this;
    }

    /** Another process printing into the same output (e.g. an MQTT subscriber), ended on close. */
    public void watch(String... command) throws Exception {
        processes.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(printed)).start());
    }

    /** Creates the out connector (type 1 TCP, 3 DB, 4 HTTP) and routes the inbound connector to it. */
    public PeerRig route(int protocolId, int typeId, String properties) throws Exception {
        out = ConnectorsIT.create("it-peers-out-" + System.nanoTime(), protocolId, typeId, true, properties);
        assertEquals(200, Rest.post("connectors/route", Rest.ROOT, "{\"from\":" + in + ",\"to\":" + out + ",\"recoveryPolicyId\":2}").status);
        return this;
    }

    public void startPeer() throws Exception {
        int seen = count(ready);
        process = new ProcessBuilder(peer).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(printed)).start();
        awaitPrinted(ready, seen + 1);
    }

    /**
     * Waits until the peer printed the text (e.g. that the out connector connected), or with null
     * until the out connector is marked connected, and a second more: a new route is replayed from
     * the database only after its first delivery, and a connector takes nothing until it started.
     */
    public void settle(String text) throws Exception {
        if (text != null) {
            awaitPrinted(text, 1);
        }
        for (int i = 0; i < 300 && text == null && query("select count(*) from connectors where id = ? and connected_at is not null", out) < 1; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
    }

    public void stopPeer() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /**
     * The device sends one record with the peer up: it shows once in the peer's output and is
     * marked delivered. Sent again with the peer stopped, it is not delivered until the peer is
     * back; then it shows a second time and is marked delivered.
     */
    public void check(String expected, Device device) throws Exception {
        device.send();
        long first = newest();
        awaitPrinted(expected, 1);
        awaitDelivered(first);
        stopPeer();
        device.send();
        long second = newest();
        assertTrue(delivered() < second, printed());
        startPeer();
        awaitPrinted(expected, 2);
        awaitDelivered(second);
    }

    public long delivered() throws Exception {
        return query("select coalesce(max(packet_id), 0) from last_packets where from_id = ? and to_id = ?", in, out);
    }

    public void awaitDelivered(long packetId) throws Exception {
        for (int i = 0; i < 900 && delivered() < packetId; i++) {
            Thread.sleep(100);
        }
        assertEquals(packetId, delivered(), printed());
    }

    public String printed() throws Exception {
        return new String(Files.readAllBytes(printed.toPath()), StandardCharsets.UTF_8);
    }

    private int count(String text) throws Exception {
        return printed().split(Pattern.quote(text), -1).length - 1;
    }

    public void awaitPrinted(String text, int times) throws Exception {
        for (int i = 0; i < 900 && count(text) < times; i++) {
            Thread.sleep(100);
        }
        assertTrue(count(text) >= times, printed());
    }

    public static long query(String sql, Object... args) throws Exception {
        return query("idp", sql, args);
    }

    /** The first column of the first row, or the update count, in database idp or gr. */
    public static long query(String database, String sql, Object[] args) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + database, "idp", "idp");
                PreparedStatement ps = c.prepareStatement(sql)) {
            for (int a = 0; a < args.length; a++) {
                ps.setObject(a + 1, args[a]);
            }
            if (!ps.execute()) {
                return ps.getUpdateCount();
            }
            try (ResultSet rs = ps.getResultSet()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    /** IDPINHTTP: POSTs one record (the fields after imei, version and date) to /history. */
    public void post(String imei, String record) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/history").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(("{\"imei\":\"" + imei + "\",\"version\":\"V-HTTP.1\",\"date_and_time\":\"" + f.format(new Date()) + "\"," + record + "}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** JSON: a device logged in on the inbound port. */
    public Socket login(String imei) throws Exception {
        return JsonConnectorIT.loggedIn(port, imei, "K-J1.001.001.001");
    }

    /** JSON: sends the message signed and returns the answer. */
    public static String json(Socket s, String message) throws Exception {
        return JsonConnectorIT.send(s, JsonConnectorIT.sign(message));
    }

    /** The newest packet dump of the inbound connector's sessions. */
    public long newest() throws Exception {
        return query("select max(pd.id) from packet_dumps pd join sessions s on s.uuid = pd.session_uuid where s.connector_id = ?", in);
    }

    @Override
    public void close() throws Exception {
        if (out != null) {
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + out + "}");
        }
        Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + in + "}");
        if (process != null) {
            process.destroy();
        }
        for (Process p : processes) {
            p.destroy();
        }
    }
}
