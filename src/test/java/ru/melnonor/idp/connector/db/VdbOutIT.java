package ru.melnonor.idp.connector.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;
import ru.melnonor.idp.restapi.Rest;

/** A device's track point and alarm (IDPINHTTP, imei ...061, account 61 = 003D) become rows of records and sgn (STR2 the Surgard line) in the GR database and are marked delivered; with the GR database failing a point waits and is written after the connector's restart. */
public class VdbOutIT {

    @Test
    public void trackPointAndAlarmAreWrittenToTheGrDatabase() throws Exception {
        for (String table : new String[] {"records", "sgn"}) {
            PeerRig.query("gr", "delete from " + table + " where ID_OBJ = 61", new Object[0]);
        }
        PeerRig.query("gr", "insert ignore into obj(ID) values (61)", new Object[0]);
        try (PeerRig rig = new PeerRig(17, 17429)) {
            rig.route(31, 3, "\"javax.persistence.jdbc.driver\":\"org.mariadb.jdbc.Driver\",\"javax.persistence.jdbc.url\":\"jdbc:mariadb://127.0.0.1:3306/gr\","
                    + "\"javax.persistence.jdbc.user\":\"idp\",\"javax.persistence.jdbc.password\":\"idp\",\"PLIST_VDB\":\"*\"");
            rig.settle(null);
            rig.post("861410000000061", "\"gps\":{\"latitude\":55.75,\"longitude\":37.61,\"altitude\":150,\"speed\":12.5,\"angle\":90,\"sat\":9}");
            rig.post("861410000000061", "\"contact_id\":{\"event_code\":130,\"event_type\":1,\"area\":1,\"zone\":2}");
            rig.awaitDelivered(rig.newest());
            assertEquals(1, PeerRig.query("gr", "select count(*) from records where ID_OBJ = 61 and LAT = 55.75 and LON = 37.61", new Object[0]));
            assertEquals(1, PeerRig.query("gr", "select count(*) from sgn where ID_OBJ = 61 and ZONA = 2 and RAZDEL = 1 and STR2 = '5011 18003DE13001002'", new Object[0]));
            // Peer down (only this connector writes to gr): the point, routed within 0.5 s, fails to
            // be written and waits; the connector replays it when started again with the peer back.
            PeerRig.query("gr", "rename table records to records_down", new Object[0]);
            long waiting;
            try {
                rig.post("861410000000061", "\"gps\":{\"latitude\":55.76,\"longitude\":37.62,\"altitude\":150,\"speed\":12.5,\"angle\":90,\"sat\":9}");
                waiting = rig.newest();
                for (int i = 0; i < 20; i++, Thread.sleep(100)) {
                    assertTrue(rig.delivered() < waiting);
                }
            } finally {
                PeerRig.query("gr", "rename table records_down to records", new Object[0]);
            }
            assertEquals(200, Rest.post("connectors/stop", Rest.ROOT, "{\"id\":" + rig.out + "}").status);
            assertEquals(200, Rest.post("connectors/start", Rest.ROOT, "{\"id\":" + rig.out + "}").status);
            rig.awaitDelivered(waiting);
            assertEquals(2, PeerRig.query("gr", "select count(*) from records where ID_OBJ = 61", new Object[0]));
        }
    }
}
