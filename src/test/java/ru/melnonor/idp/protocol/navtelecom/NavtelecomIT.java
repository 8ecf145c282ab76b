package ru.melnonor.idp.protocol.navtelecom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.protocol.InboundRig;

/**
 * A Navtelecom tracker sends the NTCB handshake with its IMEI (*<S), the FLEX 10 field set (*<FLEX) and one
 * current-state record (7E 43 + CRC): a track point and the link event 760. Checksums are not checked by the
 * connector and sent as 0.
 */
public class NavtelecomIT {

    @Test
    public void flexRecordIsAckedAndDumped() throws Exception {
        try (InboundRig rig = new InboundRig(16, "\"HOST\":\"0.0.0.0\",\"PORT\":\"17335\",\"CONNECTION_TIMEOUT\":\"120\"").connect(17335)) {
            assertEquals("404e544300000000010000000300455e2a3c53", rig.send(ntcb("*>S:861320000000012".getBytes(StandardCharsets.US_ASCII)), 19));
            // fields 1 (id), 2 (event), 3 (time), 9 (valid time), 10-11 (lat/lon, minutes * 10000), 12 (alt dm), 13 (speed), 14 (course)
            byte[] flex = ByteBuffer.allocate(12).put("*>FLEX".getBytes(StandardCharsets.US_ASCII))
                    .put(new byte[] {(byte) 0xB0, 0x0A, 0x0A, 14, (byte) 0xE0, (byte) 0xFC}).array();
            assertEquals("404e544300000000010000000900b1a02a3c464c4558b00a0a", rig.send(ntcb(flex), 25));
            int now = (int) (System.currentTimeMillis() / 1000);
            ByteBuffer current = ByteBuffer.allocate(35).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x7E).put((byte) 0x43)
                    .putInt(7).putShort((short) 0).putInt(now).putInt(now).putInt(33450000).putInt(22572000)
                    .putInt(1500).putFloat(60f).putShort((short) 90).put((byte) 0);
            assertEquals("7e43b9", rig.send(current.array(), 3));
            rig.awaitDump(1);
            rig.awaitDump(0);
        }
    }

    /** "@NTC", receiver 1, sender 0, data length, data and header checksums (0), data. */
    static byte[] ntcb(byte[] data) {
        return ByteBuffer.allocate(16 + data.length).order(ByteOrder.LITTLE_ENDIAN).put("@NTC".getBytes(StandardCharsets.US_ASCII))
                .putInt(1).putInt(0).putShort((short) data.length).putShort((short) 0).put(data).array();
    }
}
