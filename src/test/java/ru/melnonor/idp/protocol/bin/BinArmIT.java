package ru.melnonor.idp.protocol.bin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.idp.restapi.Rest;

/** REST arm reaches a logged-in BIN device as partition query + area store, and its ack is the REST result. */
public class BinArmIT {

    @Test
    public void armOverRest() throws Exception {
        String bin = BinTestDevice.connector("it-bin-arm-" + System.nanoTime(), 17352);
        String imei = "86135000000002" + (System.currentTimeMillis() % 10);
        try (BinTestDevice d = new BinTestDevice(17352, imei)) {
            d.login("TEST.001.000", 0x21);
            d.ack(d.expect(1451)); // login handled
            CompletableFuture<Rest> arm = CompletableFuture.supplyAsync(() -> {
                try {
                    return Rest.post("objects/arm", Rest.ROOT, "{\"imei\":" + imei + ",\"area\":2}");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // partition list: structure 1 is area 2 (code 0, delay 0)
            d.reply(d.expect(100), 100, 1, Utils.hexToBytes("02000000"));
            byte[] area = d.expect(103);
            // index 0x0067, structure 1, 2 bytes: partition 1, state 1 (armed)
            assertEquals("670001000200" + "0101", Utils.bytesToHex(Arrays.copyOfRange(area, 12, 20)));
            d.ack(area);
            Rest r = arm.get();
            assertEquals(200, r.status, r.body);
            assertEquals("{\"success\":1}", r.body);
        } finally {
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + bin + "}");
        }
    }
}
