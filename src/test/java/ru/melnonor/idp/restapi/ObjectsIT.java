/*
 * Walks one object through create, search, update, deferred commands and packet dumps on a fresh
 * inbound connector. It then deletes the object and the connector and checks that the object no
 * longer appears in a search.
 */
package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** An object on a connector, its deferred commands and its packet dumps. */
public class ObjectsIT {

    @Test
    public void objectDeferredCommandsAndDumps() throws Exception {
        String connector = ConnectorsIT.create("it-objects-" + System.nanoTime(), 2, false,
                "\"HOST\":\"0.0.0.0\",\"PORT\":\"17203\",\"CONNECTION_TIMEOUT\":\"120\",\"OBJECT_PREFIX\":\"0\",\"AUTH_BY_IMEI\":\"0\"");
        // Takes a new IMEI from the clock on each run. For example, 1712345678901 % 100000000000 =
        // 12345678901, which gives 860012345678901. The sum is always 15 digits, at most
        // 860099999999999.
        String imei = String.valueOf(860000000000000L + System.currentTimeMillis() % 100000000000L);
        try {
            Rest created = Rest.post("objects/create", Rest.ROOT, "{\"imei\":" + imei + ",\"connectorId\":" + connector + ",\"extId\":1234,\"name\":\"obj1\"}");
            assertEquals(200, created.status, created.body);
            // The search term is only the first 10 digits, so this checks partial matching of q.
            assertTrue(Rest.post("objects", Rest.ROOT, "{\"q\":[\"" + imei.substring(0, 10) + "\"]}").body.contains("\"imei\":" + imei));
            assertTrue(Rest.post("objects/update", Rest.ROOT, "{\"imei\":" + imei + ",\"connectorId\":" + connector + ",\"extId\":1235}").body.contains("\"extId\":1235"));

            Rest added = Rest.post("deffered-commands/add", Rest.ROOT, "{\"imeis\":[" + imei + "],\"bin\":\"0A0B\"}");
            // The add reply carries the new ids as a bracketed list, and the first id is used for
            // the delete.
            Matcher id = Pattern.compile("\\[(\\d+)\\]").matcher(added.body);
            assertTrue(id.find(), added.body);
            String imeiBody = "{\"imei\":" + imei + "}";
            assertTrue(Rest.post("deffered-commands/get-arbitrary", Rest.ROOT, imeiBody).body.contains("\"bin\":\"0A0B\""));
            assertEquals(200, Rest.post("deffered-commands/delete", Rest.ROOT, "{\"ids\":[" + id.group(1) + "]}").status);
            assertFalse(Rest.post("deffered-commands/get-arbitrary", Rest.ROOT, imeiBody).body.contains("0A0B"));

            // Both bounds are above the int range, so they travel as longs; an object with no
            // traffic yields three empty lists.
            Rest dumps = Rest.post("packet-dumps/get", Rest.ROOT, "{\"imei\":" + imei + ",\"from\":1000000000000,\"to\":4000000000000}");
            assertEquals("{\"alerts\":[],\"params\":[],\"points\":[]}", dumps.body);
            // a time that fits in an int arrives as Integer
            dumps = Rest.post("packet-dumps/get", Rest.ROOT, "{\"imei\":" + imei + ",\"from\":0,\"to\":4000000000000}");
            assertEquals("{\"alerts\":[],\"params\":[],\"points\":[]}", dumps.body);
        } finally {
            Rest.post("objects/delete", Rest.ROOT, "{\"imei\":" + imei + "}");
            Rest.post("connectors/delete", Rest.ROOT, "{\"id\":" + connector + "}");
        }
        // Checked after the deletes, using the full IMEI.
        assertFalse(Rest.post("objects", Rest.ROOT, "{\"q\":[\"" + imei + "\"]}").body.contains(imei));
    }
}
