package ru.melnonor.idp.protocol.contact5;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.LongPredicate;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;
import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.idp.restapi.Rest;

/** A panel logs in on a KONTAKT port and sends one event: a session, packet dumps and the ack. */
public class KontaktIT {

    /** Account 0x0BB8 (3000), alarm 130 in partition 01, zone 005, check digit 5. */
    static final String ACID = "0BB8181130010055";

    @Test
    public void panelEventIsStoredAndAcked() throws Exception {
        long imei = 861300000000010L;
        String id = ConnectorsIT.create("it-kontakt-" + System.nanoTime(), 2, false,
                "\"HOST\":\"0.0.0.0\",\"PORT\":\"17310\",\"CONNECTION_TIMEOUT\":\"120\",\"OBJECT_PREFIX\":\"0\",\"AUTH_BY_IMEI\":\"1\"");
        try {
            ConnectorsIT.awaitListening(17310, true);
            assertEquals("+ACK00015A", panel(17310, imei));
            // the online record at login and the event
            await("select count(*) from packet_dumps pd join sessions s on s.uuid = pd.session_uuid"
                    + " where s.connector_id = ? and s.imei = ?", n -> n >= 2, id, imei);
        } finally {
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + id + "}");
        }
    }

    /** Answers the login requests (+v, +IMEI, +o, +ps, +gt), sends one EVENT and returns the reply to it. */
    public static String panel(int port, long imei) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[][] dialog = {{"+v", "K5.TEST"}, {"+IMEI", Long.toString(imei)}, {"+o", "0BB8"}, {"+ps", "1234"}, {"+gt", ""}};
            for (String[] step : dialog) {
                readUntil(in, "\r" + step[0] + "\r");
                out.write((step[1] + "\r\nOK\r\n").getBytes(StandardCharsets.US_ASCII));
            }
            out.write(("EVENT: 12:00:00 17/12/26 " + ACID + " 0001 5A\r\nOK\r\n").getBytes(StandardCharsets.US_ASCII));
            String reply = readUntil(in, "\r");
            return reply.substring(0, reply.length() - 1);
        }
    }

    private static String readUntil(InputStream in, String end) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (!new String(b.toByteArray(), StandardCharsets.US_ASCII).endsWith(end)) {
            int c = in.read();
            if (c < 0) {
                throw new AssertionError("closed before \"" + end + "\": " + b);
            }
            b.write(c);
        }
        return new String(b.toByteArray(), StandardCharsets.US_ASCII);
    }

    /** Polls a one-number query for up to 30 s until the number matches; returns it. */
    public static long await(String sql, LongPredicate ok, Object... args) throws Exception {
        long n = -1;
        for (int i = 0; i < 300; i++) {
            n = PeerRig.query(sql, args);
            if (ok.test(n)) {
                return n;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(sql + " gave " + n);
    }
}
