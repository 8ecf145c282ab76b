package ru.melnonor.idp.connector.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;
import ru.melnonor.idp.connector.json.filters.BinaryDataFilter;
import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.idp.restapi.Rest;

/** A device on a JSON connector sends signed messages, takes an arm and a WebSocket shell. */
public class JsonConnectorIT {

    /**
     * Port of the shared connector that every device socket in these tests connects to, except
     * through the loggedIn overload that takes a port.
     */
    private static final int PORT = 17372;
    private static String connector;

    /**
     * Runs once for the class and waits until the port accepts connections, so no test connects
     * before the connector is listening.
     */
    @BeforeAll
    public static void createConnector() throws Exception {
        connector = ConnectorsIT.create("it-json-" + System.nanoTime(), 3, false, "\"HOST\":\"0.0.0.0\",\"PORT\":\"" + PORT + "\",\"CONNECTION_TIMEOUT\":\"120\"");
        ConnectorsIT.awaitListening(PORT, true);
    }

    @AfterAll
    public static void deleteConnector() throws Exception {
        Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + connector + "}");
    }

    /** The md5 field: MD5 of the text up to the quote that opens the md5 key. */
    public static String sign(String json) throws Exception {
        // Drops the closing brace and appends a comma and a quote. The input must therefore end in
        // "}" and hold at least one member. For example, {"a":1} gives the head {"a":1," and the
        // result is that head plus md5":"<hash>"}.
        String head = json.substring(0, json.length() - 1) + ",\"";
        return head + "md5\":\"" + md5(head) + "\"}";
    }

    static String md5(String text) throws Exception {
        // The digest is read as a positive BigInteger, and %032x restores leading zeros the number
        // drops, so the hex is always 32 characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** One JSON object from the device's socket, or "" at end of stream. */
    static String read(Socket s) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = s.getInputStream();
        // Braces are counted wherever they appear, including inside string values.
        int depth = 0;
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
            depth += b == '{' ? 1 : b == '}' ? -1 : 0;
            // The check runs after every byte, so the object must start at the first byte. Any
            // other first byte is returned alone.
            if (depth == 0) {
                break;
            }
        }
        // At end of stream, whatever was read is returned. If nothing was read, the result is "",
        // which wrongMd5IsRefused takes as the connector closing the connection without answering.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String send(Socket s, String message) throws IOException {
        s.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
        return read(s);
    }

    static String login(String imei, String version) throws Exception {
        return sign("{\"sid\":0,\"commands\":[{\"sn\":1,\"command\":\"login\",\"params\":{\"main_imei\":\"" + imei
                + "\",\"transmission_channel\":1,\"version\":\"" + version + "\"}}]}");
    }

    public static Socket loggedIn(String imei, String version) throws Exception {
        return loggedIn(PORT, imei, version);
    }

    /** A device logged in on a JSON connector's port; the signed login result is checked. */
    public static Socket loggedIn(int port, String imei, String version) throws Exception {
        Socket s = new Socket("127.0.0.1", port);
        s.setSoTimeout(10000);
        // The exact signed result is compared, so both the result code and the connector's own md5
        // are checked. The 10 s timeout makes a missing reply fail instead of hanging.
        assertEquals(sign("{\"sid\":0,\"results\":[{\"sn\":1,\"result\":0}]}"), send(s, login(imei, version)));
        return s;
    }

    static long count(String sql, String imei) throws Exception {
        return PeerRig.query(sql, Long.parseLong(imei));
    }

    static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void eventsAndHistoryAreAckedStoredAndRouted() throws Exception {
        File printed = File.createTempFile("it-json-surgard", ".out");
        Process surgard = new ProcessBuilder("java", "stubs/surgard/SurgardStub.java", "17373").redirectErrorStream(true).redirectOutput(printed).start();
        ConnectorsIT.awaitListening(17373, true, 30);
        String out = ConnectorsIT.create("it-json-sg-" + System.nanoTime(), 18, true,
                "\"HOST\":\"127.0.0.1\",\"PORT\":\"17373\",\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"");
        String imei = "861370000000011";
        try {
            assertEquals(200, Rest.post("connectors/route", Rest.ROOT, "{\"from\":" + connector + ",\"to\":" + out + ",\"recoveryPolicyId\":2}").status);
            // the out connector drops what comes while it (re)connects: wait until its connection has stayed up a second
            String seen = "";
            // seen holds the previous snapshot, so the loop ends only when two reads a second
            // apart are equal and end in " connected", or after 30 tries.
            for (int i = 0; i < 30 && !(seen.trim().endsWith(" connected") && seen.equals(text(printed))); i++) {
                seen = text(printed);
                Thread.sleep(1000);
            }
            try (Socket device = loggedIn(imei, "K-J1.001.001.001")) {
                String date = "\"date_and_time\":\"17.12.2026 12:00:00\",";
                String gps = "\"gps\":{\"latitude\":55.75,\"longitude\":37.61,\"altitude\":150,\"speed\":1.5,\"angle\":90,\"hdop\":1.1,\"vdop\":1.2,\"pdop\":1.3,\"satellites\":7}";
                // Each message is acknowledged by a signed receive_correct_messages list holding
                // its rid.
                assertEquals(sign("{\"receive_correct_messages\":[11]}"), send(device, sign("{\"rid\":11," + date + "\"contact_id\":{\"event_code\":130,\"event_type\":1,\"area\":1,\"zone\":2}}")));
                assertEquals(sign("{\"receive_correct_messages\":[12]}"), send(device, sign("{\"rid\":12," + date + gps + "}")));
                assertEquals(sign("{\"receive_correct_messages\":[13]}"), send(device, sign("{\"rid\":13," + date + "\"iqfreeze\":{\"MT\":\"-18.4\",\"STATE\":\"1\"}}")));
                assertEquals(sign("{\"receive_correct_messages\":[14]}"), send(device, sign("{\"rid\":14," + date
                        + "\"contact_id\":{\"event_code\":731,\"event_type\":1},\"energy\":{\"date_and_time_meter\":\"17.12.2026 12:00:00\",\"A+\":1234}}")));
                // a point at rest, in whole numbers
                assertEquals(sign("{\"receive_correct_messages\":[15]}"), send(device, sign("{\"rid\":15," + date
                        + "\"gps\":{\"latitude\":55,\"longitude\":37,\"speed\":0,\"hdop\":1,\"vdop\":1,\"pdop\":1,\"satellites\":7}}")));
                // each record is signed, and so is the whole message, up to the first md5 (the first record's)
                String history = "{\"history_records\":[" + sign("{\"rid\":21," + date + "\"contact_id\":{\"event_code\":602,\"event_type\":3}}") + ","
                        + sign("{\"rid\":22," + date + gps + "}") + "],\"";
                // indexOf("md5") finds the first record's md5 key, so the outer hash covers
                // everything from {"history_records":[ up to the quote that opens that key. The
                // acknowledgement lists both rids.
                history += "md5\":\"" + md5(history.substring(0, history.indexOf("md5"))) + "\"}";
                assertEquals(sign("{\"receive_correct_messages\":[21,22]}"), send(device, history));

                // online, 130, gps, iqfreeze (605 and its point), 731, gps, 602, gps
                String dumps = "select count(*) from packet_dumps p join sessions s on s.uuid = p.session_uuid where s.imei = ? and s.disconnected_at is null";
                // Polls for up to 10 s. disconnected_at is null limits the count to the current,
                // still-open session.
                for (int i = 0; i < 100 && count(dumps, imei) < 9; i++) {
                    Thread.sleep(100);
                }
                assertEquals(9, count(dumps, imei));
                for (int i = 0; i < 200 && !text(printed).contains("E13001002"); i++) {
                    Thread.sleep(100);
                }
                assertTrue(text(printed).contains("0000000011E13001002"), text(printed));
            }
        } finally {
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + out + "}");
            surgard.destroy();
        }
    }

    @Test
    public void wrongMd5IsRefused() throws Exception {
        String imei = "861370000000012";
        try (Socket device = new Socket("127.0.0.1", PORT)) {
            device.setSoTimeout(10000);
            // replaceFirst swaps only the login's md5 value for 32 zeros, so the message is well
            // formed but its signature does not match. The expected "" means no reply before the
            // stream ended.
            assertEquals("", send(device, login(imei, "K-J1.001.001.001").replaceFirst("md5\":\"\\w+", "md5\":\"00000000000000000000000000000000")));
        }
        // No session row is created for the refused imei.
        assertEquals(0, count("select count(*) from sessions where imei = ?", imei));
    }

    @Test
    public void armReachesTheDevice() throws Exception {
        try (Socket device = loggedIn("861370000000013", "K-J1.001.001.001")) {
            // The arm call runs on another thread because it only returns after the device answers
            // the command read below.
            CompletableFuture<Rest> arm = CompletableFuture.supplyAsync(() -> {
                try {
                    return Rest.post("objects/arm", Rest.ROOT, "{\"imei\":861370000000013,\"area\":1}");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // The REST call makes the connector push a command to the device's socket, which this
            // read takes as one object.
            String command = read(device);
            // The regex fixes the key order and parameters and captures the sn the connector
            // chose, which the device must echo in its result.
            Matcher sn = Pattern.compile("^\\{\"sid\":0,\"commands\":\\[\\{\"command\":\"set_partition_state\",\"sn\":(\\d+),"
                    + "\"params\":\\{\"imei\":\"861370000000013\",\"partition_id\":1,\"partition_state\":1\\}\\}\\],").matcher(command);
            assertTrue(sn.find(), command);
            // Re-signing the text before ,"md5" with a closing brace must reproduce the command
            // exactly, which checks the connector's signature.
            assertEquals(sign(command.substring(0, command.indexOf(",\"md5\"")) + "}"), command);
            // A result of 0 for the captured sn lets the pending REST call finish with success 1,
            // which is awaited for at most 30 s.
            device.getOutputStream().write(sign("{\"sid\":0,\"results\":[{\"sn\":" + sn.group(1) + ",\"result\":0}]}").getBytes(StandardCharsets.UTF_8));
            Rest r = arm.get(30, TimeUnit.SECONDS);
            assertEquals(200, r.status, r.body);
            assertEquals("{\"success\":1}", r.body);
        }
    }

    @Test
    public void jsonShellReachesTheDevice() throws Exception {
        Process devinfo = new ProcessBuilder("java", "stubs/devinfo/DevInfoStub.java", "8090", "stubs/devinfo/files").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try (Socket device = loggedIn("861370000000014", "TEST.002.000")) {
            ConnectorsIT.awaitListening(8090, true, 30);
            Rest info = Rest.post("shell/json-shell-info/", Rest.ROOT, "{\"imei\":861370000000014}");
            // The shell-info reply gives the address used as the shell's sid and the token the
            // WebSocket must present first.
            Matcher m = Pattern.compile("\"address\":(\\d+).*\"token\":\"([^\"]+)\"").matcher(info.body);
            assertTrue(m.find(), info.body);
            String sid = m.group(1);
            BlockingQueue<Object> got = new LinkedBlockingQueue<>();
            // The listener joins fragments until last, then queues a String for text frames or a
            // byte[] for binary ones. Each test step polls the queue for up to 10 s.
            WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://localhost:8080/socket/shell/json"), new WebSocket.Listener() {
                private final StringBuilder text = new StringBuilder();
                private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                @Override
                public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                    text.append(data);
                    if (last) {
                        got.add(text.toString());
                        text.setLength(0);
                    }
                    // Without request(1), the WebSocket delivers no further messages after this
                    // one.
                    w.request(1);
                    return null;
                }

                @Override
                public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last) {
                    byte[] b = new byte[data.remaining()];
                    data.get(b);
                    bytes.write(b, 0, b.length);
                    // The bytes are copied out of the buffer before returning, so returning null,
                    // which releases the buffer, cannot change what was queued.
                    if (last) {
                        got.add(bytes.toByteArray());
                        bytes.reset();
                    }
                    w.request(1);
                    return null;
                }
            }).get(10, TimeUnit.SECONDS);

            ws.sendText("{\"sid\":" + sid + ",\"commands\":[{\"sn\":1,\"command\":\"send_security_token\",\"params\":{\"security_token\":\"" + m.group(2) + "\"}}]}", true);
            // The token is sent unsigned, and the reply is a signed result for sn 1 under the
            // shell's sid.
            assertEquals(sign("{\"sid\":" + sid + ",\"results\":[{\"sn\":1,\"result\":0}]}"), got.poll(10, TimeUnit.SECONDS));

            String query = sign("{\"sid\":" + sid + ",\"commands\":[{\"sn\":2,\"command\":\"get_partition_state\",\"params\":{}}]}");
            ws.sendText(query, true);
            // The shell's text frame reaches the device socket byte for byte. The device's signed
            // result comes back as a text frame.
            assertEquals(query, read(device));
            String result = sign("{\"sid\":" + sid + ",\"results\":[{\"sn\":2,\"result\":0}]}");
            device.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
            assertEquals(result, got.poll(10, TimeUnit.SECONDS));

            // binary frame: 4-byte big-endian length, then zlib
            query = query.replace("\"sn\":2", "\"sn\":3");
            byte[] z = BinaryDataFilter.compressZlib(query.getBytes(StandardCharsets.UTF_8));
            // flip() resets the position to 0, so the whole frame is sent: a 4-byte length
            // followed by the zlib bytes.
            ws.sendBinary((ByteBuffer) ByteBuffer.allocate(4 + z.length).putInt(z.length).put(z).flip(), true);
            assertEquals(query, read(device));
            result = result.replace("\"sn\":2", "\"sn\":3");
            device.getOutputStream().write(result.getBytes(StandardCharsets.UTF_8));
            byte[] frame = (byte[]) got.poll(10, TimeUnit.SECONDS);
            // The reply comes as a binary frame in the same layout, and its prefix must equal the
            // byte count after the first 4 bytes.
            assertEquals(frame.length - 4, ByteBuffer.wrap(frame).getInt());
            assertEquals(result, BinaryDataFilter.decompressZlib(Arrays.copyOfRange(frame, 4, frame.length)));
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
        } finally {
            devinfo.destroy();
        }
    }
}
