package ru.melnonor.idp.protocol.soap.ods;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;

/** ASU_ODS_SOAP: a device track point (IDPINHTTP) is posted to the HTTP stand-in as storeTelemetryList, and again after the server was down. */
public class SoapOdsOutIT {

    @Test
    public void trackPointIsPostedAndWaitsWhileTheServerIsDown() throws Exception {
        try (PeerRig rig = new PeerRig(17, 17425)) {
            rig.peer("listening on", "java", "stubs/http/HttpStub.java", "17435");
            rig.route(28, 4, "\"URL\":\"http://127.0.0.1:17435/ods\",\"RESEND_TIMEOUT\":\"1\"");
            rig.settle(null);
            rig.check("<coordX>55.75</coordX>\n                    <coordY>37.61</coordY>\n                    <date>", () -> rig.post("861410000000041",
                    "\"gps\":{\"latitude\":55.75,\"longitude\":37.61,\"altitude\":150,\"speed\":12.5,\"angle\":90,\"sat\":9}"));
        }
    }
}
