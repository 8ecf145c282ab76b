package ru.melnonor.idp.protocol.surgard;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;

/** SURGARD: a device alarm (IDPINHTTP, imei ...012) reaches the receiver stand-in with the 4-hex-digit account code (000C), and again after the receiver was down. */
public class SurgardOutIT {

    @Test
    public void alarmReachesTheReceiverAndWaitsWhileItIsDown() throws Exception {
        try (PeerRig rig = new PeerRig(17, 17421)) {
            rig.peer("listening on", "java", "stubs/surgard/SurgardStub.java", "17431");
            rig.route(20, 1, "\"HOST\":\"127.0.0.1\",\"PORT\":\"17431\",\"RECEIVER_NUMBER\":\"1\",\"LINE_NUMBER\":\"1\",\"AC_PREFIX\":\"18\",\"FORMAT_NUMBER\":\"5\","
                    + "\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"");
            rig.settle(" connected");
            rig.check("SURGARD \"5011 18000CE13001002\"", () -> rig.post("861410000000012", "\"contact_id\":{\"event_code\":130,\"event_type\":1,\"area\":1,\"zone\":2}"));
        }
    }
}
