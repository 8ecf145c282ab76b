// Stand-in for the outside EGTS server that the EGTS out connector sends to; not part of the product.
// Run: java stubs/egts/EgtsStub.java PORT
// Accepts TCP connections, checks each packet's header CRC-8 and data CRC-16, answers every APPDATA
// packet with a RESPONSE (RPID = received PID, PR = 0, or 137/138 on a bad CRC) and prints the
// records it decoded, one line each.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.Arrays;

public class EgtsStub {

    private static final long EPOCH_2010 = 1262304000L;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("EGTS stub listening on " + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static int crc8(byte[] b, int off, int len) {
        int crc = 0xFF;
        for (int i = off; i < off + len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x31) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }

    static int crc16(byte[] b, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    static void serve(Socket socket) {
        String peer = socket.getRemoteSocketAddress().toString();
        System.out.println("connected " + peer);
        int pid = 0;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[4];
                in.readFully(head);
                int hl = Math.max(head[3] & 0xFF, 11);
                byte[] header = Arrays.copyOf(head, hl);
                in.readFully(header, 4, header.length - 4);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int fdl = h.getShort(5) & 0xFFFF;
                int rpid = h.getShort(7) & 0xFFFF;
                int pt = header[9] & 0xFF;
                byte[] data = new byte[fdl > 0 ? fdl + 2 : 0];
                in.readFully(data);
                int result = 0;
                if (crc8(header, 0, hl - 1) != (header[hl - 1] & 0xFF)) {
                    result = 137;
                } else if (fdl > 0 && crc16(data, 0, fdl) != ((data[fdl] & 0xFF) | (data[fdl + 1] & 0xFF) << 8)) {
                    result = 138;
                }
                System.out.println("packet PID=" + rpid + " PT=" + pt + " FDL=" + fdl + " crc " + (result == 0 ? "ok" : "BAD (" + result + ")"));
                if (result == 0 && pt == 1) {
                    printRecords(ByteBuffer.wrap(data, 0, fdl).order(ByteOrder.LITTLE_ENDIAN));
                }
                if (pt == 1 || result != 0) {
                    out.write(response(pid++ & 0xFFFF, rpid, result));
                    out.flush();
                }
            }
        } catch (IOException e) {
            System.out.println("closed " + peer + " (" + e + ")");
        }
    }

    static byte[] response(int pid, int rpid, int result) {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 11).put((byte) 0)
                .putShort((short) 3).putShort((short) pid).put((byte) 0);
        byte[] a = b.array();
        b.put((byte) crc8(a, 0, 10));
        b.putShort((short) rpid).put((byte) result);
        b.putShort((short) crc16(a, 11, 3));
        return a;
    }

    static void printRecords(ByteBuffer d) {
        while (d.remaining() >= 7) {
            int rl = d.getShort() & 0xFFFF;
            int rn = d.getShort() & 0xFFFF;
            int rfl = d.get() & 0xFF;
            long oid = (rfl & 1) != 0 ? d.getInt() & 0xFFFFFFFFL : -1;
            if ((rfl & 2) != 0) {
                d.getInt(); // EVID
            }
            if ((rfl & 4) != 0) {
                d.getInt(); // TM
            }
            int sst = d.get() & 0xFF;
            d.get(); // RST
            int end = d.position() + rl;
            StringBuilder line = new StringBuilder("record RN=" + rn + " service=" + sst + (oid >= 0 ? " OID=" + oid : ""));
            while (d.position() + 3 <= end) {
                int srt = d.get() & 0xFF;
                int srl = d.getShort() & 0xFFFF;
                int next = d.position() + srl;
                if (sst == 1 && srt == 5) {
                    line.append(" dispatcher DT=").append(d.get() & 0xFF).append(" DID=").append(d.getInt() & 0xFFFFFFFFL);
                } else if (sst == 2 && srt == 16) {
                    long ntm = d.getInt() & 0xFFFFFFFFL;
                    double lat = (d.getInt() & 0xFFFFFFFFL) * 90.0 / 0xFFFFFFFFL;
                    double lon = (d.getInt() & 0xFFFFFFFFL) * 180.0 / 0xFFFFFFFFL;
                    int flg = d.get() & 0xFF;
                    int spd = d.getShort() & 0xFFFF;
                    int dir = (d.get() & 0xFF) | ((spd >> 15) << 8);
                    line.append(String.format(java.util.Locale.ROOT, " time=%s lat=%.6f lon=%.6f speed=%.1f dir=%d flags=0x%02x",
                            Instant.ofEpochSecond(EPOCH_2010 + ntm), (flg & 0x20) != 0 ? -lat : lat,
                            (flg & 0x40) != 0 ? -lon : lon, (spd & 0x3FFF) / 10.0, dir, flg));
                } else if (sst == 2 && srt == 27) {
                    int f = d.get() & 0xFF;
                    int maddr = d.getShort() & 0xFFFF;
                    line.append(" fuel[").append(maddr).append('/').append(f & 7).append("]=").append(d.getInt());
                } else {
                    line.append(" SRT").append(srt).append("(").append(srl).append(")");
                }
                d.position(next);
            }
            d.position(end);
            System.out.println(line);
        }
    }
}
