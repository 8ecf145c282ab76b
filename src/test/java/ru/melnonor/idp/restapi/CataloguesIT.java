/*
 * Reads the catalogue endpoints with root credentials and checks that reference rows are there:
 * connector types with their property keys, protocols, recovery policies and connector groups.
 */
package ru.melnonor.idp.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The catalogues list the reference rows. */
public class CataloguesIT {

    @Test
    public void cataloguesListReferenceRows() throws Exception {
        Rest types = Rest.post("connector-types", Rest.ROOT, null);
        assertEquals(200, types.status, types.body);
        assertTrue(types.body.contains("\"code\":\"TCP\"") && types.body.contains("\"propertyKey\":\"PORT\""), types.body);
        String protocols = Rest.post("protocols", Rest.ROOT, null).body;
        assertTrue(protocols.contains("\"code\":\"KONTAKT\""));
        // TCP servers drop idle panels at once without an idle timeout, so each lists one
        for (String code : new String[]{"ADEMCO_685", "IN_SURGARDV4", "IN_SURGARD"}) {
            // [^\]]* stops at the first closing bracket, so CONNECTION_TIMEOUT must be in this
            // code's own properties array and not in a later protocol's.
            assertTrue(Pattern.compile("\"code\":\"" + code + "\",\"properties\":\\[[^\\]]*\"CONNECTION_TIMEOUT\"").matcher(protocols).find(), code);
        }
        assertTrue(Rest.post("recovery-policies", Rest.ROOT, null).body.contains("\"code\":\"DELIVER_FIFO\""));
        // Only the status is checked here, not the contents.
        assertEquals(200, Rest.post("connector-groups", Rest.ROOT, null).status);
    }
}
