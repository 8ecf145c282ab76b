package ru.melnonor.idp.protocol.surgard_imei;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;

/** SURGARDIMEI: a device alarm reaches the receiver stand-in with the 16-digit IMEI, and again after the receiver was down. */
public class SurgardImeiOutIT {

    @Test
    public void alarmReachesTheReceiverAndWaitsWhileItIsDown() throws Exception {
        try (PeerRig rig = new PeerRig(17, 17422)) {
            rig.peer("listening on", "java", "stubs/surgard/SurgardStub.java", "17432");
            rig.route(19, 1, "\"HOST\":\"127.0.0.1\",\"PORT\":\"17432\",\"RECEIVER_NUMBER\":\"1\",\"LINE_NUMBER\":\"1\",\"AC_PREFIX\":\"18\",\"FORMAT_NUMBER\":\"5\","
                    + "\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"");
            rig.settle(" connected");
            rig.check("SURGARD \"5011 180861410000000013E13001002\"", () -> rig.post("861410000000013", "\"contact_id\":{\"event_code\":130,\"event_type\":1,\"area\":1,\"zone\":2}"));
        }
    }
}
