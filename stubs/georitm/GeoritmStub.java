/*
 * Stand-in for the Georitm server (the peer of IDP's outbound GR connector). It is not the real
 * server: it only speaks the connector's framing and PDUs so the GR link can be tried and tested.
 *
 * Framing (Grizzly StringFilter without terminator): 4-byte big-endian length of the bytes, then
 * the JSON text of one PDU (UTF-8). Each PDU is a Jackson object with "@class" holding the full
 * class name in ru.melnonor.gr.connector.pdu.
 *
 * Run (JDK only, no build):  java stubs/georitm/GeoritmStub.java PORT [FILE]
 * It listens on PORT, prints every PDU it gets ("<<< ..."), acks DeviceAlerts / DeviceHistory /
 * DeviceCanHistory with a DeviceAlerts of the same sequenceNumber and status 0, and sends to every
 * connected IDP what is typed on stdin or, once a connection is up, the lines of FILE.
 * A line is raw JSON (starting with '{') or one of:
 *   imeis add|del IMEI[,IMEI...]          IMEIList subscription
 *   history IMEI FROM_MS LIMIT            HistoryRequest
 *   areastate IMEI                        AreaState
 *   setareastate IMEI AREA true|false     SetAreaState
 *   getout IMEI OUT[,OUT...]              DeviceGetOut
 *   setout IMEI OUT true|false            DeviceSetOut
 *   check IMEI[,IMEI...]                  CheckConnections
 *   conns IMEI                            ConnectionsByIMEI
 *   lastdisc IMEI                         LastDisconnectedAt
 *   followed IMEI                         DeviceFollowedState
 *   sleep MS                              pause (useful in FILE)
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

public class GeoritmStub {

    static final String PDU = "ru.melnonor.gr.connector.pdu.";
    static final List<DataOutputStream> CLIENTS = new CopyOnWriteArrayList<>();
    static final AtomicInteger SEQ = new AtomicInteger(1000000);
    static final Pattern CLASS = Pattern.compile("\"@class\"\\s*:\\s*\"" + Pattern.quote(PDU) + "(\\w+)\"");
    static final Pattern SEQNO = Pattern.compile("\"sequenceNumber\"\\s*:\\s*(-?\\d+)");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9900;
        ServerSocket ss = new ServerSocket(port);
        System.out.println("Georitm stand-in listening on " + port);
        CountDownLatch connected = new CountDownLatch(1);
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    System.out.println("connected: " + s.getRemoteSocketAddress());
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                    CLIENTS.add(out);
                    connected.countDown();
                    new Thread(() -> read(s, out)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.start();
        if (args.length > 1) {
            connected.await();
            Thread.sleep(500);
            for (String line : Files.readAllLines(Paths.get(args[1]))) {
                command(line);
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            command(line);
        }
        acceptor.join();
    }

    static void read(Socket s, DataOutputStream out) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            while (true) {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                String json = new String(b, StandardCharsets.UTF_8);
                System.out.println("<<< " + json);
                Matcher c = CLASS.matcher(json), n = SEQNO.matcher(json);
                if (c.find() && n.find() && c.group(1).matches("DeviceAlerts|DeviceHistory|DeviceCanHistory")) {
                    send(out, pdu("DeviceAlerts", Integer.parseInt(n.group(1)), 0, "\"payload\":[]"));
                }
            }
        } catch (IOException e) {
            System.out.println("disconnected: " + s.getRemoteSocketAddress() + " (" + e + ")");
        } finally {
            CLIENTS.remove(out);
        }
    }

    static synchronized void send(DataOutputStream out, String json) {
        try {
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
            out.flush();
            System.out.println(">>> " + json);
        } catch (IOException e) {
            System.out.println("send failed: " + e);
        }
    }

    static String pdu(String cls, int seq, Integer status, String fields) {
        return "{\"@class\":\"" + PDU + cls + "\",\"idpInstanceId\":\"georitm-stub\",\"sequenceNumber\":" + seq
                + ",\"status\":" + status + (fields.isEmpty() ? "" : "," + fields) + "}";
    }

    static String list(String csv) {
        return "[" + csv + "]";
    }

    static void command(String line) throws InterruptedException {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] a = line.split("\\s+");
        String json;
        int seq = SEQ.incrementAndGet();
        try {
            switch (line.startsWith("{") ? "{" : a[0]) {
                case "{": json = line; break;
                case "sleep": Thread.sleep(Long.parseLong(a[1])); return;
                case "imeis": json = pdu("IMEIList", seq, null, "\"imeiList\":" + list(a[2]) + ",\"toAdd\":" + "add".equals(a[1])); break;
                case "history": json = pdu("HistoryRequest", seq, null, "\"imei\":" + a[1] + ",\"from\":" + a[2] + ",\"limit\":" + a[3] + ",\"route\":null"); break;
                case "areastate": json = pdu("AreaState", seq, null, "\"imei\":" + a[1] + ",\"state\":null"); break;
                case "setareastate": json = pdu("SetAreaState", seq, null, "\"imei\":" + a[1] + ",\"area\":" + a[2] + ",\"set\":" + a[3]); break;
                case "getout": {
                    StringJoiner m = new StringJoiner(",", "{", "}");
                    for (String o : a[2].split(",")) {
                        m.add("\"" + o + "\":0");
                    }
                    json = pdu("DeviceGetOut", seq, null, "\"imei\":" + a[1] + ",\"state\":" + m);
                    break;
                }
                case "setout": json = pdu("DeviceSetOut", seq, null, "\"imei\":" + a[1] + ",\"out\":" + a[2] + ",\"set\":" + a[3]); break;
                case "check": json = pdu("CheckConnections", seq, null, "\"imeis\":" + list(a[1])); break;
                case "conns": json = pdu("ConnectionsByIMEI", seq, null, "\"imei\":\"" + a[1] + "\",\"payload\":null"); break;
                case "lastdisc": json = pdu("LastDisconnectedAt", seq, null, "\"imei\":" + a[1] + ",\"disconnectedAt\":0"); break;
                case "followed": json = pdu("DeviceFollowedState", seq, null, "\"imei\":" + a[1] + ",\"state\":null"); break;
                default: System.out.println("unknown command: " + line); return;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("missing argument: " + line);
            return;
        }
        if (CLIENTS.isEmpty()) {
            System.out.println("no IDP connected, not sent: " + json);
        }
        for (DataOutputStream out : CLIENTS) {
            send(out, json);
        }
    }
}
