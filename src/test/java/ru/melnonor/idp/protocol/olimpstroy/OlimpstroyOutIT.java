package ru.melnonor.idp.protocol.olimpstroy;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;

/** OLIMPSTROY: a device track point (IDPINHTTP) is posted to the HTTP stand-in as PutCoord with Basic auth, and again after the server was down. */
public class OlimpstroyOutIT {

    @Test
    public void trackPointIsPostedAndWaitsWhileTheServerIsDown() throws Exception {
        try (PeerRig rig = new PeerRig(17, 17426)) {
            rig.peer("listening on", "java", "stubs/http/HttpStub.java", "17436");
            rig.route(29, 4, "\"URL\":\"http://127.0.0.1:17436/olimpstroy\",\"HTTP_LOGIN\":\"u\",\"HTTP_PASSWORD\":\"p\",\"OBJECT_IDENTIFIER\":\"IMEI\","
                    + "\"OLIMPSTROY_FORMAT\":\"\",\"POINTS_PER_PACKET\":\"1\",\"RESEND_TIMEOUT\":\"1\"");
            rig.settle(null);
            rig.check("POST /olimpstroy Authorization: Basic dTpw\n<?xml version=\"1.0\" encoding=\"windows-1251\"?>", () -> rig.post("861410000000042",
                    "\"gps\":{\"latitude\":55.75,\"longitude\":37.61,\"altitude\":150,\"speed\":12.5,\"angle\":90,\"sat\":9}"));
            rig.awaitPrinted("<ObjectID>861410000000042</ObjectID>", 2);
        }
    }
}
