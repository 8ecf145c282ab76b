package ru.melnonor.idp.protocol.teltonika_fmb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.protocol.InboundRig;

/** J23: a Teltonika FMB logs in with its IMEI (ack 01), sends one Codec 8 AVL record (ack 00000001): a track point and the link event 760. */
public class TeltonikaFmbIT {

    @Test
    public void avlRecordIsAckedAndDumped() throws Exception {
        try (InboundRig rig = new InboundRig(14, "\"HOST\":\"0.0.0.0\",\"PORT\":\"17334\",\"CONNECTION_TIMEOUT\":\"120\"").connect(17334)) {
            assertEquals("01", rig.send(("\0\u000f861320000000011").getBytes(StandardCharsets.US_ASCII), 1));
            // zeroes, data length, codec 8, 1 record: ts, priority, lon, lat (1e-7 deg), alt, angle, sats, speed km/h,
            // no IO elements; record count again and the CRC (not checked by the connector)
            ByteBuffer avl = ByteBuffer.allocate(45).putInt(0).putInt(33).put((byte) 8).put((byte) 1)
                    .putLong(System.currentTimeMillis()).put((byte) 0).putInt(376200000).putInt(557500000)
                    .putShort((short) 150).putShort((short) 90).put((byte) 7).putShort((short) 60).put(new byte[6])
                    .put((byte) 1).putInt(0);
            assertEquals("00000001", rig.send(avl.array(), 4));
            rig.awaitDump(1);
            rig.awaitDump(0);
        }
    }
}
