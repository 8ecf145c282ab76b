package ru.melnonor.idp.connector.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;
import ru.melnonor.idp.connector.json.JsonConnectorIT;
import ru.melnonor.idp.restapi.Rest;

/**
 * METRICS: asks the HTTP stand-in for /devices/list and posts /devices/set-status; a JSON
 * device's energy record is posted to /history/{imei}, and again after the server was down (the
 * connector asks the server again every 60 s).
 */
public class MetricsOutIT {

    @Test
    public void energyRecordIsPostedAndWaitsWhileTheServerIsDown() throws Exception {
        try (PeerRig rig = new PeerRig(3, 17427); Socket device = rig.login("861410000000031")) {
            rig.peer("listening on", "java", "stubs/http/HttpStub.java", "17437", "861410000000031");
            rig.route(30, 4, "\"URL\":\"http://127.0.0.1:17437/metrics\",\"USER\":\"u\",\"PASSWORD\":\"p\",\"RESEND_TIMEOUT\":\"1\"");
            rig.settle("POST /metrics/devices/set-status Authorization: Basic dTpw\n{\"idpHost\":\"127.0.0.1\",\"idpPort\":8080,\"devices\":{\"861410000000031\":");
            int[] rid = {30};
            rig.check("POST /metrics/history/861410000000031 Authorization: Basic dTpw\n[{\"rid\":", () -> assertEquals(JsonConnectorIT.sign("{\"receive_correct_messages\":[" + ++rid[0] + "]}"),
                    PeerRig.json(device, "{\"rid\":" + rid[0] + ",\"date_and_time\":\"17.12.2026 12:00:00\",\"contact_id\":{\"event_code\":731,\"event_type\":1},"
                            + "\"energy\":{\"date_and_time_meter\":\"17.12.2026 12:00:00\",\"A+\":1234}}")));
            // stopped and started again over REST, it posts the next record
            for (String op : new String[] {"stop", "start"}) {
                assertEquals(200, Rest.post("connectors/" + op, Rest.ROOT, "{\"id\":" + rig.out + "}").status);
            }
            PeerRig.json(device, "{\"rid\":" + ++rid[0] + ",\"date_and_time\":\"17.12.2026 12:00:00\",\"contact_id\":{\"event_code\":731,\"event_type\":1},"
                    + "\"energy\":{\"date_and_time_meter\":\"17.12.2026 12:00:00\",\"A+\":4321}}");
            rig.awaitPrinted("\"A+\":4321", 1);
        }
    }
}
