/*
 * An IDPINHTTP connector is set up on 17337 through InboundRig. The test POSTs two JSON bodies to
 * /history that share the same imei, version and current UTC time, one carrying gps and one
 * carrying contact_id. It expects 200 for each, then waits for a dump of type 1 and one of type 0.
 */
package ru.melnonor.idp.protocol.inhttp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.protocol.InboundRig;
import ru.melnonor.idp.restapi.ConnectorsIT;

/** A device POSTs a GPS point and a Contact ID event to /history of an IDPINHTTP port: 200 OK to each, a track point and an event dump. */
public class InHttpIT {

    @Test
    public void historyIsAnsweredAndDumped() throws Exception {
        try (InboundRig rig = new InboundRig(17, "\"HOST\":\"0.0.0.0\",\"PORT\":\"17337\",\"CONNECTION_TIMEOUT\":\"120\"")) {
            ConnectorsIT.awaitListening(17337, true);
            // The time is formatted in UTC as dd.MM.yyyy HH:mm:ss, so the posted time is the
            // current moment whatever the host's zone.
            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // head ends with a comma; each post adds one more member and the closing brace.
            String head = "{\"imei\":\"861320000000014\",\"version\":\"V-HTTP.1\",\"date_and_time\":\"" + f.format(new Date()) + "\",";
            assertEquals(200, post(head + "\"gps\":{\"latitude\":55.75,\"longitude\":37.62,\"speed\":60,\"angle\":90,\"sat\":7}}"));
            assertEquals(200, post(head + "\"contact_id\":{\"event_code\":130,\"event_type\":1,\"area\":1,\"zone\":3}}"));
            rig.awaitDump(1);
            rig.awaitDump(0);
        }
    }

    static int post(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:17337/history").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The body is written and its stream closed first; getResponseCode then sends the request
        // and returns the status.
        return c.getResponseCode();
    }
}
