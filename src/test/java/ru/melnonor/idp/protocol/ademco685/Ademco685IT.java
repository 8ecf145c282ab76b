package ru.melnonor.idp.protocol.ademco685;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.protocol.InboundRig;

/** An Ademco 685 frame (account 0x1337, data A2 = alarm 131) is acked with 0x06 and dumped as an event. */
public class Ademco685IT {

    @Test
    public void frameIsAckedAndDumped() throws Exception {
        try (InboundRig rig = new InboundRig(12, "\"HOST\":\"0.0.0.0\",\"PORT\":\"17333\",\"OBJECT_PREFIX\":\"132\",\"USE_EXISTING_IMEI\":\"0\",\"CONNECTION_TIMEOUT\":\"120\"")) {
            assertEquals("06", rig.connect(17333).send("\n18 1337 A2\r".getBytes(StandardCharsets.US_ASCII), 1));
            // a frame whose account is not hex is dropped without an ACK and does not hold up the next one
            assertEquals("06", rig.send("\n18 13X7 A2\r\n18 1337 A2\r".getBytes(StandardCharsets.US_ASCII), 1));
            rig.awaitDump(0);
        }
    }
}
