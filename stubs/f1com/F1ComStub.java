// Stand-in for the F1COM monitoring client that connects to the F1COM / F1COMIMEI out connector
// (the connector listens); not part of the product.
// Run: java stubs/f1com/F1ComStub.java HOST PORT [POLL_SECONDS]
// Connects to HOST:PORT (again every 5 s while the connector is not there), prints every alarm
// frame (type 0x10) and answers it with an alarm ACK frame (type 0x11, first data byte '1').
// After POLL_SECONDS (default 30, 0 = never) without traffic it sends a polling frame (type 0x12)
// so the connector's CONNECTION_TIMEOUT does not close the link; the answer is printed.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

public class F1ComStub {

    public static void main(String[] args) throws InterruptedException {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        int poll = args.length > 2 ? Integer.parseInt(args[2]) : 30;
        while (true) {
            try (Socket s = new Socket(host, port)) {
                System.out.println(Instant.now() + " connected to " + host + ":" + port);
                serve(s, poll);
            } catch (IOException e) {
                System.out.println(Instant.now() + " " + e);
            }
            Thread.sleep(5000);
        }
    }

    private static void serve(Socket s, int poll) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        while (true) {
            byte[] head = new byte[11];
            s.setSoTimeout(poll * 1000);
            try {
                head[0] = (byte) readByte(in);
            } catch (SocketTimeoutException e) {
                // nothing in flight: ask for a polling answer
                out.write(frame("00000000", ' ', 0x12, ""));
                out.flush();
                System.out.println(Instant.now() + " sent polling frame");
                continue;
            }
            s.setSoTimeout(0);
            in.readFully(head, 1, 10);
            String site = new String(head, 0, 8, StandardCharsets.US_ASCII);
            char channel = (char) head[8];
            int type = head[9];
            // The connector's polling answer is a fixed 23-byte text whose length byte is not a
            // length: 12 bytes follow the header.
            int len = type == 0x13 ? 12 : head[10] & 0xFF;
            byte[] data = new byte[len];
            in.readFully(data);
            String text = new String(data, StandardCharsets.US_ASCII);
            if (type == 0x10) {
                System.out.println(Instant.now() + " F1COM ALARM site=" + site + " channel=" + channel + " data=\"" + text + "\"");
                // ACK: '1' then the QQQ number of the alarm
                out.write(frame(site, channel, 0x11, "1" + text.substring(0, Math.min(3, text.length()))));
                out.flush();
            } else {
                System.out.printf("%s F1COM frame type 0x%02X site=%s data=\"%s\"%n", Instant.now(), type, site, text);
            }
            System.out.flush();
        }
    }

    private static int readByte(DataInputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("connection closed by the connector");
        }
        return b;
    }

    private static byte[] frame(String site, char channel, int type, String data) {
        String f = site + channel + (char) type + (char) data.length() + data;
        return f.getBytes(StandardCharsets.ISO_8859_1);
    }
}
