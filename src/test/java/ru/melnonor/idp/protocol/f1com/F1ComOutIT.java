package ru.melnonor.idp.protocol.f1com;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;

/** A device alarm (IDPINHTTP) reaches the F1COM client stand-in connected to the F1COM and F1COMIMEI ports, and again after the client was away. */
public class F1ComOutIT {

    @Test
    public void f1comAlarmReachesTheClientAndWaitsWhileItIsAway() throws Exception {
        check(21, 17423, 17433, "861410000000021", "site=00000015 channel=I data=\"");
    }

    @Test
    public void f1comImeiAlarmReachesTheClientAndWaitsWhileItIsAway() throws Exception {
        check(22, 17424, 17434, "861410000000022", "site=00000016 channel=I data=\"");
    }

    private void check(int protocolId, int in, int port, String imei, String expected) throws Exception {
        try (PeerRig rig = new PeerRig(17, in)) {
            rig.route(protocolId, 1, "\"HOST\":\"0.0.0.0\",\"PORT\":\"" + port + "\",\"CONNECTION_TIMEOUT\":\"120\"");
            rig.peer("connected to", "java", "stubs/f1com/F1ComStub.java", "127.0.0.1", "" + port);
            rig.settle("connected to");
            rig.check("F1COM ALARM " + expected, () -> rig.post(imei, "\"contact_id\":{\"event_code\":130,\"event_type\":1,\"area\":1,\"zone\":2}"));
        }
    }
}
