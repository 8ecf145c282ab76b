package ru.melnonor.idp.protocol.bin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.idp.restapi.Rest;

/**
 * Firmware update of a BIN device from the device-info stand-in (port 8090, offers TEST.002.000 for TEST.001.000):
 * 128-byte BOOT_SER blocks, then CRC32, then WRITE, after which the server closes the connection.
 */
public class BinFirmwareIT {

    @Test
    public void firmwareSentBlockByBlock() throws Exception {
        String bin = BinTestDevice.connector("it-bin-firmware-" + System.nanoTime(), 17354);
        String imei = "86135000000004" + (System.currentTimeMillis() % 10);
        Process devinfo = new ProcessBuilder("java", "stubs/devinfo/DevInfoStub.java", "8090", "stubs/devinfo/files")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start(); // exits at once if one already runs
        byte[] rtm = Files.readAllBytes(Paths.get("stubs/devinfo/files/fw/TEST.002.000.rtm"));
        try (BinTestDevice d = new BinTestDevice(17354, imei)) {
            ConnectorsIT.awaitListening(8090, true, 20);
            d.login("TEST.001.000", 0x41);
            d.ack(d.expect(1451)); // login handled, firmware info built
            assertEquals(200, Rest.post("objects/firmware-update-start", Rest.ROOT, "{\"imeis\":[" + imei + "]}").status);
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            for (int block = 1; block <= rtm.length / 128; block++) {
                byte[] p = d.expect(0xFFFA);
                assertEquals(block, (p[14] & 0xFF) | (p[15] & 0xFF) << 8, "block number");
                if (block == 8) { // the progress follows the blocks taken
                    Rest status = Rest.post("objects/firmware-update-status", Rest.ROOT, "{\"imei\":" + imei + "}");
                    assertTrue(status.body.matches(".*\"percent\":[1-9][0-9]?[,}].*"), status.body);
                }
                got.write(p, 18, 128);
                d.ack(p);
            }
            assertArrayEquals(rtm, got.toByteArray());
            byte[] crc = d.expect(0xFFF7);
            assertEquals(rtm.length, (crc[22] & 0xFF) | (crc[23] & 0xFF) << 8, "size after the CRC32");
            d.ack(crc);
            d.ack(d.expect(0xFFF8));
            try {
                d.read();
                throw new AssertionError("connection still open after WRITE");
            } catch (EOFException | java.net.SocketException e) {
                // closed by the server
            }
        } finally {
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + bin + "}");
            devinfo.destroy();
            devinfo.waitFor(); // port free for the next test
        }
    }
}
