/*
 * Adds a whole V1 read frame for a BIN device as a deferred command over REST and checks that the
 * REST listing shows it. The device then reconnects and must receive exactly those bytes right
 * after login. After that, the listing must no longer contain the frame.
 */
package ru.melnonor.idp.protocol.bin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.melnonor.bin2.commands.ReadCommandV1;
import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.idp.restapi.Rest;

/** A deferred arbitrary command added over REST is sent to the BIN device at its next login and then dropped. */
public class BinDeferredIT {

    @Test
    public void deferredArbitraryCommandAtLogin() throws Exception {
        String bin = BinTestDevice.connector("it-bin-deferred-" + System.nanoTime(), 17353);
        // The last digit comes from the clock, so repeated runs use differing IMEIs.
        String imei = "86135000000003" + (System.currentTimeMillis() % 10);
        // a whole V1 frame: read VER_INFO (120), packet number 0x77, server -> device
        ReadCommandV1 frame = new ReadCommandV1((short) 0x77, (byte) 0xFD, (byte) 0xFF);
        frame.addIndexedCommand((short) 120);
        ByteBuffer b = frame.compile();
        // Copies only the compiled bytes; the buffer's backing array can be longer than its
        // content.
        byte[] bytes = Arrays.copyOf(b.array(), b.remaining());
        String hex = Utils.bytesToHex(bytes);
        String imeiBody = "{\"imei\":" + imei + "}";
        try {
            try (BinTestDevice d = new BinTestDevice(17353, imei)) {
                // The device logs in once first so the object with this IMEI exists.
                d.login("TEST.001.000", 0x31); // the first login registers the object
                d.ack(d.expect(1451));
            }
            Rest added = Rest.post("deffered-commands/add", Rest.ROOT, "{\"imeis\":[" + imei + "],\"bin\":\"" + hex + "\"}");
            assertEquals(200, added.status, added.body);
            assertTrue(Rest.post("deffered-commands/get-arbitrary", Rest.ROOT, imeiBody).body.contains(hex));
            try (BinTestDevice d = new BinTestDevice(17353, imei)) {
                d.login("TEST.001.000", 0x31);
                // The frame arrives unchanged as the reply to the second login.
                assertArrayEquals(bytes, d.expect(120), "the deferred frame as stored");
            }
            assertFalse(Rest.post("deffered-commands/get-arbitrary", Rest.ROOT, imeiBody).body.contains(hex), "sent once, then removed");
        } finally {
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + bin + "}");
        }
    }
}
