// Stand-in for a GSM modem (CSD, SMS) or an Altonika radio receiver behind a TCP-to-serial bridge,
// for the CSD, SMS and ALTONIKA_* rows; not part of the product.
// Run: java stubs/modem/ModemStub.java MODE tcp PORT|serial PATH [key=value ...]
//   MODE: csd | sms | altonika-202 | altonika-200p | altonika-200rd
//   tcp PORT: listens; the tunnel connector (HOST/PORT) connects out to it.
//   serial PATH: one end of a socat pty pair; the COM connector's PORT_NAME is the other end.
//   keys: imei=N (csd/sms: send {"imei":N} before the ACID; without it the ACID alone, surrogate IMEI),
//         account=1042 event=130 part=1 zone=1 restore=0|1, a=HEX b=HEX (200 flags, default a=2 b=0),
//         ucs2=1 (sms text as 4-hex-digit UCS2), delay=3 (seconds before the first event).
// One event is delivered delay seconds after the first peer appears; each Enter on stdin delivers another. 200P/200RD events toggle
// the flags a/b on and off, because the processor only reports changes.
import java.io.*;
import java.net.*;
import java.util.*;

public class ModemStub {
    static final Map<String, String> opt = new HashMap<>();
    static String mode;
    static volatile OutputStream out;
    static final Map<Integer, String> smsStore = new TreeMap<>();
    static int smsId, acks, events;

    public static void main(String[] args) throws Exception {
        mode = args[0];
        for (int i = 3; i < args.length; i++) opt.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
        new Thread(() -> {
            try {
                while (out == null) Thread.sleep(200);
                Thread.sleep(1000L * num("delay", 3));
                for (;;) { event(); if (new BufferedReader(new InputStreamReader(System.in)).readLine() == null) return; }
            } catch (Exception e) { System.out.println("event: " + e); }
        }).start();
        if (args[1].equals("tcp")) {
            try (ServerSocket ss = new ServerSocket(Integer.parseInt(args[2]))) {
                System.out.println(mode + " stub listening on " + args[2]);
                for (;;) {
                    Socket s = ss.accept();
                    System.out.println("connected " + s.getRemoteSocketAddress());
                    out = s.getOutputStream();
                    try { read(s.getInputStream()); } catch (IOException e) { System.out.println("closed: " + e); }
                }
            }
        } else {
            out = new FileOutputStream(args[2]);
            System.out.println(mode + " stub opened " + args[2]);
            try { read(new FileInputStream(args[2])); } catch (IOException e) { System.out.println("closed: " + e); }
            System.exit(0);
        }
    }

    static long num(String k, long d) { return opt.containsKey(k) ? Long.parseLong(opt.get(k)) : d; }

    static synchronized void send(String s) throws IOException {
        if (out == null) { System.out.println("no peer yet, not sent: " + show(s)); return; }
        System.out.println(">> " + show(s));
        out.write(s.getBytes("ISO-8859-1"));
        out.flush();
    }

