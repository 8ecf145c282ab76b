package ru.melnonor.idp.protocol.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;
import ru.melnonor.idp.connector.json.JsonConnectorIT;

/**
 * A JSON device's track point is published to Debian's mosquitto (run here on its own port,
 * persistent) under IDP/{imei}/json, where mosquitto_sub sees it; what waited while the broker was
 * down goes out with the next record after it is back.
 */
public class MqttOutIT {

    private static long send(PeerRig rig, Socket device, int rid) throws Exception {
        assertEquals(JsonConnectorIT.sign("{\"receive_correct_messages\":[" + rid + "]}"), PeerRig.json(device, "{\"rid\":" + rid
                + ",\"date_and_time\":\"17.12.2026 12:00:00\",\"gps\":{\"latitude\":55.75,\"longitude\":37.61,\"speed\":1.5,\"angle\":90,\"satellites\":7}}"));
        return rig.newest();
    }

    @Test
    public void trackPointIsPublishedAndWaitsWhileTheBrokerIsDown() throws Exception {
        File dir = Files.createTempDirectory("it-peers-mqtt").toFile();
        File conf = new File(dir, "mosquitto.conf");
        Files.write(conf.toPath(), ("listener 17438 127.0.0.1\nallow_anonymous true\nuser root\npersistence true\npersistence_location " + dir
                + "/\nlog_dest stderr\n").getBytes(StandardCharsets.US_ASCII));
        try (PeerRig rig = new PeerRig(3, 17428); Socket device = rig.login("861410000000051")) {
            rig.peer("running", "mosquitto", "-c", conf.getPath());
            rig.watch("mosquitto_sub", "-p", "17438", "-t", "IDP/861410000000051/json", "-v", "-q", "1", "-c", "-i", "it-peers-sub");
            rig.route(27, 1, "\"HOST\":\"127.0.0.1\",\"PORT\":\"17438\",\"MQTT_USER\":\"\",\"MQTT_PASSWORD\":\"\",\"QOS\":\"1\",\"RETAIN\":\"0\",\"CONNECTION_TIMEOUT\":\"10\"");
            rig.settle(" as paho");
            String expected = "IDP/861410000000051/json {\"rid\":";
            long first = send(rig, device, 51);
            rig.awaitPrinted(expected, 1);
            rig.awaitDelivered(first);
            rig.stopPeer();
            long second = send(rig, device, 52);
            assertTrue(rig.delivered() < second);
            rig.startPeer();
            // what waited goes out with the next record, once the client has reconnected
            rig.awaitPrinted(" as paho", 2);
            long third = send(rig, device, 53);
            rig.awaitPrinted(expected, 3);
            rig.awaitDelivered(third);
        }
    }
}
