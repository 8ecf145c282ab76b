/*
 * Routes a BIN inbound connector to an outbound Surgard connector whose far end is a stub process
 * logging to a temp file. A test device logs in, stores one alarm history record, sets up a track
 * profile and stores one track record. The test checks both dumps in the database, waits for the
 * alarm code in the stub's log, and checks that a last_packets row records the delivery. Both
 * connectors are removed and the stub stopped in finally, whatever the outcome.
 */
package ru.melnonor.idp.protocol.bin;

import java.io.File;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import ru.melnonor.bin2.protocol.Utils;
import ru.melnonor.idp.connector.PeerRig;
import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.idp.restapi.Rest;

/** A BIN device logs in with XTEA, sends alarm and track history; both are dumped and routed to a Surgard receiver. */
public class BinLoginHistoryIT {

    @Test
    public void loginAlarmAndTrackHistory() throws Exception {
        String bin = BinTestDevice.connector("it-bin-history-" + System.nanoTime(), 17350);
        // The outbound connector (protocol 18, third argument true) dials the stub on 17351.
        String out = ConnectorsIT.create("it-bin-surgard-" + System.nanoTime(), 18, true,
                "\"HOST\":\"127.0.0.1\",\"PORT\":\"17351\",\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"");
        String imei = "86135000000001" + (System.currentTimeMillis() % 10);
        File log = File.createTempFile("bin-surgard", ".log");
        // The stub's output, merged with its errors, goes to the log that the test polls below.
        Process receiver = new ProcessBuilder("java", "stubs/surgard/SurgardStub.java", "17351")
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            assertEquals(200, Rest.post("connectors/route", Rest.ROOT, "{\"from\":" + bin + ",\"to\":" + out + ",\"recoveryPolicyId\":2}").status);
            // Polls up to 100 × 200 ms, about 20 s, for the outbound connector to reach the stub
            // before the device sends anything.
            for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains("connected"); i++) {
                Thread.sleep(200); // the receiver connector connects a few seconds after its start
            }
            try (BinTestDevice d = new BinTestDevice(17350, imei)) {
                d.login("TEST.001.000", 0x1234);
                d.ack(d.expect(1451)); // history allowed
                // one alarm record: id 1, 17.03.24 10:20:30, account 0x1234, E123 partition 05 zone 125
                byte[] alarm = d.store(1452, 1, Utils.hexToBytes("01000000" + "170324102030" + "3412" + "18" + "2311" + "05" + "5B12"));
                // Byte 10 of the reply equal to 4 marks the store as acknowledged.
                assertEquals(4, alarm[10], "history store ack");
                // track profile 1: parameters 1 (profile), 4 (record id), 5, 6 (lat, lon), 7 (date), 8 (time)
                d.store(175, 1, Utils.hexToBytes("F201" + "00".repeat(30)));
                d.store(179, 1, Utils.hexToBytes("010404040404"));
                byte[] track = d.store(1454, 1, Utils.hexToBytes("01" + "07000000" + "40E20100" + "80C3C901" + "26121700" + "30201000"));
                assertEquals(4, track[10], "track store ack");
            }
            String dumps = "select count(*) from packet_dumps p join sessions s on s.uuid = p.session_uuid where s.connector_id = ?"
                    + " and s.imei = ? and p.payload like ?";
            // Matches by payload substring among dumps of this connector's sessions for this IMEI;
            // exactly one row is expected.
            assertEquals(1, PeerRig.query(dumps, bin, imei, "%123418112305125B%"), "alarm record dumped with its ACID");
            assertEquals(1, PeerRig.query(dumps, bin, imei, "%IDPVoyagerHistoryRec%"), "track record dumped");
            // Delivery to the stub is asynchronous, so the test polls the log again, for at most
            // about 20 s.
            for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath())).contains("E12305125"); i++) {
                Thread.sleep(200);
            }
            assertTrue(new String(Files.readAllBytes(log.toPath())).contains("E12305125"), "receiver got E123 partition 05 zone 125");
            // A last_packets row for the pair shows that the outbound side recorded the delivery.
            assertEquals(1, PeerRig.query("select count(*) from last_packets where from_id = ? and to_id = ?", bin, out), "delivery recorded");
        } finally {
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + bin + "}");
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + out + "}");
            receiver.destroy();
            receiver.waitFor();
            // Prints the stub's log so it appears in the test output.
            System.out.println(new String(Files.readAllBytes(log.toPath())));
        }
    }
}
