/*
 * Exercises the connector REST endpoints and also gives other tests their helpers for creating
 * connectors and waiting on ports. create posts a started connector and pulls the first numeric id
 * from the reply. awaitListening probes a port by connecting until the port is in the wanted
 * state. The life-cycle test probes the listening port after each create, stop, start, update and
 * delete. The refusal test checks that a rejected create leaves no row behind.
 */
package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import ru.melnonor.idp.connector.PeerRig;

/** Connectors made over REST listen, are routed, stopped, started and deleted; white lists. */
public class ConnectorsIT {

    /**
     * Shorthand for type 1, a TCP connector.
     */
    public static String create(String name, int protocolId, boolean outbound, String properties) throws IOException {
        return create(name, protocolId, 1, outbound, properties);
    }

    /** Creates a started connector of the type (1 TCP, 2 COM, 3 DB, 4 HTTP) as root; returns its id. */
    public static String create(String name, int protocolId, int typeId, boolean outbound, String properties) throws IOException {
        // properties is pasted raw inside the JSON braces, so callers pass already-quoted
        // "KEY":"value" pairs separated by commas, without braces.
        Rest r = Rest.post("connectors/create", Rest.ROOT, "{\"name\":\"" + name + "\",\"protocolId\":" + protocolId
                + ",\"typeId\":" + typeId + ",\"isOutbound\":" + outbound + ",\"isStarted\":true,\"properties\":{" + properties + "}}");
        assertEquals(200, r.status, r.body);
        // The first "id":n in the body is taken, so the reply must give the connector's own id
        // before any nested id.
        Matcher m = Pattern.compile("\"id\":(\\d+)").matcher(r.body);
        assertTrue(m.find());
        return m.group(1);
    }

    public static void awaitListening(int port, boolean listening) throws Exception {
        awaitListening(port, listening, 5);
    }

    /**
     * Tries a TCP connect about every 100 ms, seconds*10 times. A successful connect means
     * listening and an IOException means not listening. For example, seconds 5 gives 50 tries,
     * about 5 s plus connect time, before the AssertionError. Each probe socket is closed at once
     * by try-with-resources.
     */
    public static void awaitListening(int port, boolean listening, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                if (listening) {
                    return;
                }
            } catch (IOException e) {
                if (!listening) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("port " + port + (listening ? " does not listen" : " still listens"));
    }

    @Test
    public void connectorLifeCycleAndRoutes() throws Exception {
        String kontakt = create("it-kontakt-" + System.nanoTime(), 2, false,
                "\"HOST\":\"0.0.0.0\",\"PORT\":\"17201\",\"CONNECTION_TIMEOUT\":\"120\",\"OBJECT_PREFIX\":\"0\",\"AUTH_BY_IMEI\":\"0\"");
        String out = create("it-ritm-out-" + System.nanoTime(), 24, true,
                "\"HOST\":\"127.0.0.1\",\"PORT\":\"17202\",\"CONNECTION_TIMEOUT\":\"120\",\"PING_PERIOD\":\"60\"");
        awaitListening(17201, true);
        try {
            // route is left unclosed so it can be extended for the calls below and also searched
            // for as a substring of the routes list.
            String route = "{\"from\":" + kontakt + ",\"to\":" + out;
            assertEquals(200, Rest.post("connectors/route", Rest.ROOT, route + ",\"recoveryPolicyId\":2}").status);
            assertTrue(Rest.post("connectors/routes", Rest.ROOT, null).body.contains(route));
            Rest translation = Rest.post("connectors/translation", Rest.ROOT, route + ",\"translateFrom\":\"1\",\"translateTo\":\"2\"}");
            assertEquals(200, translation.status, translation.body);

            assertEquals(200, Rest.post("white-list/save", Rest.ROOT, "{\"connectorId\":" + kontakt + ",\"white\":true,\"imeis\":[861234567890123]}").status);
            assertTrue(Rest.post("white-list/get", Rest.ROOT, "{\"connectorId\":" + kontakt + "}").body.contains("861234567890123"));

            Rest.post("connectors/stop", Rest.ROOT, "{\"id\":" + kontakt + "}");
            // stop must close the port and start must reopen it.
            awaitListening(17201, false);
            Rest.post("connectors/start", Rest.ROOT, "{\"id\":" + kontakt + "}");
            awaitListening(17201, true);
            // an update that does not name isStarted leaves it running
            assertEquals(200, Rest.post("connectors/update", Rest.ROOT, "{\"id\":" + kontakt + ",\"name\":\"it-kontakt-renamed\",\"properties\":{"
                    + "\"HOST\":\"0.0.0.0\",\"PORT\":\"17201\",\"CONNECTION_TIMEOUT\":\"120\",\"OBJECT_PREFIX\":\"0\",\"AUTH_BY_IMEI\":\"0\"}}").status);
            awaitListening(17201, true);
        } finally {
            // The deletes run in finally, so a failure never leaves a connector holding 17201 for
            // the next run.
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + kontakt + "}");
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + out + "}");
        }
        // After delete the port must close and the id must be gone from the list. The trailing
        // comma keeps id 12 from matching 123.
        awaitListening(17201, false);
        assertFalse(Rest.post("connectors", Rest.ROOT, null).body.contains("\"id\":" + kontakt + ","));
    }

    @Test
    public void refusedCreateLeavesNoConnector() throws Exception {
        // No protocolId is given, so the create is refused with 500 and a message that names the
        // protocol.
        Rest r = Rest.post("connectors/create", Rest.ROOT, "{\"name\":\"it-bad\",\"typeId\":1,\"isOutbound\":false,\"properties\":{}}");
        assertEquals(500, r.status, r.body);
        assertTrue(r.body.contains("protocol"), r.body);
        // an HTTP connector must be outbound: refused when loaded, and its row (stopping the next start) goes
        String name = "it-inbound-http-" + System.nanoTime();
        r = Rest.post("connectors/create", Rest.ROOT, "{\"name\":\"" + name + "\",\"protocolId\":30,\"typeId\":4,\"isOutbound\":false,\"isStarted\":true,"
                + "\"properties\":{\"URL\":\"http://127.0.0.1:17004/metrics\",\"USER\":\"u\",\"PASSWORD\":\"p\",\"RESEND_TIMEOUT\":\"10\"}}");
        assertEquals(500, r.status, r.body);
        assertTrue(r.body.contains("must be outbound"), r.body);
        // PeerRig.query counts rows directly in the database, so a half-created row would show up
        // as 1.
        assertEquals(0, PeerRig.query("select count(*) from connectors where name = ?", name));
    }
}
