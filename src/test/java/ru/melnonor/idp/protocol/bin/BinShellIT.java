/*
 * Logs a BIN device in and then drives two shell clients against it, first over the TCP port 6668
 * and then over the /socket/shell WebSocket. Both clients run the same exchange in talk, through
 * the Shell interface. talk fetches a token and shell address over REST, sends the token, and
 * waits for the acknowledgement. It then sends a VER_INFO read, plays the device's reply, and
 * checks the addresses and version text on both ends.
 */
package ru.melnonor.idp.protocol.bin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import ru.melnonor.bin2.commands.BaseCommand;
import ru.melnonor.bin2.commands.ReadCommandV1;
import ru.melnonor.bin2.commands.StoreCommandV1;
import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.idp.restapi.Rest;

/**
 * Shell clients on the shell TCP port and on the /socket/shell WebSocket, each with a token from
 * json-shell-info, read VER_INFO from a BIN device and get its answer.
 */
public class BinShellIT {

    /**
     * Lets talk run unchanged over a raw socket and over a WebSocket; each receive returns one
     * whole frame.
     */
    interface Shell {
        void send(byte[] frame) throws Exception;

        byte[] receive() throws Exception;
    }

    /**
     * Copies only the compiled content; the backing array can be longer.
     */
    static byte[] bytes(BaseCommand c) {
        ByteBuffer b = c.compile();
        return Arrays.copyOf(b.array(), b.remaining());
    }

    /** Authorizes the shell with a fresh token, then relays a VER_INFO read to the device and its answer back. */
    static void talk(BinTestDevice d, Shell shell) throws Exception {
        // the shell-info paths take no format segment: "/json" goes into a dummy query parameter
        Rest info = Rest.post("shell/json-shell-info/", Rest.ROOT, "{\"imei\":" + d.imei + "}");
        // Pulls the token and the numeric shell address out of the JSON body with regexes; the
        // assertion below fails with the body if either is missing.
        Matcher token = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(info.body);
        Matcher address = Pattern.compile("\"address\":(\\d+)").matcher(info.body);
        assertTrue(token.find() && address.find(), info.body);
        byte a = (byte) Integer.parseInt(address.group(1));
        StoreCommandV1 auth = new StoreCommandV1((short) 1, a, (byte) 0xFD); // SEND_SECURITY_TOKEN (1455) to the server
        // The token goes as ASCII followed by a NUL byte.
        auth.addIndexedCommand((short) 1455, (short) 1, ByteBuffer.wrap((token.group(1) + "\0").getBytes(StandardCharsets.US_ASCII)));
        shell.send(bytes(auth));
        // Byte 10 equal to 4 is the acknowledgement, as for device stores.
        assertEquals(4, shell.receive()[10], "token accepted");
        ReadCommandV1 read = new ReadCommandV1((short) 2, a, (byte) 0xFF);
        read.addIndexedCommand((short) 120);
        shell.send(bytes(read));
        byte[] atDevice = d.expect(120);
        // Byte 6 of the frame at the device holds the shell address as its source.
        assertEquals(a, atDevice[6], "shell address as source at the device");
        d.reply(atDevice, 120, 1, "TEST.002.000\0".getBytes(StandardCharsets.US_ASCII));
        byte[] answer = shell.receive();
        // Byte 7 of the answer holds the shell address as its destination.
        assertEquals(a, answer[7], "device answer addressed to the shell");
        // 12 bytes from offset 18 are the version text, "TEST.002.000" without its NUL.
        assertEquals("TEST.002.000", new String(answer, 18, 12, StandardCharsets.US_ASCII));
    }

    @Test
    public void shellsTalkToDevice() throws Exception {
        String bin = BinTestDevice.connector("it-bin-shell-" + System.nanoTime(), 17356);
        String imei = "86135000000005" + (System.currentTimeMillis() % 10);
        Process devinfo = new ProcessBuilder("java", "stubs/devinfo/DevInfoStub.java", "8090", "stubs/devinfo/files")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start(); // exits at once if one already runs
        try (BinTestDevice d = new BinTestDevice(17356, imei);
                Socket s = new Socket("127.0.0.1", 6668)) {
            ConnectorsIT.awaitListening(8090, true, 20);
            // The version given here decides whether device.json grants the device a shell.
            d.login("TEST.002.000", 0x51); // device.json gives TEST.002.000 a shell
            d.ack(d.expect(1451));
            s.setSoTimeout(15000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            talk(d, new Shell() {
                public void send(byte[] frame) throws Exception {
                    s.getOutputStream().write(frame);
                }

                public byte[] receive() throws Exception {
                    // Reads the 6-byte head first; bytes 4 and 5 give the frame's whole length,
                    // little-endian. For example 0x1E 0x00 gives 30, so copyOf keeps the head and
                    // 24 more bytes are read into place.
                    byte[] p = new byte[6];
                    in.readFully(p);
                    p = Arrays.copyOf(p, (p[4] & 0xFF) | (p[5] & 0xFF) << 8);
                    in.readFully(p, 6, p.length - 6);
                    return p;
                }
            });

            // Carries frames from the listener thread to the test thread; receive waits on it.
            BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
            WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:8080/socket/shell"), new WebSocket.Listener() {
                        // Queues each call's bytes as one frame and ignores the last flag, so an
                        // answer split over several messages would be queued as separate frames.
                        public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last) {
                            byte[] b = new byte[data.remaining()];
                            data.get(b);
                            frames.add(b);
                            // Asks for the next message; without a new request the WebSocket
                            // delivers nothing more.
                            w.request(1);
                            return null;
                        }
                    }).get(10, TimeUnit.SECONDS);
            talk(d, new Shell() {
                public void send(byte[] frame) throws Exception {
                    ws.sendBinary(ByteBuffer.wrap(frame), true).get(10, TimeUnit.SECONDS);
                }

                public byte[] receive() throws Exception {
                    // Waits up to 15 s, matching the socket's read timeout, and fails if nothing
                    // arrived.
                    byte[] b = frames.poll(15, TimeUnit.SECONDS);
                    assertTrue(b != null, "no answer on the WebSocket");
                    return b;
                }
            });
            // Sends a normal close; the call's result is not awaited.
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
        } finally {
            // Deletes the connector and stops the device-info stub, waiting for it to exit so port
            // 8090 is free.
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + bin + "}");
            devinfo.destroy();
            devinfo.waitFor(); // port free for the next test
        }
    }
}
