package ru.melnonor.idp.protocol.arnavi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.protocol.InboundRig;

/** An Arnavi tracker sends its header with the IMEI (7B 00 00 7D) and a package of one tag packet (7B 00 07 7D): a track point and the link event 760. */
public class ArnaviIT {

    @Test
    public void packageIsAckedAndDumped() throws Exception {
        try (InboundRig rig = new InboundRig(15, "\"HOST\":\"0.0.0.0\",\"PORT\":\"17336\",\"CONNECTION_TIMEOUT\":\"120\"").connect(17336)) {
            ByteBuffer header = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0xFF).put((byte) 0x22).putLong(861320000000013L);
            assertEquals("7b00007d", rig.send(header.array(), 4));
            // package 7: tag packet (type 1, 15 bytes, time) with lat (3), lon (4) and course/2, alt/10, sats, knots (5);
            // the packet CRC (not checked by the connector), end 5D
            ByteBuffer pack = ByteBuffer.allocate(26).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x5B).put((byte) 7)
                    .put((byte) 1).putShort((short) 15).putInt((int) (System.currentTimeMillis() / 1000))
                    .put((byte) 3).putFloat(55.75f).put((byte) 4).putFloat(37.62f).put(new byte[] {5, 45, 15, 0x34, 32})
                    .put((byte) 0).put((byte) 0x5D);
            assertEquals("7b00077d", rig.send(pack.array(), 4));
            rig.awaitDump(1);
            rig.awaitDump(0);
        }
    }
}
