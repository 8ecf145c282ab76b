// Stand-in for the Dortransnav server that the DORTRANSNAV out connector sends to; not part of
// the product.
// Run: java stubs/dortransnav/DortransnavStub.java PORT
// Accepts TCP connections and reads frames: 2 bytes product type, 4 bytes frame length (little
// endian, whole frame), 6 reserved, then packages (4 length, 4 number, 2 type, 2 reserved, body;
// little endian), then an XOR checksum byte, which it checks. It prints every package with
// "crc ok" or "crc bad", answers an auth package (type 1) with a receipt (type 101, status 0 =
// accepted) and data (type 2) and ping (type 10) packages with a confirmation (type 0) listing
// their package numbers.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class DortransnavStub {

    private static long packNum = 0;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Dortransnav stub listening on " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        String peer = socket.getRemoteSocketAddress().toString();
        System.out.println(Instant.now() + " " + peer + " connected");
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[12];
                in.readFully(head);
                int frameLen = ByteBuffer.wrap(head, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                byte[] frame = new byte[frameLen];
                System.arraycopy(head, 0, frame, 0, 12);
                in.readFully(frame, 12, frameLen - 12);
                String check = checksum(frame) == frame[frameLen - 1] ? " crc ok" : " crc bad";
                ByteBuffer b = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                b.position(12);
                List<Long> confirm = new ArrayList<>();
                while (b.position() < frameLen - 1) {
                    int start = b.position();
                    int packLen = b.getInt();
                    long num = b.getInt() & 0xFFFFFFFFL;
                    int type = b.getShort() & 0xFFFF;
                    b.getShort();
                    if (type == 2) {
                        long radioNum = b.getInt() & 0xFFFFFFFFL;
                        int radioType = b.getShort() & 0xFFFF;
                        long ts = b.getInt() & 0xFFFFFFFFL;
                        b.getInt();
                        int flags = b.get() & 0xFF;
                        double lat = (b.getInt() & 0xFFFFFFFFL) / 1e7 * ((flags & 0x20) != 0 ? 1 : -1);
                        double lon = (b.getInt() & 0xFFFFFFFFL) / 1e7 * ((flags & 0x40) != 0 ? 1 : -1);
                        int speed = b.getShort() & 0xFFFF;
                        int course = b.getShort();
                        int alt = b.getShort();
                        int sats = b.get() & 0xFF;
                        System.out.println(Instant.now() + " " + peer + " DATA pack=" + num + " radioNum=" + radioNum
                                + " radioType=" + radioType + " time=" + Instant.ofEpochSecond(ts) + " lat=" + lat + " lon=" + lon
                                + " speed=" + speed + " course=" + course + " alt=" + alt + " satellites=" + sats + check);
                    } else {
                        System.out.println(Instant.now() + " " + peer + " " + (type == 1 ? "AUTH" : type == 10 ? "PING" : "TYPE " + type)
                                + " pack=" + num + " length=" + packLen + check);
                    }
                    b.position(start + packLen);
                    if (type == 1) {
                        write(out, 101, new byte[] {0});
                    } else {
                        confirm.add(num);
                    }
                }
                if (!confirm.isEmpty()) {
                    ByteBuffer body = ByteBuffer.allocate(4 * confirm.size()).order(ByteOrder.LITTLE_ENDIAN);
                    confirm.forEach(n -> body.putInt((int) (long) n));
                    write(out, 0, body.array());
                }
                System.out.flush();
            }
        } catch (IOException e) {
            System.out.println(Instant.now() + " " + peer + " " + e);
        }
        System.out.println(Instant.now() + " " + peer + " disconnected");
    }

    private static synchronized void write(OutputStream out, int type, byte[] body) throws IOException {
        int frameLen = 12 + 12 + body.length + 1;
        ByteBuffer b = ByteBuffer.allocate(frameLen).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0).putInt(frameLen).put(new byte[6]);
        b.putInt(12 + body.length).putInt((int) packNum++).putShort((short) type).putShort((short) 0).put(body);
        byte[] f = b.array();
        f[frameLen - 1] = checksum(f);
        out.write(f);
        out.flush();
    }

    /** XOR of every byte but the last, which holds it. */
    private static byte checksum(byte[] frame) {
        byte crc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            crc ^= frame[i];
        }
        return crc;
    }
}
