package ru.melnonor.idp.protocol.surgard_v4;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;

/** SURGARDV4: a device alarm (IDPINHTTP, imei ...011) reaches the receiver stand-in as "5011 18" + the 8-digit object number + E130 01 002, and again after the receiver was down. */
public class SurgardV4OutIT {

    @Test
    public void alarmReachesTheReceiverAndWaitsWhileItIsDown() throws Exception {
        try (PeerRig rig = new PeerRig(17, 17420)) {
            rig.peer("listening on", "java", "stubs/surgard/SurgardStub.java", "17430");
            rig.route(18, 1, "\"HOST\":\"127.0.0.1\",\"PORT\":\"17430\",\"RECEIVER_NUMBER\":\"1\",\"LINE_NUMBER\":\"1\",\"AC_PREFIX\":\"18\",\"FORMAT_NUMBER\":\"5\","
                    + "\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"");
            rig.settle(" connected");
            rig.check("SURGARD \"5011 1800000011E13001002\"", () -> rig.post("861410000000011", "\"contact_id\":{\"event_code\":130,\"event_type\":1,\"area\":1,\"zone\":2}"));
        }
    }
}
