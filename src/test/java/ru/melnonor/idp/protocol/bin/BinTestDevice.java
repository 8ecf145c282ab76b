package ru.melnonor.idp.protocol.bin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ru.melnonor.bin2.commands.BaseCommand;
import ru.melnonor.bin2.commands.CommandV2;
import ru.melnonor.bin2.commands.StoreCommandV1;
import ru.melnonor.bin2.commands.v1.StoreResponseAckV1;
import ru.melnonor.bin2.protocol.Protocol;
import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.xtea.XTEACipher;

/**
 * A made-up BIN device for the ITs: frames built with the bin2 command classes, XTEA (v1, 64
 * rounds, version-3 wrapper) once the login asked for it. Packets are handled as byte arrays:
 * [6] src, [7] dst, [8..9] packet number, [10] function, V1 items from [11].
 */
public class BinTestDevice implements AutoCloseable {

    public static final String KEY = "00112233445566778899AABBCCDDEEFF";

    public final String imei;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private int[] key;
    private short pn = 100;

    public BinTestDevice(int port, String imei) throws IOException {
        this.imei = imei;
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(15000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** A BIN connector on the port with the test XTEA key; returns its id. */
    public static String connector(String name, int port) throws Exception {
        String id = ConnectorsIT.create(name, 1, false, "\"HOST\":\"0.0.0.0\",\"PORT\":\"" + port
                + "\",\"CONNECTION_TIMEOUT\":\"120\",\"COMMAND_TIMEOUT\":\"10\",\"XTEA_KEY\":\"" + KEY + "\",\"ALLOW_UNENCRYPTED\":\"0\"");
        ConnectorsIT.awaitListening(port, true, 10);
        return id;
    }

    /** Answers the login request (channel 0x80 | 1: XTEA asked); what the server sends next is read by expect. */
    public void login(String firmware, int code) throws IOException {
        byte[] req = read();
        if (index(req) != 1450) {
            throw new IOException("login request expected: " + Utils.bytesToHex(req));
        }
        ByteBuffer d = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        d.put(firmware.getBytes(StandardCharsets.US_ASCII)).put((byte) 0).putShort((short) code)
                .put("1234".getBytes(StandardCharsets.US_ASCII)).put((byte) 0)
                .put(imei.getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) 0x81);
        d.flip();
        reply(req, 1450, 1, Arrays.copyOf(d.array(), d.limit()));
        key = XTEACipher.byte2int(Utils.hexToBytes(KEY));
    }

    /** Reads until a V1 command for the given index arrives, acking the V1 stores before it (history permission...). */
    public byte[] expect(int index) throws IOException {
        for (;;) {
            byte[] p = read();
            if (p[3] == 1 && index(p) == index) {
                return p;
            }
            if (p[3] == 1 && p[10] == 3) {
                ack(p);
            }
        }
    }

    /** Answers a V1 read request with one item. */
    public void reply(byte[] req, int index, int struct, byte[] data) throws IOException {
        StoreCommandV1 r = new StoreCommandV1(pn(req), req[7], req[6]) {
            @Override
            public byte getCommandFunction() {
                return 2; // read ack
            }
        };
        r.addIndexedCommand((short) index, (short) struct, ByteBuffer.wrap(data));
        send(r);
    }

    public void ack(byte[] cmd) throws IOException {
        send(new StoreResponseAckV1(pn(cmd), cmd[7], cmd[6]));
    }

    /** A V2 store request (function 3) from the device to the server; returns the server's reply. */
    public byte[] store(int index, int count, byte[] data) throws IOException {
        send(new CommandV2(pn++, Protocol.DEVICE_ADDRESS, Protocol.SERVER_ADDRESS) {
            @Override
            public byte getCommandFunction() {
                return 3;
            }

            @Override
            protected void compileInternal(ByteBuffer buf) {
                super.compileInternal(buf);
                buf.putShort((short) index).putShort((short) count).put(data);
            }
        });
        for (;;) {
            byte[] p = read();
            if (p[3] == 2) {
                return p;
            }
            if (p[10] == 3) {
                ack(p);
            }
        }
    }

    public void send(BaseCommand c) throws IOException {
        ByteBuffer b = c.compile();
        byte[] plain = Arrays.copyOf(b.array(), b.remaining());
        if (key == null) {
            out.write(plain);
        } else {
            byte[] x = XTEACipher.encipher(Arrays.copyOf(plain, (plain.length + 7) / 8 * 8), key, 0x40, XTEACipher.XTEAVersion.ONE);
            ByteBuffer w = ByteBuffer.allocate(x.length + 6).order(ByteOrder.LITTLE_ENDIAN);
            w.put(Protocol.PREAMBLE).put((byte) 3).putShort((short) (x.length + 6)).put(x);
            out.write(w.array());
        }
        out.flush();
    }

    /** One packet from the server, deciphered when it comes in the version-3 wrapper. */
    public byte[] read() throws IOException {
        byte[] head = new byte[6];
        in.readFully(head);
        int len = (head[4] & 0xFF) | (head[5] & 0xFF) << 8;
        byte[] p = Arrays.copyOf(head, len);
        in.readFully(p, 6, len - 6);
        if (head[3] != 3) {
            return p;
        }
        byte[] plain = XTEACipher.decipher(Arrays.copyOfRange(p, 6, len), key, 0x40, XTEACipher.XTEAVersion.ONE);
        return Arrays.copyOf(plain, (plain[4] & 0xFF) | (plain[5] & 0xFF) << 8);
    }

    public static short pn(byte[] p) {
        return (short) ((p[8] & 0xFF) | (p[9] & 0xFF) << 8);
    }

    /** Command index of the first item of a V1 read/store command. */
    public static int index(byte[] p) {
        return (p[12] & 0xFF) | (p[13] & 0xFF) << 8;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
