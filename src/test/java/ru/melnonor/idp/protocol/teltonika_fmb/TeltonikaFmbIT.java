package ru.melnonor.idp.protocol.teltonika_fmb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.protocol.InboundRig;
import ru.melnonor.idp.restapi.ConnectorsIT;

/** A Teltonika FMB logs in with its IMEI (ack 01), sends one Codec 8 AVL record (ack 00000001): a track point and the link event 760. */
public class TeltonikaFmbIT {

    /** A Teltonika FMB device: IMEI login, then one codec 8 packet of {ms, lat, lon, km/h} points. */
    public static void avl(int port, long imei, long[]... points) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            // each packet goes out in one write: the connector takes every read as a whole packet
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            InputStream in = s.getInputStream();
            out.writeShort(15);
            out.writeBytes(Long.toString(imei));
            out.flush();
            assertEquals(1, in.read());
            out.writeInt(0);
            out.writeInt(3 + points.length * 30);
            out.write(new byte[]{8, (byte) points.length});
            for (long[] p : points) {
                out.writeLong(p[0]);
                out.write(0);
                out.writeInt((int) p[2]);
                out.writeInt((int) p[1]);
                out.write(new byte[]{0, (byte) 150, 0, 90, 9, 0, (byte) p[3], 0, 0, 0, 0, 0, 0});
            }
            out.write(points.length);
            out.writeInt(0);
            out.flush();
            assertEquals(points.length, new DataInputStream(in).readInt());
        }
    }

    @Test
    public void avlRecordIsAckedAndDumped() throws Exception {
        try (InboundRig rig = new InboundRig(14, "\"HOST\":\"0.0.0.0\",\"PORT\":\"17334\",\"CONNECTION_TIMEOUT\":\"120\"")) {
            ConnectorsIT.awaitListening(17334, true);
            avl(17334, 861320000000011L, new long[]{System.currentTimeMillis(), 557500000, 376200000, 60});
            rig.awaitDump(1);
            rig.awaitDump(0);
        }
    }
}
