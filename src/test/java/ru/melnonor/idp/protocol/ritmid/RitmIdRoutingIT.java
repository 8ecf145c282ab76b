/*
 * A chain is built inside one program. A KONTAKT input on 17311 is routed with recovery policy 2
 * to a RITM_ID_OUT that connects to a RITM_ID_IN on 17312. A panel is driven through
 * KontaktIT.panel, and packet_dumps are counted per connector and IMEI. RITM_ID_IN is stopped and
 * started twice, and each outage's records must arrive exactly once, with last_packets pointing at
 * the newest KONTAKT dump.
 */
package ru.melnonor.idp.protocol.ritmid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.protocol.contact5.KontaktIT;
import ru.melnonor.idp.restapi.ConnectorsIT;
import ru.melnonor.idp.restapi.Rest;

/**
 * KONTAKT routed to RITM_ID_OUT, aimed at a RITM_ID_IN of the same program; what the
 * panel sends while RITM_ID_IN is stopped is replayed from last_packets once it is started again.
 */
public class RitmIdRoutingIT {

    /**
     * Arguments are the connector id, then the IMEI; the count covers every session of that
     * connector for that device.
     */
    private static final String DUMPS = "select count(*) from packet_dumps pd join sessions s on s.uuid = pd.session_uuid"
            + " where s.connector_id = ? and s.imei = ?";

    @Test
    public void routedToRitmIdInAndBacklogReplayed() throws Exception {
        long imei = 861300000000020L;
        String in = ConnectorsIT.create("it-kontakt-rin-" + System.nanoTime(), 13, false,
                "\"HOST\":\"0.0.0.0\",\"PORT\":\"17312\",\"CONNECTION_TIMEOUT\":\"120\"");
        String out = ConnectorsIT.create("it-kontakt-rout-" + System.nanoTime(), 24, true,
                "\"HOST\":\"127.0.0.1\",\"PORT\":\"17312\",\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"");
        String kontakt = ConnectorsIT.create("it-kontakt-rk-" + System.nanoTime(), 2, false,
                "\"HOST\":\"0.0.0.0\",\"PORT\":\"17311\",\"CONNECTION_TIMEOUT\":\"120\",\"OBJECT_PREFIX\":\"0\",\"AUTH_BY_IMEI\":\"1\"");
        try {
            assertEquals(200, Rest.post("connectors/route", Rest.ROOT, "{\"from\":" + kontakt + ",\"to\":" + out + ",\"recoveryPolicyId\":2}").status);
            ConnectorsIT.awaitListening(17311, true);
            ConnectorsIT.awaitListening(17312, true);

            // RITM_ID_OUT connects 5 s after its start; what comes before is not routed (no last_packets row yet)
            for (int i = 0; KontaktIT.await(DUMPS, n -> true, in, imei) == 0; i++) {
                assertTrue(i < 15, "nothing reached RITM_ID_IN");
                assertEquals("+ACK00015A", KontaktIT.panel(17311, imei));
                Thread.sleep(1000);
            }
            // online, event and offline records are stored at RITM_ID_IN as well; delivery is recorded
            String delivered = "select count(*) from last_packets lp where lp.from_id = ? and lp.to_id = ? and lp.packet_id ="
                    + " (select max(pd.id) from packet_dumps pd join sessions s on s.uuid = pd.session_uuid where s.connector_id = ?)";
            // Snapshot counts taken once routing works; later waits compare against these, not
            // against fixed numbers.
            long sent = KontaktIT.await(DUMPS, n -> true, kontakt, imei);
            // The delivered query gives 1 only when the last_packets row for KONTAKT to
            // RITM_ID_OUT holds the id of KONTAKT's newest dump, so everything sent so far has
            // gone out.
            KontaktIT.await(delivered, n -> n == 1, kontakt, out, kontakt);
            long stored = KontaktIT.await(DUMPS, n -> true, in, imei);

            Rest.post("connectors/stop", Rest.ROOT, "{\"id\":" + in + "}");
            ConnectorsIT.awaitListening(17312, false);
            assertEquals("+ACK00015A", KontaktIT.panel(17311, imei));
            // One panel session adds 3 dumps at KONTAKT (online, event, offline), hence sent + 3,
            // while RITM_ID_IN's count must stay at stored.
            KontaktIT.await(DUMPS, n -> n == sent + 3, kontakt, imei);
            assertEquals(stored, KontaktIT.await(DUMPS, n -> true, in, imei));

            Rest.post("connectors/start", Rest.ROOT, "{\"id\":" + in + "}");
            // After the restart the three records that waited arrive, giving stored + 3.
            KontaktIT.await(DUMPS, n -> n == stored + 3, in, imei);
            KontaktIT.await(delivered, n -> n == 1, kontakt, out, kontakt);

            // a second outage replays only what is new
            Rest.post("connectors/stop", Rest.ROOT, "{\"id\":" + in + "}");
            ConnectorsIT.awaitListening(17312, false);
            assertEquals("+ACK00015A", KontaktIT.panel(17311, imei));
            // The second session brings KONTAKT to sent + 6.
            KontaktIT.await(DUMPS, n -> n == sent + 6, kontakt, imei);
            Rest.post("connectors/start", Rest.ROOT, "{\"id\":" + in + "}");
            KontaktIT.await(delivered, n -> n == 1, kontakt, out, kontakt);
            // An exact stored + 6 shows that the first outage's three records were not sent a
            // second time.
            assertEquals(stored + 6, KontaktIT.await(DUMPS, n -> true, in, imei));
        } finally {
            // Deletion is in finally, so all three connectors are removed even when an assertion
            // fails.
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + kontakt + "}");
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + out + "}");
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + in + "}");
        }
    }
}