    static String show(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) b.append(c >= 32 && c < 127 ? String.valueOf(c) : String.format("<%02X>", (int) c));
        return b.toString();
    }

    // Reads lines ended by CR LF (0x14 for 202) and answers them.
    static void read(InputStream in) throws IOException {
        String end = mode.equals("altonika-202") ? "\u0014" : "\r\n";
        StringBuilder buf = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            buf.append((char) c);
            int p = buf.indexOf(end);
            if (p >= 0) {
                String line = buf.substring(0, p);
                buf.delete(0, p + end.length());
                if (!line.isEmpty()) { System.out.println("<< " + show(line)); answer(line); }
            } else if (buf.indexOf("+++") >= 0) { buf.delete(0, buf.indexOf("+++") + 3); System.out.println("<< +++"); }
        }
        System.out.println("peer closed");
    }

    static void answer(String l) throws IOException {
        if (mode.startsWith("altonika")) {
            if (l.startsWith("6") && l.length() == 15) {
                String crc = String.format("%02X", bcc8(l.substring(0, 13).getBytes("ISO-8859-1"), 13));
                System.out.println("ACK 202 " + l + (crc.equals(l.substring(13)) ? " (crc ok)" : " (crc bad, expected " + crc + ")"));
            } else if (l.startsWith("~K")) System.out.println("ACK 200P " + show(l));
            else if (l.startsWith("9011") && l.charAt(11) == 'C') System.out.println("COMMAND " + (l.startsWith("401", 12) ? "arm" : "disarm") + " account " + l.substring(7, 11) + " area " + l.substring(15, 17));
            return;
        }
        if (l.equals("AT") || l.startsWith("ATE0") || l.startsWith("AT+CMGF") || l.startsWith("AT+CNMI")) send("OK\r\n");
        else if (l.startsWith("AT+CREG?")) send("+CREG: 0,1\r\nOK\r\n");
        else if (l.startsWith("AT+CLCC")) send("+CLCC: 1,1,4,1,0,\"+79990001122\",145\r\nOK\r\n");
        else if (l.startsWith("ATA")) {
            send("CONNECT 9600\r\n");
            send((opt.containsKey("imei") ? "{\"imei\":" + opt.get("imei") + "}" : acid()) + "\r\n");
        } else if (l.contains("ATH")) { System.out.println("hang-up by IDP"); send("OK\r\n"); }
        else if (l.equals(">>>")) {
            if (opt.containsKey("imei") && ++acks % 2 == 1) { send(acid() + "\r\n"); return; }
            System.out.println("ACK CSD (event accepted)");
            send("NO CARRIER\r\n");
        } else if (l.startsWith("AT+CMGL")) {
            StringBuilder b = new StringBuilder();
            smsStore.forEach((id, text) -> b.append("+CMGL: " + id + ",\"REC UNREAD\",\"+79990001122\",,\"26/12/17,12:00:00+12\"\r\n" + text + "\r\n"));
            send(b + "\r\nOK\r\n");
        } else if (l.startsWith("AT+CMGD=")) {
            smsStore.remove(Integer.parseInt(l.substring(8).trim()));
            System.out.println("ACK SMS: IDP deleted sms " + l.substring(8));
            send("OK\r\n");
        } else send("ERROR\r\n");
    }

    // Contact ID line: AAAA 18 Q EEE PP ZZZ C (account in hex, checksum as Protocol.checkCrc).
    static String acid() {
        String s = String.format("%04X18%s%03d%02d%03d", num("account", 1042), num("restore", 0) == 1 ? "3" : "1",
                num("event", 130), num("part", 1), num("zone", 1));
        int sum = 0;
        for (char c : s.toCharArray()) { int v = Character.digit(c, 16); sum += v == 0 ? 10 : v; }
        return s + Integer.toHexString(15 - sum % 15).toUpperCase();
    }

    static void event() throws IOException {
        boolean on = events++ % 2 == 0;
        long acc = num("account", 1042);
        Calendar now = Calendar.getInstance();
        switch (mode) {
            case "csd": acks = 0; send("RING\r\n"); break;
            case "sms":
                String text = (opt.containsKey("imei") ? "{\"imei\":" + opt.get("imei") + "}" : "") + acid();
                if (num("ucs2", 0) == 1) { StringBuilder h = new StringBuilder(); for (char c : text.toCharArray()) h.append(String.format("%04X", (int) c)); text = h.toString(); }
                smsStore.put(++smsId, text);
                send("+CMTI: \"SM\"," + smsId + "\r\n");
                break;
            case "altonika-202":
                send(String.format("9011 01%04d%s%03d%02d%03d\u0014", acc, num("restore", 0) == 1 ? "R" : "E", num("event", 130), num("part", 1), num("zone", 1)));
                break;
            case "altonika-200rd":
                send(String.format("%06X%X%X00\r\n", acc, on ? Long.parseLong(opt.getOrDefault("a", "2"), 16) : 0, on ? Long.parseLong(opt.getOrDefault("b", "0"), 16) : 0));
                break;
            case "altonika-200p": {
                // 7E 'I' NH NL A B min hour day month(1-12) x x CRC (byte 11 keeps the CRC below 0x80 and off CR).
                byte[] p = {0x7E, 'I', (byte) ((acc >> 8) & 0xF), (byte) acc, (byte) (on ? Long.parseLong(opt.getOrDefault("a", "2"), 16) : 0),
                        (byte) (on ? Long.parseLong(opt.getOrDefault("b", "0"), 16) : 0), (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.HOUR_OF_DAY),
                        (byte) now.get(Calendar.DATE), (byte) (now.get(Calendar.MONTH) + 1), 0, 0, 0};
                while ((p[12] = (byte) bcc8(p, 12)) < 0 || p[12] == 0x0D) p[11]++;
                send(new String(p, "ISO-8859-1") + "\r\n");
                break;
            }
            default: System.out.println("unknown mode " + mode);
        }
    }

    // Same checksum as the Altonika processor.
    static int bcc8(byte[] d, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            int cur = d[i];
            for (int j = 0; j < 8; j++) {
                crc ^= cur & 1;
                cur >>= 1;
                if ((crc & 1) == 1) crc ^= 0x70;
                crc = (crc & 1) == 1 ? (crc >> 1) + 128 : crc >> 1;
            }
        }
        return crc;
    }
}
